/*
 * Shows the tip choices for a payment as list rows and reports the chosen tip amount to a
 * callback. The constructor collects the applicable percentage tip buttons and then the fixed ones
 * from the payment method settings. getView draws each row and wires a focus listener to select,
 * which moves the highlight and reports the new amount. The selected* fields are shared by getView
 * and select, so a highlight survives row recycling. A favourite tip is preselected the first time
 * it is drawn while nothing is selected yet.
 */
package com.brideto.cashbox.view.main;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.PaymentMethod;
import app.model.Setting;

import app.ui2.UiUtils;

import app.util.Utility;

import services.AppServiceLocator;

import java.util.ArrayList;
import java.util.List;

public class TipAdapter extends BaseAdapter {

    /**
     * Row views of the currently highlighted tip; they are rebound in getView when a recycled row
     * redraws that tip, so select can reset the correct views.
     */
    private RelativeLayout selectedLayout;
    private TextView selectedPercentView;
    private TextView selectedRealTipView;
    private TextView selectedFavoriteView;
    /**
     * Tip currently chosen; it is meaningful only while selectedLayout is non-null, which
     * getTipAmount checks first.
     */
    private PaymentMethod.TipButton selectedTip;
    private double baseAmount;
    /**
     * Holds PaymentMethod.TipButton entries; a list position is the row position and the tag
     * stored on each row container.
     */
    private List tips = new ArrayList();
    private PaymentMethod settings;
    private Context context;
    private TipActivity.AmountCallback listener;
    private LayoutInflater inflater;

    public TipAdapter(final Context context, double baseAmount, PaymentMethod settings, TipActivity.AmountCallback listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.baseAmount = baseAmount;
        this.settings = settings;
        this.listener = listener;

        // Percentage buttons are added before fixed ones, so they take the lower positions; each
        // group is added only when it is enabled and applicable to baseAmount.
        if (settings.isPercentageTipEnabled() && settings.isPercentageTipApplicable(baseAmount)) {
            tips.addAll(settings.filterPercentageTipButtons(baseAmount));
        }

        if (settings.isFixTipEnabled() && settings.isFixTipApplicable(baseAmount)) {
            tips.addAll(settings.filterFixTipButtons(baseAmount));
        }
    }

    /**
     * Runs on every focus change of a row. The new row is highlighted whatever the flag says; the
     * flag only gates the success signal. The previous row is returned to the normal colour only
     * when it is a different container, and the tip is looked up through the position tag that
     * getView set.
     */
    private void select(TextView percentView, TextView realTipView, TextView favoriteView, RelativeLayout layout, View view, boolean selected) {
        if (selected) {
            AppServiceLocator.getInstance().signalSuccess();
        }
        percentView.setTextColor(UiUtils.getThemeColor(context, R.attr.controlTextColorHighlight));
        realTipView.setTextColor(UiUtils.getThemeColor(context, R.attr.controlTextColorHighlight));
        favoriteView.setTextColor(UiUtils.getThemeColor(context, R.attr.controlTextColorHighlight));
        if (selectedLayout != null && selectedLayout != layout) {
            selectedPercentView.setTextColor(UiUtils.getThemeColor(context, R.attr.controlTextColor));
            selectedRealTipView.setTextColor(UiUtils.getThemeColor(context, R.attr.controlTextColor));
            selectedFavoriteView.setTextColor(UiUtils.getThemeColor(context, R.attr.controlTextColor));
        }
        selectedLayout = layout;
        selectedPercentView = percentView;
        selectedRealTipView = realTipView;
        selectedFavoriteView = favoriteView;
        selectedTip = (PaymentMethod.TipButton) tips.get((int) layout.getTag());

        listener.onTipSelected(getTipAmount());
    }

    /**
     * No selection gives 0.00; a percentage tip scales baseAmount, e.g. base 40.00 with value 10
     * gives 40.00 * 0.10 = 4.00; a fixed tip returns its value unchanged, e.g. 2.5.
     */
    public double getTipAmount() {
        if (selectedLayout == null) {
            return 0.00;
        } else if (!selectedTip.fix) {
            return baseAmount * (selectedTip.value / 100.0);
        } else {
            return selectedTip.value;
        }
    }

