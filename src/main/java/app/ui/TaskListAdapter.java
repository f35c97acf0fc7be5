/*
 * Supplies a list of the tasks returned by TimeRecordTask.getNotDeleted, sorted, and optionally
 * filtered by label or note line. The list is loaded once in the constructor and then reordered in
 * place by moveUp and moveDown. Those two methods also exchange sort indexes on the task objects,
 * and neither saves the tasks. positionOf maps a task id to its row. getView dims and strikes
 * through hidden, inactive or other-cashbox tasks, and sizes an optional thumbnail relative to the
 * list width.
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

import app.devices.printing.ObjectStatus;
import app.model.TimeRecordTask;
import app.ui2.UiUtils;
import app.util.ImageHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TaskListAdapter extends BaseAdapter {
    private final List tasks;
    private final int thumbnailSize;
    /**
     * Pixel spacing from the theme, passed as the last argument of each row's background drawable.
     */
    private final int listDistance;
    private final int textColor;
    private final int backgroundColor;


    public TaskListAdapter(final Context ctx, final String filter) {
        super();
        thumbnailSize = UiUtils.dpToPixels(ctx, 70);
        listDistance = UiUtils.getThemeDimensionPixelSize(ctx, R.attr.listviewDetailScreenDistance);
        backgroundColor = UiUtils.getThemeColor(ctx, R.attr.listItemBackgroundColor);
        textColor = UiUtils.getThemeColor(ctx, R.attr.controlTextColor);

        tasks = TimeRecordTask.getNotDeleted();
        Collections.sort(tasks, new TimeRecordTask.TimeRecordTaskComparator());

        if (filter != null && filter.length() > 0) {
            final String filterLower = filter.toLowerCase();
            for (final Iterator iterator = tasks.iterator(); iterator.hasNext(); ) {
                final TimeRecordTask task = (TimeRecordTask) iterator.next();
                if (!task.getLabel().toLowerCase().contains(filterLower) && !task.matchesNoteLine(filterLower)) {
                    iterator.remove();
                }
            }
        }
    }


    /**
     * Linear scan matching ids; returns the zero-based row, or -1 when no task has that id.
     */
    public int positionOf(final long taskId) {
        int i = -1;
        for (final Iterator iterator = tasks.iterator(); iterator.hasNext(); ) {
            final TimeRecordTask task = (TimeRecordTask) iterator.next();
            i++;
            if (task.getId() == taskId) {
                return i;
            }
        }
        return -1;
    }


    // Swaps the task with the next task that is not deleted and exchanges their sort indexes.
    public void moveDown(final TimeRecordTask task) {
        final int currentIndex = tasks.indexOf(task);
        // The task is already last, so there is nothing to swap with.
        if (currentIndex == tasks.size() - 1) {
            return;
        }
        // Walks forward past deleted tasks to the first non-deleted one; if every following task
        // is deleted, nothing changes.
        for (int i = 1; i < tasks.size() - currentIndex; i++) {
            final TimeRecordTask exchangeProduct = (TimeRecordTask) tasks.get(currentIndex + i);
            if (exchangeProduct.getStatus() == ObjectStatus.DELETED) {
                continue;
            }
            // Swapping equal indexes would change nothing, so the moved task is bumped by one
            // instead: both at 5 leaves the task at 6 and the neighbour at 5. Otherwise the values
            // are exchanged, so 3 and 7 become 7 and 3.
            if (task.getSortIndex() == ((TimeRecordTask) tasks.get(currentIndex + i)).getSortIndex()) {
                task.setSortIndex(task.getSortIndex() + 1);
            } else {
                final int tmpIndex = ((TimeRecordTask) tasks.get(currentIndex + i)).getSortIndex();
                ((TimeRecordTask) tasks.get(currentIndex + i)).setSortIndex(task.getSortIndex());
                task.setSortIndex(tmpIndex);
            }
            // The rows are swapped too, so the list shows the new order without re-sorting.
            // notifyDataSetChanged is still needed for the view to redraw.
            tasks.set(currentIndex, (TimeRecordTask) tasks.get(currentIndex + i));
            tasks.set(currentIndex + i, task);
            break;
        }
    }


    // Swaps the task with the previous task that is not deleted and exchanges their sort indexes.
    public void moveUp(final TimeRecordTask task) {
        final int currentIndex = tasks.indexOf(task);
        if (currentIndex == 0) {
            return;
        }
        // Walks backward to the nearest non-deleted task, as far as row 0.
        for (int i = 1; i <= currentIndex; i++) {
            final TimeRecordTask exchangeProduct = (TimeRecordTask) tasks.get(currentIndex - i);
            if (exchangeProduct.getStatus() == ObjectStatus.DELETED) {
                continue;
            }
            // With equal indexes the task gets one less instead; both at 5 puts the task at 4
            // ahead of its neighbour.
            if (task.getSortIndex() == ((TimeRecordTask) tasks.get(currentIndex - i)).getSortIndex()) {
                task.setSortIndex(task.getSortIndex() - 1);
            } else {
                final int tmpIndex = ((TimeRecordTask) tasks.get(currentIndex - i)).getSortIndex();
                ((TimeRecordTask) tasks.get(currentIndex - i)).setSortIndex(task.getSortIndex());
                task.setSortIndex(tmpIndex);
            }
            tasks.set(currentIndex, (TimeRecordTask) tasks.get(currentIndex - i));
            tasks.set(currentIndex - i, task);
            break;
        }
    }


    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(final int pos) {
        return tasks.get(pos);
    }

    @Override
    public long getItemId(final int pos) {
        return ((TimeRecordTask) tasks.get(pos)).getId();
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.fragment_task_listitem, parent, false);
        }

        final TextView itemText = (TextView) view.findViewById(R.id.itemText);
        final View diagonalStroke = view.findViewById(R.id.diagonalStrokeView);
        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

        final TimeRecordTask task = (TimeRecordTask) tasks.get(position);

        itemText.setText(task.getLabel());

        int bgColor = task.getBgColorOrDefault(backgroundColor);
        // Arguments in order: task colour, full alpha, corner radius 0, ripple on, outer colour 0,
        // and listDistance as mlinks.
        view.setBackground(UiUtils.createCustomSelectorDrawable(parent.getContext(), bgColor, UiUtils.maxAlpha, 0, true, 0, listDistance));
        itemText.setTextColor(task.getBgColorResourceOrDefault(textColor));

        final ObjectStatus s = task.getStatus();
        // Invisible tasks, or tasks for another cashbox, get text at alpha 100 of 255 plus the
        // stroke. Inactive tasks keep opaque text with the stroke. All others show opaque text
        // without the stroke.
        if (s == ObjectStatus.INVISIBLE || !task.isForCurrentCashbox()) {
            itemText.setTextColor(itemText.getTextColors().withAlpha(100));
            diagonalStroke.setVisibility(View.VISIBLE);
        } else if (s == ObjectStatus.INACTIVE) {
            itemText.setTextColor(itemText.getTextColors().withAlpha(255));
            diagonalStroke.setVisibility(View.VISIBLE);
        } else {
            itemText.setTextColor(itemText.getTextColors().withAlpha(255));
            diagonalStroke.setVisibility(View.GONE);
        }

        final String imagePath = task.getImagePath();
        // A path starting with "#" is not loaded as an image and hides the thumbnail, just like an
        // empty path.
        if (imagePath.length() > 0 && !imagePath.startsWith("#")) {
            Bitmap b = ImageHelper.loadImage(parent.getContext(), imagePath, thumbnailSize, thumbnailSize);
            // Black-and-white images are inverted before display.
            if (ImageHelper.isBlackAndWhite(b)) {
                b = ImageHelper.invertBitmap(b);
            }
            imageView.setImageBitmap(b);
            imageView.setVisibility(View.VISIBLE);
            final ViewGroup.LayoutParams l = imageView.getLayoutParams();
            // The width is capped at a quarter of the list width. With a 140 px thumbnail and a
            // 400 px list, 400 < 560, so the image is 100 px wide.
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

        return view;
    }
}
