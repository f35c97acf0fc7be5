/*
 * Builds the grid of payment-method buttons shown while paying a receipt. A tap goes either
 * straight to the PaymentSelectionListener or first through a tip entry screen. The constructor
 * fixes which methods are listed and which can be tapped; for a credit it narrows the tappable set
 * to the original payment provider. Tip screens write amountGiven, amountTip and amountTotal back
 * into the shared PaymentState, and once amountGiven is set isTipEnabled turns false, so later
 * taps skip tipping. The hosting context must be a BaseThemedActivity, because tip results arrive
 * through its result listener.
 */
package app.ui3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.main.TipActivity;
import com.brideto.cashbox.view.main.TipFlexibleActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.payment.ReceiptPayProcedure;

import app.model.Customer;
import app.model.LicenseManager;
import app.model.Setting;
import app.model.PaymentMethod;
import app.model.SettingsMenuItem;
import app.model.AccessLevel;
import app.model.Receipt;
import app.model.User;

import app.util.JsonHelper;
import app.util.Utility;

import app.dialogs.BaseThemedActivity;

import app.ui2.UiUtils;

import app.devices.printing.ObjectStatus;

import app.core.AppLog;

import app.payment.driver.PaymentMethodType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PaymentMethodListAdapter extends BaseAdapter {

    // interner Datenspeicher
    private List items = new ArrayList<>();
    /**
     * Subset of items that may be tapped; rows for other methods are struck through and disabled.
     * This can be the very same list object as items.
     */
    private List allowedItems = new ArrayList();

    /**
     * Row height in pixels; the constructor always replaces this initial value.
     */
    private int rowHeight = 40;
    private LayoutInflater inflater;
    private PaymentSelectionListener paymentSelectionListener;
    private Context context;
    /**
     * Payment state shared with the caller; tip results are written into it.
     */
    private ReceiptPayProcedure.PaymentState tipState;

    /**
     * @param context context used to inflate the rows and to start the tip activities
     * @param paymentSelectionListener Eventhandler that will handle the proceeding of the payment method selection
     */
    public PaymentMethodListAdapter(Context context, Customer currentCustomer, ReceiptPayProcedure.PaymentState tipState, PaymentSelectionListener paymentSelectionListener ) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.tipState = tipState;
        this.paymentSelectionListener = paymentSelectionListener;

        int edition = LicenseManager.getFeatureLevel( LicenseManager.Feature.EDITION );
        // Only editions 2 and 3 list any methods. In every other edition items stays empty and the
        // grid has no rows.
        if( edition == 3 || edition == 2 ) {
            items = PaymentMethod.getAll(false, false, false, false);
            // A customer id of -1 means no real customer. A customer whose method list is empty
            // may use every method.
            if( currentCustomer != null && currentCustomer.getId() != -1 ) {
                allowedItems = currentCustomer.getPaymentMethodList();
                if( allowedItems.size() == 0 ) {
                    allowedItems = items;
                }
            } else {
                allowedItems = items;
            }

            if( tipState.receipt.getCustomerIdValue() != -1 &&
                tipState.receipt.getAmountSumNetValue() < 0 ) {
                // we are processing a credit and want to choose the only driver, that was used successfully before
                filterByOriginalProvider();
            }
        }

        // calculate height of a row
        int defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40F, context.getResources().getDisplayMetrics());
        // Rows use the configured command button height, but never less than 40dp. For example, at
        // density 2.0 the minimum is 80 px, so a setting of 60 gives 80.
        rowHeight = Setting.COMMAND_BTN_HEIGHT.getIntValue();
        if(rowHeight < defaultHeight) {
            rowHeight = defaultHeight;
        }
    }

    private boolean isTipEnabled() {
        // Tips require edition 2 and a license of at least version 4.1.
        if( LicenseManager.getFeatureLevel( LicenseManager.Feature.EDITION ) != 2 ||
                !LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_1) ) {
            return false;
        }

        // If a total is already set and, rounded to two decimals, differs from the receipt's net
        // sum, no tip is offered. A total of 10.004 against 10.0 still counts as equal.
        if( tipState.amountTotal != null &&
                Utility.roundDouble(tipState.amountTotal, 2) != Utility.roundDouble(tipState.receipt.getAmountSumNetValue(), 2)
        ) {
            return false;
        }

        // The tip result handlers below set this field, so after one completed tip screen further
        // taps go straight to the listener.
        if( tipState.amountGiven != null ) {
            return false;
        }

        // tips are only possible for receipts with a non-negative amount
        if( tipState.receipt.getAmountSumNetValue() < 0 ) {
            return false;
        }

        // the logged-in user needs the permission to round up the cash amount
        if( !User.getLoggedIn().hasPermission( SettingsMenuItem.RECEIPT_CASH_ROUND, AccessLevel.RECEIPT_CASH_ROUND_UP ) ) {
            return false;
        }

        return true;
    }

    private void onFlexibleTipResult(View btn, int requestCode, int resultCode, Intent data) {
        // A cancelled tip screen selects nothing, and the button stays available for another tap.
        if(resultCode!=Activity.RESULT_CANCELED) {
            // Missing extras read as 0. Both values are rounded to two decimals, and the given
            // amount becomes the new total.
            tipState.amountGiven = Utility.roundDouble(data.getDoubleExtra("amountGiven", 0), 2);
            tipState.amountTip   = Utility.roundDouble(data.getDoubleExtra("amountTip", 0), 2);
            tipState.amountTotal = tipState.amountGiven;

            // The listener receives the tapped button's label, not the PaymentMethod object.
            paymentSelectionListener.onPaymentSelected(((ButtonWithScaledImage) btn).getText().toString());
        }
    }

    private void onTipResult(View btn, int requestCode, int resultCode, Intent data) {
        if(resultCode!=Activity.RESULT_CANCELED) {
            tipState.amountGiven = Utility.roundDouble(data.getDoubleExtra("amountGiven", 0), 2);
            tipState.amountTip   = Utility.roundDouble(data.getDoubleExtra("amountTip", 0), 2);
            tipState.amountTotal = tipState.amountGiven;

            paymentSelectionListener.onPaymentSelected(((ButtonWithScaledImage) btn).getText().toString());
        }
    }

    private void onPaymentMethodClicked(PaymentMethod item, View btn) {
        // Without tipping, or for a method that has no tip option, the tap selects the method
        // directly.
        if(isTipEnabled() && item.hasAnyTip()) {
            // The flexible screen is used only when flexible tips are on and the method has no tip
            // buttons for this amount; when buttons exist, the button screen is used instead.
            if( item.isFlexTipEnabled() && !item.hasTipButtons(tipState.receipt.getAmountSumNetValue()) ) {
                // The result listener is registered before the activity starts, so the result
                // reaches this button's handler. The cast requires context to be a
                // BaseThemedActivity.
                Intent intent = new Intent(context, TipFlexibleActivity.class);
                intent.putExtra("amountSumGross", tipState.receipt.getAmountSumNetValue());
                intent.putExtra("paymentMethod", item.getLabel());
                intent.putExtra("showToastOnAbort", true);
                ((BaseThemedActivity) context).setResultListener( (requestCode, resultCode, data) -> onFlexibleTipResult(btn, requestCode, resultCode, data));
                ((BaseThemedActivity)context).startActivityForResult(intent, 0);
            } else if( item.hasTipButtons(tipState.receipt.getAmountSumNetValue()) ) {
                Intent intent = new Intent(context, TipActivity.class);
                intent.putExtra("amountSumGross", tipState.receipt.getAmountSumNetValue());
                intent.putExtra("paymentMethod", item.getLabel());
                ((BaseThemedActivity) context).setResultListener((requestCode, resultCode, data) -> onTipResult(btn, requestCode, resultCode, data));
                ((BaseThemedActivity) context).startActivityForResult(intent, 0);
            } else {
                paymentSelectionListener.onPaymentSelected(((ButtonWithScaledImage) btn).getText().toString());
            }
        } else {
            paymentSelectionListener.onPaymentSelected(((ButtonWithScaledImage) btn).getText().toString());
        }
    }

    private void filterByOriginalProvider()  {
        // Works on a copy because allowedItems may be the same list as items or as the customer's
        // own list, and removing entries would otherwise shrink those lists too.
        allowedItems = new ArrayList(allowedItems);

        try {
            // Looks up the receipt whose id equals this receipt's customer-id value, then reads
            // the provider recorded in its signature JSON.
            Receipt aOriginalReceipt = Receipt.findById(tipState.receipt.getCustomerIdValue());
            if(aOriginalReceipt.getSignature().isEmpty()) {
                return; // without an original provider we cannot restrict
            }

            JSONObject aSignatureValue = new JSONObject(aOriginalReceipt.getSignature());

            // A signature without a provider yields an empty string. No type name matches it, so
            // only cash methods remain.
            String aProvider = JsonHelper.getStringOrDefault(aSignatureValue,"provider","");
            Iterator<PaymentMethod> it = allowedItems.iterator();
            while (it.hasNext()) {
                PaymentMethod aI = it.next();
                if(aI.isCashMethod()) {
                    // Cash is always allowed
                } else if(aI.getType().name().equalsIgnoreCase(PaymentMethodType.NATIVE_A920.name()) && aProvider.equalsIgnoreCase(PaymentMethodType.ZVT.name())) {
                    // the NATIVE_A920 driver is also allowed when the original provider was ZVT
                } else if(aI.getType().name().equalsIgnoreCase(aProvider)) {
                    // Payment method type is identical to the provider
                } else {
                    // Filter out any remaining methods
                    it.remove();
                }
            }

        } catch (Exception e) {
            // Any failure, such as a lookup or JSON error, is only logged. allowedItems keeps
            // whatever removals happened before the failure; a failure before the loop leaves
            // every previously allowed method.
            AppLog.warnThrowable("CashActivityPaymentMethodsListViewAdapter.onlyAllowOriginalPaymentDrivers: Failed with: ", e);
        }
    }

    private void updateTipIcon(ButtonWithScaledImage ibTmp, PaymentMethod item) {
        // The tip icon appears for flex-only methods and for methods with tip buttons at the
        // current amount. Otherwise it is cleared, because a recycled button may still show it.
        if(isTipEnabled() && (item.isTipFlexOnly() || item.hasTipButtons(tipState.receipt.getAmountSumNetValue()))
        ) {
            ibTmp.setDrawable(UiUtils.getDrawable(context, R.drawable.tip));
            ibTmp.setDrawablePosition(2);
        } else {
            ibTmp.setDrawable(null);
        }
    }


    // --------------------------------------------------------------------------------------------
    // BaseAdapter - Implementierung

    @Override
    public int getCount() {
        // Counts every listed method, including disallowed ones, which are shown disabled.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((PaymentMethod) items.get(position)).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Wir stellen die View fertig
        // Das PaymentMethodListItem muss implementiert werden oder alternativ ein anderes Layout
        // verwendet werden. Die Fragmente können sich allerdings darauf verlassen, dass das Layout
        // mindestens einen Button mit der Id paymentMethodBtn enthält.
        RelativeLayout rlTmp;
        if(convertView == null) {
            rlTmp = (RelativeLayout) inflater.inflate(R.layout.fragment_main_paymentmethod_listitem, parent, false);
        } else {
            rlTmp = (RelativeLayout) convertView;
        }
        final ButtonWithScaledImage ibTmp = rlTmp.findViewById(R.id.paymentMethodBtn);
        View diagonalStrokeView = rlTmp.findViewById(R.id.diagonalStrokeView);

        // Die Daten binden wir an
        final PaymentMethod item = (PaymentMethod) items.get(position);
        // The receipt font size setting plus 3, in scaled pixels.
        ibTmp.setTextSize((float) Setting.RECEIPT_FONT_SIZE.getIntValue() + 3);
        ibTmp.setText(item.getLabel().trim());

        // Height is set on every bind so each row uses the computed rowHeight.
        ViewGroup.LayoutParams p = rlTmp.getLayoutParams();
        p.height = rowHeight;
        rlTmp.setLayoutParams(p);

        // Klick auf den Button reagieren wir in einem gemeinsamen Event-Handler
        ibTmp.setOnClickListener((btn)->onPaymentMethodClicked(item, btn));

        // Wir setzen ein "X", wenn die Zahlungsart nicht angeboten werden soll
        if( allowedItems.contains(item) &&
            item.getStatus() == ObjectStatus.ACTIVE) {
            // A row is disabled when its method is not in allowedItems or its status is not
            // ACTIVE. Both branches set visibility, clickability and enabled state, because a
            // recycled row keeps whatever the previous item left.
            diagonalStrokeView.setVisibility(View.GONE);
            ibTmp.setClickable(true);
            ibTmp.setEnabled(true);
        } else {

            diagonalStrokeView.setVisibility(View.VISIBLE);
            ibTmp.setClickable(false);
            ibTmp.setEnabled(false);
        }

        updateTipIcon(ibTmp, item);

        return rlTmp;
    }

}