    @Override
    public int getCount() {
        return tips.size();
    }

    @Override
    public Object getItem(int position) {
        return tips.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows may still carry another tip's colours, text and visibility, so every
        // attribute is reset below instead of relying on the inflated defaults.
        View view = convertView;
        if (view == null) {
            view = (RelativeLayout) inflater.inflate(R.layout.fragment_tip_dialog_listitem, parent, false);
        } else {
            view = (RelativeLayout) convertView;
        }

        view.setClickable(true);
        TextView percentView = view.findViewById(R.id.percentTextView);
        TextView realTipView = view.findViewById(R.id.realTipTextView);
        TextView favoriteView = view.findViewById(R.id.favoriteTextView);
        RelativeLayout layout = view.findViewById(R.id.tipContainer);
        layout.setBackground(UiUtils.getDrawable(context, R.drawable.background_edittext_editable));

        // The position tag lets select map a focused container back to its entry in tips.
        layout.setTag(position);
        PaymentMethod.TipButton tip = (PaymentMethod.TipButton) tips.get(position);

        // Compared by reference, so only the same TipButton object counts as selected; the stored
        // row views then point at this freshly bound row.
        boolean isSelectedTip = selectedLayout != null && tip == selectedTip;
        int textColor = UiUtils.getThemeColor(context, isSelectedTip ? R.attr.controlTextColorHighlight : R.attr.controlTextColor);
        percentView.setTextColor(textColor);
        realTipView.setTextColor(textColor);
        favoriteView.setTextColor(textColor);
        if (isSelectedTip) {
            selectedLayout = layout;
            selectedPercentView = percentView;
            selectedRealTipView = realTipView;
            selectedFavoriteView = favoriteView;
        }

        percentView.setVisibility(View.GONE);
        favoriteView.setVisibility(View.GONE);
        realTipView.setEllipsize(TextUtils.TruncateAt.END);
        double tipValue;
        String currencySymbol = Setting.CURRENCY.getValue();

        if (!tip.fix) {
            percentView.setText(Utility.formatDouble(tip.value, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "%");
            percentView.setVisibility(View.VISIBLE);
            tipValue = baseAmount * (tip.value / 100.0);

        } else {
            tipValue = tip.value;
        }

        SpannableString tipText = new SpannableString(Utility.formatDouble(tipValue, Utility.TWO_DECIMAL_FORMAT) + " " + currencySymbol);
        tipText.setSpan(new StyleSpan(Typeface.BOLD), 0, tipText.length(), 0);

        // For percentage tips the computed money amount goes into percentView and the bold
        // percentage into realTipView; fixed tips show only the amount in realTipView.
        if (!tip.fix) {
            percentView.setText(tipText);
            SpannableString tipAmountText = new SpannableString(Utility.formatDouble(tip.value, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "%");
            tipAmountText.setSpan(new StyleSpan(Typeface.BOLD), 0, tipAmountText.length(), 0);
            realTipView.setText(tipAmountText);
        } else {
            realTipView.setText(tipText);
        }

        if (tip.favorite) {
            // Erkennungszeichen für Favorit am Tip
            favoriteView.setVisibility(View.VISIBLE);
        }

        // The listener is attached before the preselection below, so a granted requestFocus runs
        // select and reports the favourite's amount.
        layout.setOnFocusChangeListener((view1, hasFocus) -> select(percentView, realTipView, favoriteView, layout, view1, hasFocus));

        // Only the first favourite drawn while nothing is selected gets preselected; after that
        // selectedLayout is set and later favourites are just marked.
        if (tip.favorite && selectedLayout == null) {
            selectedLayout = layout;
            selectedPercentView = percentView;
            selectedRealTipView = realTipView;
            selectedFavoriteView = favoriteView;
            selectedTip = tip;
            layout.requestFocus();
            percentView.setTextColor(UiUtils.getThemeColor(context, R.attr.controlTextColorHighlight));
            realTipView.setTextColor(UiUtils.getThemeColor(context, R.attr.controlTextColorHighlight));
            favoriteView.setTextColor(UiUtils.getThemeColor(context, R.attr.controlTextColorHighlight));
        }

        return view;
    }
}
