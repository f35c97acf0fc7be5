/*
 * Backs an editable list of tip preset buttons, showing fixed-amount or percentage presets
 * according to the currencyMode chosen at construction. Each row has a favorite star, a numeric
 * field and a delete button. Value edits change the TipButton objects in place. Favorite changes
 * and deletions write the list back to the PaymentMethod and then reload it through the overridden
 * notifyDataSetChanged. The refresh callback fires after value edits and after confirmed
 * deletions.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.RatingBar;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.model.PaymentMethod;
import app.model.Setting;

import app.util.JsonHelper;
import app.util.Utility;

import app.ui2.ActionDialog;
import app.ui2.UiUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipConfigAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Raw list whose elements every reader casts to PaymentMethod.TipButton; it is fetched again
     * from tipSettings on each notifyDataSetChanged.
     */
    private List items;
    private PaymentMethod tipSettings;
    private boolean currencyMode;
    private TipConfigDialog.RefreshListener callback;

    public TipConfigAdapter(Context context, boolean currencyMode, PaymentMethod tipSettings, TipConfigDialog.RefreshListener callback) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.currencyMode = currencyMode;
        this.tipSettings = tipSettings;
        this.callback = callback;

        if (currencyMode) {
            this.items = tipSettings.getFixTipButtons();
        }
        else {
            this.items = tipSettings.getPercentageTipButtons();
        }
    }

    @Override
    public int getCount() {
        if(items==null)
            return 0;
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Keeps at most one favorite. The previous state is read before every button is cleared, and
     * the tapped one is set only if it was not already a favorite, so tapping the current favorite
     * leaves none. For example, with favorites [false, true, false], tapping the second gives
     * [false, false, false] and tapping the first gives [true, false, false].
     */
    private void toggleFavorite(PaymentMethod.TipButton item) {
        boolean current = item.favorite;
        for (Object o : items) {
            ((PaymentMethod.TipButton)o).favorite = false;
        }

        if(!current) {
            item.favorite = true;
        }

        if(currencyMode) {
            tipSettings.setFixTipButtons(items);
        }
        else {
            tipSettings.setPercentageTipButtons(items);
        }

        notifyDataSetChanged();
    }

    /**
     * Runs on every focus change of the field, both gain and loss, because hasFocus is not
     * checked. It copies the picker's current value into the button and asks the owner to refresh.
     */
    private void updateValue(PaymentMethod.TipButton item, NumberPickerWithLabel view, View view1, boolean hasFocus) {
        item.value = view.getValue(true);

        callback.onRefresh();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the recycled view argument is not used, so all
        // tags and listeners below are bound fresh for each row.
        View elementView = inflater.inflate(R.layout.fragment_tip_config_dialog_listitem, viewGroup, false);

        RatingBar toggleButton = (RatingBar) elementView.findViewById(R.id.favoriteBtn);
        NumberPickerWithLabel label = (NumberPickerWithLabel) elementView.findViewById(R.id.tipAmountNumberPicker);
        View btnBox = elementView.findViewById(R.id.btnBox);
        ButtonWithScaledImage btn = (ButtonWithScaledImage) elementView.findViewById(R.id.deleteBtn);

        PaymentMethod.TipButton item = (PaymentMethod.TipButton) items.get(i);

        toggleButton.setTag(item);
        label.setTag(item);
        btnBox.setTag(item);
        // The delete button carries the row position rather than the item, because handleDismiss
        // removes by index.
        btn.setTag(i);

        label.setOutputFormatter(Utility.UP_TO_TWO_DECIMAL_FORMAT);
        label.setButtonsVisible(false);
        label.setStrikeThroughLabel(false);
        label.setSuffixText(Setting.CURRENCY.getValue());
        label.setButtonsVisible(false);
        label.setMaxValue(1000000);
        label.setMinValue(0);
        label.setMinimumHeight(UiUtils.getThemeDimensionPixelSize(context, R.attr.fieldMinimumHeight));

        toggleButton.setMaxRating(1);
        toggleButton.setShowText(false);
        toggleButton.setOnRatingChangedListener(() -> toggleFavorite(item));
        toggleButton.setRating(0);

        if(item.favorite) {
            toggleButton.setRating(1);
        }

        btnBox.setVisibility(View.VISIBLE);

        // Fixed amounts allow two decimal places and show the configured currency suffix;
        // percentages are whole numbers with a percent sign.
        if(currencyMode) {
            label.setNumberOfAllowedDecimalPlaces(2);
            label.setSuffixText(Setting.CURRENCY.getValue());
        }
        else {
            label.setNumberOfAllowedDecimalPlaces(0);
            label.setSuffixText("%");
        }
        label.setValue(item.value, false, true);
        btn.setOnClickListener(deleteListener);
        label.setOnFocusChangeListener((view1, hasFocus) -> updateValue(item, label, view1, hasFocus));
        return elementView;
    }

    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActionDialog dialog = new ActionDialog(context);
            dialog.setMessageRes(R.string.txt_dataDeleteWarning);
            dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
            dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
            dialog.setOnDismissListener(di -> handleDismiss(dialog, view, di));
            dialog.show();
        }

        private void handleDismiss(ActionDialog fragment, View view, DialogInterface dialogInterface) {
            int result = fragment.getResultCode();

            // The item is removed only when the dialog reports result code 3; any other dismissal
            // leaves the list unchanged.
            if (result == 3) {
                int position = (int) view.getTag();
                items.remove(position);

                if (currencyMode) {
                    tipSettings.setFixTipButtons(items);
                } else {
                    tipSettings.setPercentageTipButtons(items);
                }
                notifyDataSetChanged();
                callback.onRefresh();
            }
        }
    };

    /**
     * Serializes each button as an object with favorite and value keys, in list order; a null list
     * gives an empty array.
     */
    public JSONArray toJson() {
        JSONArray arr = new JSONArray();
        if (items == null)
            return arr;
        for (Object o : items) {
            PaymentMethod.TipButton item = (PaymentMethod.TipButton) o;
            JSONObject e = new JSONObject();
            JsonHelper.putQuietly(e, "favorite", item.favorite);
            JsonHelper.putQuietly(e, "value", item.value);
            arr.put(e);
        }
        return arr;
    }

    @Override
    public void notifyDataSetChanged() {
        if (currencyMode) {
            this.items = tipSettings.getFixTipButtons();
        }
        else {
            this.items = tipSettings.getPercentageTipButtons();
        }
        super.notifyDataSetChanged();
    }
}
