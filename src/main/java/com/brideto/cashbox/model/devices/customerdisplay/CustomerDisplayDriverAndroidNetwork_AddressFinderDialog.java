/*
 * Lets the user pick the network address of a customer display, either by typing it or by scanning
 * the local subnet. A scan gives the last byte of the device's own IPv4 address to five
 * IpCheckThread workers. Each worker sends an HTTP request to /ping on port 8081 and files every
 * address in a synchronized success or failed list. A Handler on the UI thread polls every 500 ms,
 * copies the success list into shownResultList for AddressAdapter and updates the progress,
 * stopping at 100%. Tapping a row, OK or Cancel sets resultCode and dismisses, and dismiss stops
 * the workers and the polling.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.drivers.AddressDriverBase;

import app.core.AppLog;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import app.ui2.ToastHelper;
import app.util.JsonHelper;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CustomerDisplayDriverAndroidNetwork_AddressFinderDialog extends AddressDriverBase {

    /**
     * Port each candidate address is probed on, at the path /ping.
     */
    private static final int PORT_NUMBER = 8081;
    /**
     * Highest last-byte value scanned and the divisor for progress; 256 addresses (0..255) are
     * probed, and 255 finished probes already give 255*100/255 = 100%.
     */
    private static final int MAX_IP_RANGE = 255;
    /**
     * Connect timeout of the first scan; repeated scans raise it, see the calculation in
     * startIPScanning.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 400;
    private static final int NUMBER_OF_CHECK_THREADS = 5;
    private static final int UPDATE_UI_INTERVAL_MILLIS = 500;
    /**
     * In seconds, unlike the connect timeout, which is in milliseconds.
     */
    private static final int READ_TIMEOUT_SECS = 10;

    private TextView messageTextView;
    private EditTextWithLabel addressEditText;
    private ButtonWithScaledImage scanBtn;
    private ProgressBar progressBar;
    private TextView progressPercentageTextView;
    private ListView addressListView;
    private ButtonWithScaledImage okBtn;
    private ButtonWithScaledImage cancelBtn;

    /**
     * Workers of the current scan, kept so stopIPScanning can cancel them.
     */
    private List<IpCheckThread> checkThreadList = new ArrayList<>();
    /**
     * Written by the worker threads, hence synchronized; each finished probe lands in this list or
     * the failed one, so their sizes together measure progress.
     */
    private List<ScanResult> resultList_success = Collections.synchronizedList(new ArrayList<ScanResult>());
    private List<String> resultList_failed = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Copy of resultList_success taken on the UI thread at each refresh; the adapter shows this list.
     */
    private List<ScanResult> shownResultList = new ArrayList<>();
    /**
     * Scans started since the dialog was last shown; used to lengthen the connect timeout.
     */
    private int scanRetryCount = 0;

    public CustomerDisplayDriverAndroidNetwork_AddressFinderDialog(Context dialogContext) {
        super(dialogContext);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_addressfinder_speedyserver_dialog);

        messageTextView = (TextView) findViewById(R.id.messageTextView);
        addressEditText = (EditTextWithLabel) findViewById(R.id.addressEditText);
        scanBtn = (ButtonWithScaledImage) findViewById(R.id.scanBtn);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressPercentageTextView = (TextView) findViewById(R.id.progressPercentageTextView);
        addressListView = (ListView) findViewById(R.id.addressListView);
        okBtn = (ButtonWithScaledImage) findViewById(R.id.okBtn);
        cancelBtn = (ButtonWithScaledImage) findViewById(R.id.cancelButton);

        messageTextView.setText(R.string.txt_deviceAddressHint);
        progressBar.setVisibility(View.GONE);
        progressPercentageTextView.setVisibility(View.GONE);
        addressListView.setVisibility(View.GONE);
        addressListView.setAdapter(new AddressAdapter(dialogContext));
        addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                // The position indexes shownResultList, the same list the adapter shows, so
                // list order and adapter order always match.
                ScanResult result = shownResultList.get(position);
                // Fills the address field before dismissing, so getAddress returns the tapped IP.
                if (result != null) {
                    addressEditText.setText(result.address);
                    resultCode = ResultCode.OK;
                    CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.this.dismiss();
                }
            }
        });

        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switches to scan mode: manual entry and OK are hidden, so a found display is
                // chosen by tapping its row; scan stays disabled until progress reaches 100%, the
                // dialog is dismissed or no network is found.
                messageTextView.setText(R.string.txt_scanNetworkDevicesHint);
                addressEditText.setVisibility(View.GONE);
                okBtn.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressPercentageTextView.setVisibility(View.VISIBLE);
                addressListView.setVisibility(View.VISIBLE);
                scanBtn.setEnabled(false);

                scanRetryCount = scanRetryCount + 1;
                // Created on the click, on the UI thread, so the refresh runnable runs there; the
                // first refresh comes 500 ms after the scan starts.
                updateUiHandler = new Handler();
                updateUiHandler.postDelayed(updateUIRunnable, UPDATE_UI_INTERVAL_MILLIS);
                startIPScanning();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps whatever address is typed; the caller reads it through getAddress.
                resultCode = ResultCode.OK;
                dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultCode = ResultCode.CANCELLED;
                dismiss();
            }
        });
    }

    private Handler updateUiHandler;
    private Runnable updateUIRunnable = new Runnable() {
        @Override
        public void run() {
            // The adapter gets a snapshot taken on the UI thread, so rows cannot change between
            // notifyDataSetChanged and getView while workers keep appending.
            shownResultList = new ArrayList<>(resultList_success);
            ((BaseAdapter)addressListView.getAdapter()).notifyDataSetChanged();
            // Integer division happens before Math.round, so for example 128 finished probes give
            // 12800/255 = 50%.
            int currentPercentage = Math.round((resultList_success.size()+resultList_failed.size())*100 / MAX_IP_RANGE);
            progressPercentageTextView.setText(currentPercentage + "%");
            progressBar.setProgress(currentPercentage);

            // At 100% the runnable stops rescheduling itself and scanning can be started again.
            if(currentPercentage >= 100) {
                scanBtn.setEnabled(true);
            }
            else {
                updateUiHandler.postDelayed(updateUIRunnable, UPDATE_UI_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void dismiss() {
        // After closing, worker threads are cancelled, pending refreshes removed and the scan
        // button re-enabled, so a later show starts in a usable state.
        super.dismiss();
        stopIPScanning();
        if (updateUiHandler != null) {
            updateUiHandler.removeCallbacks(updateUIRunnable);
        }
        scanBtn.setEnabled(true);
    }

    @Override
    public String getAddress() {
        return addressEditText.getText().toString();
    }

    @Override
    public void setSelectedAddress(String address) {
        addressEditText.setText(address);
    }

    @Override
    public String convertToHumanReadable(String machineAddress) {
        return machineAddress;
    }

    @Override
    public void show() {
        super.show();
        // Each showing restarts the timeout escalation from the default.
        scanRetryCount = 0;
    }

    private void startIPScanning() {

        // Results of an earlier scan are cleared first; otherwise their counts would push the new
        // scan's progress past its real value.
        resultList_success.clear();
        resultList_failed.clear();
        checkThreadList.clear();
        progressBar.setProgress(0);
        progressPercentageTextView.setText("0%");

        AppLog.debugTagged("Speedy", "AddressFinderDialog_SpeedyCustomerDisplay.startIPScanning() ---------------------------------------");

        // Timeout grows from the second scan on: count 1 gives 400 ms, count 2 gives 400*2*0.8 =
        // 640 ms, count 3 gives 960 ms.
        int connectionTimeout = (scanRetryCount > 1) ?
            (int)(DEFAULT_CONNECTION_TIMEOUT_MILLIS * scanRetryCount * 0.8) :
            DEFAULT_CONNECTION_TIMEOUT_MILLIS;

        // Without a local address or a connected network, the else branch undoes the scan setup.
        InetAddress inetAddress = NetworkManager.getInstance().getLocalIpAddress();
        if (inetAddress != null && NetworkManager.getInstance().isNetworkConnected()) {
            // Index 3 is the last byte of a four-byte IPv4 address; only it is overwritten, so the
            // scan covers the 256 addresses sharing the first three bytes.
            byte[] inetAddressBytes = inetAddress.getAddress();
            int beginIPRangeLower = 0;
            // split the last address byte range across the check threads; the last thread takes the rest up to 255
            for (int i = 0; i < NUMBER_OF_CHECK_THREADS; i++) {
                // Ranges come out as 0-50, 51-101, 102-152, 153-203 and, for the last thread,
                // 204-255.
                int endIPRange = (i < NUMBER_OF_CHECK_THREADS-1)
                    ? beginIPRangeLower + 50
                    : MAX_IP_RANGE;

                List<String> ipList = new ArrayList<>();
                for (int j = beginIPRangeLower; j <= endIPRange; j++) {
                    // Values above 127 turn negative when cast, but the byte keeps the same bits,
                    // so 200 still yields an address ending in 200.
                    inetAddressBytes[3] = (byte)j;
                    try {
                        InetAddress checkAddress = InetAddress.getByAddress(inetAddressBytes);
                        ipList.add(checkAddress.getHostAddress());
                    }
                    catch (Exception e) {
                        AppLog.warnTagged("Speedy", "AddressFinderDialog_SpeedyCustomerDisplay getByAddress failed with " + e.getClass().toString() + " " + e.getMessage());
                    }
                }
                AppLog.debugTagged("Speedy", "AddressFinderDialog_SpeedyCustomerDisplay.startIPScanning: start new thread with connTimeout " + connectionTimeout + " msec and ip range from " + ipList.get(0) + " to " + ipList.get(ipList.size() - 1) + " (count: " + ipList.size() + ")");

                IpCheckThread checkThread = new IpCheckThread(ipList, connectionTimeout);
                checkThreadList.add(checkThread);
                checkThread.start();

                // The next thread begins right after this one's last address, so no address is
                // probed twice.
                beginIPRangeLower = endIPRange + 1;
            }
        }
        else {
            ToastHelper.showMessage(getContext(), R.string.lbl_services_http_444);
            // The handler is non-null here because the scan click creates it just before calling
            // this method.
            updateUiHandler.removeCallbacks(updateUIRunnable);
            scanBtn.setEnabled(true);
        }
    }

    private void stopIPScanning() {
        AppLog.debugTagged("Speedy", "AddressFinderDialog_SpeedyCustomerDisplay.stopIPScanning() ---------------------------------------");
        progressBar.setProgress(100);
        for(IpCheckThread thread : checkThreadList) {
            // interrupt and the stopped flag together end the worker; the flag is checked before
            // and after each request.
            thread.interrupt();
            thread.cancel();
        }
    }

    private static class ScanResult {
        /**
         * ipAddress and address both receive the probed IP; address is what fills the field and
         * the row text.
         */
        public String ipAddress = "";
        public String address = "";
        public String boxName = "";
    }

    private class IpCheckThread extends Thread {
        private List<String> ipList = null;
        /**
         * Volatile so a cancel set on the UI thread is seen by the worker.
         */
        private volatile boolean stopped = false;
        private int connectTimeoutMillis;

        public IpCheckThread(List<String> ipList, int connectTimeout) {
            this.ipList = ipList;
            this.connectTimeoutMillis = connectTimeout;
        }

        public void cancel() {
            stopped = true;
        }

        public void run() {
            for (String targetIp : ipList) {
                if(stopped) {
                    return;
                }

                NetworkRequest request = new NetworkRequest();
                request.setConnectTimeout(connectTimeoutMillis);
                request.setReadTimeoutSeconds(READ_TIMEOUT_SECS);
                String httpResponse = request.requestSync("http://" + targetIp + ":" + PORT_NUMBER + "/ping", null, null);

                // A probe that finishes after cancel is dropped instead of being added to a list.
                if(stopped) {
                    return;
                }

                if (request.getResponseCode() == HttpURLConnection.HTTP_OK) { // Only put IP in result list if HTTP result code is OK
                    try {
                        JSONObject jObj = new JSONObject(httpResponse);
                        ScanResult result = new ScanResult();
                        result.ipAddress = targetIp;
                        result.address = targetIp;
                        // A response without a "data" object throws here and the address counts as
                        // failed; a missing boxName just becomes empty.
                        result.boxName = JsonHelper.getStringOrDefault(jObj.getJSONObject("data"), "boxName", "");

                        resultList_success.add(result);
                        AppLog.debugTagged("Speedy", "AddressFinderDialog_SpeedyCustomerDisplay: successfully got ping response from " + targetIp + "! Added to result list...");
                    }
                    catch (Exception e) {
                        AppLog.warnTagged("Speedy", "AddressFinderDialog_SpeedyCustomerDisplay: parse response failed for " + targetIp + " with " + e.getClass().toString() + " " + e.getMessage());
                        resultList_failed.add(targetIp);
                    }
                }
                else {
                    // Any response code other than 200 counts as failed, which still advances
                    // progress.
                    resultList_failed.add(targetIp);
                }
            }
        }
    }

    /**
     * Reads shownResultList directly, so it only reflects results after a refresh has replaced
     * that list.
     */
    private class AddressAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater layoutInflater;

        public AddressAdapter(Context context) {
            super();
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return shownResultList.size();
        }

        @Override
        public Object getItem(int position) {
            return shownResultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; clicks are resolved by position.
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled row views and only inflates when none is given.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.fragment_simplelistitem_medium, parent, false);
            }
            TextView txtView = (TextView) convertView.findViewById(R.id.simpleListItemText);

            ScanResult result = shownResultList.get(position);
            // Each row shows the address followed by the box name in parentheses, with empty
            // parentheses if the display sent no name.
            txtView.setText(result.address + " (" + result.boxName + ")");

            return convertView;
        }
    }
}
