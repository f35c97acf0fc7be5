/*
 * Turns print data into a PDF and then saves, mails or shares it, with the device address holding
 * a JSON PrintConfig instead of a hardware address. In writeData, the address is parsed into a
 * PrintConfig and prepareOutput fills an empty subject, text or file name from whichever receipt,
 * DaldaFen, report or notification is in the PrintDataMap. The print form then substitutes
 * placeholders in those three values, and the data is justified and rendered by PdfFileHelper.
 * Finally config.type picks a file save, a customer mail, a fixed-address mail or a share intent,
 * and a protocol entry is recorded. The inherited deviceStatus is shared by all these steps:
 * writeData resets it to success, and the helpers replace or mark it. The connection and cash
 * drawer methods do nothing.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.net.Uri;

import com.brideto.cashbox.model.externalstorage.ShareFileProvider;
import com.brideto.cashbox.model.fendatra.PrintForm_Multipurpose;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.core.AppLog;
import app.core.Notification2;
import app.devices.printing.ContextManager;
import app.devices.printing.ServerTimeSync;
import app.model.AppConfig;
import app.model.DaldaFen;
import app.model.Customer;
import app.model.Printer;
import app.model.ProtocolEntry;
import app.model.Receipt;
import app.model.RecordType;
import app.model.Setting;
import app.model.User;
import app.network.NetworkEmail;
import app.pdf.PdfFileHelper;
import app.receipts.Report;
import app.util.FileHelper;
import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.joda.time.DateTime;

public class PrinterDriverPDF extends DeviceDriver implements DevicePrinter {

    /**
     * Identifies the record a printout belongs to, for the protocol entry in writeData;
     * prepareOutput uses RecordType.NONE, id -1 and an empty title when there is no receipt or
     * DaldaFen.
     */
    public static class DocumentInfo {
        public final RecordType type;
        public final long id;
        public final String title;

        public DocumentInfo(RecordType type, long id, String title) {
            this.type = type;
            this.id = id;
            this.title = title;
        }
    }

    /**
     * The fields are public and are changed in place, first by prepareOutput and then by
     * writeData, so one instance describes a single print job.
     */
    public static class PrintConfig {
        public String type = "";
        public String recipient = "";
        public String phone = "";
        public String directory = "";
        public String subject = "";
        public String text = "";
        public String fileName = "";


        /**
         * JSON keys differ from the field names ("to" for recipient, "filename" for fileName). A
         * missing key gives "file" for type and an empty string for the others. If the string is
         * not valid JSON, the JSONObject constructor throws before any assignment, so every field
         * stays empty, including type.
         */
        public static PrintConfig createFromJSON(String jsonString) {
            PrintConfig result = new PrintConfig();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                result.type = JsonHelper.getStringOrDefault(jsonObject, "type", "file");
                result.recipient = JsonHelper.getStringOrDefault(jsonObject, "to", "");
                result.phone = JsonHelper.getStringOrDefault(jsonObject, "phone", "");
                result.directory = JsonHelper.getStringOrDefault(jsonObject, "directory", "");
                result.fileName = JsonHelper.getStringOrDefault(jsonObject, "filename", "");
                result.subject = JsonHelper.getStringOrDefault(jsonObject, "subject", "");
                result.text = JsonHelper.getStringOrDefault(jsonObject, "text", "");
            } catch (JSONException e) {
                AppLog.errorThrowable("PrinterDriverPDF.Config.createFromJSON: error parsing JSON string.", e);
            }
            return result;
        }

        /**
         * Writes the same keys that createFromJSON reads, so a config written here parses back to
         * the same values.
         */
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", type);
                jsonObject.put("to", recipient);
                jsonObject.put("phone", phone);
                jsonObject.put("directory", directory);
                jsonObject.put("filename", fileName);
                jsonObject.put("subject", subject);
                jsonObject.put("text", text);
            } catch (JSONException e) {
                AppLog.errorThrowable("PrinterDriverPDF.Config.createFromJSON: error creating JSON string.", e);
            }
            return jsonObject.toString();
        }

        /**
         * Removes newlines and <br> tags so the name stays on one line; for example, "A<br>\nB"
         * becomes "AB".
         */
        public String getFileName() {
            if (fileName != null) {
                return fileName.replace("\n", "").replace("<br>", "");
            } else {
                return "";
            }
        }

        public String getSubject() {
            if (subject != null) {
                return subject.replace("\n", "").replace("<br>", "");
            } else {
                return "";
            }
        }

        /**
         * Unlike the subject and file name, the text keeps its line structure: each <br> becomes a
         * newline.
         */
        public String getText() {
            if (text != null) {
                return text.replace("<br>", "\n");
            } else {
                return "";
            }
        }

        /**
         * Uses only the first object present, in the order receipt, DaldaFen, report,
         * notification, and falls back to a timestamp name when none is present or the map is
         * null. A subject, text or file name is filled only when it is null or empty, so values
         * from the JSON config always take precedence.
         */
        public DocumentInfo prepareOutput(PrintDataMap printDataMap) {
            DocumentInfo result;
            Receipt receipt = null;
            DaldaFen daldaFen = null;
            Report report = null;
            Notification2 notification2 = null;
            if (printDataMap != null) {
                receipt = (Receipt) printDataMap.get(PrintDataMap.PrintDataKey.OBJECT_RECEIPT);
                daldaFen = (DaldaFen) printDataMap.get(PrintDataMap.PrintDataKey.OBJECT_CLOSING_RUN);
                report = (Report) printDataMap.get(PrintDataMap.PrintDataKey.OBJECT_REPORT);
                notification2 = (Notification2) printDataMap.get(PrintDataMap.PrintDataKey.OBJECT_NOTIFICATION);
            }
            if (receipt != null) {
                result = new DocumentInfo(RecordType.RECEIPT, receipt.getId(), ContextManager.getString(R.string.lbl_receipt) + " " + receipt.getReceiptNumber());
                if (subject == null || subject.length() == 0) {
                    subject = ContextManager.getString(R.string.txt_subject_receipt);
                }
                if (text == null || text.length() == 0) {
                    text = ContextManager.getString(R.string.txt_mail_text_receipt);
                }
                if (fileName == null || fileName.length() == 0) {
                    // The suffix is added after sanitizing, so sanitizeFileName cannot alter
                    // ".pdf".
                    fileName = FileHelper.sanitizeFileName(
                                (ContextManager.getString(R.string.lbl_receipt) + " " +
                                    receipt.getReceiptNumber() + " " +
                                    ContextManager.getString(R.string.lbl_dated) + " " +
                                    receipt.getDateTime().toString(Utility.FILE_DATE_TIME_FORMAT)
                                )
                            ) + FILE_NAME_SUFFIX_PDF;
                }
                // A customer id of -1 means the receipt has no customer. Otherwise the phone is
                // taken from the mobile, then the office, then the private number, moving on while
                // the value is blank. It replaces the configured phone whenever the chosen value
                // is non-null.
                if (receipt.getCustomerId() != -1) {
                    String phone = receipt.getCustomer().getPhoneMobile();
                    if (phone == null || phone.trim().length() == 0) {
                        phone = receipt.getCustomer().getPhoneOffice();
                    }
                    if (phone == null || phone.trim().length() == 0) {
                        phone = receipt.getCustomer().getPhonePrivate();
                    }
                    if (phone != null) {
                        this.phone = phone;
                    }
                }
            } else if (daldaFen != null) {
                result = new DocumentInfo(RecordType.DALDAFEN, daldaFen.getId(), ContextManager.getString(R.string.lbl_closing) + " " + daldaFen.getNumber());

                // This local variable shadows the field. The unsanitized label serves as the
                // default subject and text, and only this.fileName gets the sanitized name plus
                // suffix.
                String fileName;
                // A non-empty closing number wins. Next comes a changed-user id other than -1,
                // which uses that user's name. Then a collection, and finally the lbl_closingSim
                // label. For a numbered closing the name reads: cashbox name, closing label,
                // number, dated label, date.
                if (daldaFen.getNumber().length() > 0) {
                    fileName = daldaFen.getCashboxName() + " " + ContextManager.getString(R.string.lbl_closing) + " " +
                            daldaFen.getNumber() + " " + ContextManager.getString(R.string.lbl_dated) + " " +
                            daldaFen.getDate().toString(Utility.FILE_DATE_TIME_FORMAT);
                } else if (daldaFen.getChangedUserId() != -1) {
                    fileName = daldaFen.getCashboxName() + " " + ContextManager.getString(R.string.lbl_closingSimUser) + " " +
                            User.findById(daldaFen.getChangedUserId()).getUserName() + " " +
                            ContextManager.getString(R.string.lbl_dated) + " " + daldaFen.getDate().toString(Utility.FILE_DATE_TIME_FORMAT);
                } else if (daldaFen.isCollection()) {
                    fileName = daldaFen.getCashboxName() + " " + ContextManager.getString(R.string.lbl_closingCollection) + " " +
                            ContextManager.getString(R.string.lbl_dated) + " " +
                            daldaFen.getDate().toString(Utility.FILE_DATE_TIME_FORMAT);
                } else {
                    fileName = daldaFen.getCashboxName() + " " + ContextManager.getString(R.string.lbl_closingSim) + " " +
                            ContextManager.getString(R.string.lbl_dated) + " " +
                            daldaFen.getDate().toString(Utility.FILE_DATE_TIME_FORMAT);
                }
                if (subject == null || subject.length() == 0) {
                    subject = fileName;
                }
                if (text == null || text.length() == 0) {
                    text = fileName;
                }
                if (this.fileName == null || this.fileName.length() == 0) {
                    this.fileName = FileHelper.sanitizeFileName(fileName) + FILE_NAME_SUFFIX_PDF;
                }

            } else if (report != null) {
                // Reports are not tied to a record. The report's own file name is used without
                // sanitizing here, although writeData sanitizes config.fileName later.
                result = new DocumentInfo(RecordType.NONE, -1, "");
                if (subject == null || subject.isEmpty()) {
                    subject = report.getLabel();
                }
                if (text == null || text.isEmpty()) {
                    text = report.getText();
                }
                if (fileName == null || fileName.isEmpty()) {
                    fileName = report.getFileName() + FILE_NAME_SUFFIX_PDF;
                }
            } else if (notification2 != null) {
                result = new DocumentInfo(RecordType.NONE, -1, "");
                // The name uses the current time, not a time taken from the notification. Unlike
                // the other branches, the default mail text is built from the notification itself.
                String fileName = Setting.CASHBOX_NAME.getValue() + " " + ContextManager.getString(R.string.lbl_notifications) + " " +
                        DateTime.now().toString(Utility.FILE_DATE_TIME_FORMAT);
                if (subject == null || subject.isEmpty()) {
                    subject = fileName;
                }
                if (text == null || text.isEmpty()) {
                    text = notification2.buildText(ContextManager.getApplicationContext());
                }
                if (this.fileName == null || this.fileName.isEmpty()) {
                    // The suffix here is .pdf, as in the other branches.
                    this.fileName = FileHelper.sanitizeFileName(fileName) + FILE_NAME_SUFFIX_PDF;
                }
            } else {
                // With no known object, the file name comes from the client time reported by
                // ServerTimeSync, and it doubles as the subject and text.
                result = new DocumentInfo(RecordType.NONE, -1, "");
                if (fileName == null || fileName.length() == 0) {
                    fileName = FileHelper.sanitizeFileName(ServerTimeSync.getClientTime().toString(Utility.FILE_DATE_TIME_FORMAT)) + FILE_NAME_SUFFIX_PDF;
                }
                if (subject == null || subject.length() == 0) {
                    subject = fileName;
                }
                if (text == null || text.length() == 0) {
                    text = fileName;
                }
            }
            return result;
        }
    }

    private static final String FILE_NAME_SUFFIX_PDF = ".pdf";

    /**
     * Fills print-form placeholders in the subject, text and file name; see writeData.
     */
    private final PrintForm_Multipurpose printForm = new PrintForm_Multipurpose();

    /**
     * Konstruktor
     */
    public PrinterDriverPDF(String address) {
        super(address);
    }


    /**
     * Each listed size tag is swapped for another size tag plus bold, and opening and closing tags
     * are swapped as pairs so nesting stays balanced. For example, "<size21>X</size21>" becomes
     * "<size11><bold>X</bold></size11>".
     */
    private static String replaceUnsupportedTags(String s) {
        s = s.replace("<size21>", "<size11><bold>").replace("</size21>", "</bold></size11>");
        s = s.replace("<size31>", "<size11><bold>").replace("</size31>", "</bold></size11>");
        s = s.replace("<size32>", "<size22><bold>").replace("</size32>", "</bold></size22>");
        s = s.replace("<size23>", "<size33><bold>").replace("</size23>", "</bold></size33>");
        s = s.replace("<size13>", "<size33><bold>").replace("</size13>", "</bold></size33>");
        s = s.replace("<size12>", "<size22><bold>").replace("</size12>", "</bold></size22>");
        return s;
    }


    /**
     * Joins the configured directory and the cleaned file name; for example, directory "/data/out"
     * and "a.pdf" give "/data/out/a.pdf". The success text shows that path in place of "$1".
     */
    private void saveToLocalFileSystem(PrintConfig config, PdfFileHelper helper) {
        String targetFile = config.directory + File.separatorChar + config.getFileName();
        File file = new File(targetFile);

        helper.saveToFile(file);
        deviceStatus.markSuccess().setText(ContextManager.getString(R.string.txt_fileSavedSuccess).replace("$1", targetFile));
    }


    /**
     * Sends nothing if the recipient fails validation; that validation Message becomes the device
     * status. Any exception, including one thrown while sending, sets an error status with the
     * exception class and message.
     */
    private void sendFixedMail(PrintConfig config, PdfFileHelper helper) {
        try {
            Message statusValidation = NetworkEmail.validateEmail(ContextManager.getContext(), config.recipient);
            if (statusValidation.isError()) {
                this.deviceStatus = statusValidation;
            } else {
                ByteArrayOutputStream dataStream = (ByteArrayOutputStream) helper.saveToStream(new ByteArrayOutputStream());
                this.deviceStatus = sendMail(dataStream, config);
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PrinterDriverPDF.sendFixedMail: Could not send email, address format is incorrect. Please check the mail address.", e);
            deviceStatus.markError().setText(e.getClass() + " " + e.getMessage());
        }
    }

    /**
     * Builds the content Uri from the file name alone, through ShareFileProvider, which matches
     * the cache file written by sharePdf. The recipient, phone, subject and text go to an intent
     * via NetworkEmail.sendByIntent. An exception yields a Message marked as an error.
     */
    private static Message sendMailWithApp(File file, PrintConfig config) {
        Message result = new Message();
        Context context = ContextManager.getApplicationContext();
        try {
            ArrayList<Uri> attachmentUris = new ArrayList<>();
            Uri fileUri = ShareFileProvider.buildUri(context, file.getName());
            attachmentUris.add(fileUri);

            result = NetworkEmail.sendByIntent(
                    ContextManager.getContext(),
                    config.recipient,
                    config.phone,
                    config.getSubject(),
                    config.getText(),
                    "",
                    attachmentUris
            );
        } catch (Exception e) {
            AppLog.debugThrowable("PrinterDriverPDF.sendMailWithApp: could not send email.", e);
            result.markError();
        }
        return result;
    }


    /**
     * Sends the PDF bytes, base64-encoded, as a single attachment through the configured mail
     * server, using server, account and sender values from Setting.
     */
    private static Message sendMail(ByteArrayOutputStream attachmentData, PrintConfig config) {
        Message result = new Message();

        try {
            List<NetworkEmail.Attachment> attachments = new ArrayList<>();
            NetworkEmail.Attachment attachment1 = new NetworkEmail.Attachment();
            attachment1.fileName = config.getFileName();
            attachment1.content = Utility.base64Encode(attachmentData.toByteArray(), false);
            attachments.add(attachment1);

            String subject = config.getSubject();
            // Caps the subject: a 150-character subject becomes its first 100 characters, trimmed,
            // plus "...", so at most 103 characters.
            if (subject.length() > 100) {
                subject = subject.substring(0, 100).trim() + "...";
            }

            result = NetworkEmail.sendMailViaServer(
                    ContextManager.getContext(),
                    Setting.SERVICE_SERVER_BASEURL.getValue(),
                    Setting.TRUSTED_SERVER_CERTIFICATES.getValue(),
                    Setting.SERVICE_ACCOUNT_NAME.getValue(),
                    Setting.SERVICE_ACCOUNT_PASSWD.getValue(),
                    Setting.APP_UUID.getValue(),
                    Setting.EMAIL_SENDER_ADDRESS.getValue(),
                    config.recipient,
                    null,
                    null,
                    subject,
                    config.getText(),
                    "",
                    attachments
            );

        } catch (Exception e) {
            AppLog.debugThrowable("PrinterDriverPDF.sendMail: could not send email.", e);
            result.markError();
        }

        return result;
    }

    /**
     * With no receipt in the map it returns at once, leaving the success status that writeData
     * set. It mails only when the customer id is not -1 and the email is non-blank and passes
     * validation. Setting config.recipient here lets writeData's protocol entry name the address
     * actually used.
     */
    private void sendToKnownCustomer(PrintDataMap printDataMap, PrintConfig config, PdfFileHelper helper) {
        Receipt receipt = (Receipt) printDataMap.get(PrintDataMap.PrintDataKey.OBJECT_RECEIPT);
        if (receipt == null) {
            return;
        }
        Customer customer = receipt.getCustomer();
        if (customer.getId() != -1 && customer.getEmail().trim().length() != 0 &&
                !NetworkEmail.validateEmail(ContextManager.getContext(), customer.getEmail()).isError()) {
            ByteArrayOutputStream outputStream = (ByteArrayOutputStream) helper.saveToStream(new ByteArrayOutputStream());
            config.recipient = customer.getEmail();
            this.deviceStatus = sendMail(outputStream, config);

            // Adds a "sent" text only when the server result came back without one.
            if (this.deviceStatus.getText().length() == 0) {
                this.deviceStatus.setText(ContextManager.getString(R.string.txt_emailSent).replace("$1", config.recipient));
            }
        } else {
            // The warning names the customer as number plus label, or the label alone when the
            // number is empty.
            this.deviceStatus = Message.newWarning().setText(
                    ContextManager.getString(R.string.txt_emailCustomerNoAddress).replace(
                            "$1", (customer.getCustomerNumber().length() > 0 ? (customer.getCustomerNumber() + " ") : "") + customer.getLabel()
                    )
            );
        }
    }


    private static PdfFileHelper.DocumentInfo setupPdfMetadata(PrintConfig config) {
        PdfFileHelper.DocumentInfo result = new PdfFileHelper.DocumentInfo();
        try {
            result.setCreator(Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_MINUTES_FORMAT));
            result.setTitle(Setting.CASHBOX_NAME.getValue());
            result.setSubject(
                    ContextManager.getString(AppConfig.getAppNameRes()) + (AppConfig.getFooterCopyrightRes() != 0 ? " - " + ContextManager.getString(AppConfig.getFooterCopyrightRes()) : "")
            );
            result.setAuthor(config.getFileName());
            result.setKeywords(config.getSubject());
        } catch (Exception e) {
            AppLog.errorThrowable("PrinterDriverPDF.setupPdfMetadata: error setting metadata.", e);
        }
        return result;
    }


    /**
     * The file is first written to the cache under the cleaned file name, which is what
     * sendMailWithApp's Uri refers to.
     */
    private void sharePdf(PrintConfig config, PdfFileHelper pdfFileHelper) {
        File file = pdfFileHelper.saveInCache(config.getFileName());
        deviceStatus = sendMailWithApp(file, config);
    }

    /**
     * A PDF target has no connection, status check or cash drawer, so these overrides do nothing,
     * isDrawerOpen reports false and readData returns null.
     */
    @Override
    protected void connect(boolean askMissingData) {
        // NO-OP
    }

    @Override
    public void disconnect() {
        // NO-OP
    }

    @Override
    public void checkDeviceStatus(PrintContext printContext) {
        // NO-OP
    }

    @Override
    public boolean isDrawerOpen(PrintContext printContext) {
        return false;
    }

    @Override
    public void kickoutDrawer(PrintContext printContext) {
        // NO-OP
    }

    @Override
    public ByteArrayOutputStream readData(int maxAnswerSizeInBytes) {
        return null;
    }

    @Override
    public void writeData(PrintContext printContext, PrintDataMap printDataMap, String data) {
        // Delegates with withCut set to true.
        writeData(printContext, printDataMap, data, true);
    }

    public void writeData(PrintContext printContext, PrintDataMap printDataMap, String data, boolean withCut) {
        // Returns early without touching deviceStatus, so the status of the previous job stays in
        // place.
        if (data == null || data.length() == 0 || printContext == null) return;
        if (!PrinterDriverModel.PDF.isAvailable()) return;

        // Resets the shared status for this job; the save, send and share helpers later replace or
        // mark it.
        deviceStatus = Message.newSuccess();
        PrintConfig config = PrintConfig.createFromJSON(getDeviceAddress());
        // Must run before the substitution below, so that the defaults it fills in are also run
        // through the print form.
        DocumentInfo documentInfo = config.prepareOutput(printDataMap);

        // Druckvorlagen in Subject, Text und Dateinamen ersetzen
        config.subject = printForm.print((Printer) printContext, printDataMap, config.subject);
        config.text = printForm.print((Printer) printContext, printDataMap, config.text);
        // The file name is sanitized again because substituted placeholders can bring in
        // characters not allowed in file names.
        config.fileName = FileHelper.sanitizeFileName(printForm.print((Printer) printContext, printDataMap, config.fileName));
        // Same <br> handling as in getSubject and getText, applied to the substituted values.
        config.subject = config.subject.replace("<br>", "");
        config.text = config.text.replace("<br>", "\n");

        PdfFileHelper helper = null;
        try {
            // Tags are rewritten before justify, so justify works on the final tag set; both it
            // and render use the context's line width.
            data = PrintFormBase.justify(replaceUnsupportedTags(data), printContext.getLineWidth());

            helper = new PdfFileHelper(ContextManager.getApplicationContext());
            PdfFileHelper.DocumentInfo metaData = setupPdfMetadata(config);
            // The page number placeholders are passed on for render to fill; the cleaned file name
            // follows them in each footer.
            String footerLine = ContextManager.getString(R.string.lbl_page) + " $CurrPageNumber$ " + ContextManager.getString(R.string.lbl_of) + " $TotalPageNumber$    " + config.getFileName();
            helper.render(metaData, data, footerLine, printContext.getLineWidth());

            // A type that matches none of the cases still renders the PDF, but it is neither
            // stored nor sent and no protocol entry is made.
            switch (config.type) {
                case "file":
                    saveToLocalFileSystem(config, helper);
                    ProtocolEntry.insert3(documentInfo.type, documentInfo.id, documentInfo.title, ContextManager.getString(R.string.txt_fileSavedSuccess).replace("$1", config.directory + File.separator + config.getFileName()));
                    break;
                case "customerEmail":
                    sendToKnownCustomer(printDataMap, config, helper);
                    // config.recipient holds the customer's address only if sendToKnownCustomer
                    // actually sent the mail.
                    ProtocolEntry.insert3(documentInfo.type, documentInfo.id, documentInfo.title, ContextManager.getString(R.string.txt_emailSent).replace("$1", config.recipient));
                    break;
                case "fixEmail":
                    sendFixedMail(config, helper);
                    ProtocolEntry.insert3(documentInfo.type, documentInfo.id, documentInfo.title, ContextManager.getString(R.string.txt_emailSent).replace("$1", config.recipient));
                    break;
                case "share":
                    sharePdf(config, helper);
                    ProtocolEntry.insert3(documentInfo.type, documentInfo.id, documentInfo.title, ContextManager.getString(R.string.txt_shared).replace("$1", config.getFileName()));
                    break;
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PrinterDriverPDF.writeData: error writing print data.", e);
            // Any failure in rendering or dispatch sets an error status with the exception class
            // and message.
            deviceStatus.markError().setText(e.getClass() + " " + e.getMessage());
        } finally {
            // The helper is closed after both success and failure; an error while closing is only
            // logged and leaves the status unchanged.
            if (helper != null) {
                try {
                    helper.close();
                } catch (Exception e) {
                    AppLog.errorThrowable("PrinterDriverPDF.writeData: error closing PDF helper.", e);
                }
            }
        }
    }
}
