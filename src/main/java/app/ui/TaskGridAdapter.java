/*
 * Feeds a grid of time-record tasks to an Android view, one cell per task. load must run first: it
 * fetches and sorts the selectable tasks, drops those not for the current cashbox, applies an
 * optional case-insensitive filter and reads the button size settings. Until then the adapter
 * reports no items. getView styles each cell from the task's colours, status, image and label.
 * notifyDataSetChanged looks up the user's latest time record, so that the matching cell gets a
 * blinking border and an elapsed-time text.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ObjectStatus;
import app.devices.printing.ServerTimeSync;
import app.model.Setting;
import app.model.TimeRecord;
import app.model.TimeRecordTask;
import app.model.User;

import app.util.ImageHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.ui2.UiUtils;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;



public class TaskGridAdapter extends BaseAdapter {
    /**
     * Null until load runs; getCount, getItem and getItemId treat null as an empty grid.
     */
    private List tasks;
    /**
     * Cell height in pixels applied in getView; the default is replaced from settings on every
     * load.
     */
    private int buttonHeight = 50;
    private int fontSize = 20;
    private final Animation blinkAnimation;
    private final PeriodFormatter formatter;
    private final int thumbnailSize;
    private final int textColor;
    private final int backgroundColor;
    private boolean highlightSelected;
    private User user = null;
    /**
     * Refreshed from user in notifyDataSetChanged and only consulted when highlightSelected is
     * true.
     */
    private TimeRecord selectedRecord = null;


    public TaskGridAdapter(final Context context) {
        super();
        // The 70 dp thumbnail size is converted to pixels once and used for every image load.
        thumbnailSize = UiUtils.dpToPixels(context, 70);
        backgroundColor = UiUtils.getThemeColor(context, R.attr.receiptBoxBackgroundColor);
        textColor = UiUtils.getColor(context, R.color.my_black);

        blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.infinte_fade_fast);


        // Days get the suffix "T ", hours "h " and minutes "m ". printZeroAlways affects only the
        // minutes, so zero days and hours are omitted. Duration.toPeriod fills only hours and
        // smaller fields, so days stay zero and long spans show as hours: 26 hours 5 minutes
        // prints "26h 5m ". Seconds are not appended, so a 90-second span prints "1m ".
        formatter = new PeriodFormatterBuilder()
                .appendDays()
                .appendSuffix("T ")
                .appendHours()
                .appendSuffix("h ")
                .printZeroAlways()
                .appendMinutes()
                .appendSuffix("m ")
                .toFormatter();
    }


    /**
     * Replaces the task list and stores user and highlightSelected for later binds. It neither
     * notifies observers nor refreshes selectedRecord; both happen in notifyDataSetChanged.
     */
    public void load(final User user, final String filter, final boolean highlightSelected) {
        this.user = user;
        this.highlightSelected = highlightSelected;
        tasks = TimeRecordTask.getSelectable();
        // Sorted before filtering; removal through the iterator keeps the sorted order of the
        // remaining tasks.
        Collections.sort(tasks, new TimeRecordTask.TimeRecordTaskComparator());

        fontSize = Setting.PRODUCT_BUTTON_FONT_SIZE.getIntValue();
        buttonHeight = Setting.PRODUCT_BUTTON_HEIGHT.getIntValue();

        // Removing through the iterator avoids a ConcurrentModificationException while the list
        // shrinks during the walk.
        for (final Iterator iterator = tasks.iterator(); iterator.hasNext(); ) {
            final TimeRecordTask task = (TimeRecordTask) iterator.next();
            if (!task.isForCurrentCashbox()) {
                iterator.remove();
            }
        }

        if (filter != null && filter.length() > 0) {
            // The filter is lowercased once and also passed lowercased to matchesNoteLine. For
            // example, "Cle" keeps a task labelled "Cleaning".
            final String filterLower = filter.toLowerCase();
            for (final Iterator iterator = tasks.iterator(); iterator.hasNext(); ) {
                final TimeRecordTask task = (TimeRecordTask) iterator.next();
                if (!task.getLabel().toLowerCase().contains(filterLower) && !task.matchesNoteLine(filterLower)) {
                    iterator.remove();
                }
            }
        }
    }


    @Override
    public int getCount() {
        if (tasks == null) {
            return 0;
        }
        return tasks.size();
    }


    @Override
    public Object getItem(final int pos) {
        if (tasks == null) {
            return null;
        }
        return tasks.get(pos);
    }


    @Override
    public long getItemId(final int pos) {
        if (tasks == null) {
            // -1 stands for no item while nothing is loaded.
            return -1;
        }
        return ((TimeRecordTask) tasks.get(pos)).getId();
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.fragment_task_griditem, parent, false);
        }

        final ImageView imageView = (ImageView) view.findViewById(R.id.taskImage);
        final TextView taskText = (TextView) view.findViewById(R.id.taskText);
        final ImageView diagonalStrokeView = (ImageView) view.findViewById(R.id.diagonalStrokeView);
        final TextView indicatorTextView = (TextView) view.findViewById(R.id.indicatorTextView);
        final View indicatorBorder = view.findViewById(R.id.indicatorBorder);

        final TimeRecordTask task = (TimeRecordTask) tasks.get(position);

        // Set on every bind, so recycled cells also take the current height setting.
        view.getLayoutParams().height = buttonHeight;
        // transparency setting is a percentage, converted to an alpha value 0..255
        final int transparency = (int) (255.0 - Setting.TRANSPARENCY.getIntValue() * 2.55);
        final int bgColor = task.getBgColorOrDefault(backgroundColor);
        final int textColor1 = task.getBgColorResourceOrDefault(textColor);

        // Inactive tasks with a label show the diagonal stroke over their own colour. Inactive
        // tasks with an empty label get background colour value 0 and no stroke. Every other
        // status uses the task colour without a stroke.
        if (task.getStatus() == ObjectStatus.INACTIVE) {
            if (task.getLabel().length() > 0) {
                diagonalStrokeView.setVisibility(View.VISIBLE);
                int cornerRadius = 0;
                int outerColor = 0;
                boolean withRipple = false;
                int mlinks = 0;
                view.setBackground(UiUtils.createCustomSelectorDrawable(parent.getContext(), bgColor, transparency, cornerRadius, withRipple, outerColor, mlinks));
            } else {
                diagonalStrokeView.setVisibility(View.INVISIBLE);
                int bgColor2 = 0;
                int cornerRadius = 0;
                int outerColor = 0;
                boolean withRipple = false;
                int mlinks = 0;
                view.setBackground(UiUtils.createCustomSelectorDrawable(parent.getContext(), bgColor2, transparency, cornerRadius, withRipple, outerColor, mlinks));
            }
        } else {
            diagonalStrokeView.setVisibility(View.INVISIBLE);
            int cornerRadius = 0;
            int outerColor = 0;
            boolean withRipple = false;
            int mlinks = 0;
            view.setBackground(UiUtils.createCustomSelectorDrawable(parent.getContext(), bgColor, transparency, cornerRadius, withRipple, outerColor, mlinks));
        }

        if (task.getImagePath().length() > 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(ImageHelper.loadImage(parent.getContext(), task.getImagePath(), thumbnailSize, thumbnailSize));
            // Paths containing "icon" are fitted whole inside the cell; other images are cropped
            // to fill it.
            if (task.getImagePath().contains("icon")) {
                imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            }
        } else {
            imageView.setVisibility(View.GONE);
            // Clearing the bitmap keeps a recycled cell from showing another task's image.
            imageView.setImageBitmap(null);
        }

        // The task number goes on its own line above the label, but only when the setting is on
        // and the number is non-empty.
        if (Setting.SHOW_PRODUCT_NUMBER.getBoolean() && task.getTaskNumber().length() > 0) {
            taskText.setText(task.getTaskNumber() + "\n" + task.getLabel());
        } else {
            taskText.setText(task.getLabel());
        }

        // The label is drawn two sp larger than the elapsed-time text.
        taskText.setTextSize(fontSize + 2);
        indicatorTextView.setTextSize(fontSize);

        taskText.setTextColor(textColor1);
        indicatorTextView.setTextColor(textColor1);

        // highlight the task of the currently running time record and show its elapsed time
        if (highlightSelected && selectedRecord != null && task.getId() == selectedRecord.getTask().getId()) {
            indicatorBorder.setVisibility(View.VISIBLE);
            // Started only when no animation is attached, so rebinding the same cell keeps the
            // blink running instead of restarting it.
            if (indicatorBorder.getAnimation() == null) {
                indicatorBorder.startAnimation(blinkAnimation);
            }
            // Elapsed time runs from the record time to the synchronised client clock; a record 1
            // hour 30 minutes old prints "1h 30m ".
            final Duration d = new Duration(selectedRecord.getRecordTime(), ServerTimeSync.getClientTime());
            indicatorTextView.setText(formatter.print(d.toPeriod()));
        } else {
            // Clearing stops the blink on a recycled cell that previously showed the selected
            // task.
            indicatorBorder.clearAnimation();
            indicatorBorder.setVisibility(View.GONE);
            indicatorTextView.setText(null);
        }

        return view;
    }


    @Override
    public void notifyDataSetChanged() {
        // Refreshed before the redraw, so that getView compares each cell against the user's
        // latest record.
        selectedRecord = TimeRecord.findLatestByUser(user);
        super.notifyDataSetChanged();
    }
}
