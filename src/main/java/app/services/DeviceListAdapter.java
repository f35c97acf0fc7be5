/*
 * Shows each device record of a JSON array as one list row: device ID, description, app UUID, last
 * ping time, a red or green state bar and the number range. The row whose AppUUID equals this
 * app's stored APP_UUID gets " (this device)" after its description and a shaded text box.
 * getCount and getView both read the array passed in, so it must not be null. Records are reached
 * only by position, since getItem gives no record back.
 */
package app.services;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.devices.printing.ServerTimeSync;
import app.model.Setting;
import app.util.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;


public class DeviceListAdapter extends BaseAdapter
{
  private LayoutInflater inflater = null;
  /**
   * Held by reference, so getCount and getView read the array's contents at the time of each call.
   */
  private JSONArray devices = null;
  private Context context = null;

  public DeviceListAdapter(Context context, JSONArray devices)
  {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.devices = devices;
  }

  public int getCount()
  {
    return devices.length();
  }

  public Object getItem(int position)
  {
    return null;
  }

  public long getItemId(int position)
  {
    return -1;
  }

  /**
   * Rows are recycled, so every field is set on every call. If a JSONException is thrown midway,
   * the number range line is reset to "---" instead of keeping the previous device's value.
   */
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View itemView = convertView;

    // A new row is inflated only when no recycled view is offered; attachToRoot is false because
    // the list adds the row itself.
    if(convertView == null)
    {
      itemView = inflater.inflate(R.layout.fragment_services_devicelist_listitem, parent, false);
    }

    View stateIndicator = itemView.findViewById(R.id.stateIndicator);
    View textBox = itemView.findViewById(R.id.textBox);
    TextView deviceIDTextView = (TextView) itemView.findViewById(R.id.deviceIDTextView);
    TextView appUUIDTextView = (TextView) itemView.findViewById(R.id.appUUIDTextView);
    TextView deviceDescTextView = (TextView) itemView.findViewById(R.id.deviceDescTextView);
    TextView lastPingTextView = (TextView) itemView.findViewById(R.id.lastPingTextView);
    TextView numberRangeTextView = (TextView) itemView.findViewById(R.id.numberRangeTextView);

    JSONObject device = null;
    try
    {
      device = devices.getJSONObject(position);
      deviceIDTextView.setText(ContextManager.getString(R.string.lbl_deviceID) + " " + device.optString("DeviceID"));

      // Both branches set the background, because a recycled row may still carry the shade of the
      // own device.
      if(device.optString("AppUUID").equals(Setting.APP_UUID.getValue()))
      {
        deviceDescTextView.setText(device.optString("Description") + "   (" + ContextManager.getString(R.string.lbl_thisDevice) + ")");
        textBox.setBackgroundColor(context.getResources().getColor(R.color.my_dark_grey_semitransparent));
      }
      else
      {
        deviceDescTextView.setText(device.optString("Description"));
        textBox.setBackgroundColor(context.getResources().getColor(R.color.my_transparent));
      }

      deviceDescTextView.setText(
          device.optString("Description") +
              (device.optString("AppUUID").equals(Setting.APP_UUID.getValue()) ? "   (" + ContextManager.getString(R.string.lbl_thisDevice) + ")" : "")
      );

      appUUIDTextView.setText(device.optString("AppUUID"));

      // The timestamp is read as UTC and turned into the default zone only for display; the
      // staleness check below compares it as an instant.
      DateTime lastPing = Utility.parseUtcDateTime(device.optString("LastPingTimestampUTC"));
      lastPingTextView.setText(ContextManager.getString(R.string.lbl_lastPing) + " " + lastPing.toDateTime(DateTimeZone.getDefault()).toString(Utility.DATE_TIME_FORMAT));
      // Gerät gilt als inaktiv, wenn der letzte Ping älter als das Zehnfache des Sync-Intervalls ist
      int dt_threshhold_secs = 10 * Setting.SERVICE_SYNC_INTERVAL_SECS.getIntValue();
      // Compared with ServerTimeSync's server time, not the device clock. Example: interval 60 s
      // gives a threshold of 600 s; at server time 12:10:00 the cut-off is 12:00:00, so a ping at
      // 11:59:59 turns the bar red and a ping at exactly 12:00:00 stays green, since isAfter is
      // strict.
      if(ServerTimeSync.getServerTime().minusSeconds(dt_threshhold_secs).isAfter(lastPing))
      {
        stateIndicator.setBackgroundColor(context.getResources().getColor(R.color.ppm_red_full));
      }
      else
      {
        stateIndicator.setBackgroundColor(context.getResources().getColor(R.color.ppm_green_normal));
      }

      // A missing or negative NumberRangeMin shows "---". Otherwise both bounds are read with
      // getString, so a missing NumberRangeMax throws and this line shows "---".
      if(device.optInt("NumberRangeMin", -1) < 0)
      {
        numberRangeTextView.setText(ContextManager.getString(R.string.lbl_numberRange) + ": ---");
      }
      else
      {
        numberRangeTextView.setText(
            ContextManager.getString(R.string.lbl_numberRange)
                + ": "
                + Utility.parseLongOrDefault(device.getString("NumberRangeMin"), -1)
                + " - "
                + Utility.parseLongOrDefault(device.getString("NumberRangeMax"), -1)
        );
      }

    }
    catch(JSONException e1)
    {
      // Only the stack trace is logged; nothing else tells the user about the bad record.
      e1.printStackTrace();
      numberRangeTextView.setText(ContextManager.getString(R.string.lbl_numberRange) + ": ---");
    }

    return itemView;
  }
}
