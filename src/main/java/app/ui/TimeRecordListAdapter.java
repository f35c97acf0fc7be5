/*
 * Lists one user's time records within a date interval, below a header row showing the user's
 * name, image and the interval. The records are re-queried in the constructor and on every
 * notifyDataSetChanged. Position 0 maps to the header view type and each later position p maps to
 * record p - 1. That mapping is shared by getItem, getItemId and getView, which must stay in step.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.DateInterval;
import app.model.Setting;
import app.model.TimeRecord;
import app.model.TimeRecordTask;
import app.model.User;

import app.util.ImageHelper;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

import app.ui2.UiUtils;
import org.joda.time.DateTimeZone;


public class TimeRecordListAdapter extends BaseAdapter {
    private List records = new ArrayList();
    private final DateInterval filter;
    private final User user;
    private final int textSize;
    private final int backgroundColor;
    private final int textColor;
    private final int thumbnailSize;


    public TimeRecordListAdapter(final Context context, final User user, final DateInterval filter) {
        super();
        thumbnailSize = UiUtils.dpToPixels(context, 70);
        // The font size is read once at construction; the header and row texts are sized relative
        // to it.
        textSize = Setting.RECEIPT_FONT_SIZE.getIntValue();
        backgroundColor = UiUtils.getThemeColor(context, R.attr.receiptBoxBackgroundColor);
        textColor = UiUtils.getColor(context, R.color.my_black);

        this.user = user;
        this.filter = filter;

        reload();
    }


    public void reload() {
        // getInterval is called on each reload rather than cached in the adapter.
        records = TimeRecord.findByUserAndRange(user, filter.getInterval());
    }


    // Position 0 is the header row, records start at position 1.
    @Override
    public int getCount() {
        // An empty result still gives a count of 1, so the header always shows.
        return records.size() + 1;
    }


    @Override
    public Object getItem(final int pos) {
        if (pos == 0) {
            // The header row has no backing record.
            return null;
        } else {
            return records.get(pos - 1);
        }
    }


    @Override
    public long getItemId(final int pos) {
        if (pos == 0) {
            return -1;
        } else {
            return ((TimeRecord) records.get(pos - 1)).getId();
        }
    }


    @Override
    public int getItemViewType(final int pos) {
        // Two view types stop the list from recycling a header view as a record row or the
        // reverse; getViewTypeCount must stay 2 to match.
        if (pos == 0) {
            return 0;
        } else {
            return 1;
        }
    }


    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public View getView(final int pos, View convertView, final ViewGroup parent) {

        if (pos == 0) {
            View view = convertView;
            if (view == null) {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.fragment_timerecord_head_listitem, parent, false);
            }

            final TextView titleText = (TextView) view.findViewById(R.id.titleTextView);
            final ImageView imageView = (ImageView) view.findViewById(R.id.userImageView);
            final TextView userText = (TextView) view.findViewById(R.id.userNameTextView);
            final TextView intervalText = (TextView) view.findViewById(R.id.timeIntervaltTextView);

            // The title is three sp and the user name two sp larger than the base size.
            titleText.setTextSize(textSize + 3);
            userText.setText(user.getUserName());
            userText.setTextSize(textSize + 2);
            // The dash in the range is moved to a new line, so "A - B" becomes "A" and "- B" on
            // two lines, under the interval label.
            intervalText.setText(filter.getLabel() + "\n" + filter.getDisplayRange().replace(" - ", "\n- "));
            intervalText.setTextSize(textSize);

            final String imagePath = user.getImagePath();
            if (imagePath != null && imagePath.length() > 0) {
                // The header image is loaded at a fixed 50 by 50 pixels, independent of
                // thumbnailSize.
                Bitmap b = ImageHelper.loadImage(parent.getContext(), imagePath, 50, 50);
                if (ImageHelper.isBlackAndWhite(b)) {
                    b = ImageHelper.invertBitmap(b);
                }

                imageView.setImageBitmap(b);
                imageView.setVisibility(View.VISIBLE);
            } else {
                // Cleared so that a recycled header does not keep a previous image.
                imageView.setImageBitmap(null);
                imageView.setVisibility(View.GONE);
            }

            return view;
        } else {
            View view = convertView;
            if (view == null) {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.fragment_timerecord_listitem, parent, false);
            }

            final TimeRecord record = (TimeRecord) records.get(pos - 1);
            final TimeRecordTask task = record.getTask();

            final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            final TextView itemText = (TextView) view.findViewById(R.id.itemText);
            final TextView timeText = (TextView) view.findViewById(R.id.timeText);

            final int bgColor = task.getBgColorOrDefault(backgroundColor);
            final int textColor1 = task.getBgColorResourceOrDefault(textColor);
            view.setBackground(UiUtils.createSelectorDrawable(parent.getContext(), bgColor));

            final String imagePath = task.getImagePath();
            if (imagePath.length() > 0 && !imagePath.startsWith("#")) {
                final Bitmap b = ImageHelper.loadImage(parent.getContext(), imagePath, thumbnailSize, thumbnailSize);
                imageView.setImageBitmap(b);
                imageView.setVisibility(View.VISIBLE);
                final ViewGroup.LayoutParams l = imageView.getLayoutParams();
                // Same quarter-width cap as the task list: a list narrower than four thumbnails
                // gives each image a quarter of its width.
                if (parent.getMeasuredWidth() < thumbnailSize * 4) {
                    l.width = parent.getMeasuredWidth() / 4;
                } else {
                    l.width = thumbnailSize;
                }
                if (imagePath.contains("icon")) {
                    imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }

            itemText.setTextColor(textColor1);
            timeText.setTextColor(textColor1);
            // The time text is three sp smaller than the task label.
            timeText.setTextSize(textSize - 3);
            itemText.setText(record.getTask().getLabel());
            itemText.setTextSize(textSize);
            String sTimeText = Utility.formatDateTime(record.getRecordTime(), Utility.DATE_TIME_FORMAT);
            // The record time text is appended in parentheses only when the zone of the record time
            // differs from DateTimeZone.getDefault().
            if (!record.getRecordTime().getZone().equals(DateTimeZone.getDefault())) {
                sTimeText += " (" + record.getRecordTimeText() + ")";
            }
            // isEmpty would throw on null, so a non-null cashbox name is expected; it goes on its
            // own line only when non-empty.
            if (!record.getCashboxName().isEmpty()) {
                sTimeText += "\n" + record.getCashboxName();
            }
            timeText.setText(sTimeText);

            return view;
        }
    }


    @Override
    public void notifyDataSetChanged() {
        // Reloaded before notifying, so the redraw binds to freshly queried records.
        reload();
        super.notifyDataSetChanged();
    }
}
