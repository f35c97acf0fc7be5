/*
 * Shows a dialog listing the app's current notifications, kept up to date by a listener that is
 * registered with the NotificationManager2 singleton in onStart and removed in onStop. Each row
 * shows an icon, title, timestamp, an optional message and optional buttons. Tapping a row expands
 * its message and reveals a send button, which opens a ReportSendDialog. When that dialog closes,
 * its result code decides whether NotificationSendTask saves the notification text to a file,
 * shares it, emails it or prints it, in the background. A progress dialog is shown while the task
 * runs, and a toast reports the outcome.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.printer.PrinterDriverPDF;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.core.AppLog;
import app.core.Notification2;
import app.core.NotificationManager2;
import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.model.Printer;
import app.model.Setting;
import app.network.NetworkEmail;
import app.ui2.DefaultActionDialog;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;
import app.util.Message;
import app.util.Utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class NotificationCenterDialog extends ImmersiveDialog {
	private TextView noNotificationsTextView;
	private ListView listView;

	public NotificationCenterDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_notification_center);

		noNotificationsTextView = findViewById(R.id.noNotificationsTextView);
		listView = findViewById(R.id.notificationList);
		ButtonWithScaledImage closeButton = findViewById(R.id.closeBtn);
		// The adapter starts empty, and the placeholder text is never updated here, so rows and
		// the empty-state view change only when the listener's onChanged delivers a list.
		listView.setAdapter(new NotificationAdapter());

		closeButton.setOnClickListener(v -> dismiss());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This call must stay paired with the removal in onStop, so the singleton holds no
		// reference to this dialog while it is stopped.
		NotificationManager2.getInstance().addListener(listener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		NotificationManager2.getInstance().removeListener(listener);
	}

	/**
	 * One final instance is created with the dialog, so the exact object passed to addListener is
	 * the one later passed to removeListener.
	 */
	private final NotificationManager2.NotificationListener listener = new NotificationManager2.NotificationListener() {
		@Override
		public void onChanged(List<Notification2> notifications) {
			// Changes that arrive while the dialog is not showing are ignored, so the list catches
			// up only on the next change after it becomes visible again.
			if (NotificationCenterDialog.this.isShowing()) {
				// An empty list (size 0) shows the placeholder text, and any non-empty list hides
				// it.
				noNotificationsTextView.setVisibility(notifications.size() > 0 ? View.GONE : View.VISIBLE);
				ListAdapter adapter = listView.getAdapter();
				// The instanceof check also skips the update when no adapter is set.
				if (adapter instanceof NotificationAdapter)
					((NotificationAdapter) adapter).setItems(notifications);
			}
		}
	};

	/**
	 * Keeps the list reference given to setItems rather than a copy, and rebinds every view from
	 * scratch on each getView call.
	 */
	private static class NotificationAdapter extends BaseAdapter {
		private List<Notification2> items;

		NotificationAdapter() {
			items = new ArrayList<>();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids cannot be used to tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled convertView still carries the previous item's state. For that reason
			// every visibility, text and listener below is set again on each call.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				view = inflater.inflate(R.layout.fragment_notification_item, parent, false);
			}
			ImageView imageView = view.findViewById(R.id.iconImageView);
			TextView titleTextView = view.findViewById(R.id.titleTextView);
			TextView timeStampTextView = view.findViewById(R.id.timeStampTextView);
			TextView detailsTextView = view.findViewById(R.id.detailsTextView);
			ButtonWithScaledImage actionBtnView = view.findViewById(R.id.actionBtn);
			ButtonWithScaledImage removeBtnView = view.findViewById(R.id.closeBtn);
			ButtonWithScaledImage sendBtnView = view.findViewById(R.id.sendBtn);
			Notification2 item = items.get(position);

			// background color of the icon depends on the notification style
			int backgroundColor;
			// Style 30 gives an error-coloured background, style 20 gives orange, and any other
			// value gives dark grey.
			switch (item.getStyle()) {
				case 30:
					backgroundColor = UiUtils.getColor(parent.getContext(), R.color.my_highlight_error);
					break;
				case 20:
					backgroundColor = UiUtils.getColor(parent.getContext(), R.color.speedy_primary_orange);
					break;
				default:
					backgroundColor = UiUtils.getColor(parent.getContext(), R.color.my_grey_dark);
				    break;
			}

			imageView.setBackgroundColor(backgroundColor);
			// A value of 0 clears the icon. Any other value is used as a drawable resource id and
			// tinted with a text colour chosen to contrast with the background set above.
			if (item.getColor() == 0) {
				imageView.setImageDrawable(null);
			} else {
				Drawable d = UiUtils.getDrawable(parent.getContext(), item.getColor());
				imageView.setImageTintList(ColorStateList.valueOf(UiUtils.getTextColorByBackgroundColor(backgroundColor)));
				imageView.setImageDrawable(d);
			}
			titleTextView.setText(item.getTitle());
			timeStampTextView.setText(item.getTime().toString(Utility.DATE_TIME_FORMAT));
			// getMessage must not return null. An empty message hides the details view, and a
			// non-empty one is clamped back to 2 lines in case this row had been expanded before
			// it was recycled.
			if (item.getMessage().length() > 0) {
				detailsTextView.setText(item.getMessage());
				detailsTextView.setMaxLines(2);
				detailsTextView.setVisibility(View.VISIBLE);
			} else
				detailsTextView.setVisibility(View.GONE);
			// The listener is cleared as well as the button being hidden, so a recycled row cannot
			// fire the previous item's action. The button label comes from getDuration.
			if (item.getAction() == null) {
				actionBtnView.setOnClickListener(null);
				actionBtnView.setVisibility(View.GONE);
			} else {
				actionBtnView.setOnClickListener(v -> runAction(item, v));
				actionBtnView.setText(item.getDuration());
				actionBtnView.setVisibility(View.VISIBLE);
			}
			// When isDismissible returns true the remove button is hidden. Otherwise it is shown
			// and dismisses the item through the manager.
			if (item.isDismissible())
				removeBtnView.setVisibility(View.GONE);
			else {
				removeBtnView.setOnClickListener(v -> removeOnClick(item, v));
				removeBtnView.setVisibility(View.VISIBLE);
			}
			// Expansion state is not stored anywhere, so once the row is rebound the send button
			// is hidden again below.
			view.setOnClickListener(v -> expandDetails(detailsTextView, sendBtnView, v));
			sendBtnView.setVisibility(View.GONE);
			sendBtnView.setOnClickListener(v -> sendOnClick(item, v));

			return view;
		}

		/**
		 * notifyDataSetChanged makes the ListView query getCount and getView again for the new
		 * list.
		 */
		public void setItems(List<Notification2> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		private static void runAction(Notification2 item, View v) {
			// The action receives the clicked button's context, which is the dialog's context.
			item.getAction().run(v.getContext());
		}

		private static void removeOnClick(Notification2 item, View v) {
			removeNotification(item);
		}

		private static void expandDetails(TextView detailsTextView, ButtonWithScaledImage sendBtnView, View v) {
			detailsTextView.setMaxLines(Integer.MAX_VALUE);
			sendBtnView.setVisibility(View.VISIBLE);
		}

		private static void sendOnClick(Notification2 item, View v) {
			showDetailsDialog(v.getContext(), item);
		}

		private static void removeNotification(Notification2 item) {
			// The row disappears only if the manager later reports the change through onChanged.
			NotificationManager2.getInstance().dismiss(item);
		}

		private static void showDetailsDialog(Context context, Notification2 item) {
			NotificationSendTask.showNotificationDialog(context, item);
		}
	}

	/**
	 * Performs one send for one notification. sendNotification sets exactly one of target (save,
	 * share or email) and device (print), and compute acts on whichever one is non-null.
	 */
	private static class NotificationSendTask extends BaseAsyncTask {

		private final Notification2 notification;
		private final PrintDataMap params;
		private final PrinterDriverPDF.PrintConfig target;
		private final Printer device;
		protected NotificationSendTask(Notification2 notification, PrintDataMap params, PrinterDriverPDF.PrintConfig target, Printer device) {
			this.notification = notification;
			this.params = params;
			this.target = target;
			this.device = device;
		}

		public static void showNotificationDialog(Context context, Notification2 notification) {
			// The same map, holding the notification under OBJECT_NOTIFICATION, goes to the send
			// dialog and later to the task, whose printer path hands it to the driver.
			PrintDataMap params = new PrintDataMap();
			params.put(PrintDataMap.PrintDataKey.OBJECT_NOTIFICATION, notification);
			ReportSendDialog dialog = new ReportSendDialog(context, params);

			// Sending is triggered by any dismissal of the dialog. The result code then decides
			// what happens, and codes other than 1 and 2 do nothing.
			dialog.setOnDismissListener(dialogInterface -> onDialogDismissed(context, dialog, notification, params, dialogInterface));

			dialog.show();
		}

		// result code 1: send as PDF/file/share, 2: print on the selected printer
		private static void sendNotification(Context context, ReportSendDialog dialog, Notification2 notification, PrintDataMap params) {
			int messageResId;
			PrinterDriverPDF.PrintConfig printConfig;
			Printer device;
			int resultCode = dialog.getResultCode();
			if (resultCode == 1) {
				printConfig = dialog.getPdfOptions();
				device = null;
				// A type of "file" maps to the save label and "share" to the share label. Every
				// other type is treated as email.
				if (printConfig.type.equals("file"))
					messageResId = R.string.lbl_save;
				else if (printConfig.type.equals("share"))
					messageResId = R.string.lbl_share;
				else
					messageResId = R.string.lbl_sendingEmail;
			} else if (resultCode == 2) {
				Printer printer = dialog.getSelectedPrinter();

				printConfig = null;
				device = printer;
				messageResId = R.string.lbl_print;
			} else
				return;
			// The progress dialog shows a spinner rather than a bar. It is shown with a 500 ms
			// delay and dismissed in onSendFinished.
			DefaultActionDialog progressDialog = new DefaultActionDialog(context);
			progressDialog.showProgressBar(false);
			progressDialog.showSpinner(true);
			progressDialog.setTitle(R.string.lbl_wait);
			progressDialog.setMessageRes(messageResId);

			BaseAsyncTask task = new NotificationSendTask(notification, params, printConfig, device);
			// The task's output is cast to Message, so compute must always return a Message.
			task.addCallback((result, output) -> onSendFinished(context, progressDialog, result, (Message) output));
			progressDialog.showAfterDelay(500L);
			task.execute();
		}

		private static void onDialogDismissed(Context context, ReportSendDialog dialog, Notification2 notification, PrintDataMap params, DialogInterface dialogInterface) {
				sendNotification(context, dialog, notification, params);
		}

		private static void onSendFinished(Context context, DefaultActionDialog progressDialog, boolean result, Message output) {
			// Problems are toasted with the default duration, successes with non-empty text for
			// 2500 ms, and successes with empty text not at all. The progress dialog is dismissed
			// in all three cases.
			if (output.isProblem())
				ToastHelper.showStatus(context, output);
			else if (!output.getText().isEmpty())
				ToastHelper.showStatusWithDuration(context, output, 2500);
			progressDialog.dismiss();
		}

		@Override
		protected Message compute() {
			// This empty message is returned unchanged when neither target nor device is set.
			Message result = Message.empty();

			if (target != null) {
				if (target.type.equals("file")) {
					// The path joins the directory and the file name with the platform separator.
					// For example, directory "/data/out" and name "n.txt" give "/data/out/n.txt".
					// FileWriter replaces any existing file at that path.
					String path = target.directory + File.separatorChar + target.getFileName();
					File file = new File(path);
					try (Writer writer = new FileWriter(file)) {
						writer.write(notification.buildText(ContextManager.getApplicationContext()));
						result = Message.empty();
					}
					catch (IOException e) {
						AppLog.errorTagged("Speedy",
								"NotificationCenterDialog.NotificationSendTask.doInBackground: Error saving notification to file. " +
								e.getClass() + " " + e.getMessage());
						result = Message.newError().setText(R.string.lbl_error);
					}
				}
				else if (target.type.equals("share")) {
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					// The flag is needed because the activity is started from the application
					// context rather than from an activity.
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					shareIntent.putExtra(Intent.EXTRA_TEXT, notification.buildText(ContextManager.getApplicationContext()));
					try {
						ContextManager.getApplicationContext().startActivity(shareIntent);
						result = Message.empty();
					} catch (Exception e) {

						AppLog.errorTagged("Speedy",
								"NotificationCenterDialog.NotificationSendTask.doInBackground: Error sharing notification. " +
								e.getClass() + " " + e.getMessage());
						result = Message.newError().setText(R.string.lbl_error);
					}
				}
				else {
					// The email body is target.getText(), not the notification's built text.
					// Server URL, certificates, account, app id and sender all come from settings,
					// and the returned Message is the task result.
					result = NetworkEmail.sendMailViaServer(
							ContextManager.getApplicationContext(),
							Setting.SERVICE_SERVER_BASEURL.getValue(),
							Setting.TRUSTED_SERVER_CERTIFICATES.getValue(),
							Setting.SERVICE_ACCOUNT_NAME.getValue(),
							Setting.SERVICE_ACCOUNT_PASSWD.getValue(),
							Setting.APP_UUID.getValue(),
							Setting.EMAIL_SENDER_ADDRESS.getValue(),
							target.recipient,
							null,
							null,
							target.subject,
							target.getText(),
							"",
							null);
				}
			}

			if (device != null) {
				// The text is written through the printer's driver, and the result then becomes
				// the driver's device status rather than a message from the write itself.
				device.getDriverInstance().writeData(this.device, params, notification.buildText(ContextManager.getApplicationContext()));
				result = this.device.getDriverInstance().getDeviceStatus();
			}
			return result;
		}
	}
}
