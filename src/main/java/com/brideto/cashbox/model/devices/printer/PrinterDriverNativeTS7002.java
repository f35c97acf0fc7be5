/*
 * Prints tag-marked receipt text on a built-in printer through one of two native printer
 * libraries, chosen from the device model. writeData maps the text to a smaller tag set, justifies
 * it to the context's line width, parses it with Jsoup and walks the tree: head() sets alignment,
 * bold or zoom and prints text, QR codes and images, and tail() resets those settings. Every write
 * first calls connect, which sets lastOpenOk, and prints only if the open succeeded; it then calls
 * disconnect, both on success and after an exception. The static libVersion, set by the
 * constructor, routes every printer call to the matching library and method.
 */
package com.brideto.cashbox.model.devices.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import tsprinter.Ts7002Printer;
import tsprinter.Ts7003Printer;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.core.AppLog;

import app.util.Message;
import app.util.Utility;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

public class PrinterDriverNativeTS7002 extends DeviceDriver implements DevicePrinter {

    // 1 = TS7002 | X701, 2 = TS7002 | "GP7002", 3 = TS7003 | "PT7003"
    private static int libVersion = 1;

    /**
     * Time in epoch milliseconds of the last delayed write; 0 means none yet, so the first delayed
     * write never sleeps.
     */
    private long           lastWriteMillis = 0;

    /**
     * Set by connect and checked by writeData before anything is printed.
     */
    private boolean        lastOpenOk = false;

    /**
     * Only one of these two fields is created by the constructor; the other stays null and is
     * never used, because every call site branches on libVersion.
     */
    private Ts7002Printer  printerTS7002;
    private Ts7003Printer  printerTS7003;

    /**
     * Konstruktor der Klasse.
     * Wählt die Bibliothek anhand des Gerätemodells
     *
     * @param deviceName der Device-Name
     */
    public PrinterDriverNativeTS7002(String deviceName) {
        super(deviceName);

        // Any model other than the three known ones falls back to libVersion 2.
        String deviceModel = Build.MODEL;

        if(deviceModel.equals("X701")) {
            libVersion = 1;
        } else if(deviceModel.equals("GP7002")) {
            libVersion = 2;
        } else if(deviceModel.equals("PT7003")) {
            libVersion = 3;
        } else {
            libVersion = 2;
        }

        if(libVersion == 1 || libVersion == 2) {
            printerTS7002 = new Ts7002Printer();
        } else if(libVersion == 3) {
            printerTS7003 = new Ts7003Printer();
        }
        AppLog.infoTagged("Speedy", "PrinterDriverNativeTS7002: libVersion "+libVersion+" detected. Build Model: '"+deviceModel+"'");
    }
    
    /**
     * Routes text to the library method for the current libVersion; -1 is returned only for a
     * version outside 1 to 3, and head() logs any negative result as an error.
     */
    private int printString(String text) {
        // Drucken eines Textes
        if(libVersion == 1) {
            return printerTS7002.printTextV1(text);
        } else if(libVersion == 2) {
            return printerTS7002.printText(text);
        } else if(libVersion == 3) {
            return printerTS7003.printText(text);
        }
        return -1;
    }
    
    /**
     * For libVersion 3 the two zoom setters are called separately and 0 is returned
     * unconditionally, so a failure there is never logged.
     */
    private int setZoomIn(int width_magnification, int height_magnification) {
        // Gibt die Größe der Schriftart an
        if(libVersion == 1 || libVersion == 2) {
            return printerTS7002.setZoomIn(width_magnification, height_magnification);
        } else if(libVersion == 3) {
            printerTS7003.setWidthZoom(width_magnification);
            printerTS7003.setHeightZoom(height_magnification);
            return 0;
        }
        return -1;
    }

    // Methode zum öffnen der Geldlade
    @Override
    public void kickoutDrawer(PrintContext printerContext) {
        // Passes doWaitDelay false, so opening the drawer skips the wait between print jobs and
        // leaves lastWriteMillis unchanged.
        writeData(printerContext, null, "<kickdrawer>", false);
    }

    @Override
    public void writeData(PrintContext printContext, PrintDataMap printData, String text) {
        writeData(printContext, printData, text, true);    // HTML Daten in Drucker schreiben
    }

