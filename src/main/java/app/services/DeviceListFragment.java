/*
 * Shows the devices registered to the configured service account. Each time the fragment resumes,
 * it sends an asynchronous request built from the stored account name, password and app UUID, then
 * fills the list from the response's deviceList array. The same response also rewrites the stored
 * cashbox name list. Failures appear in the info view instead of the list.
 */
package app.services;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.TextViewWithScaledImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Setting;

import app.network.NetworkManager;
import app.network.NetworkRequest;

public class DeviceListFragment extends Fragment {

    private ListView deviceListView;
    private TextViewWithScaledImage infoView;

    private void loadDeviceList() {
        // Without both a stored account name and a stored password, no request is made: the info
        // view is hidden and the list cleared.
        if(Setting.SERVICE_ACCOUNT_NAME.getValue().length() == 0 || Setting.SERVICE_ACCOUNT_PASSWD.getValue().length() == 0) {
            infoView.setVisibility(View.GONE);
            deviceListView.setAdapter(null);
            return;
        }

        String baseUrl = Setting.SERVICE_SERVER_BASEURL.getValue();
        // Name and password are URL-encoded, while the app UUID is appended exactly as stored.
        String cmdUrl = baseUrl + "/srvAccountDeviceGetList.php?" +
                "accountName=" + NetworkManager.urlEncode(Setting.SERVICE_ACCOUNT_NAME.getValue()) +
                "&accountPasswd=" + NetworkManager.urlEncode(Setting.SERVICE_ACCOUNT_PASSWD.getValue()) +
                "&appUUID=" + Setting.APP_UUID.getValue()
                ;

        // The server base URL is registered with the network manager before the request that
        // targets it is sent.
        NetworkManager.getInstance().addTrustedHosts(baseUrl, null);

        NetworkRequest request = new NetworkRequest();
        request.setListener(new NetworkRequest.ResponseListener() {
            @Override
            public void onResponse(int responseCode, String statusLine, String resultContent) {
                // The response arrives asynchronously and may come after the fragment was
                // detached, so nothing is touched unless it is still added to an activity.
                if (isAdded() && getActivity() != null) {
                    if (responseCode == 200) {
                        infoView.setVisibility(View.GONE);
                        try {
                            // If the body is not JSON or lacks deviceList, the exception is raised
                            // before the adapter is replaced, and its class and message are shown
                            // in the info view.
                            JSONObject result = new JSONObject(resultContent);
                            JSONArray deviceList = result.getJSONArray("deviceList");
                            deviceListView.setAdapter(new DeviceListAdapter(getActivity(), deviceList));
                            String cashboxNameList = "";
                            for (int i = 0; i < deviceList.length(); i++) {
                                JSONObject device = deviceList.getJSONObject(i);
                                // Joins each device's Description with newlines, using an empty
                                // string when a device has none; descriptions A and B give A,
                                // newline, B.
                                cashboxNameList += (cashboxNameList.length() > 0 ? "\n" : "") + device.optString("Description", "");
                            }
                            Setting.CASHBOX_NAME_LIST.setValue(cashboxNameList);
                        } catch (JSONException ex) {
                            infoView.setText(ex.getClass().toString() + ": " + ex.getMessage());
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Any code other than 200 shows a warning icon with the code and status
                        // line, for example "404 Not Found", in orange.
                        infoView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.warning), null, null, null);
                        infoView.setText(responseCode + " " + statusLine);
                        infoView.setTextColor(getResources().getColor(R.color.speedy_primary_orange));
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        request.requestAsync(cmdUrl, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_services_devicelist, container, false);

        deviceListView = (ListView) mainView.findViewById(R.id.deviceListView);
        infoView = (TextViewWithScaledImage) mainView.findViewById(R.id.infoTextView);

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list whenever the fragment becomes visible
        // again.
        loadDeviceList();
    }
}
