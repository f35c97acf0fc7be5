/*
 * Shows the stored payment methods as list rows and lets the selected row edit, reorder or delete
 * its method. The list is fetched from PaymentMethod.getAll in the constructor and again on every
 * notifyDataSetChanged. Each action therefore ends by notifying, which both reloads the data and
 * redraws the rows. getView binds a row and tags its four buttons with that row's method, and four
 * shared click listeners read the tag back to know which method to act on. Only the row holding
 * the selected method, matched by reference, shows its button box.
 */
package app.settings;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.model.PaymentMethod;
import app.devices.printing.ObjectStatus;
import app.ui2.ActionDialog;

import java.util.List;

public class PaymentMethodAdapter extends BaseAdapter {
    /**
     * The row whose buttons are shown, matched by reference in getView. It is reset to null after
     * an edit dialog closes or a delete is confirmed.
     */
    private PaymentMethod selectedItem = null;
    private List items;

    public PaymentMethod getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(PaymentMethod selectedItem) {
        this.selectedItem = selectedItem;
        // Notifying also reloads the list, through the override at the end of the class.
        notifyDataSetChanged();
    }

    public PaymentMethodAdapter(){
        items = PaymentMethod.getAll(false, false, false);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the payment method's own id, not its position.
        return ((PaymentMethod) items.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflation happens only when there is no recycled row; recycled rows are fully
            // rebound below.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_paymentmethod_listitem, parent, false);
        }

        TextView titleView = (TextView) convertView.findViewById(R.id.driverDescriptionTextView);
        View buttonBox =  convertView.findViewById(R.id.btnBox);
        ButtonWithScaledImage editButton = (ButtonWithScaledImage) convertView.findViewById(R.id.editBtn);
        ButtonWithScaledImage activateButton = (ButtonWithScaledImage) convertView.findViewById(R.id.moveUpBtn);
        ButtonWithScaledImage deactivateButton = (ButtonWithScaledImage) convertView.findViewById(R.id.moveDownBtn);
        ButtonWithScaledImage deleteButton = (ButtonWithScaledImage) convertView.findViewById(R.id.deleteBtn);

        // The title is the label, followed by the type description in parentheses when that
        // description is non-empty. Label L with description D shows L (D), and an empty
        // description leaves just L.
        PaymentMethod paymentMethod = (PaymentMethod) items.get(position);

        // TitleView
        titleView.setText(
                paymentMethod.getLabel()
                + ((paymentMethod.getType().getDescription().length() > 0)? (" (" + paymentMethod.getType().getDescription() + ")") : "")
        );
        // Non-active methods are struck through. The flag is cleared explicitly for active ones
        // because a recycled row may still carry it.
        if (paymentMethod.getStatus() == ObjectStatus.ACTIVE) {
            titleView.setPaintFlags(titleView.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // Tag buttons with the payment method
        editButton.setTag(paymentMethod);
        // The tags tell the shared listeners which method a pressed button belongs to.
        activateButton.setTag(paymentMethod);
        deactivateButton.setTag(paymentMethod);
        deleteButton.setTag(paymentMethod);

        // Handle Button Visibility
        if (paymentMethod == selectedItem) {
            buttonBox.setVisibility(View.VISIBLE);
            // Selecting the row also selects its child views, so the four buttons are set back to
            // unselected right after.
            convertView.setSelected(true);

            editButton.setSelected(false);
            activateButton.setSelected(false);
            deactivateButton.setSelected(false);
            deleteButton.setSelected(false);
        }
        else {
            // INVISIBLE keeps the box's space, so rows keep the same layout whether selected or
            // not.
            buttonBox.setVisibility(View.INVISIBLE);
            convertView.setSelected(false);
        }

        // Set Button Listeners
        editButton.setOnClickListener(onEditClick);
        // These are single listener instances shared by all rows, and they depend on the tags set
        // above.
        activateButton.setOnClickListener(onActivateClick);
        deactivateButton.setOnClickListener(onDeactivateClick);
        deleteButton.setOnClickListener(onDeleteClick);
        return convertView;
    }

    /**
     * Opens the edit dialog for the tagged method. On dismissal the selection is cleared, which
     * also reloads the list so the edits show.
     */
    private final View.OnClickListener onEditClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            PaymentMethodEditDialog dialog = new PaymentMethodEditDialog(view.getContext());
            dialog.setPaymentMethod((PaymentMethod) view.getTag());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PaymentMethodAdapter.this.setSelectedItem(null);
                }
            });
            dialog.show();
        }
    };

    /**
     * Calls moveDown on the tagged method and writes pending changes with flushPending. It then
     * reloads the list to show the new order.
     */
    private final View.OnClickListener onActivateClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            ((PaymentMethod) view.getTag()).moveDown();
            PaymentMethod.flushPending();
            notifyDataSetChanged();
        }
    };

    /**
     * Same steps as onActivateClick, but it calls moveUp.
     */
    private final View.OnClickListener onDeactivateClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            ((PaymentMethod) view.getTag()).moveUp();
            PaymentMethod.flushPending();
            notifyDataSetChanged();
        }
    };

    /**
     * Asks for confirmation first. Only the confirming result code releases the method, flushes
     * the change and clears the selection, which reloads the list; any other way of closing the
     * dialog changes nothing.
     */
    private final View.OnClickListener onDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final ActionDialog dialog = new ActionDialog(view.getContext());
            dialog.setMessageRes(R.string.txt_dataDeleteWarning);
            dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
            dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    // result code 3: deletion confirmed
                    if (dialog.getResultCode() == 3) {
                        ((PaymentMethod) view.getTag()).release();
                        PaymentMethod.flushPending();
                        PaymentMethodAdapter.this.setSelectedItem(null);
                    }
                }
            });
            dialog.show();
        }
    };

    @Override
    public void notifyDataSetChanged() {
        // The reload comes before the base call so the list redraws from current data. getCount,
        // getItem and getView all read this field.
        items = PaymentMethod.getAll(false, false, false);
        super.notifyDataSetChanged();
    }
}