    /**
     * Opens the printer, prints the text and closes it again; errors are reported through
     * deviceStatus and the log, not thrown.
     */
    public void writeData(PrintContext printContext, PrintDataMap printData, String text, boolean doWaitDelay) {
        // The wait applies only when doWaitDelay is set and the context asks for at least one
        // copy.
        if(printContext != null && printContext.getCopies() > 0 && doWaitDelay) {
            // Wartezeit zwischen zwei Druckaufträgen berücksichtigen
            long delta = System.currentTimeMillis() - lastWriteMillis - printContext.getCopies() * 1000;
            // The next write must start at least copies × 1000 ms after the previous one: with 2
            // copies and a last write 500 ms ago, delta = 500 − 2000 = −1500, so the thread sleeps
            // 1500 ms.
            if(delta < 0) {
                Utility.sleepQuietly(-delta);
            }
            // Updated only on this delayed path, so writes made without the delay do not move the
            // reference time.
            lastWriteMillis = System.currentTimeMillis();
        }

        try {
            // Vor dem Druck verbinden, nach dem Druck wieder die Verbindung kappen
            connect(false);
            // On a failed open, connect has already set an error deviceStatus; returning here
            // skips disconnect, so that status stays.
            if(!lastOpenOk) {
                return;
            }

            // Newlines become <br> tags, because Jsoup would otherwise treat them as plain
            // whitespace. Larger sizes are mapped down before parsing, so <size22> ends up as
            // <size12> and prints at zoom (2, 1); only the width factor is kept.
            String text2 = text
                    .replace("$Logo$", "<logo></logo>")
                    .replace("\n", "<br>")

                    // Größere Schriftarten auf size12 bzw. size13 abbilden
                    .replace("<size21>", "<size12>")
                    .replace("</size21>", "</size12>")
                    .replace("<size22>", "<size12>")
                    .replace("</size22>", "</size12>")
                    .replace("<size23>", "<size13>")
                    .replace("</size23>", "</size13>")
                    .replace("<size31>", "<size12>")
                    .replace("</size31>", "</size12>")
                    .replace("<size32>", "<size12>")
                    .replace("</size32>", "</size12>")
                    .replace("<size33>", "<size13>")
                    .replace("</size33>", "</size13>");

            // Text auf die Zeilenbreite ausrichten
            text2 = PrintFormBase.justify(text2, printContext.getLineWidth());

            // Non-breaking spaces keep the runs of spaces that justify produced, since
            // TextNode.text() collapses ordinary whitespace; with libVersion 1 the spaces stay
            // ordinary.
            if(libVersion != 1) {
                // Leerzeichen durch geschützte Leerzeichen ersetzen
                text2 = text2.replace(" ", "\u00a0").replace("\u20ac", "\u20ac");
            }

            // Jsoup Tree durchgehen für die Formatierung
            Jsoup.parse(text2).traverse(new NodeVisitor() {
                // Called for each node on the way down. Jsoup.parse adds html, head and body
                // elements, and any tag not listed here hits the default branch, which returns
                // without printing or logging.
                @Override
                public void head(Node node, int depth) {
                    // Head von den Tag's durchgehen, um so wie HTML den Text zu "drücken"
                    // nur negative Rückgabewerte werden als Fehler protokolliert
                    int result = 0;
                    // Jsoup names text nodes "#text", which is why text is matched by the
                    // "<#text>" case below.
                    switch("<" + node.nodeName() + ">") {
                        case "<center>":
                            if (libVersion == 1 || libVersion == 2) {
                                // Alignment codes used throughout: 0 left, 1 center, 2 right.
                                result = printerTS7002.setAlignment(1);
                            } else if (libVersion == 3) {
                                result = printerTS7003.setAlignment(1);
                            }
                            break;
                        case "<#text>":
                            // The text node's parent decides what it means: text inside <qrcode>
                            // is printed as a QR code, text inside <imagepath> is a file path to a
                            // bitmap, and any other text is printed as is.
                            if ("<qrcode>".equals("<" + node.parent().nodeName() + ">")) {
                                // QR-Code drucken
                                if (libVersion == 1) {
                                    // libVersion 1 prints a notice line in place of the QR code.
                                    result = PrinterDriverNativeTS7002.this.printString("Cannot print QRCode!");
                                } else if (libVersion == 2) {
                                    String qr = ((TextNode) node).text();
                                    result = printerTS7002.printQrCode(qr, 4);
                                } else if (libVersion == 3) {
                                    result = printerTS7003.printQrCode(((TextNode) node).text(), 4);
                                }
                            } else if ("<imagepath>".equals("<" + node.parent().nodeName() + ">")) {
                                Bitmap logoBitmap = BitmapFactory.decodeFile(((TextNode) node).text());
                                if (logoBitmap != null) {
                                    // Logo drucken
                                    if (logoBitmap.getWidth() > 380) {
                                        result = PrinterDriverNativeTS7002.this.printString("Image too big (max width 380 pixel)!");
                                    } else if (libVersion == 1) {
                                        // Bilder werden mit libVersion 1 nicht gedruckt
                                        result = -1;
                                    } else if (libVersion == 2) {
                                        result = printerTS7002.printBitmap(logoBitmap, logoBitmap.getWidth(), logoBitmap.getHeight());
                                    } else if (libVersion == 3) {
                                        result = printerTS7003.printBitmap(logoBitmap, logoBitmap.getWidth(), logoBitmap.getHeight());
                                    }
                                } else {
                                    // A path that BitmapFactory cannot decode, whether missing or
                                    // not an image, prints a notice on the receipt and also logs
                                    // the path.
                                    result = PrinterDriverNativeTS7002.this.printString("Cannot read image! " + ((TextNode) node).text());
                                    AppLog.errorTagged("Speedy", "PrinterDriverNativeTS7002: cannot decode logo " + ((TextNode) node).text());
                                }
                            } else {
                                // Text drucken
                                result = PrinterDriverNativeTS7002.this.printString(((TextNode) node).text());
                            }
                            break;

                        case "<right>":
                            if (libVersion == 1 || libVersion == 2) {
                                result = printerTS7002.setAlignment(2);
                            } else if (libVersion == 3) {
                                result = printerTS7003.setAlignment(2);
                            }
                            break;

                        case "<left>":
                            if (libVersion == 1 || libVersion == 2) {
                                result = printerTS7002.setAlignment(0);
                            } else if (libVersion == 3) {
                                result = printerTS7003.setAlignment(0);
                            }
                            break;

                        case "<bold>":
                            if (libVersion == 1 || libVersion == 2) {
                                result = printerTS7002.setBold(1);
                            } else if (libVersion == 3) {
                                result = printerTS7003.setBold(true);
                            }
                            break;

                        // Prints a feed only when the preceding sibling is not text: in
                        // "A<br><br>B" the first <br> follows text and emits nothing, and the
                        // second follows an element, so it emits one feed.
                        case "<br>":
                            // Zeilenumbruch nur drucken, wenn kein Text davor steht
                            if (!(node.previousSibling() instanceof TextNode)) {
                                if (libVersion == 1 || libVersion == 2) {
                                    result = printerTS7002.lineFeed();
                                } else if (libVersion == 3) {
                                    // libVersion 3 has no feed call here, so a single space is
                                    // printed as the empty line.
                                    result = printerTS7003.printText(" ");
                                }
                            }
                            break;

                        case "<size12>":
                            result = PrinterDriverNativeTS7002.this.setZoomIn(2, 1);
                            break;

                        case "<size13>":
                            result = PrinterDriverNativeTS7002.this.setZoomIn(3, 1);
                            break;

                        case "<size21>":
                            result = PrinterDriverNativeTS7002.this.setZoomIn(1, 2);
                            break;

                        case "<size22>":
                            result = PrinterDriverNativeTS7002.this.setZoomIn(2, 2);
                            break;

                        case "<size23>":
                            result = PrinterDriverNativeTS7002.this.setZoomIn(3, 2);
                            break;

                        case "<size31>":
                            result = PrinterDriverNativeTS7002.this.setZoomIn(1, 3);
                            break;

                        case "<size32>":
                            result = PrinterDriverNativeTS7002.this.setZoomIn(2, 3);
                            break;

                        case "<size33>":
                            result = PrinterDriverNativeTS7002.this.setZoomIn(3, 3);
                            break;

                        default:
                            return;
                    }

                    if(result < 0)  {
                        AppLog.errorTagged("Speedy", "PrinterDriverNativeTS7002: error during head " + node.nodeName());
                    }
                }

                // Called for each node on the way up, once its children are printed; unlisted
                // nodes, text included, return early.
                @Override
                public void tail(Node node, int depth) {
                    // nur negative Rückgabewerte werden als Fehler protokolliert
                    int result = 0;

                    // Tail von den Tag's durchgehen, um die Formatierung zurückzusetzen
                    switch("</" + node.nodeName() + ">") {
                        // Closing any alignment tag sets left alignment rather than restoring the
                        // outer one: in <center><right>x</right>y</center>, y is printed
                        // left-aligned.
                        case "</center>":
                        case "</right>":
                        case "</left>":
                            if(libVersion == 1 || libVersion == 2) {
                                result = printerTS7002.setAlignment(0);
                            } else if(libVersion == 3) {
                                result = printerTS7003.setAlignment(0);
                            }
                            break;

                        case "</bold>":
                            if(libVersion == 1 || libVersion == 2) {
                                result = printerTS7002.setBold(0);
                            } else if(libVersion == 3) {
                                result = printerTS7003.setBold(false);
                            }
                            break;

                        // Every size tag resets to zoom (1, 1), so nested size tags also fall back
                        // to normal size, not to the outer size.
                        case "</size12>":
                        case "</size21>":
                        case "</size22>":
                        case "</size23>":
                        case "</size31>":
                        case "</size32>":
                        case "</size33>":
                        case "</size13>":
                            result = PrinterDriverNativeTS7002.this.setZoomIn(1, 1);
                            break;

                        default:
                            return;
                    }

                    if(result < 0)  {
                        AppLog.errorTagged("Speedy", "PrinterDriverNativeTS7002: error during tail " + node.nodeName());
                    }
                }
            });

            // Closing after each job means every writeData call opens its own connection.
            disconnect();

        } catch (Throwable t) {
            // disconnect runs before the error is stored, because it sets deviceStatus to success
            // itself and would otherwise overwrite the error message.
            disconnect();
            deviceStatus = Message.newError().setText("Fehler beim Schreiben auf Drucker: " + t.getClass().toString() + ". " + t.getMessage());
            AppLog.errorTagged("Speedy", "PrinterDriverNativeTS7002: writeData(): exception " + t.getClass().toString() + ". " + t.getMessage());
            t.printStackTrace();
        }

    }

