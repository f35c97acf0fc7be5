/*
 * Wraps one printer protocol object behind a facade that checks arguments, builds the protocol
 * class for a model code, and attaches it to a Bluetooth, TCP or USB-serial transport. A caller
 * first runs connect or openPort, which creates the port and sets the connected flag. Later
 * operations pass through checkPortOpen, and most also pass through isUsable or isReadable, before
 * they are forwarded to the port; failures are logged with DebugLog and rethrown as
 * ErrorCodeException. Timeouts, margin and line spacing are kept in fields so they reach the next
 * port built and can be pushed to the current one. A successful connect disconnects and drops the
 * transports of the other two kinds, and disconnect clears port and connected whether or not it
 * succeeds.
 */
package app.events;

import android.content.Context;

import app.logging.DebugLog;
import app.logging.LogConfig;
import app.manager.BluetoothPrinter;
import app.manager.ManagerBase;
import app.manager.TcpManager;
import app.manager.UsbSerialPort;
import app.printer.models.PrinterModelC;
import app.printer.models.PrinterModelF;
import app.printer.models.PrinterModelG;
import app.printer.models.PrinterModelI;
import app.printer.models.PrinterModelJ;
import app.printer.models.PrinterModelK;
import app.printer.models.PrinterProtocol;
import app.printer.models.ReceiptPrinterMk1;
import app.printer.models.ReceiptPrinterMk2;

