/*
 * Prints by turning the text into HTML at 32 characters per line, rendering it as a 384-pixel-wide
 * bitmap and handing that bitmap to an external Android print service through a Messenger.
 * writeData converts the text on the calling thread, then starts a PrintJobTask whose background
 * step enforces spacing between jobs, renders the bitmap and binds to the service. The service's
 * reply arrives on a Handler, checkPrinterStatusCode maps it to deviceStatus, and the binding is
 * released. writeData therefore returns before printing ends, and since it resets deviceStatus to
 * ready first, a failure shows only once the reply or error arrives. Drawer control and status
 * checks are not supported.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.FormatHelperHTML;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.model.ProtocolEntry;

import app.core.AppLog;

import app.util.Message;
import app.util.Utility;

import app.devices.printing.ContextManager;

import webview.WebResourceHandler;

import branerix.Html2Bitmap;

/**
 * Drucker-Treiber für den eingebauten Drucker eines A920. Dieser wird über einen Android-Service angesteuert;
 * der String der Ausgabe wird dazu ins HTML umgewandelt und als Bitmap gerendert.
 * 
 */
public class PrinterDriverNativeA920 extends DeviceDriver implements DevicePrinter {
	/**
	 * Used when a reply lacks a status or the send or bind fails; no case matches it, so it ends
	 * as an unknown-status warning.
	 */
	private final static int GENERAL_PRINTER_ERROR = 999;
	private final static int ZOOM_PERCENTAGE = 128;
	private final static String FONT_PATH = "file:///android_asset/fonts/MonospaceTypewriter.ttf";
	private final static int CHARACTERS_PER_LINE = 32;
	/**
	 * 32 × 12 = 384 pixels, used both as the HTML width and the bitmap's maximum width.
	 */
	private final static int IMAGE_WIDHT_PIXEL = CHARACTERS_PER_LINE * 12;
	private Message SUCCESS_MESSAGE = Message.newSuccess().setText(R.string.txt_printerDeviceStatusReady).makeImmutable();
	/**
	 * Read and written by PrintJobTask on its background thread; starts at 0, so the first job
	 * never waits.
	 */
	private long lastRunMillis = 0;