    /**
     * Does nothing; deviceStatus changes only through connect, disconnect and writeData.
     */
    @Override
    public void checkDeviceStatus(PrintContext printerContext) {
        // not needed
    }

    @Override
    public boolean isDrawerOpen(PrintContext printerContext) {
        // Always reports the drawer as closed, because no drawer state is read.
        return false;
    }

    @Override
    public boolean isLocalAccess() {
        // Always true for this driver.
        return true;
    }

    @Override
    protected void connect(boolean user) {
        // Cleared first, so an open that fails or throws leaves it false and writeData prints
        // nothing.
        lastOpenOk = false;
        try {        //Verbinden mit dem Drucker

            boolean result;
            if(libVersion == 1 || libVersion == 2) {
                // The library's open() counts as successful only when it returns 0.
                result = printerTS7002.open() == 0;
            } else if(libVersion == 3) {
                result = printerTS7003.open() == 0;
            } else {
                result = false;
            }
            if(result) {
                lastOpenOk = true;
                deviceStatus = Message.newSuccess();
            } else {
                deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker");
            }
        } catch (Throwable t) {
            deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker: " + t.getClass().toString()+". "+t.getMessage());
            t.printStackTrace();
        }
    }

    @Override
    public void disconnect() {
        //Abmelden vom Drucker
        try {
            if(libVersion == 1 || libVersion == 2) {
                printerTS7002.close();
            } else if(libVersion == 3) {
                printerTS7003.close();
            }
            // Sets success even when no library branch ran, and this overwrites any earlier
            // status.
            deviceStatus = Message.newSuccess();
        } catch (Throwable t) {
            deviceStatus = Message.newError().setText("Fehler beim Abmelden von Drucker: " + t.getClass().toString()+". "+t.getMessage());
            t.printStackTrace();
        }
    }

}
