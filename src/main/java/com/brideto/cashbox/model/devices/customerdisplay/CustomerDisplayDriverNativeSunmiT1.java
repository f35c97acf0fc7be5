/*
 * Sends text to a secondary customer screen through the DSKernel dual-screen SDK. connect lazily
 * creates a kernel, registers a connection callback that only logs and a receive callback that
 * ignores everything, and every display method goes through writeToLCD. writeToLCD calls
 * connect(false), packs a title and content into JSON and sends it as a text data packet. The
 * display methods build that title and content from settings, resource strings and receipt amounts
 * formatted to two decimals with the configured currency. UPacketFactory, Data and DataModel wrap
 * a payload and a model tag into the Gson JSON that each packet carries.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.google.gson.Gson;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.core.AppLog;
import app.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import sunmi.ds.DSKernel;
import sunmi.ds.SF;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DSFile;
import sunmi.ds.data.DSFiles;
import sunmi.ds.data.DataPacket;

public class CustomerDisplayDriverNativeSunmiT1 extends DeviceDriver implements CustomerDisplay {
    /**
     * Null until the first connect; connect(true) replaces it with a new, freshly initialised
     * kernel.
     */
    private DSKernel mDSKernel = null;

    public CustomerDisplayDriverNativeSunmiT1(String deviceName) {
        super(deviceName);
    }

    private void writeToLCD(String title, String content) {
        connect(false);
        // connect does not throw on failure here, so this check guards against a kernel that was
        // never created.
        if (mDSKernel == null) return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title);
            jsonObject.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The JSON string becomes the data field of a Data wrapper tagged TEXT, so the screen
            // receives nested JSON addressed to the package name the kernel reports.
            DataPacket myPack = UPacketFactory.buildShowText(DSKernel.getDSDPackageName(), jsonObject.toString(), sendCallback);
            mDSKernel.sendData(myPack);
        } catch (Throwable t) {
            AppLog.errorTagged("Speedy","CustomerDisplayDriverNativeSunmiT1: "+t.getClass().toString()+" "+t.getMessage());
        }
    }
    @Override
    public void clearDisplay() {
        // Empty title and content overwrite the previous text, leaving the screen blank.
        writeToLCD("","");
    }

    @Override
    protected void connect(boolean force) {
        if (mDSKernel == null || force) {
            mDSKernel = DSKernel.newInstance();
            mDSKernel.init(ContextManager.getContext(), connectionCallback);
            mDSKernel.addReceiveCallback(receiveCallback);
        }
    }

    @Override
    protected void disconnect() {
        super.disconnect();
    }

    @Override
    public void setScaleDisplayEnabled(final boolean enabled, final float height, final float width, final int gravity) {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }

    @Override
    public void showExitScreen() {
        // A null or empty configured text falls back to the localized thanks string;
        // showWelcomeScreen follows the same pattern with the welcome string.
        String text = Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
        if (text == null || text.length() == 0) {
            text = ContextManager.getString(R.string.lbl_thanks);
        }
        writeToLCD(text,"");
    }

    @Override
    public void showReceiptTotal(final Receipt receipt) {
        // An open receipt shows the gross total as title with empty content; a paid receipt shows
        // the amount given as title and the change, on a second line, as content.
        if (receipt.getStatusValue() != ReceiptStatus.PAYED_READONLY) {
            writeToLCD(
                    ContextManager.getString(R.string.lbl_receiptCashAmountTotal),
                    Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue()
            );
        } else {
            writeToLCD(
                    ContextManager.getString(R.string.lbl_receiptCashAmountGiven) + " "
                            + Utility.formatRounded(receipt.getAmountGivenValue(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(),
                    ContextManager.getString(R.string.lbl_receiptCashAmountDrawbackShort) + "\n"
                            + Utility.formatRounded(receipt.getAmountChange(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue()
            );
        }
    }

    @Override
    public void showWelcomeScreen() {
        String text = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
        if (text == null || text.length() == 0) {
            text = ContextManager.getString(R.string.lbl_welcome);
        }
        writeToLCD(text,"");
    }

    public void write(String text) {
        writeToLCD(text,"");
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        Product product = receiptPosition.getProduct();
        // Short texts of up to 20 characters put the price on a new line. Longer texts stay on one
        // line, cut to 35 characters plus "..." (a 40-character text becomes 38 characters), with
        // three spaces before the price. The quantity and unit prefix appears only when the
        // quantity is not exactly 1.0, formatted with the product's own rounding and format. The
        // content always shows the receipt's running gross total.
        writeToLCD(
                receiptPosition.getPosTextShort().length() <= 20?
                        (receiptPosition.getQuantity() != 1.0 ?
                                Utility.formatRounded(receiptPosition.getQuantity(), product.getRoundedPlaces(receiptPosition.getQuantity()), product.getDecimalFormat())
                                        + " " + receiptPosition.getQuantityUnit() + " "
                                : "")
                                + receiptPosition.getPosTextShort()
                                + "\n"
                                + Utility.formatRounded(receiptPosition.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue()
                        :
                        (receiptPosition.getQuantity() != 1.0 ?
                                Utility.formatRounded(receiptPosition.getQuantity(), product.getRoundedPlaces(receiptPosition.getQuantity()), product.getDecimalFormat())
                                        + " " + receiptPosition.getQuantityUnit() + " "
                                : "")
                                + (receiptPosition.getPosTextShort().length()>35?receiptPosition.getPosTextShort().substring(0,35)+"...":receiptPosition.getPosTextShort())
                                + "   "
                                + Utility.formatRounded(receiptPosition.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue()
                ,
                ContextManager.getString(R.string.lbl_receiptCashAmountTotal) + "\n" + Utility.formatRounded(receiptPosition.getReceipt().getAmountSumGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue()
        );
    }

    @Override
    public void writeTestMessage() {
        // Shows the configured cashbox name over the current client time, so a test confirms both
        // the link and the clock.
        writeToLCD(Setting.CASHBOX_NAME.getValue(), Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT));
    }

    /**
     * Both callbacks only log; nothing changes mDSKernel, so after a disconnect the stale kernel
     * stays until connect(true) replaces it.
     */
    private IConnectionCallback connectionCallback = new IConnectionCallback() {
        @Override
        public void onConnected(IConnectionCallback.ConnState state) {
            AppLog.debugTagged("Speedy","CustomerDisplayDriverNativeSunmiT1: connected!");
        }

        @Override
        public void onDisConnect() {
            AppLog.debugTagged("Speedy","CustomerDisplayDriverNativeSunmiT1: disconnected!");
        }
    };

    private IReceiveCallback receiveCallback = new IReceiveCallback() {
        @Override
        public void onReceiveFile(DSFile file) {
        }

        @Override
        public void onReceiveFiles(DSFiles files) {
        }

        @Override
        public void onReceiveData(DSData data) {
        }

        @Override
        public void onReceiveCMD(DSData data) {
        }
    };


    /**
     * Shared by every packet writeToLCD sends; send results are only logged, never retried or
     * reported to deviceStatus.
     */
    private ISendCallback sendCallback = new ISendCallback() {
        @Override
        public void onSendSuccess(long taskId) {
            AppLog.debugTagged("Speedy","CustomerDisplayDriverNativeSunmiT1: send success!");
        }

        @Override
        public void onSendProcess(long current, long max) {
            AppLog.debugTagged("Speedy","CustomerDisplayDriverNativeSunmiT1: send process!");
        }

        @Override
        public void onSendFail(int err, String msg) {
            AppLog.errorTagged("Speedy","CustomerDisplayDriverNativeSunmiT1: send error! "+err+" "+msg);
        }
    };

    /**
     * Every builder sets isReport(true) and attaches the given callback; only buildShowText is
     * used by this driver.
     */
    private static class UPacketFactory {

        private static Gson gson = new Gson();

        public static DataPacket buildCMDPack(String recPackName, DataModel dataModel, String data, long taskId, ISendCallback callback) {
            String sendJson = createJson(dataModel, data);
            // The task id is passed as the packet's file id, unlike the second buildPack overload,
            // which sets the task id itself.
            return new DataPacket.Builder(DSData.DataType.CMD)
                    .recPackName(recPackName)
                    .data(sendJson)
                    .fileId(taskId)
                    .addCallback(callback)
                    .isReport(true)
                    .build();
        }

        public static DataPacket buildFilePacket(String recPackName, String path, ISendCallback callback) {
            return new DataPacket.Builder(DSData.DataType.FILE)
                    .recPackName(recPackName)
                    .data(path)
                    .addCallback(callback)
                    .isReport(true)
                    .build();
        }

        public static DataPacket buildOpenApp(String recPackName, ISendCallback callback) {
            // The target is the fixed package constant from SF, and the package to open travels as
            // the data field.
            return buildPack(SF.SUNMI_DSD_PACKNAME, DSData.DataType.CMD, DataModel.OPEN_APP, recPackName, callback);
        }

        /**
         * The packet type comes from the dataType argument, not from the enum's own dataType
         * field, so text is sent as DATA even though TEXT is declared with CMD.
         */
        public static DataPacket buildPack(String recPackName, DSData.DataType dataType, DataModel dataModel, String data, ISendCallback callback) {
            String sendJson = createJson(dataModel, data);
            return new DataPacket.Builder(dataType)
                    .recPackName(recPackName)
                    .data(sendJson)
                    .addCallback(callback)
                    .isReport(true)
                    .build();
        }

        public static DataPacket buildReadbrightness(String recPackName, String data, ISendCallback callback) {
            return buildPack(recPackName, DSData.DataType.CMD, DataModel.READ_BRIGHTNESS, data, callback);
        }

        public static DataPacket buildReboot(String recPackName, ISendCallback callback) {
            return buildPack(recPackName, DSData.DataType.CMD, DataModel.REBOOT, "", callback);
        }

        public static DataPacket buildScreenUnlock(String recPackName, ISendCallback callback) {
            return buildPack(recPackName, DSData.DataType.CMD, DataModel.SCREEN_UNLOCK, "", callback);
        }

        public static DataPacket buildSecondScreenData(String recPackName, ISendCallback callback) {
            return buildPack(recPackName, DSData.DataType.CMD, DataModel.GET_SECOND_SCREEN_DATA, "", callback);
        }

        public static DataPacket buildSetbrightness(String recPackName, int level, ISendCallback callback) {
            // The level is turned into its decimal string, so it travels as text inside the JSON.
            return buildPack(recPackName, DSData.DataType.CMD, DataModel.SET_BRIGHTNESS, level + "", callback);
        }

        public static DataPacket buildShowSingleText(String recPackName, String text, ISendCallback callback) {
            return buildPack(recPackName, DSData.DataType.DATA, DataModel.TEXT_SINGLE, text, callback);

        }


        public static DataPacket buildShowText(String recPackName, String text, ISendCallback callback) {
            return buildPack(recPackName, DSData.DataType.DATA, DataModel.TEXT, text, callback);
        }

        public static DataPacket buildShutDown(String recPackName, ISendCallback callback) {
            return buildPack(recPackName, DSData.DataType.CMD, DataModel.SHUTDOWN, "", callback);
        }

        /**
         * Gson writes both fields of Data and serializes the enum by its constant name, so TEXT
         * and TEXT_SINGLE produce different JSON despite sharing a model code.
         */
        public static String createJson(DataModel dataModel, String data) {
            Data sendData = new Data();
            sendData.dataModel = dataModel;
            sendData.data = data;
            return gson.toJson(sendData);
        }

        public static DataPacket deleteFolders(String recPackName, String data, ISendCallback callback) {
            return buildPack(recPackName, DSData.DataType.CMD, DataModel.CLEAN_FILES, data, callback);
        }


        public static DataPacket buildPack(String recPackName, long taskId, DSData.DataType dataType, DataModel dataModel, String data, ISendCallback callBack) {
            String sendJson = createJson(dataModel, data);
            return new DataPacket.Builder(dataType)
                    .recPackName(recPackName)
                    .taskId(taskId)
                    .data(sendJson)
                    .addCallback(callBack)
                    .isReport(true)
                    .build();
        }

    }

    /**
     * Gson maps these two public fields to the JSON keys data and dataModel.
     */
    private static class Data {
        public String data;
        public DataModel dataModel;
    }


    private enum DataModel {
        RESULT(DSData.DataType.DATA, 0x11),

        NORMOL(DSData.DataType.DATA, 0x21),
        TEXT(DSData.DataType.CMD, 0x31),
        TEXT_SINGLE(DSData.DataType.CMD, 0x31),
        FILE(DSData.DataType.FILE, 0x41),
        APK(DSData.DataType.CMD, 0x51),
        OTA(DSData.DataType.CMD, 0x61),

        IMAGE(DSData.DataType.CMD, 0x71),
        IMAGES(DSData.DataType.CMD, 0x72),

        VIDEO(DSData.DataType.CMD, 0x81),
        AUDIO(DSData.DataType.CMD, 0x91),

        READ_BRIGHTNESS(DSData.DataType.CMD, 0x101),
        SET_BRIGHTNESS(DSData.DataType.CMD, 0x111),
        SHUTDOWN(DSData.DataType.CMD, 0x121),
        SCREEN_UNLOCK(DSData.DataType.CMD, 0x131),

        QRCODE(DSData.DataType.CMD, 0x141),
        GET_SECOND_SCREEN_DATA(DSData.DataType.CMD, 0x151),
        SET_MUSIC_VOLUME(DSData.DataType.CMD, 0x161),
        OPEN_APP(DSData.DataType.CMD, 0x171),
        REBOOT(DSData.DataType.CMD, 0x181),
        SHOW_IMG_WELCOME(DSData.DataType.CMD, 0x191),
        SHOW_IMG_LIST(DSData.DataType.CMD, 0x201),
        CLEAN_FILES(DSData.DataType.CMD, 0x206),

        ;
        DSData.DataType dataType;
        int modelCode;
        int dataModelCode;

        DataModel(DSData.DataType dataType, int modelCode) {
            this.dataType = dataType;
            this.modelCode = modelCode;
            // Computed with a bitwise AND of the type's code and the model code; neither this
            // value nor modelCode is read by the packet builders.
            dataModelCode = dataType.typeCode & modelCode;
        }
    }

}