	/*
	 * Konstruktor
	 */
	public PrinterDriverNativeA920(String device) {
		super(device);
		// Starts as ready because nothing is ever queried from the service up front.
		deviceStatus = SUCCESS_MESSAGE;
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public void checkDeviceStatus(PrintContext printContext) {
		// da hier keine Befehle an den Dienst gehen, kann daher nichts geprüft werden
	}

	@Override
	protected void connect(boolean force) {
		super.connect(force);
		// Whatever the base connect sets, the status is forced back to ready.
		deviceStatus = SUCCESS_MESSAGE;
	}

	@Override
	protected void disconnect() {
		super.disconnect();
		deviceStatus = SUCCESS_MESSAGE;
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public Message getDeviceStatus() {
		return deviceStatus;
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public void shutdown() {
		// The disconnect after the base shutdown also leaves the status at ready.
		super.shutdown();
		disconnect();
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDrawerOpen(PrintContext printContext) {
		// Always reports a closed drawer.
		return false;
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public void kickoutDrawer(PrintContext printContext) {
		// nicht unterstützt
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLocalAccess() {
		return true;
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public void writeData(PrintContext printContext, PrintDataMap masterPrintData, String text) {
		writeData(printContext, masterPrintData, text, true);
	}

	/**
	 * Führt einen Druckauftrag aus.
	 */
	public void writeData(PrintContext printContext, PrintDataMap masterPrintData, String text, boolean delayAfterWrite) {
		deviceStatus = SUCCESS_MESSAGE;
		// Read before setCopies below overwrites the count with 32, so the spacing uses the
		// caller's copy count.
		int delaySeconds = delayAfterWrite ? printContext.getCopies() : 0;

		connect(false);

		ProtocolEntry.disableLogging();
		// This changes the caller's PrintContext: after writeData its copy count is 32.
		printContext.setCopies(CHARACTERS_PER_LINE); // auf 32 Zeichen umstellen für das Encoding
		ProtocolEntry.enableLogging();
		String encodedHtmlDoc = FormatHelperHTML.getInstance().convertToHTML(printContext, text, false, false, IMAGE_WIDHT_PIXEL,
				"@font-face { font-family:myLocalFont; src:url(\"" + FONT_PATH + "\")}", "margin:0; font-family:myLocalFont;");

		PrintJobTask task = new PrintJobTask(ContextManager.getApplicationContext(), encodedHtmlDoc, IMAGE_WIDHT_PIXEL, ZOOM_PERCENTAGE, delaySeconds);
		// Returns at once; rendering and printing run in the task.
		task.execute();
	}

	private class PrintJobTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private String html;
		private int width;
		private int zoom;

		/**
		 * Created on the first service connection and reused if the service connects again for the
		 * same task.
		 */
		private Handler messageHandler = null;
		private int delaySeconds;
		
		PrintJobTask(Context context, String html, int width, int zoom, int delaySeconds) {
			this.context = context;
			this.html = html;
			this.width = width;
			this.zoom = zoom;
			this.delaySeconds = delaySeconds;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (html == null || html.length() == 0) {
				AppLog.warnTagged("Speedy", "PrinterDriverNativeA920.writeData: generated html is NULL or empty!");
				return null;
			}
			
			// Same spacing rule as the serial driver. Example: delaySeconds 1, last job 200 ms
			// ago: 200 - 1000 = -800, so it sleeps 800 ms before rendering.
			if (delaySeconds > 0) {
				// Druckabstände erzwingen bzw. mind. Zeit zwischen zwei Drucken erzwingen
				long delay = System.currentTimeMillis() - lastRunMillis - delaySeconds * 1000;
				if (delay < 0) {
					Utility.sleepQuietly(-delay);
				}
				lastRunMillis = System.currentTimeMillis();
			}

			final Bitmap bitmap;
			try {
				// Any exception during rendering sets an error status and skips printing.
				bitmap = new Html2Bitmap.Builder().setContext(ContextManager.getApplicationContext()).setSource(WebResourceHandler.create(this.html)).setMaxWidth(this.width)
						.setTransparent(true).setTimeout(15L).setBackgroundColor(zoom).build().toBitmap();
			} catch (Exception e) {
				AppLog.errorTagged("Speedy", "PrinterDriverNativeA920.writeData: " + e.getClass().toString() + " " + e.getMessage());
				deviceStatus = Message.newError().setText(e.getClass().toString() + " " + e.getMessage());
				return null;
			}
			// A null or zero-sized bitmap only logs a warning; deviceStatus is not changed here
			// and nothing is sent.
			if (bitmap == null) {
				AppLog.warnTagged("Speedy", "PrinterDriverNativeA920.writeData: generated bitmap is NULL!");
			} else if (bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
				AppLog.warnTagged("Speedy", "PrinterDriverNativeA920.writeData: generated bitmap is empty!");
			} else {
				// binden an Service um den Status zu bekommen
				Intent serviceIntent = new Intent();
				// The explicit component name means binding succeeds only where that service
				// package is installed.
				serviceIntent.setComponent(new ComponentName("de.ccv.payment.printservice", "de.ccv.payment.printservice.DirectPrintService"));
				ServiceConnection connection = new ServiceConnection() {

					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						Messenger messenger = new Messenger(service);
						// Request code 1 with both arguments 0; the service answers through
						// replyTo.
						android.os.Message message = android.os.Message.obtain(null, 1, 0, 0);
						final ServiceConnection serviceConnection = this;
						if (PrintJobTask.this.messageHandler == null) {
							// ServiceConnection callbacks run on the main thread, so this
							// no-argument Handler attaches to the main looper and handles the
							// reply there.
							PrintJobTask.this.messageHandler = new Handler() {
								@Override
								public void handleMessage(android.os.Message msg) {
									// A reply without "status" counts as GENERAL_PRINTER_ERROR.
									int status = msg.getData().getInt("status", GENERAL_PRINTER_ERROR);
									checkPrinterStatusCode(status);
									// Unbinding after the reply ends the connection opened for
									// this job.
									PrintJobTask.this.context.unbindService(serviceConnection);
								}
							};
						}
						message.replyTo = new Messenger(PrintJobTask.this.messageHandler);
						Bundle bundle = new Bundle();
						bundle.putParcelable("bitmap", bitmap);
						bundle.putInt("grey", 60);
						message.setData(bundle);
						try {
							messenger.send(message);
						} catch (Exception e) {
							AppLog.errorTagged("Speedy",
									"PrinterDriverNativeA920.doInBackground: messenger.send failed with " + e.getClass().toString() + " " + e.getMessage());
							// A failed send is reported as a general error and the binding
							// released, since no reply can arrive.
							checkPrinterStatusCode(GENERAL_PRINTER_ERROR);
							PrintJobTask.this.context.unbindService(serviceConnection);
						}
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				};

				// When binding fails, the connection is still unbound and the job is reported as a
				// general error.
				if (!this.context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
					AppLog.errorTagged("Speedy", "PrinterDriverNativeA920.doInBackground: failed to bind service!!");
					this.context.unbindService(connection);
					checkPrinterStatusCode(GENERAL_PRINTER_ERROR);
				}
			}
			return null; // kein Rückgabeparameter
		}
	};

	/**
	 * Analysiert den Status-Code der per message im Drucktreiber ankommt.
	 * 
	 * @param statusCode
	 */
	private void checkPrinterStatusCode(int statusCode) {
		// Every non-zero code yields a warning, not an error: 2 maps to paper end, -2 and any
		// unlisted code (including 999) to unknown, and the rest to offline. Example: status 8
		// logs overheating and shows offline.
		switch (statusCode) {
			case 0:
				deviceStatus = SUCCESS_MESSAGE;
				break;
			case -1:
				AppLog.warnTagged("Speedy", "PrinterDriverNativeA920.checkReturnCode: data package is too long!");
				deviceStatus = Message.newWarning().setText(R.string.txt_printerDeviceStatusOffline);
				break;
			case 2:
				AppLog.warnTagged("Speedy", "PrinterDriverNativeA920.checkReturnCode: out of paper!");
				deviceStatus = Message.newWarning().setText(R.string.txt_printerDeviceStatusPaperEnd);
				break;
			case 3:
				AppLog.warnTagged("Speedy", "PrinterDriverNativeA920.checkReturnCode: format of print data packet error!");
				deviceStatus = Message.newWarning().setText(R.string.txt_printerDeviceStatusOffline);
				break;
			case 4:
				AppLog.warnTagged("Speedy", "PrinterDriverNativeA920.checkReturnCode: printer problems!");
				deviceStatus = Message.newWarning().setText(R.string.txt_printerDeviceStatusOffline);
				break;
			case 1:
				AppLog.warnTagged("Speedy", "PrinterDriverNativeA920.checkReturnCode: printer is busy!");
				deviceStatus = Message.newWarning().setText(R.string.txt_printerDeviceStatusOffline);
				break;
			case -16:
				AppLog.warnTagged("Speedy", "PrinterDriverNativeA920.checkReturnCode: printer unfinished!");
				deviceStatus = Message.newWarning().setText(R.string.txt_printerDeviceStatusOffline);
				break;
			case 8:
				AppLog.warnTagged("Speedy", "PrinterDriverNativeA920.checkReturnCode: printer overheating!");
				deviceStatus = Message.newWarning().setText(R.string.txt_printerDeviceStatusOffline);
				break;
			case 9:
				AppLog.warnTagged("Speedy", "PrinterDriverNativeA920.checkReturnCode: printer voltage is too low!");
				deviceStatus = Message.newWarning().setText(R.string.txt_printerDeviceStatusOffline);
				break;
			case -2:
				AppLog.warnTagged("Speedy", "PrinterDriverNativeA920.checkReturnCode: lack of font!");
				deviceStatus = Message.newWarning().setText(R.string.txt_printerDeviceStatusUnknown);
				break;
			default:
				AppLog.warnTagged("Speedy", "PrinterDriverNativeA920.checkReturnCode: unknown printer error code " + statusCode + "!");
				deviceStatus = Message.newWarning().setText(R.string.txt_printerDeviceStatusUnknown);
		}
	}
}
