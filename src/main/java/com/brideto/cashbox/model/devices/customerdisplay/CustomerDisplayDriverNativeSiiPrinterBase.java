/*
 * Drives a customer display through the printer driver's template engine: each public screen
 * method connects, re-registers background images only when they changed, selects a template
 * slide, fills its text, image and QR objects, then shows it. Each connect calls init, which turns
 * the screen on and registers the template from an asset copied into the cache directory, so every
 * display call first re-initialises the device. The theme, background path and QR background path
 * fields are shared between calls and act as caches, so registrations happen only on change. Every
 * device error is logged and swallowed, so callers never see a failure.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.graphics.Bitmap;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptManager;
import com.brideto.cashbox.model.devices.printer.PrinterDriverNativeSiiBase;
import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.types.Alignment;
import app.types.FontType;
import app.types.LayoutMode;
import app.events.ErrorCodeException;
import app.events.PrinterManager;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.util.FileAssetHelper;
import app.util.ImageHelper;
import app.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class CustomerDisplayDriverNativeSiiPrinterBase extends PrinterDriverNativeSiiBase implements CustomerDisplay {

    /**
     * Pixel size that every background is scaled to before upload, so a 1920x1080 photo becomes a
     * 480x272 JPEG.
     */
    private static final int WIDTH = 480;
    private static final int HEIGHT = 272;
    private static final int TEMPLATE_ID = 1;
    private static final int QR_BACKGROUND_ID = 5;
    private static final String TEMPLATE_NAME = "customerDisplaySiiDspA01Template.xml";
    private static final String DARK_THEME_NAME = "customerDisplaySiiDspA01DarkTheme.jpg";
    private static final String LIGHT_THEME_NAME = "customerDisplaySiiDspA01LightTheme.jpg";
    private static final String BACKGROUND_NAME = "customerDisplaySiiDspA01Backgroundimage.jpg";

    /**
     * Upper bound on receipt lines drawn per refresh; older positions are not scrolled to and
     * simply drop off the display.
     */
    private static final int MAX_AMOUNT_OF_POSITIONS = 5;

    private static final int RECEIPT_SLIDE_ID = 1;
    private static final int WELCOME_SLIDE_ID = 2;

    private enum DisplayTheme {LIGHT, DARK}

    /**
     * Tracks the theme last requested, so that changeTheme runs only when the font color setting
     * calls for the other theme, and so that registerQrBackgroundImage picks the matching QR
     * background file.
     */
    private DisplayTheme theme = DisplayTheme.LIGHT;
    /**
     * Setting value of the background that was last registered successfully; it stays null until
     * then, so the first call always uploads.
     */
    private String backgroundPath = null;
    /**
     * Cache path of the QR background last registered; a theme change yields a different path and
     * forces a new registration.
     */
    private String qrBackgroundPath = null;

    protected CustomerDisplayDriverNativeSiiPrinterBase(String deviceAddress) {
        super(deviceAddress);
    }

    /**
     * The theme field is set before the upload, so a failed registration is not retried on the
     * next call.
     */
    private void changeTheme(PrinterManager printer, DisplayTheme targetTheme) {
        theme = targetTheme;
        try {
            String cachePath = ContextManager.getContext().getCacheDir().getAbsolutePath();
            String templateName = (targetTheme == DisplayTheme.DARK ? DARK_THEME_NAME : LIGHT_THEME_NAME);

            printer.registerSlideData(TEMPLATE_ID,"CustomerDisplayBackground",
                    FileAssetHelper.extractAssetFile("misc"+ File.separator+templateName, cachePath + File.separator + templateName));
        } catch (Exception e) {
            // ignore
            AppLog.errorTagged("Speedy","CustomerDisplayDriverNativeSiiPrinterBase.changeTheme: " + e.getClass() + " " + e.getMessage());
        }
    }

    /**
     * Static so that connect can run it on any freshly connected manager; only ErrorCodeException
     * is caught here, so other exceptions reach the caller.
     */
    protected static void init(PrinterManager printer) {
        try {
            printer.setLineSpacing(16);
            printer.turnOnScreen(true);

            String cachePath = ContextManager.getContext().getCacheDir().getAbsolutePath();
            printer.registerTemplate(TEMPLATE_ID,"customerDisplay",
                    FileAssetHelper.extractAssetFile("misc"+File.separator+TEMPLATE_NAME, cachePath + File.separator + TEMPLATE_NAME));
        } catch (ErrorCodeException e) {
            // ignore
            AppLog.errorTagged("Speedy","CustomerDisplayDriverNativeSiiPrinterBase.init: " + e.getClass() + " " + e.getMessage());
        }
    }

    /**
     * Compares the setting with the cached value first, so an unchanged background costs only a
     * string comparison.
     */
    private void registerBackgroundImage(PrinterManager printer) {
        Setting setting = Setting.CUSTOMER_DISPLAY_BACKGROUND;
        if (setting.getValue().equals(backgroundPath)) {
            // background didn't change - no need to do a useless update
            return;
        }
        // Local variable shadows the field on purpose; the field is written only after the slide
        // data is registered, so a failed upload is retried on the next screen.
        String backgroundPath = setting.getValue();
        Bitmap originalBitmap = ImageHelper.loadImage(ContextManager.getContext(), backgroundPath, -1, -1);
        // If the image cannot be loaded, nothing is registered and the cache keeps its old value.
        if (originalBitmap != null) {
            // Copies to RGB_565, then scales to 480x272 with filtering; the result is saved as
            // JPEG at quality 80 in the cache directory before it is uploaded as the welcome
            // slide's background.
            Bitmap resampledBitmap = Bitmap.createScaledBitmap(originalBitmap.copy(Bitmap.Config.RGB_565, false), WIDTH, HEIGHT, true);
            resampledBitmap.setConfig(Bitmap.Config.RGB_565);

            File resampledFile = new File(ContextManager.getContext().getCacheDir() + File.separator + BACKGROUND_NAME);
            try (OutputStream resampledOutputStream = new FileOutputStream(resampledFile)) {
                resampledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, resampledOutputStream);
                printer.registerSlideData(WELCOME_SLIDE_ID,"BackgroundSlide", resampledFile.getAbsolutePath());
                this.backgroundPath = backgroundPath;
            } catch (Exception e) {
                // ignore
                AppLog.errorTagged("Speedy","CustomerDisplayDriverNativeSiiPrinterBase.registerBackgroundImage: " + e.getClass() + " " + e.getMessage());
            }
        }
    }

    private void registerQrBackgroundImage(PrinterManager printer) {
        // Derives the QR variant of the theme file by inserting "Ext" before the extension, e.g.
        // customerDisplaySiiDspA01DarkTheme.jpg becomes customerDisplaySiiDspA01DarkThemeExt.jpg.
        String templateName = (theme == DisplayTheme.DARK ? DARK_THEME_NAME.replace(".jpg", "Ext.jpg") : LIGHT_THEME_NAME.replace(".jpg", "Ext.jpg"));
        String cachePath = ContextManager.getContext().getCacheDir().getAbsolutePath();
        String qrBackgroundPath = cachePath + File.separator + templateName;

        if (qrBackgroundPath.equals(this.qrBackgroundPath)) {
            // background didn't change - no need to do a useless update
            return;
        }

        // The asset is extracted only after the cache check fails, and the path that extraction
        // returns replaces the computed one before it is registered and cached.
        qrBackgroundPath = FileAssetHelper.extractAssetFile("misc"+File.separator+templateName, qrBackgroundPath);
        try {
            printer.registerImageData(QR_BACKGROUND_ID, "qrBackground", qrBackgroundPath);
            this.qrBackgroundPath = qrBackgroundPath;
        } catch (Exception e) {
            AppLog.errorTagged("Speedy","CustomerDisplayDriverNativeSiiPrinterBase.registerQrBackgroundImage: " + e.getClass() + " " + e.getMessage());
        }
    }

    /**
     * The QR layout is used only when the display setting and the digital receipt feature are both
     * on; every receipt screen checks this to choose between text objects 1/2 and 3/4.
     */
    private static boolean showDigitalReceipt() {
        return Setting.DIGITAL_RECEIPT_SHOW_ON_CUSTOMER_DISPLAY.getBoolean() && DigitalReceiptManager.isEnabled();
    }

    @Override
    public void showWelcomeScreen() {
        // Connecting also re-runs init, so the template is registered before a slide is selected.
        connect(false);
        PrinterHolder printer = printerManagers.get(deviceAddress);
        if (printer != null) {
            registerBackgroundImage(printer.manager);
            try {
                printer.manager.selectTemplate(TEMPLATE_ID, WELCOME_SLIDE_ID);
                printer.manager.selectTemplateTextObject(0);
                printer.manager.setTemplateTextFont(FontType.FONT_A);
                printer.manager.setTemplateTextAlignment(Alignment.ALIGNMENT_CENTER);
                // Masking with 0xffffff drops the alpha byte of the parsed color, e.g. 0xff123456
                // becomes 0x123456, keeping only the RGB part for the device.
                printer.manager.setTemplateTextColor(Utility.parseColor(Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue(), 0) & 0xffffff);
                printer.manager.setTemplateTextSize(LayoutMode.VARTICAL_3_HORIZONTAL_2);
                Setting setting = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME;
                // An empty welcome setting falls back to the localized default label.
                if ("".equals(setting.getValue())) {
                    printer.manager.setTemplateTextData(ContextManager.getString(R.string.lbl_welcome));
                } else {
                    printer.manager.setTemplateTextData(setting.getValue());
                }
                // The text calls above only stage the content; nothing appears on the screen until
                // showTemplate.
                printer.manager.showTemplate(0);
            } catch (Exception e) {
                // ignore
                AppLog.errorTagged("Speedy","CustomerDisplayDriverNativeSiiPrinterBase.showWelcomeScreen: " + e.getClass() + " " + e.getMessage());
            }
        }
    }

    /**
     * Uses the same slide and styling as the welcome screen; only the text setting and its
     * fallback label differ.
     */
    @Override
    public void showExitScreen() {
        connect(false);
        PrinterHolder printer = printerManagers.get(deviceAddress);
        if (printer != null) {
            registerBackgroundImage(printer.manager);
            try {
                printer.manager.selectTemplate(TEMPLATE_ID, WELCOME_SLIDE_ID);
                printer.manager.selectTemplateTextObject(0);
                printer.manager.setTemplateTextFont(FontType.FONT_A);
                printer.manager.setTemplateTextAlignment(Alignment.ALIGNMENT_CENTER);
                printer.manager.setTemplateTextColor(Utility.parseColor(Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue(), 0) & 0xffffff);
                printer.manager.setTemplateTextSize(LayoutMode.VARTICAL_3_HORIZONTAL_2);
                Setting setting = Setting.CUSTOMER_DISPLAY_TEXT_EXIT;
                if ("".equals(setting.getValue())) {
                    printer.manager.setTemplateTextData(ContextManager.getString(R.string.lbl_thanks));
                } else {
                    printer.manager.setTemplateTextData(setting.getValue());
                }
                printer.manager.showTemplate(0);
            } catch (Exception e) {
                // ignore
                AppLog.errorTagged("Speedy","CustomerDisplayDriverNativeSiiPrinterBase.showExitScreen: " + e.getClass() + " " + e.getMessage());
            }
        }
    }

    @Override
    public void showReceiptTotal(Receipt currentReceipt) {
        connect(false);
        PrinterHolder printer = printerManagers.get(deviceAddress);
        // A null receipt leaves the display as it was.
        if (printer != null && currentReceipt != null) {
            registerBackgroundImage(printer.manager);
            registerQrBackgroundImage(printer.manager);
            try {
                boolean showDigitalReceipt = showDigitalReceipt();
                printer.manager.selectTemplate(TEMPLATE_ID, RECEIPT_SLIDE_ID);
                if (showDigitalReceipt) {
                    // Objects 3 and 4 are the narrower label and value columns used beside the QR
                    // code; without it, objects 1 and 2 are used.
                    printer.manager.selectTemplateTextObject(3);
                } else {
                    printer.manager.selectTemplateTextObject(1);
                }
                printer.manager.setTemplateTextColor(Utility.parseColor(Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue(), 0) & 0x00ffffff);
                printer.manager.setTemplateTextSize(LayoutMode.VARTICAL_2_HORIZONTAL_1);

                // Labels and amounts go in the same order, each followed by a blank line, so the
                // three rows of the two columns line up.
                printer.manager.setTemplateTextData(ContextManager.getString(R.string.lbl_receiptCashAmountTotal) + "\n\n");
                printer.manager.setTemplateTextData(ContextManager.getString(R.string.lbl_receiptCashAmountGiven) + "\n\n");
                printer.manager.setTemplateTextData(ContextManager.getString(R.string.lbl_receiptCashAmountDrawback) + "\n\n");

                if (showDigitalReceipt) {
                    printer.manager.selectTemplateTextObject(4);
                } else {
                    printer.manager.selectTemplateTextObject(2);
                }
                printer.manager.setTemplateTextColor(Utility.parseColor(Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue(), 0) & 0x00ffffff);
                printer.manager.setTemplateTextSize(LayoutMode.VARTICAL_2_HORIZONTAL_1);

                printer.manager.setTemplateTextData(Utility.formatRounded(currentReceipt.getAmountSumGross(), 2, Utility.TWO_DECIMAL_FORMAT) + "\n\n");
                printer.manager.setTemplateTextData(Utility.formatRounded(currentReceipt.getAmountGiven(), 2, Utility.TWO_DECIMAL_FORMAT) + "\n\n");
                printer.manager.setTemplateTextData(Utility.formatRounded(currentReceipt.getAmountChange(), 2, Utility.TWO_DECIMAL_FORMAT) + "\n\n");

                if (showDigitalReceipt) {
                    // The QR background image goes into image slot 0 first, and the receipt URL is
                    // then encoded into QR slot 0 on top of it.
                    printer.manager.setTemplateImageData(0, QR_BACKGROUND_ID);

                    // generate QR code
                    printer.manager.setTemplateQrCodeData(0, DigitalReceiptManager.getInstance().getReceiptUrl(currentReceipt));

                    // An empty hint setting falls back to the localized default; the text is then
                    // cut to 36 characters with an ellipsis so it fits below the QR code.
                    String digitalReceiptHintText = Setting.DIGITAL_RECEIPT_HINT_TEXT.getValue().isEmpty()
                            ? ContextManager.getString(R.string.lbl_digitalReceiptsHintTextDefault)
                            : Setting.DIGITAL_RECEIPT_HINT_TEXT.getValue();
                    if (!digitalReceiptHintText.isEmpty()) {
                        printer.manager.selectTemplateTextObject(5);
                        printer.manager.setTemplateTextColor(Utility.parseColor(Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue(), 0) & 0x00ffffff);
                        printer.manager.setTemplateTextSize(LayoutMode.VARTICAL_1_HORIZONTAL_1);
                        printer.manager.setTemplateTextAlignment(Alignment.ALIGNMENT_LEFT);
                        printer.manager.setTemplateTextLeftMargin(10);
                        printer.manager.setTemplateTextData(Utility.truncateWithEllipsis(digitalReceiptHintText, 36, true, true));
                    }
                }

                printer.manager.showTemplate(0);

            } catch (Exception e) {
                AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeSiiPrinterBase.showReceiptTotal: " + e.getClass() + " " + e.getMessage());
                // ignore
            }
        }
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        connect(false);
        PrinterHolder printer = printerManagers.get(deviceAddress);
        if (printer != null && receiptPosition != null) {
            // Only the exact values "#ffffffff" (white) and "#ff000000" (black) switch the theme,
            // to dark and light respectively; any other color keeps the current theme.
            if (("#ffffffff").equals(Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue()) && theme != DisplayTheme.DARK) {
                changeTheme(printer.manager, DisplayTheme.DARK);
            } else if (("#ff000000").equals(Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue()) && theme != DisplayTheme.LIGHT) {
                changeTheme(printer.manager, DisplayTheme.LIGHT);
            }

            // The theme is settled before the QR background is registered, because that image's
            // file name depends on the theme.
            registerBackgroundImage(printer.manager);
            registerQrBackgroundImage(printer.manager);
            try {
                boolean showDigitalReceipt = showDigitalReceipt();
                printer.manager.selectTemplate(TEMPLATE_ID, RECEIPT_SLIDE_ID);

                Receipt currentReceipt = receiptPosition.getReceipt();
                // The given position is removed and, unless its id is -1, appended again, so in
                // this list it counts as the newest entry and lands in the top display row.
                List<ReceiptPosition> positions = currentReceipt.getPositions();
                positions.remove(receiptPosition);
                if (receiptPosition.getId() != -1L) {
                    positions.add(receiptPosition);
                    // no scrolling - displays only the latest MAX_AMOUNT_OF_POSITIONS elements
                }
                if (showDigitalReceipt) {
                    printer.manager.selectTemplateTextObject(3);
                } else {
                    printer.manager.selectTemplateTextObject(1);
                }
                printer.manager.setTemplateTextColor(Utility.parseColor(Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue(), 0) & 0x00ffffff);
                printer.manager.setTemplateTextSize(LayoutMode.VARTICAL_2_HORIZONTAL_1);
                printer.manager.setTemplateTextAlignment(Alignment.ALIGNMENT_LEFT);
                printer.manager.setTemplateTextLeftMargin(10);
                // The label column starts with the sum caption and currency, which pairs with the
                // gross total written first in the value column.
                printer.manager.setTemplateTextData(ContextManager.getString(R.string.lbl_sum) + " " + Setting.CURRENCY.getValue() + "\n\n");

                printer.manager.setTemplateTextSize(LayoutMode.VARTICAL_1_HORIZONTAL_1);
                printer.manager.setTemplateTextLineSpacing(40);
                // Walks backwards from the newest position and stops after five indices, e.g. with
                // 8 positions it visits 7, 6, 5, 4 and 3; canceled, deleted or id -1 entries
                // within that window are skipped but still use up a slot.
                for (int i = positions.size() - 1; i >= 0 && i > positions.size() - (1 + MAX_AMOUNT_OF_POSITIONS); i--) {
                    ReceiptPosition pos = positions.get(i);
                    if (pos.getId() != -1 && (pos.getStatus() != ReceiptStatus.CANCELED && pos.getStatus() != ReceiptStatus.DELETED)) {
                        String posText;
                        // A quantity of exactly 1 shows only the short text; other quantities are
                        // prefixed with the amount, rounded to the product's decimal places, and
                        // its unit, e.g. "2.5 kg Apples".
                        if (Utility.compareDoubles(pos.getQuantity(), 1) == 0) {
                            posText = pos.getPosTextShort();
                        } else {
                            Product product = pos.getProduct();
                            posText = Utility.formatRounded(pos.getQuantity(), product.getQuantityDecimalPlaces(), product.getDecimalFormat()) + " " + pos.getQuantityUnit() + " " + pos.getPosTextShort();
                        }
                        // for long names
                        posText = Utility.truncateWithEllipsis(posText, showDigitalReceipt ? 19 : 30, true, true);
                        printer.manager.setTemplateTextData(posText + "\n");
                    }
                }

                if (showDigitalReceipt) {
                    printer.manager.selectTemplateTextObject(4);
                } else {
                    printer.manager.selectTemplateTextObject(2);
                }
                printer.manager.setTemplateTextColor(Utility.parseColor(Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue(), 0) & 0x00ffffff);
                printer.manager.setTemplateTextSize(LayoutMode.VARTICAL_2_HORIZONTAL_1);
                printer.manager.setTemplateTextAlignment(Alignment.ALIGNMENT_RIGHT);
                printer.manager.setTemplateTextData(Utility.formatRounded(receiptPosition.getReceipt().getAmountSumGross(), 2, Utility.TWO_DECIMAL_FORMAT) + "\n\n");

                printer.manager.setTemplateTextSize(LayoutMode.VARTICAL_1_HORIZONTAL_1);
                printer.manager.setTemplateTextLineSpacing(40);
                // Same window and filter as the text loop, so each total lands on the same row as
                // its position text.
                for (int i = positions.size() - 1; i >= 0 && i > positions.size() - (1 + MAX_AMOUNT_OF_POSITIONS); i--) {
                    ReceiptPosition pos = positions.get(i);
                    if (pos.getId() != -1 && (pos.getStatus() != ReceiptStatus.CANCELED && pos.getStatus() != ReceiptStatus.DELETED)) {
                        String totalText = Utility.formatRounded(pos.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT);
                        printer.manager.setTemplateTextData(totalText + "\n");
                    }
                }

                if (showDigitalReceipt) {
                    printer.manager.setTemplateImageData(0, QR_BACKGROUND_ID);

                    // generate QR code
                    printer.manager.setTemplateQrCodeData(0, DigitalReceiptManager.getInstance().getReceiptUrl(receiptPosition.getReceipt()));

                    String digitalReceiptHintText = Setting.DIGITAL_RECEIPT_HINT_TEXT.getValue().isEmpty()
                            ? ContextManager.getString(R.string.lbl_digitalReceiptsHintTextDefault)
                            : Setting.DIGITAL_RECEIPT_HINT_TEXT.getValue();
                    if (!digitalReceiptHintText.isEmpty()) {
                        printer.manager.selectTemplateTextObject(5);
                        printer.manager.setTemplateTextColor(Utility.parseColor(Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue(), 0) & 0x00ffffff);
                        printer.manager.setTemplateTextSize(LayoutMode.VARTICAL_1_HORIZONTAL_1);
                        printer.manager.setTemplateTextAlignment(Alignment.ALIGNMENT_LEFT);
                        printer.manager.setTemplateTextLeftMargin(10);
                        printer.manager.setTemplateTextData(Utility.truncateWithEllipsis(digitalReceiptHintText, 36, true, true));
                    }
                }

                printer.manager.showTemplate(0);
            } catch (Exception e) {
                AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeSiiPrinterBase.writeReceiptPosition: " + e.getClass() + " " + e.getMessage());
                // ignore
            }
        }
    }

    /**
     * Raw text output does nothing; all content on this display goes through the template slides.
     */
    public void write(String stringToDisplay) {
    }

    @Override
    public void writeTestMessage() {
        connect(false);
        PrinterHolder printer = printerManagers.get(deviceAddress);
        if (printer != null) {
            registerBackgroundImage(printer.manager);
            try {
                // Turns the screen off for one second and back on, so a working connection shows a
                // visible flicker before the test text appears.
                printer.manager.turnOnScreen(false);
                Utility.sleepQuietly(1000);
                printer.manager.turnOnScreen(true);

                printer.manager.selectTemplate(TEMPLATE_ID, WELCOME_SLIDE_ID);
                printer.manager.selectTemplateTextObject(0);
                // Forces white text regardless of the font color setting.
                printer.manager.setTemplateTextColor(0xffffff);
                printer.manager.setTemplateTextSize(LayoutMode.VARTICAL_2_HORIZONTAL_1);
                printer.manager.setTemplateTextAlignment(Alignment.ALIGNMENT_LEFT);
                printer.manager.setTemplateTextLeftMargin(10);
                printer.manager.setTemplateTextData("Hello World");
                printer.manager.showTemplate(3000);
            } catch (Exception e) {
                AppLog.errorTagged("Speedy","CustomerDisplayDriverNativeSiiPrinterBase.writeTestMessage: " + e.getClass() + " " + e.getMessage());
                // ignore
            }
        }
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }

    @Override
    public void clearDisplay() {
        // Blanks the display by switching the screen off; the staged slide content is not cleared,
        // and the next show call turns the screen on again through init.
        connect(false);
        PrinterHolder printer = printerManagers.get(deviceAddress);
        if (printer != null) {
            try {
                printer.manager.turnOnScreen(false);
            } catch (Exception e) {
                // ignore
                AppLog.errorTagged("Speedy","CustomerDisplayDriverNativeSiiPrinterBase.clearDisplay: " + e.getClass() + " " + e.getMessage());
            }
        }
    }

    @Override
    protected void connect(boolean printJobMode) {
        PrinterManager printer = connectInternal();

        if (printer != null) {
            init(printer);
        }
    }
}
