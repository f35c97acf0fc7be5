// Stand-in for the thermal-printer/display SDK's printer base class (vendor SDK, not available).
package app.printer.models;

import app.events.AppEventListener;
import app.events.DataListener;
import app.events.ErrorCodeException;
import app.manager.ManagerBase;
import app.types.Alignment;
import app.types.CloseRunTable;
import app.types.DrawerPulse;
import app.types.FontType;
import app.types.ImageMode;
import app.types.LayoutMode;
import app.types.Port;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the printer models: holds the transport (manager), the timeouts and the character
 * settings, sends the bytes the models build and reads their answers through the manager. Display
 * templates are kept in memory: the selected text objects hold the text sent to them.
 */
public abstract class PrinterProtocol {
    private static final String NOT_SUPPORTED = "The port which cannot be used was specified.";

    protected static int protocolId;

    protected ManagerBase manager;

    protected byte[] receiveBuffer = new byte[0];
    protected int receiveIndex;
    protected byte[] buffer = new byte[0];
    protected int bufferLength;

    protected int writeTimeout;
    protected int timeout;
    protected int retryTimeout;
    /** International character set (ESC R). */
    protected int mode;
    /** Character code table (ESC t). */
    protected int codeTable;

    protected int modelId;
    protected int protocolVersion;
    protected int printWidth;
    protected boolean hasStatusCheck = true;
    protected boolean hasAutoStatus;
    protected boolean supportsAutoCutter;
    protected boolean hasDrawerSensor;

    private final Map<Integer, Boolean> supported = new HashMap<Integer, Boolean>();
    private boolean open;

    private int templateId = -1;
    private int textObjectId = -1;
    private final Map<Integer, String> templateTexts = new HashMap<Integer, String>();
    private boolean templateShown;
    private boolean screenOn;

    protected PrinterProtocol(int writeTimeout, int timeout, int retryTimeout, int mode, int codeTable) {
        this.writeTimeout = writeTimeout;
        this.timeout = timeout;
        this.retryTimeout = retryTimeout;
        this.mode = mode;
        this.codeTable = codeTable;
    }

    public abstract byte[] getCommand(int commandType, int param1, int param2, int param3, int param4);

    public abstract void initializePrinter(int model, int param) throws ErrorCodeException;

    /** Sends ESC @ and tells the transport that the printer was reset. */
    public void resetPrinter(boolean forOpen) throws ErrorCodeException {
        manager.writeData(1, new byte[]{0x1B, 0x40}, writeTimeout);
        manager.onReset();
    }

    protected abstract void analyzeReceiveData(int[] result, byte[] data, int kind);

    /** Tells whether a status value carries the given flag. */
    protected abstract boolean isFlagSet(int value, int flag);

    public void connect(int model, ManagerBase transport, String address) throws ErrorCodeException {
        manager = transport;
        manager.connect(address, false);
        open = true;
        initializePrinter(model, 0);
    }

    public void openConnection(int model, ManagerBase transport, String address) throws ErrorCodeException {
        manager = transport;
        manager.open(address, model, false);
        open = true;
        initializePrinter(model, 0);
    }

    public void open(Port port, CloseRunTable runTable) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void disconnect() {
        open = false;
        if (manager != null) {
            manager.disconnect();
        }
    }

    public boolean isOpen() {
        return open && manager != null;
    }

    /** Status and drawer calls need a printer that answers status requests. */
    public boolean isReadable() {
        return hasStatusCheck;
    }

    /** Template calls need the display, which reports its state on its own. */
    public boolean isUsable() {
        return hasAutoStatus;
    }

    public boolean isSupported(int feature) {
        Boolean value = supported.get(feature);
        return value == null || value;
    }

    public void setSupported(int feature, boolean value) {
        supported.put(feature, value);
    }

    public void setSendTimeout(int milliseconds) {
        writeTimeout = milliseconds;
    }

    public void setReceiveTimeout(int milliseconds) {
        timeout = milliseconds;
    }

    public void setDataListener(DataListener listener) {
        if (manager != null) {
            manager.setDataListener(listener);
        }
    }

    public void setEventListener(AppEventListener listener) throws ErrorCodeException {
        if (manager != null) {
            manager.setEventListener(listener);
        }
    }

    /** Sets the international character set and returns the one in effect. */
    public int setMode(int newMode) {
        mode = newMode;
        return mode;
    }

