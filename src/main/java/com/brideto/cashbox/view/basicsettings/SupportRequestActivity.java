/*
 * Runs a screen where the user enters a reply email address and a message and sends a support
 * request. onCreate binds the views and button handlers, and onResume fills in the support contact
 * block. The send handler validates the address, reads memory info through the activity and hands
 * everything to SendTask. SendTask.compute reads logcat, collects log files as Base64 attachments,
 * fills two string templates and mails the result through NetworkEmail.sendMailViaServer. The task
 * callback, onSendFinished, closes the progress dialog and then either re-enables the buttons or
 * finishes with RESULT_OK.
 */
package com.brideto.cashbox.view.basicsettings;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.dialogs.BaseThemedActivity;
import app.model.AppConfig;
import app.model.LicenseManager;
import app.model.Setting;
import app.core.AppLog;
import app.util.Utility;
import app.util.Message;
import app.db.DbOpenHelper;
import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;
import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.network.NetworkEmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class SupportRequestActivity extends BaseThemedActivity
{

	private EditText emailEdit;
	private EditText messageEdit;
	private TextView contactAddressView;
	private TextView contactTitleView;
	private ButtonWithScaledImage sendButton;
	private ButtonWithScaledImage cancelButton;


	/**
	 * Falls through three sources in order: the configured support email, then the vendor email,
	 * then a fixed fallback. A value that is null or empty is skipped, so the result is never
	 * empty.
	 */
	private static String resolveSupportAddress()
	{
		String supportEmail = AppConfig.getSupportEmail();
		String vendorEmail = LicenseManager.getVendorEmail();

		if (supportEmail != null && supportEmail.length() > 0)
		{
			return supportEmail;
		}
		if (vendorEmail != null && vendorEmail.length() > 0)
		{
			return vendorEmail;
		}
		return "support@vendor.example";
	}

	/**
	 * SendTask.compute calls this wrapper, so the recipient is resolved again at send time and not
	 * taken from the activity.
	 */
	static String getSupportAddress()
	{
		return resolveSupportAddress();
	}

	// ------------------------------ LIFECYLE ------------------------------

	@Override
	public void onBackPressed()
	{
		// Back press ends the screen like the Cancel button, with RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
	}

	// ------------------------------ LIFECYLE ------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		enableThemeOverlay();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_support_request);

		emailEdit = findViewById(R.id.emailAddressEditText);
		messageEdit = findViewById(R.id.supportMessageEditText);
		contactAddressView = findViewById(R.id.supportContactAddress);
		contactTitleView = findViewById(R.id.supportContactTitle);
		sendButton = findViewById(R.id.sendBtn);
		cancelButton = findViewById(R.id.cancelBtn);

		// The handlers are private methods, so they are attached through lambdas instead of layout
		// onClick attributes.
		sendButton.setOnClickListener(v -> onSendBtnClick(v));
		cancelButton.setOnClickListener(v -> onCancelBtnClick(v));
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		// Resolve support contact info: prefer app-configured values, fall back to vendor data
		String address = AppConfig.getCopyrightText();
		if (address == null || address.length() == 0)
		{
			address = LicenseManager.getVendorAddress();
		}
		String email = resolveSupportAddress();

		if (address.length() > 0)
		{
			String supportAddress = address + (email.length() > 0 ? "\n" + email : "");
			contactAddressView.setText(supportAddress);
			contactAddressView.setVisibility(View.VISIBLE);
			contactTitleView.setVisibility(View.VISIBLE);
		}
		else
		{
			contactAddressView.setVisibility(View.GONE);
			contactTitleView.setVisibility(View.GONE);
		}
	}

	// ------------------------------ LISTENERS ------------------------------

	private void onCancelBtnClick(View view)
	{
		this.setResult(RESULT_CANCELED);
		this.finish();
	}


	private void onSendBtnClick(View view)
	{
		// Both buttons stay disabled while a send is pending, which blocks double submission. They
		// are enabled again on a validation failure or a failed send.
		sendButton.setEnabled(false);
		cancelButton.setEnabled(false);

		final DefaultActionDialog dialog = new DefaultActionDialog(this);
		dialog.showProgressBar(false);
		dialog.showSpinner(true);
		dialog.setTitle(R.string.lbl_wait);
		dialog.setMessageRes(R.string.lbl_sendingEmail);
		// The wait dialog appears only after 500 ms, so a send that ends quickly may never show
		// it.
		dialog.showAfterDelay(500L);

		// Only a loose check: at least four characters and an '@'. For example, "a@b" is rejected
		// (three characters) and "a@bc" passes.
		if (emailEdit.getText().length() < 4 || !emailEdit.getText().toString().contains("@"))
		{
			dialog.dismiss();
			sendButton.setEnabled(true);
			cancelButton.setEnabled(true);
			ToastHelper.showMessage(this, R.string.txt_supportRequestHint2);
			return;
		}

		// Memory info stays null if the service is missing or throws. buildMessageBody then
		// reports -1 for both memory values.
		ActivityManager.MemoryInfo info = null;
		try
		{
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			if (activityManager != null)
			{
				info = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(info);
			}
		}
		catch (Exception e)
		{
			AppLog.errorThrowable("SupportRequestActivity.onSendBtnClick: Error while getting system stats.", e);
		}

		// Resources are resolved here into plain strings, so the static SendTask needs no
		// reference to the activity. The subject is the request label, a space and the app name.
		File logfileDir = new File(getFilesDir(), "logs");
		BaseAsyncTask task = new SendTask(info, logfileDir, getString(R.string.txt_supportRequestEmailBody), getString(R.string.txt_supportRequestEmailBody_deviceinfo), emailEdit.getText().toString(), getString(R.string.lbl_supportRequest) + " " + getString(AppConfig.getAppNameRes()), messageEdit.getText().toString());
		// compute returns a Message, which is why the untyped callback result is cast here.
		task.addCallback((success, result) ->
		{
			onSendFinished(dialog, success, (Message) result);
		});
		task.execute();
	}

	private void onSendFinished(DefaultActionDialog dialog, boolean success, Message result)
	{
		dialog.dismiss();

		// A problem result leaves the screen open with the buttons enabled, so the user can retry.
		// Success shows the thank-you text for 2500 ms before closing.
		if (result.isProblem())
		{
			sendButton.setEnabled(true);
			cancelButton.setEnabled(true);

			ToastHelper.showStatus(this, result);
		}
		else
		{
			ToastHelper.showMessageWithDuration(this, R.string.txt_supportRequestThankYou, 2500);
			this.setResult(RESULT_OK);
			this.finish();
		}
	}

	// ---------------------------------------------------------------
	private static class SendTask extends BaseAsyncTask
	{
		/**
		 * All inputs are fixed at construction. memoryInfo may be null when the activity could not
		 * read it.
		 */
		private final ActivityManager.MemoryInfo memoryInfo;
		private final File logDir;
		private final String bodyTemplate;
		private final String deviceInfoTemplate;
		private final String senderAddress;
		private final String subject;
		private final String message;

		public SendTask(ActivityManager.MemoryInfo memoryInfo, File logDir, String bodyTemplate, String deviceInfoTemplate, String senderAddress, String subject, String message)
		{
			this.memoryInfo = memoryInfo;
			this.logDir = logDir;
			this.bodyTemplate = bodyTemplate;
			this.deviceInfoTemplate = deviceInfoTemplate;
			this.senderAddress = senderAddress;
			this.subject = subject;
			this.message = message;
		}

		/**
		 * Builds a raw list of NetworkEmail.Attachment: first logcat.txt (only if logcat text was
		 * read), then every file in logDir whose name does not end in ".lck". Each file is read
		 * fully as text and Base64 encoded. A file that fails to read is logged and skipped, so
		 * the list may be empty.
		 */
		private List collectAttachments(String logcatText)
		{
			List attachments = new ArrayList();

			if (logcatText.length() > 0)
			{
				NetworkEmail.Attachment attachment = new NetworkEmail.Attachment();
				attachment.fileName = "logcat.txt";
				// getBytes uses the platform default charset.
				attachment.content = Utility.base64Encode(logcatText.getBytes(), false);
				attachments.add(attachment);
				AppLog.info("SupportRequestActivity.SupportRequestSendTask: Logcat attachment added (size " + attachment.content.length() + " bytes).");
			}
			else
			{
				AppLog.warn("SupportRequestActivity.SupportRequestSendTask: Logcat attachment empty.");
			}

			if (logDir.exists() && logDir.isDirectory())
			{
				// listFiles returns null on an I/O error, which is checked here. A subdirectory
				// cannot be opened by FileReader, so it fails with FileNotFoundException, is
				// caught as an IOException and skipped.
				File[] logfiles = logDir.listFiles();
				if (logfiles != null)
				{
					for (File logfile : logfiles)
					{
						if (!logfile.getName().endsWith(".lck"))
						{
							try (FileReader reader = new FileReader(logfile); StringWriter writer = new StringWriter())
							{
								char[] buffer = new char[4096];
								int readBytes;
								// read returns -1 at end of file, which ends the loop. A return of
								// 0 just loops again.
								while ((readBytes = reader.read(buffer, 0, buffer.length)) >= 0)
								{
									writer.write(buffer, 0, readBytes);
								}
								String logfileText = writer.getBuffer().toString();

								NetworkEmail.Attachment attachment = new NetworkEmail.Attachment();
								attachment.fileName = logfile.getName();
								attachment.content = Utility.base64Encode(logfileText.getBytes(), false);
								attachments.add(attachment);
								AppLog.info("SupportRequestActivity.SupportRequestSendTask: attachment " + attachment.fileName + " added (size " + attachment.content.length() + " bytes).");
							}
							catch (IOException e)
							{
								AppLog.warnThrowable("SupportRequestActivity.SupportRequestSendTask: Could not add logfile " + logfile.getName() + " to support request.", e);
							}
						}
					}
				}
			}
			return attachments;
		}

		/**
		 * Kopie-Empfaenger fuer Support-Nachrichten, die nicht an die eigene Domain gehen.
		 * Ist null, wenn die Support-Adresse bereits zur eigenen Domain gehoert.
		 */
		private static String selectCopyRecipient(String supportAddress)
		{
			// Worked case: when resolveSupportAddress falls back to its fixed address, that
			// address contains the domain string, so no copy recipient is set.
			String copyRecipient = "technik@vendor.example";
			if (supportAddress.contains("@vendor.example"))
			{
				copyRecipient = null;
			}
			return copyRecipient;
		}

		private static String readLogcat(Runtime runtime)
		{
			String logcat = "";
			Process process = null;
			BufferedReader bufferedReader = null;
			try
			{
				// "-d" dumps the current log buffer and exits, so readLine reaches null once the
				// process closes its output. "-v time" adds timestamps. Any exception leaves the
				// result empty, and collectAttachments then skips the logcat attachment.
				process = runtime.exec("logcat -d -v time");
				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

				StringBuilder logBuilder = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null)
				{
					logBuilder.append(line).append("\n");
				}
				logcat = logBuilder.toString();
			}
			catch (Exception e)
			{
				AppLog.errorThrowable("SupportRequestActivity.SupportRequestSendTask: Exception reading LogCat.", e);
			}
			finally
			{
				if (bufferedReader != null)
				{
					try
					{
						bufferedReader.close();
					}
					catch (IOException e)
					{
						AppLog.warnThrowable("SupportRequestActivity.SupportRequestSendTask: Could not close LogCat reader.", e);
					}
				}
				// The process is destroyed in finally whether reading worked or not.
				if (process != null)
				{
					process.destroy();
				}
			}
			return logcat;
		}

		private String buildMessageBody(Runtime runtime, List attachments)
		{
			// -1 marks a stat that could not be read. One try block covers all the stats, so
			// values assigned before an exception are kept and later ones stay -1.
			long availableMem = -1;
			long totalMem = -1;
			long freeMem = -1;
			long maxMem = -1;
			long freeDiskSize = -1;
			long totalDiskSize = -1;

			// the first failure skips all remaining stats
			try
			{
				if (memoryInfo != null)
				{
					// Bytes are converted to MiB by integer division: 1610612736 / 1048576 = 1536.
					availableMem = memoryInfo.availMem / (1024 * 1024);
					totalMem = memoryInfo.totalMem / (1024 * 1024);
				}

				long allocatedMem = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
				maxMem = runtime.maxMemory() / (1024 * 1024);
				// Heap headroom is the maximum heap minus the heap in use. With max 256, total 64
				// and free 16 MiB, in use is 48 and freeMem is 208.
				freeMem = maxMem - allocatedMem;

				File dataDir = Environment.getDataDirectory();
				StatFs stat = new StatFs(dataDir.getPath());
				long blockSize = stat.getBlockSizeLong();
				long availableBlocks = stat.getAvailableBlocksLong();
				long blocks = stat.getBlockCountLong();
				// The block count is multiplied before dividing, using long arithmetic, so sizes
				// are not truncated early. For example, 1000000 blocks * 4096 / 1048576 = 3906
				// MiB.
				freeDiskSize = availableBlocks * blockSize / (1024 * 1024);
				totalDiskSize = blocks * blockSize / (1024 * 1024);
			}
			catch (Exception e)
			{
				AppLog.errorThrowable("SupportRequestActivity.SupportRequestSendTask: Error while getting system stats.", e);
			}

			// String.replace is literal and replaces every occurrence. $0 gets the user message,
			// the sender address and the customer address; $1 to $7 get license, database and
			// setting values.
			String body = bodyTemplate.replace("$0", message + "\n\n" + senderAddress + "\n\n" + LicenseManager.getCustomerAddress())
					.replace("$1", LicenseManager.getEditionText() + " (" + LicenseManager.getAppNamespace() + ", " + LicenseManager.getCurrentVersionName() + ")")
					.replace("$2", Integer.toString(DbOpenHelper.getDB().getVersion()))
					.replace("$3", Setting.APP_UUID.getValue())
					.replace("$4", LicenseManager.getDeviceId() + " ('" + Setting.CASHBOX_NAME.getValue() + "')")
					.replace("$5", LicenseManager.getLicenseKey() + " (" + LicenseManager.getLicenseStatus().statusCode + ", " + LicenseManager.getLicenseStatus().statusMessage + ")")
					.replace("$6", Setting.SERVICE_ACCOUNT_NAME.getValue())
					.replace("$7", LicenseManager.getCustomerAddress());

			// The device-info template uses its own $0 to $5 placeholders and is appended after
			// the main body.
			body += deviceInfoTemplate.replace("$0", Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")")
					.replace("$1", Build.BRAND + ", " + Build.DEVICE + ", " + Build.HARDWARE + ", " + Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.PRODUCT + ", S/N " + LicenseManager.getDeviceSerial())
					.replace("$2", availableMem + " / " + totalMem + " MB")
					.replace("$3", freeMem + " / " + maxMem + " MB")
					.replace("$4", freeDiskSize + " / " + totalDiskSize + " MB")
					.replace("$5", DbOpenHelper.getDatabaseSize(DbOpenHelper.getDB()) / (1024 * 1024) + " MB");

			// Notes in the body when neither logcat nor any log file could be attached.
			if (attachments.size() == 0)
			{
				body += "\n\nGot no log attachments.";
			}

			return body;
		}


		@Override
		protected Message compute()
		{
			// Attachments must be collected before buildMessageBody, which checks how many there
			// are.
			Runtime runtime = Runtime.getRuntime();

			String logcatText = readLogcat(runtime);
			List attachments = collectAttachments(logcatText);

			String body = buildMessageBody(runtime, attachments);
			String recipient = getSupportAddress();
			String copyRecipient = selectCopyRecipient(recipient);
			// The returned Message becomes the callback result that onSendFinished checks with
			// isProblem. A null copyRecipient comes from selectCopyRecipient when the support
			// address already matches the domain.
			return NetworkEmail.sendMailViaServer(ContextManager.getContext(), Setting.SUPPORTEMAIL_SERVER_BASEURL.getValue(), Setting.TRUSTED_SERVER_CERTIFICATES.getValue(), Setting.SERVICE_ACCOUNT_NAME.getValue(), Setting.SERVICE_ACCOUNT_PASSWD.getValue(), Setting.APP_UUID.getValue(), senderAddress, recipient, null, copyRecipient, subject, body, null, attachments);
		}
	}

}
