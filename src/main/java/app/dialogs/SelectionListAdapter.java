/*
 * Lists BaseEntity items with optional checkboxes, strike-through, a second detail line and delete
 * buttons, and can be filtered by label. allItems keeps every entity, and visibleItems holds the
 * subset that matches the current query. filter rebuilds visibleItems from allItems, and getView
 * draws only visibleItems. A delete tap opens a confirmation dialog. Only result code 3 collapses
 * the row with an animation, and only after that animation ends is the entity removed from both
 * lists, released and the list refreshed. Checked state lives in the hosting ListView and is keyed
 * by entity id.
 */
package app.dialogs;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.model.BaseEntity;
import app.core.AppLog;
import app.util.Utility;
import app.ui2.ActionDialog;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

public class SelectionListAdapter extends BaseAdapter
{
    /**
     * Both lists are copies, so filtering and deleting never change the caller's list.
     */
    private final List allItems;
    private final List visibleItems;
    private boolean showCheckboxes = true;
    private boolean showDeleteButtons = false;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Indexed by visible row position. Rows whose index is past the end of the array are drawn
     * without strike-through.
     */
    private Boolean[] selectedStates;
    /**
     * The last applied query. It starts as "", so calling filter with "" first changes nothing,
     * since both lists already hold every item.
     */
    private String searchQuery = "";