import app.types.Alignment;
import app.types.CloseRunTable;
import app.types.DrawerPulse;
import app.types.FontType;
import app.types.LayoutMode;
import app.types.LogLevel;
import app.types.LogSize;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterManager {
    /**
     * These hold the same eight model codes that setPrinterModel and createPort accept, split
     * across two public arrays; both of those methods test the codes directly.
     */
    public static final int[] modelListFirst = {
            284, 281, 291,
            295, 298, 301,
            302
    };
    public static final int[] modelListSecond = {
            303
    };
    private ManagerBase transport = null;

    /**
     * Transports are created lazily and kept between connects, so a later connect of the same kind
     * reuses the object; each connect path disconnects and nulls the other two kinds only after
     * its own connect call returns.
     */
    private ManagerBase serialTransport = null;
    private ManagerBase bluetoothTransport = null;
    private ManagerBase usbTransport = null;

    /**
     * Rebuilt by createPort on every connect attempt; null before the first connect and after
     * disconnect.
     */
    private PrinterProtocol port = null;
    /**
     * Set to 0 for a MAC address, 2 for any other connect address, and 1 by connectPort; in the
     * code shown only the PrinterModelI constructor reads it, so it must be set before createPort
     * runs.
     */
    private int mode;
    private int printerModel;
    /**
     * Updated only by a successful connect call; openPort leaves it unchanged.
     */
    private String connectedAddress = "";
    private Context context = null;
    /**
     * checkConnected tests this flag rather than the port, so a port that closes on its own still
     * passes until disconnect clears the flag.
     */
    private boolean connected = false;

    /**
     * Every new port receives these values from createPort; the setters below also push changes to
     * a port that already exists.
     */
    private int sendTimeout;
    private int receiveTimeout;
    private int connectTimeout;
    private int leftMargin;
    /**
     * Only the two ReceiptPrinter constructors receive the default copies of margin and spacing.
     */
    private int leftMarginDefault;
    private int lineSpacing;
    private int lineSpacingDefault;
    /**
     * disconnect sends 0x03 while this holds 0x0e and sends 0x0e otherwise; nothing shown here
     * changes it.
     */
    private int pulseSelector = 0x0e;

    /**
     * Defaults are set before the context is stored. Log config loads only for a non-null context,
     * because loadLogConfig dereferences it to find the external files directory.
     */
    public PrinterManager(Context context) {
        initDefaults();
        this.context = context;
        if (context != null) {
            loadLogConfig();
        }
    }

    /**
     * Uses the stored context field, so a null context ends in the "Context is not set." error.
     */
    private void configureLogging(LogLevel logLevel, LogSize size) throws ErrorCodeException {
        applyLogSettings(logLevel, size, context);
    }

    /**
     * The accepted range is every level whose getValue lies between ERROR and DEBUG inclusive; a
     * level outside it, a null size or a null context fails with -9999 before any DebugLog setting
     * is changed. The log directory is the app's external files directory, and the context is
     * stored only after all three settings are applied.
     */
    private void applyLogSettings(LogLevel logLevel, LogSize size, Context c) throws ErrorCodeException {
        if (logLevel.getValue() < LogLevel.LOG_LEVEL_ERROR.getValue() ||
                LogLevel.LOG_LEVEL_DEBUG.getValue() < logLevel.getValue()) {
            throw new ErrorCodeException(-9999, "logLevel is invalid.");
        }
        if (size == null) {
            throw new ErrorCodeException(-9999, "logFileSize is empty.");
        }
        if (c == null) {
            throw new ErrorCodeException(-9999, "Context is not set.");
        }
        DebugLog.setLevel(logLevel);
        DebugLog.setDirectory(c.getExternalFilesDir(null).getAbsolutePath());
        DebugLog.setMaxSize(size);
        context = c;
    }

    /**
     * Reads LOGLEVEL (default "-1") and LOGSIZEMAX (default "1MB") through LogConfig rooted at the
     * external files directory. Only an exact match for ERROR, INFO or DEBUG goes on to configure
     * logging; any other number returns early. A non-numeric LOGLEVEL makes parseInt throw, and
     * that is caught and logged. The finally block writes the exit trace on every path, the early
     * return included.
     */
    private void loadLogConfig() {
        try {
            DebugLog.trace("PrinterManager", "setLogDependOnConfigFile", 0);
            LogConfig.setBaseDir(context.getExternalFilesDir(null).getAbsolutePath());
            int logLevel = Integer.parseInt(LogConfig.getValue("LOGLEVEL", "-1"));
            String logFileSize = LogConfig.getValue("LOGSIZEMAX", "1MB");
            LogLevel foundLogLevel = LogLevel.LOG_LEVEL_NONE;
            if (logLevel == LogLevel.LOG_LEVEL_ERROR.getValue()) {
                foundLogLevel = LogLevel.LOG_LEVEL_ERROR;
            }
            if (logLevel == LogLevel.LOG_LEVEL_INFO.getValue()) {
                foundLogLevel = LogLevel.LOG_LEVEL_INFO;
            }
            if (logLevel == LogLevel.LOG_LEVEL_DEBUG.getValue()) {
                foundLogLevel = LogLevel.LOG_LEVEL_DEBUG;
            }
            if (foundLogLevel == LogLevel.LOG_LEVEL_NONE) {
                return;
            }
            // An unrecognised size string keeps the 1MB default; for example "20MB" gives
            // LOG_SIZE_MAX_1MB.
            LogSize foundLogFileSize = LogSize.LOG_SIZE_MAX_1MB;
            if ("5MB".equals(logFileSize)) {
                foundLogFileSize = LogSize.LOG_SIZE_MAX_5MB;
            }
            if ("10MB".equals(logFileSize)) {
                foundLogFileSize = LogSize.LOG_SIZE_MAX_10MB;
            }
            if ("50MB".equals(logFileSize)) {
                foundLogFileSize = LogSize.LOG_SIZE_MAX_50MB;
            }
            configureLogging(foundLogLevel, foundLogFileSize);
        } catch (Exception e) {
            DebugLog.write("PrinterManager", "setLogDependOnConfigFile", 2,
                    "Can not set up config file: " + e);
        } finally {
            DebugLog.trace("PrinterManager", "setLogDependOnConfigFile", 1);
        }
    }

    private void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Five codes are accepted by the if test and three more by the switch; any other value, such
     * as 300, throws -9999 with the message ending "printerModel = 300" and leaves the field
     * unchanged.
     */
    private void setPrinterModel(int printerModel) throws ErrorCodeException {
        if (printerModel != 284 && printerModel != 281
                && printerModel != 291 && printerModel != 295
                && printerModel != 298) {
            switch (printerModel) {
                case 303:
                case 302:
                case 301:
                    this.printerModel = printerModel;
                    return;
                default:
                    break;
            }
            throw new ErrorCodeException(-9999,
                    String.format("Parameter is invalid.:%s = ", "printerModel") + printerModel);
        }
        this.printerModel = printerModel;
    }

    /**
     * checkContext and checkAddress call this, so both connect paths run it before a new port
     * replaces the current one. With no port, or a port that is not open, it returns at once.
     */
    private void checkPortNotOpen() throws ErrorCodeException {
        if (port != null && port.isOpen()) {
            // An open port is only accepted while the USB transport exists and is not in state 3
            if (usbTransport != null && (usbTransport == null || usbTransport.getConnectState() != 3)) {
                return;
            }
            throw new ErrorCodeException(-11, "Port already open.");
        }
    }

    /**
     * The error message names the parameter "activity", although the check applies to a Context.
     */
    private void checkContext(Context context) throws ErrorCodeException {
        if (context == null) {
            throw new ErrorCodeException(-9999,
                    String.format("Parameter is invalid.:%s is null.", "activity"));
        }
        checkPortNotOpen();
    }

    private void checkAddress(String address) throws ErrorCodeException {
        if (address == null || address.length() == 0) {
            throw new ErrorCodeException(-9999,
                    String.format("Parameter is invalid.:%s is null or 0.", "address"));
        }
        checkPortNotOpen();
    }

    /**
     * The connected flag is tested first; both failures report -12 "Port closed.", so callers
     * cannot tell the two cases apart.
     */
    private void checkPortOpen() throws ErrorCodeException {
        checkConnected();
        if (port == null) {
            throw new ErrorCodeException(-12, "Port closed.");
        }
    }

    /**
     * Empty or null data fails with -101 before the port state is checked, so an empty array sent
     * to a closed port reports -101, not -12.
     */
    private void checkData(byte[] data) throws ErrorCodeException {
        if (data == null || data.length == 0) {
            throw new ErrorCodeException(-101, "The data whose data size is 0 byte was specified.");
        }
        checkPortOpen();
    }

    private void checkConnected() throws ErrorCodeException {
        if (!connected)
            throw new ErrorCodeException(-12, "Port closed.");
    }

    /**
     * Connects over the USB-serial transport, with address passed through unchanged: null from
     * openPort, a file path from connect. The steps are to validate, set the model, set mode 1,
     * build a new port, create the UsbSerialPort once and reuse it, and then open or connect
     * according to isOpen. methodName only labels log lines. Exceptions other than
     * ErrorCodeException are logged and replaced with -9999 "Parameter is invalid.".
     */
    private void connectPort(int printerModel, String address, Context context, boolean isOpen) throws ErrorCodeException {
        String methodName = "connect";
        if (isOpen) {
            methodName = "openConnection";
        }
        try {
            checkContext(context);
            setPrinterModel(printerModel);
            setMode(1);
            // setMode has run just above, so PrinterModelI is built with mode 1.
            createPort(printerModel);
            if (usbTransport == null) {
                usbTransport = new UsbSerialPort(context);
            }
            if (isOpen) {
                port.openConnection(printerModel, usbTransport, address);
            } else {
                port.connect(printerModel, usbTransport, address);
            }
            // Listeners are cleared on each new port, so none carry over between connections.
            port.setDataListener(null);
            port.setEventListener(null);
            // The other transports are released only after the USB connect succeeds, so a failed
            // attempt leaves them in place.
            if (serialTransport != null) {
                serialTransport.disconnect();
                serialTransport = null;
                transport = null;
            }
            if (bluetoothTransport != null) {
                bluetoothTransport.disconnect();
                bluetoothTransport = null;
                transport = null;
            }
            // The context passed in is stored only on success, and openPort uses it on later
            // calls.
            this.context = context;
            connected = true;
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", methodName, 2, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            DebugLog.write("PrinterManager", methodName, 2, ex.getMessage());
            throw new ErrorCodeException(-9999, "Parameter is invalid.");
        }
    }

    /**
     * Picks the protocol class for the model code and passes the current timeout and layout fields
     * to it. Only the two ReceiptPrinter classes also get the defaults, and only PrinterModelI
     * gets mode. An unknown code throws -9999 and leaves port as it was.
     */
    private void createPort(int printerModel) throws ErrorCodeException {
        switch (printerModel) {
            case 281:
                port = new ReceiptPrinterMk2(sendTimeout, receiveTimeout, connectTimeout, leftMargin,
                        leftMarginDefault, lineSpacing, lineSpacingDefault);
                break;
            case 284:
                port = new ReceiptPrinterMk1(sendTimeout, receiveTimeout, connectTimeout, leftMargin,
                        leftMarginDefault, lineSpacing, lineSpacingDefault);
                break;
            case 291:
                port = new PrinterModelJ(sendTimeout, receiveTimeout, connectTimeout, leftMargin, lineSpacing);
                break;
            case 295:
                port = new PrinterModelI(sendTimeout, receiveTimeout, connectTimeout, leftMargin, lineSpacing, mode);
                break;
            case 298:
                port = new PrinterModelF(sendTimeout, receiveTimeout, connectTimeout, leftMargin, lineSpacing);
                break;
            case 302:
                port = new PrinterModelG(sendTimeout, receiveTimeout, connectTimeout, leftMargin, lineSpacing);
                break;
            case 303:
                port = new PrinterModelC(sendTimeout, receiveTimeout, connectTimeout, leftMargin, lineSpacing);
                break;
            case 301:
                port = new PrinterModelK(sendTimeout, receiveTimeout, connectTimeout, leftMargin, lineSpacing);
                break;
            default:
                throw new ErrorCodeException(-9999,
                        String.format("Parameter is invalid.:%s = ", "printerModel") + printerModel);
        }
    }

    /**
     * Resets the port and the connection flag and sets the timeouts in milliseconds. Layout
     * depends on the default locale: exactly Locale.JAPAN gives margin 8 and spacing 1, and any
     * other locale, Japanese without the JP country included, gives margin 0 and spacing 16. The
     * defaults copy these values.
     */
    private void initDefaults() {
        port = null;
        transport = null;
        sendTimeout = 10000;
        receiveTimeout = 10000;
        connectTimeout = 300000;
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            leftMargin = 8;
            lineSpacing = 1;
        } else {
            leftMargin = 0;
            lineSpacing = 16;
        }
        leftMarginDefault = leftMargin;
        lineSpacingDefault = lineSpacing;
        printerModel = 284;
        mode = 0;
        connected = false;
    }

    /**
     * matches() needs the whole string to be six hex pairs joined by colons; "00:1A:2b:3C:4d:5E"
     * matches, while dashes or a missing pair do not.
     */
    private boolean isMacAddress(String address) {
        Pattern pattern = Pattern.compile("^([0-9A-Fa-f]{2}[:]){5}[0-9A-Fa-f]{2}$");
        Matcher matcher = pattern.matcher(address);
        return matcher.matches();
    }

    /**
     * The whole string must be one or more "/name" segments; "/dev/ttyS1" matches, but
     * "dev/ttyS1", "/dev/" and a host name with a port do not.
     */
    private boolean isFilePath(String address) {
        Pattern pattern = Pattern.compile("(/[^/]+)+$");
        Matcher matcher = pattern.matcher(address);
        return matcher.matches();
    }

    /**
     * A value outside 100–90000 falls back to 10000 instead of being clamped: 50 and 95000 both
     * become 10000, and 500 stays 500. The stored value also reaches any port built later.
     */
    public void setReceiveTimeout(int timeout) {
        if (timeout < 100 || timeout > 90000) {
            this.receiveTimeout = 10000;
        } else {
            this.receiveTimeout = timeout;
        }
        if (port != null) {
            port.setReceiveTimeout(this.receiveTimeout);
        }
    }

    /**
     * Uses the same range and the same 10000 fallback as setReceiveTimeout.
     */
    public void setSendTimeout(int timeout) {
        if (timeout < 100 || timeout > 90000) {
            this.sendTimeout = 10000;
        } else {
            this.sendTimeout = timeout;
        }
        if (port != null) {
            port.setSendTimeout(this.sendTimeout);
        }
    }

    /**
     * Template and display calls share one gate: the port must be connected and report isUsable,
     * or the call fails with -12 or -1. Only ErrorCodeException is caught and logged, so runtime
     * exceptions from the port reach the caller unwrapped, unlike in connect or sendBinary.
     */
    public void setTemplateImageData(int id, int bytes) throws ErrorCodeException {
        String methodName = "setTemplateImageData";
        DebugLog.trace("PrinterManager", methodName, 0);

        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.setTemplateImageData(id, bytes);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", methodName, 2, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Uses the same connected and isUsable gate; the string reaches the port without a null or
     * length check.
     */
    public void setTemplateQrCodeData(int id, String data) throws ErrorCodeException {
        String methodName = "setTemplateQrCodeData";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.setTemplateQrCodeData(id, data);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", methodName, 2, ex.getMessage());
            throw ex;
        }
    }

    /**
     * The alignment value is forwarded without a null check here.
     */
    public void setTemplateTextAlignment(Alignment alignment) throws ErrorCodeException {
        String methodName = "setTemplateTextAlignment";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.setTemplateTextAlignment(alignment);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", methodName, 2, ex.getMessage());
            throw ex;
        }
    }

    /**
     * The int colour is forwarded unchanged; the port decides whether it is valid.
     */
    public void setTemplateTextColor(int color) throws ErrorCodeException {
        String methodName = "setTemplateTextColor";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.setTemplateTextColor(color);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", methodName, 2, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Uses the same gate as the other template setters; empty or null text is left for the port to
     * handle.
     */
    public void setTemplateTextData(String data) throws ErrorCodeException {
        String methodName = "setTemplateTextData";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.setTemplateTextData(data);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", methodName, 2, ex.getMessage());
            throw ex;
        }
    }

    /**
     * The font type is forwarded as given.
     */
    public void setTemplateTextFont(FontType fontType) throws ErrorCodeException {
        String methodName = "setTemplateTextFont";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.setTemplateTextFont(fontType);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", methodName, 2, ex.getMessage());
            throw ex;
        }
    }

    /**
     * This sets the template's text margin on the port and is separate from the leftMargin field
     * that setLeftMargin keeps.
     */
    public void setTemplateTextLeftMargin(int width) throws ErrorCodeException {
        String methodName = "setTemplateTextLeftMargin";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.setTemplateTextLeftMargin(width);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", methodName, 2, ex.getMessage());
            throw ex;
        }
    }

    /**
     * This is separate from setLineSpacing; the lineSpacing field is not touched.
     */
    public void setTemplateTextLineSpacing(int spacing) throws ErrorCodeException {
        String methodName = "setTemplateTextLineSpacing";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.setTemplateTextLineSpacing(spacing);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", methodName, 2, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Forwards the LayoutMode unchanged after the connected and isUsable checks.
     */
    public void setTemplateTextSize(LayoutMode sizeType) throws ErrorCodeException {
        String methodName = "setTemplateTextSize";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.setTemplateTextSize(sizeType);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", methodName, 2, ex.getMessage());
            throw ex;
        }
    }

    /**
     * The duration is forwarded with no range check, unlike disconnect, which clamps its delay.
     */
    public void showTemplate(int milliseconds) throws ErrorCodeException {
        String methodName = "showTemplate";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.showTemplate(milliseconds);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", methodName, 2, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Requires isUsable like the template calls, not isReadable.
     */
    public void turnOnScreen(boolean isOn) throws ErrorCodeException {
        String methodName = "turnOnScreen";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.turnOnScreen(isOn);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", methodName, 2, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Uses the stored context, which is the constructor's unless a later USB connect replaced it;
     * a null context fails in checkContext with -9999.
     */
    public void openPort(int printerModel) throws ErrorCodeException {
        connectPort(printerModel, null, context, false);
    }

    /**
     * Chooses the transport from the form of the address: a MAC address uses Bluetooth, a file
     * path goes through connectPort over USB serial, and anything else uses TCP. The address and
     * the model are checked before any port is built.
     */
    public void connect(int printerModel, String address) throws ErrorCodeException {
        try {
            checkAddress(address);
            setPrinterModel(printerModel);
            boolean isMac = isMacAddress(address);
            boolean isFile = isFilePath(address);
            // A file path also gets mode 2 here, but connectPort later sets it to 1 and rebuilds
            // the port.
            setMode(isMac ? 0 : 2);
            // Models 284, 281 and 298 may not use the TCP route; for example "host:9100" with
            // model 281 fails with -1 before any port is created.
            if (!isMac && !isFile) {
                if (printerModel == 284 || printerModel == 281
                        || printerModel == 298) {
                    throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
                }
            }
            createPort(printerModel);
            if (isMac) {
                if (bluetoothTransport == null) {
                    // The context is passed only when the Bluetooth transport is first created; a
                    // later change to context does not reach a transport that already exists.
                    bluetoothTransport = new BluetoothPrinter(BluetoothPrinter.SPP_UUID);
                    bluetoothTransport.setContext(context);
                }
                port.connect(printerModel, bluetoothTransport, address);
                if (serialTransport != null) {
                    serialTransport.disconnect();
                    serialTransport = null;
                }
                if (usbTransport != null) {
                    usbTransport.disconnect();
                    usbTransport = null;
                }
            } else if (isFile) {
                // connectPort builds its own port and sets connected, so the port created a few
                // lines above is replaced.
                connectPort(printerModel, address, context, false);
            } else {
                if (serialTransport == null) {
                    // The connect timeout is read only when the TCP transport is first created;
                    // later connects reuse it with the old timeout.
                    serialTransport = new TcpManager(connectTimeout);
                }
                port.connect(printerModel, serialTransport, address);
                if (bluetoothTransport != null) {
                    bluetoothTransport.disconnect();
                    bluetoothTransport = null;
                }
                if (usbTransport != null) {
                    usbTransport.disconnect();
                    usbTransport = null;
                }
            }
            port.setDataListener(null);
            port.setEventListener(null);
            // The address and the flag are set only after the transport connect returns without
            // throwing.
            connectedAddress = address;
            connected = true;
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", "connect", 2, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            DebugLog.write("PrinterManager", "connect", 2, ex.getMessage());
            throw new ErrorCodeException(-9999, "Parameter is invalid.");
        }
    }

    /**
     * Optionally sends one command with a delay before disconnecting. The delay is clamped to
     * 0–90000: -5 becomes 0, which skips the command, and 120000 becomes 90000. The transport
     * objects stay in their fields for the next connect to reuse.
     */
    public void disconnect(int milliseconds) throws ErrorCodeException {
        try {
            checkPortOpen();
            int delay = milliseconds;
            if (delay > 90000) {
                delay = 90000;
            } else if (delay < 0) {
                delay = 0;
            }
            if (delay != 0) {
                // Failures of this command are only logged; disconnecting goes on
                try {
                    int command = pulseSelector == 0x0e ? 0x03 : 0x0e;
                    port.sendCommand(new int[]{command}, delay);
                } catch (Exception ex) {
                    DebugLog.write("PrinterManager", "disconnect", 2, ex.getMessage());
                }
            }
            port.setDataListener(null);
            port.setEventListener(null);
            port.disconnect();
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", "disconnect", 2, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            DebugLog.write("PrinterManager", "disconnect", 2, ex.getMessage());
            throw new ErrorCodeException(-9999, "Parameter is invalid.");
        } finally {
            // This runs even when checkPortOpen throws, so after any disconnect call the manager
            // is in the unconnected state.
            port = null;
            connected = false;
        }
    }

    /**
     * Wraps getStatus with a one-element buffer and returns its first entry.
     */
    public int readStatus() throws ErrorCodeException {
        int[] status = new int[1];
        getStatus(status);
        return status[0];
    }

    /**
     * The buffer must hold at least one element. Its first entry is zeroed before the port checks,
     * so a call on a closed port throws with status[0] left at 0. This call requires isReadable
     * instead of isUsable.
     */
    public void getStatus(int[] status) throws ErrorCodeException {
        try {
            if (status == null || status.length == 0) {
                throw new ErrorCodeException(-9999,
                        String.format("Parameter is invalid.:%s is null or 0.", "buffer"));
            }
            status[0] = 0;
            checkPortOpen();
            if (!port.isReadable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.readStatus(status);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", "getStatus", 2, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            DebugLog.write("PrinterManager", "getStatus", 2, ex.getMessage());
            throw new ErrorCodeException(-9999, "Parameter is invalid.");
        }
    }

    /**
     * Reports the port's own state and ignores the connected flag, so it can differ from what
     * checkPortOpen decides.
     */
    public boolean isOpen() {
        if(port == null) {
            return false;
        }
        return port.isOpen();
    }

    /**
     * Requires isReadable, the same as getStatus. Any exception other than ErrorCodeException
     * becomes -9999.
     */
    public void openDrawer(DrawerPulse drawerPulse, CloseRunTable closeRunTable) throws ErrorCodeException {
        try {
            checkPortOpen();
            if (!port.isReadable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.openDrawer(drawerPulse, closeRunTable);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", "openDrawer", 2, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            DebugLog.write("PrinterManager", "openDrawer", 2, ex.getMessage());
            throw new ErrorCodeException(-9999, "Parameter is invalid.");
        }
    }

    /**
     * The three arguments are forwarded unchanged after the connected and isUsable checks; only
     * ErrorCodeException is logged.
     */
    public void registerImageData(int bitmapID, String bitmapFileName, String calendarDate) throws ErrorCodeException {
        String methodName = "registerImageData";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.registerImageData(bitmapID, bitmapFileName, calendarDate);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException e) {
            DebugLog.write("PrinterManager", methodName, 2, e.getMessage());
            throw e;
        }
    }

    /**
     * Follows the same pattern as registerImageData, with the same gate and the same exception
     * handling.
     */
    public void registerSlideData(int imageID, String fileName, String date) throws ErrorCodeException {
        String methodName = "registerSlideData";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.registerSlideData(imageID, fileName, date);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException e) {
            DebugLog.write("PrinterManager", methodName, 2, e.getMessage());
            throw e;
        }
    }

    /**
     * Forwards the path and the replacement text unchanged; validation is left to the port.
     */
    public void registerTemplate(int params, String templatePath, String textToReplace) throws ErrorCodeException {
        String methodName = "registerTemplate";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.registerTemplate(params, templatePath, textToReplace);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException e) {
            DebugLog.write("PrinterManager", methodName, 2, e.getMessage());
            throw e;
        }
    }

    /**
     * Row and column counts are forwarded with no range check.
     */
    public void selectTemplate(int numRows, int numColumns) throws ErrorCodeException {
        String methodName = "selectTemplate";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.selectTemplate(numRows, numColumns);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException e) {
            DebugLog.write("PrinterManager", methodName, 2, e.getMessage());
            throw e;
        }
    }

    /**
     * Uses the same gate as the other template calls.
     */
    public void selectTemplateTextObject(int id) throws ErrorCodeException {
        String methodName = "selectTemplateTextObject";
        DebugLog.trace("PrinterManager", methodName, 0);
        try {
            checkPortOpen();
            if (!port.isUsable()) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }
            port.selectTemplateTextObject(id);
            DebugLog.trace("PrinterManager", methodName, 1);
        } catch (ErrorCodeException e) {
            DebugLog.write("PrinterManager", methodName, 2, e.getMessage());
            throw e;
        }
    }

    /**
     * checkData rejects empty data with -101 and then requires an open port. Any other exception
     * is replaced with -9999.
     */
    public void sendBinary(byte[] byteStream) throws ErrorCodeException {
        try {
            checkData(byteStream);
            port.sendBinary(byteStream);
        } catch (ErrorCodeException ex) {
            DebugLog.write("PrinterManager", "sendBinary", 2, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            DebugLog.write("PrinterManager", "sendBinary", 2, ex.getMessage());
            throw new ErrorCodeException(-9999, "Parameter is invalid.");
        }
    }

    /**
     * Values outside the listed set are ignored without an error. For example, 16 sets both
     * spacing and default to 16, 17 sets only spacing, and 20 changes nothing.
     */
    public void setLineSpacing(int newSpacing) {
        boolean isValidSpacing;
        // Only 1 and 16 also become the default; the cases fall through on purpose
        switch (newSpacing) {
            case 1:
                lineSpacingDefault = newSpacing;
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
            case 14:
            case 34:
            case 37:
            case 45:
            case 46:
            case 47:
            case 48:
                isValidSpacing = true;
                break;
            case 16:
                lineSpacingDefault = newSpacing;
            case 17:
            case 18:
            case 19:
                isValidSpacing = true;
                break;
            default:
                isValidSpacing = false;
        }
        if (isValidSpacing) {
            this.lineSpacing = newSpacing;
            if (port != null) {
                // With a port present, the field stores whatever the port returns, which can
                // differ from the requested value.
                this.lineSpacing = port.applyLineSpacing(newSpacing);
            }
        }
    }

    /**
     * Accepts 0–12 and 17; any other value, such as 13, is ignored without an error.
     */
    public void setLeftMargin(int newMargin) {
        boolean isMarginUpdated;
        switch (newMargin) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 17:
                isMarginUpdated = true;
                break;
            default:
                isMarginUpdated = false;
                break;
        }
        if (isMarginUpdated) {
            // Every accepted value except 17 also becomes the default passed to ReceiptPrinter
            // ports; setLeftMargin(17) changes only the current margin.
            if (newMargin != 17) {
                leftMarginDefault = newMargin;
            }
            leftMargin = newMargin;
            if (port != null) {
                // With a port present, the stored margin is the value setMode returns, not
                // necessarily newMargin.
                leftMargin = port.setMode(newMargin);
            }
        }
    }
}