    /** Sets the character code table and returns the one in effect. */
    public int applyLineSpacing(int newCodeTable) {
        codeTable = newCodeTable;
        return codeTable;
    }

    protected byte[] concat(byte[] first, byte[] second) {
        if (first == null) {
            first = new byte[0];
        }
        if (second == null) {
            second = new byte[0];
        }
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    protected byte[] buildCommand(int commandType) {
        return getCommand(commandType, 0, 0, 0, 0);
    }

    /** Sends the data only while the feature is supported. */
    protected void sendCommand(int feature, boolean isSupported, byte[] data, int milliseconds) throws ErrorCodeException {
        if (isSupported && isSupported(feature)) {
            manager.writeData(1, data, milliseconds);
        }
    }

    public void sendCommand(int[] commandTypes, int milliseconds) throws ErrorCodeException {
        for (int commandType : commandTypes) {
            manager.writeData(1, buildCommand(commandType), milliseconds);
        }
    }

    /** Writes the data and returns the answer from the start byte to the end byte. */
    protected byte[] sendAndReceive(byte[] data, byte startByte, byte endByte, int sendTimeout, int receiveTimeout) throws ErrorCodeException {
        return manager.writeAndWaitDelimited(1, data, startByte, endByte, sendTimeout, receiveTimeout);
    }

    /** Writes the data and returns the answer frame of the given length whose bytes match the mask. */
    protected byte[] writeAndWaitResponse(byte[] data, byte mask, byte value, int frameLength, int sendTimeout, int receiveTimeout) throws ErrorCodeException {
        return manager.writeAndWaitPattern(1, data, mask, value, frameLength, sendTimeout, receiveTimeout);
    }

    public void sendBinary(byte[] data) throws ErrorCodeException {
        manager.writeData(1, data, writeTimeout);
    }

    public void readStatus(int[] status) throws ErrorCodeException {
        status[0] = manager.getStatus();
    }

    /** ESC p: kicks the drawer with the given on and off time (units of 2 ms). */
    public void openDrawer(DrawerPulse drawerPulse, CloseRunTable onOffTime) throws ErrorCodeException {
        byte time = (byte) (onOffTime.getValue() / 2);
        manager.writeData(1, new byte[]{0x1B, 0x70, (byte) drawerPulse.getValue(), time, time}, writeTimeout);
    }

    public void setUpsideDown(boolean flag) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void setAlignment(Alignment alignment) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void setFontType(FontType fontType) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void setWidthMultiplier(int widthMulti) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void setHeightMultiplier(int heightMulti) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void setLayoutMode(LayoutMode layoutMode) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void setSpacing(int space) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void setPrintWidth(int width) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void printText(String text) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void setBarcodeHeight(int symbology, int height) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void printColorText(int color, String text) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void sendRawCommand(int command, byte[] data) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void setPrintQuality(int qualityLevel) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void printSymbol(int symbology, String data, String option) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void printBarcode(int symbology, String data, String option) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void printTwoDimensionalCode(int symbology, String data, String option) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void printRuledLine(int colorIndex, int length) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void printImage(ImageMode imageMode, CloseRunTable runTable) throws ErrorCodeException {
        throw new ErrorCodeException(-1, NOT_SUPPORTED);
    }

    public void registerTemplate(int templateId, String name, String data) {
        this.templateId = templateId;
    }

    public void registerImageData(int imageId, String name, String path) {
    }

    public void registerSlideData(int slideId, String name, String path) {
    }

    public void selectTemplate(int templateId, int param) {
        this.templateId = templateId;
        templateTexts.clear();
        templateShown = false;
    }

    public void selectTemplateTextObject(int objectId) {
        textObjectId = objectId;
    }

    public void setTemplateTextData(String data) {
        templateTexts.put(textObjectId, data);
    }

    public void setTemplateTextAlignment(Alignment alignment) {
    }

    public void setTemplateTextColor(int color) {
    }

    public void setTemplateTextFont(FontType fontType) {
    }

    public void setTemplateTextLeftMargin(int width) {
    }

    public void setTemplateTextLineSpacing(int spacing) {
    }

    public void setTemplateTextSize(LayoutMode layoutMode) {
    }

    public void setTemplateImageData(int objectId, int imageId) {
    }

    public void setTemplateQrCodeData(int objectId, String data) {
        templateTexts.put(objectId, data);
    }

    public void showTemplate(int milliseconds) {
        templateShown = true;
    }

    public void turnOnScreen(boolean isOn) {
        screenOn = isOn;
    }
}