    public SelectionListAdapter(Context context, List items)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.allItems = new ArrayList(items);
        this.visibleItems = new ArrayList(items);
    }

    /**
     * Runs on each animation frame and writes the animator's current int value as the row's layout
     * height.
     */
    private static void setViewHeight(View view, ValueAnimator animator)
    {
        int animatedHeight = ((Integer) animator.getAnimatedValue()).intValue();
        ViewGroup.LayoutParams newLayoutParams = view.getLayoutParams();
        newLayoutParams.height = animatedHeight;
        view.setLayoutParams(newLayoutParams);
    }

    /**
     * The array is kept by reference, so later changes to it show on the next redraw.
     */
    public void setSelectedStates(Boolean[] selectedStates)
    {
        this.selectedStates = selectedStates;
    }

    public void setDeleteVisible(boolean showDeleteButtons)
    {
        this.showDeleteButtons = showDeleteButtons;
    }

    @Override
    public int getCount()
    {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int i)
    {
        // An out-of-range position is logged and gives null instead of throwing.
        try
        {
            return visibleItems.get(i);
        }
        catch (IndexOutOfBoundsException iex)
        {
            AppLog.errorTagged("Speedy", "SelectionListViewAdapter_ForEntities.getItem: " + iex.getMessage());
            return null;
        }
    }

    @Override
    public long getItemId(int i)
    {
        try
        {
            // The id is the entity's own id, so a checked entity stays checked when filtering
            // moves it to another position. An out-of-range position gives -1.
            return ((BaseEntity) visibleItems.get(i)).getId();
        }
        catch (IndexOutOfBoundsException iex)
        {
            AppLog.errorTagged("Speedy", "SelectionListViewAdapter_ForEntities.getItemId: " + iex.getMessage());
            return -1;
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        View rowView = view;
        if (rowView == null)
        {
            rowView = inflater.inflate(R.layout.fragment_simplelistitem_medium_multiselection, viewGroup, false);
        }
        CheckBox cbCheck = rowView.findViewById(R.id.checkbox);
        TextView tvText = rowView.findViewById(R.id.textView);
        TextView tvText2 = rowView.findViewById(R.id.textView2);
        ButtonWithScaledImage deleteBtn = rowView.findViewById(R.id.deleteBtn);

        if (showCheckboxes)
        {
            cbCheck.setVisibility(View.VISIBLE);
        }
        else
        {
            cbCheck.setVisibility(View.GONE);
        }
        if (showDeleteButtons)
        {
            deleteBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            deleteBtn.setVisibility(View.GONE);
        }

        BaseEntity item = (BaseEntity) visibleItems.get(i);
        // The shared delete listener finds the entity through this tag.
        deleteBtn.setTag(item);
        deleteBtn.setOnClickListener(deleteClickListener);

        // The flag is either set or cleared on every bind, because a recycled row may still carry
        // the previous item's strike-through.
        if (selectedStates != null && selectedStates.length > i && selectedStates[i].booleanValue())
        {
            tvText.setPaintFlags(tvText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else
        {
            tvText.setPaintFlags(tvText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        tvText.setText(item.getLabel());
        // The second line is shown only when the entity has non-empty details.
        if (item.getDetails().length() > 0)
        {
            tvText2.setText(item.getDetails());
            tvText2.setVisibility(View.VISIBLE);
        }
        else
        {
            tvText2.setVisibility(View.GONE);
        }

        cbCheck.setChecked(false);
        // The checked ids are entity ids, the same values getItemId returns, so they are compared
        // with item.getId() and not with the position.
        long[] checked = ((ListView) viewGroup).getCheckedItemIds();
        for (long checkItemId : checked)
        {
            if (item.getId() == checkItemId)
            {
                cbCheck.setChecked(true);
                break;
            }
        }
        // Runs whether or not the box was ticked, so a recycled row never animates into its new
        // state.
        cbCheck.jumpDrawablesToCurrentState();// prevent state change animation ...

        return rowView;
    }

    public void setCheckboxVisible(boolean showCheckboxes)
    {
        this.showCheckboxes = showCheckboxes;
    }

    @Override
    public boolean hasStableIds()
    {
        // Needed because ListView.getCheckedItemIds returns nothing without stable ids.
        return true;
    }

    public void filter(String query, boolean useEquals)
    {
        // Repeating the same query does nothing. A changed useEquals with the same query is also
        // ignored.
        if (Objects.equals(searchQuery, query))
        {
            return;
        }

        searchQuery = query;

        visibleItems.clear();
        // A null or empty query shows every item.
        if (query == null || query.isEmpty())
        {
            // Reset the list to full list.
            visibleItems.addAll(allItems);
        }
        else
        {
            // Filter the list based on the query.
            for (BaseEntity sourceObject : (List<BaseEntity>) allItems)
            {
                for (String label : sourceObject.getLabels())
                {
                    // && binds tighter than ||. With useEquals the label must equal the query,
                    // ignoring case; otherwise it only has to contain it. Example: the query "ab"
                    // matches the label "Cab" only when useEquals is false.
                    if (useEquals && label.equalsIgnoreCase(query) || !useEquals && Utility.containsIgnoreCase(label, query))
                    {
                        // If one of the labels matches the query, add the entry to the filtered list.
                        visibleItems.add(sourceObject);
                        // Stopping at the first matching label adds each entity at most once.
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * One listener serves every row's delete button. The entity comes from the tag of the button
     * that was clicked.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ActionDialog dlg = new ActionDialog(context);
            dlg.setMessageRes(R.string.txt_dataDeleteWarning);
            dlg.setActionButtonTextRes(R.string.lbl_deleteExclamation);
            dlg.setNeutralButtonTextRes(R.string.lbl_cancel);
            dlg.setOnDismissListener((DialogInterface.OnDismissListener) d ->
            {
                // Any result code other than 3 leaves the item in place.
                if (dlg.getResultCode() == 3)
                {
                    Object itemObject = v.getTag();
                    if (itemObject instanceof BaseEntity)
                    {
                        BaseEntity item = (BaseEntity) itemObject;
                        // The button's direct parent is taken as the row view that collapses.
                        View view = (View) v.getParent();
                        animateRemove(view, item);
                    }
                }
            });
            dlg.show();
        }
    };

    public void animateRemove(View view, BaseEntity entity)
    {
        // Saved because the animation overwrites the layout height with every frame.
        final int originalHeight = view.getLayoutParams().height;
        // Shrinks from the row's current drawn height down to 0.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0);
        animator.addUpdateListener(valueAnimator ->
        {
            setViewHeight(view, valueAnimator);
        });
        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // Restore the row's height so the recycled view is visible for the next item.
                ViewGroup.LayoutParams restoredLayoutParams = view.getLayoutParams();
                restoredLayoutParams.height = originalHeight;
                view.setLayoutParams(restoredLayoutParams);
                // Remove Item from both lists
                allItems.remove(entity);
                visibleItems.remove(entity);
                entity.release();
                notifyDataSetChanged();
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        });
        // The collapse takes 1000 ms, and the row stays in the lists until it ends.
        animator.setDuration(1000);
        animator.start();
    }
}
