/*
 * Keeps only the readable drivers from the array in the constructor and draws each one as a
 * wrapping text row, up to four lines. indexOfDevice maps an address label back to a row position
 * in that filtered list.
 */
package app.dialogs;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;

import java.util.ArrayList;
import java.util.List;

import app.ui2.UiUtils;

/**
 * List adapter for device drivers. Only readable devices are listed; unavailable ones are shown
 * struck through.
 */
public class DeviceListAdapter extends PaddedAdapter
{
	/**
	 * Static, so each new adapter overwrites the padding, text size and colour that every instance
	 * uses for rows it creates afterwards.
	 */
	private static int padding;
	private static int textSize;
	private static int textColor;
	private Context context;

	private List<DeviceDriverInfo> devices;

	public DeviceListAdapter(Context context, DeviceDriverInfo[] devices)
	{
		this.context = context;
        DeviceListAdapter.padding = UiUtils.dpToPx(10);
        DeviceListAdapter.textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        DeviceListAdapter.textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);

		this.devices = new ArrayList<>();

		for (final DeviceDriverInfo device : devices)
		{
			if (device.isReadable())
			{
				this.devices.add(device);
			}
		}
	}

	/**
	 * Compares with equals against getAddressLabel and returns the first match, or -1 if none
	 * matches; positions count within the filtered list, not the original array.
	 */
	public int indexOfDevice(String address)
	{
		for (int i = 0; i < devices.size(); i++)
		{
			if (devices.get(i).getAddressLabel().equals(address))
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getCount()
	{
		return devices.size();
	}

	@Override
	public Object getItem(int position)
	{
		// A position outside the list returns the first device instead.
		if (position >= 0 && position < devices.size())
		{
			return devices.get(position);
		}
		else
		{
			return devices.get(0);
		}
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView view;
		// Styling is applied only to newly created views; recycled views keep the style they were
		// created with.
		if (convertView == null)
		{
			view = new TextView(context);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            view.setTextColor(textColor);
            view.setPadding(padding, padding, padding, padding);
			view.setSingleLine(false);
			view.setMaxLines(4);
		}
		else
		{
			view = (TextView) convertView;
		}

		DeviceDriverInfo device = devices.get(position);
		view.setText(device.getDescription());
		if (device.isAvailable())
		{
			// The strike-through flag is set or cleared on every bind, because a recycled view may
			// still carry it from an unavailable device.
			view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
		else
		{
			view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		return view;
	}
}
