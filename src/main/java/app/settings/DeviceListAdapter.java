/*
 * Adapts the licensed-device list into list rows. The constructor fetches the devices once from
 * LicenseManager.getLicensedDevices(true), and getView fills a recycled or newly inflated row with
 * each device's description and ID, marking the entry that belongs to this installation.
 */
package app.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.LicenseManager;
import app.model.Setting;

import app.devices.printing.ContextManager;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Fetched once in the constructor; the adapter does not reload it later.
     */
    private List<LicenseManager.LicenseDevice> devices;
    private int padding = 0;

    public DeviceListAdapter(Context context, int padding) {
        super();
        this.context = context;
        this.devices = LicenseManager.getLicensedDevices(true);
        this.inflater = LayoutInflater.from(this.context);
        this.padding = padding;
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public Object getItem(int index) {
        return this.devices.get(index);
    }

    @Override
    public long getItemId(int itemId) {
        return 0;
    }

    @Override
    public View getView(int index, View v, ViewGroup parent) {
        View convertView = v;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_licensedevice_listitem, parent, false);
        }
        TextView tv = convertView.findViewById(R.id.deviceText);
        TextView addInfoTv = convertView.findViewById(R.id.deviceAddInfo);
        LicenseManager.LicenseDevice ld = devices.get(index);
        String text = ld.deviceDesc.length() > 0 ? ld.deviceDesc : "---";
        if (ld.appUuid.equals(Setting.APP_UUID.getValue())) {
            text += " (" + ContextManager.getString(R.string.lbl_thisDevice) + ")";
        }
        tv.setText(text);
        tv.setPadding(padding, padding, padding, padding);
        addInfoTv.setText(ContextManager.getString(R.string.lbl_deviceID) + " " + ld.deviceId);
        return convertView;
    }

}
