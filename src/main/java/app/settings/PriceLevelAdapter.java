/*
 * Shows the price levels as list rows. The default level gets a favourite icon, non-active levels
 * are struck through and invisible levels are greyed. No list is cached: getCount, getItem and
 * getView read PriceLevel.getAll on every call. Only the row of the selected level, matched by
 * reference, shows its edit button. That button opens an edit dialog whose dismissal clears the
 * selection and redraws the list.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.devices.printing.ObjectStatus;
import app.model.PriceLevel;
import app.ui2.UiUtils;

public class PriceLevelAdapter extends BaseAdapter {
    private PriceLevel selectedPriceLevel = null;
    /**
     * The title's text colours, captured once and shared by all rows. They restore the normal
     * colour on recycled rows that were greyed for an invisible level.
     */
    private ColorStateList defaultTitleColors = null;

    public PriceLevel getSelectedPriceLevel() {
        return selectedPriceLevel;
    }

    public void setSelectedPriceLevel(PriceLevel selectedPriceLevel) {
        this.selectedPriceLevel = selectedPriceLevel;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return PriceLevel.getAll().length;
    }

    @Override
    public Object getItem(int position) {
        return PriceLevel.getAll()[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers have to go by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_product_pricelevel_listitem, parent, false);
            // Captured from a freshly inflated row, before any status colouring is applied.
            defaultTitleColors = ((TextView) convertView.findViewById(R.id.priceLayerNameView)).getTextColors();
        }

        TextView title = (TextView) convertView.findViewById(R.id.priceLayerNameView);
        View buttonBox =  convertView.findViewById(R.id.btnBox);
        ButtonWithScaledImage editBtn = (ButtonWithScaledImage) convertView.findViewById(R.id.editBtn);

        ImageView favorite = (ImageView) convertView.findViewById(R.id.favoriteImage);


        PriceLevel priceLevel = (PriceLevel) getItem(position);

        title.setText(priceLevel.getName());

        // The default is matched by level number rather than by instance.
        if (priceLevel.getLevel() == PriceLevel.getDefault().getLevel()) {
            favorite.setVisibility(View.VISIBLE);
        }
        else {
            favorite.setVisibility(View.GONE);
        }

        if (priceLevel.getStatus() == ObjectStatus.ACTIVE) {
            title.setPaintFlags(title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // This check is separate from the strike-through. A row that is not INVISIBLE gets the
        // saved colours back, unless none have been captured yet.
        if (priceLevel.getStatus() == ObjectStatus.INVISIBLE) {
            title.setTextColor(UiUtils.getColor(parent.getContext(), R.color.my_grey_medium));
        }
        else if (defaultTitleColors != null) {
            title.setTextColor(defaultTitleColors);
        }

        editBtn.setTag(priceLevel);

        // Handle Button Visibility
        if (priceLevel == this.selectedPriceLevel) {
            buttonBox.setVisibility(View.VISIBLE);
            // Selecting the row selects its children too, so the edit button is reset to
            // unselected.
            convertView.setSelected(true);
            editBtn.setSelected(false);
        }
        else {
            // INVISIBLE keeps the box's space, so the row height does not change.
            buttonBox.setVisibility(View.INVISIBLE);
            convertView.setSelected(false);
        }

        editBtn.setOnClickListener(onEditClick);

        return convertView;
    }

    /**
     * A shared listener that takes the level from the button's tag. Clearing the selection on
     * dismissal also redraws the list.
     */
    private final View.OnClickListener onEditClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            ProductPriceLevelEditDialog dialog = new ProductPriceLevelEditDialog(view.getContext());
            dialog.showPriceLevel((PriceLevel) view.getTag());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PriceLevelAdapter.this.setSelectedPriceLevel(null);
                }
            });
            dialog.show();
        }
    };
}
