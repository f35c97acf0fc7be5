/*
 * Edits a takeaway order that is stored as text in a receipt memo. bind parses the trimmed memo
 * into a TakeawayOrder and calls refreshViews to fill every view. The status toggles and the plus
 * and minus buttons then change that TakeawayOrder in place. The constructor inflates and wires
 * the layout and starts a three-second timer that refreshes the clock and the minutes left until
 * the dialog is dismissed. Closing formats the order back into text with localized labels and
 * writes it to the bound receipt's memo, so bind must run before the dialog is shown or closed.
 */
package app.order;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.TitleDialogTextView;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import app.model.Receipt;

import app.util.Utility;

import app.ui2.ImmersiveDialog;


import app.devices.printing.ServerTimeSync;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class TakeawayEditDialog extends ImmersiveDialog {
    /**
     * The context given to the dialog, kept for string and animation lookups.
     */
    private Context context;
    /**
     * Null until bind runs. Only updateTimeLeft checks for null, which lets the timer tick before
     * bind.
     */
    private TakeawayOrder takeawayOrder;
    private TextView customerRemarkView;
    private TitleDialogTextView titleView;
    private EditTextWithLabel requestedDateTimeField;
    private EditTextWithLabel confirmedDateTimeField;
    private Button increaseConfirmedDateTimeButton;
    private Button decreaseConfirmedDateTimeButton;
    private ToggleButtonWithScaledImage scfButton;
    private ToggleButtonWithScaledImage sktButton;
    private ToggleButtonWithScaledImage sowButton;
    private ToggleButtonWithScaledImage sdlButton;
    private ButtonWithScaledImage closeButton;
    private final boolean readOnly;
    /**
     * The receipt passed to bind; onCloseClick writes the formatted order back into its memo.
     */
    private Receipt callback;

    public TakeawayEditDialog(Context context, boolean readOnly) {
        super(context);
        this.context = context;
        this.readOnly = readOnly;

        // Requested in the constructor before setContentView, as Android requires. The views below
        // therefore exist right after construction and are wired here rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fragment_receipttakeawayedit_dialog);


        titleView = this.findViewById(R.id.titleTextView);
        customerRemarkView = this.findViewById(R.id.customerRemark);
        confirmedDateTimeField = this.findViewById(R.id.confirmedDateTimeLabel);
        requestedDateTimeField = this.findViewById(R.id.requestedDateTimeLabel);
        increaseConfirmedDateTimeButton = this.findViewById(R.id.increaseConfirmedDateTimeBtn);
        decreaseConfirmedDateTimeButton = this.findViewById(R.id.decreaseConfirmedDateTimeBtn);
        scfButton = this.findViewById(R.id.btnSCF);
        sktButton = this.findViewById(R.id.btnSKT);
        sowButton = this.findViewById(R.id.btnSOW);
        sdlButton = this.findViewById(R.id.btnSDL);
        closeButton = this.findViewById(R.id.closeBtn);

        increaseConfirmedDateTimeButton.setOnClickListener(this::onIncreaseClick);
        decreaseConfirmedDateTimeButton.setOnClickListener(this::onDecreaseClick);
        scfButton.setOnClickListener(this::onScfClick);
        sktButton.setOnClickListener(this::onSktClick);
        sowButton.setOnClickListener(this::onSowClick);
        sdlButton.setOnClickListener(this::onSdlClick);

        // Refreshes the clock and the time left every 3000 ms on the main thread; it is removed
        // whenever the dialog is dismissed, also by back press or cancel.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                updateCurrentTime();
                updateTimeLeft();
                handler.postDelayed(this, 3000);
            }
        };

        // The first run is also 3000 ms away, so until then the clock and minutes left show what
        // bind drew.
        handler.postDelayed(timer, 3000);
        setOnDismissListener(dialog -> handler.removeCallbacks(timer));

        // The close handler also removes the timer before dismissing. The dismiss listener then
        // removes it again, and removing a callback that is no longer posted does nothing.
        closeButton.setOnClickListener((View view) -> onCloseClick(handler, timer, view));
        if (!readOnly) {
            disableEditing();
        }
    }

    /**
     * Stores the receipt for the close handler, builds a TakeawayOrder from the memo with
     * surrounding whitespace trimmed, and redraws. Calling it again replaces the order and starts
     * the circle animation anew.
     */
    public void bind(Receipt receipt) {
        this.callback = receipt;
        String customerRemark = receipt.getMemoText().trim();
        takeawayOrder = new TakeawayOrder(customerRemark);
        refreshViews();
    }

    private void disableEditing() {
        findViewById(R.id.notEditable).setVisibility(View.VISIBLE);
        disableStatusButtons();
        disableTimeButtons();
    }

    private void disableTimeButtons() {
        decreaseConfirmedDateTimeButton.setEnabled(false);
        increaseConfirmedDateTimeButton.setEnabled(false);
    }

    private void enableTimeButtons() {
        if(readOnly) {
            increaseConfirmedDateTimeButton.setEnabled(true);
            decreaseConfirmedDateTimeButton.setEnabled(true);
        }
    }

    /**
     * Redraws every view from takeawayOrder. updateStatus also writes the status back through
     * selectStatus, which resets the toggles and time buttons.
     */
    private void refreshViews() {
        updateTitle();
        updateCustomerRemark();
        updateRequestedTime();
        updateConfirmedTime();
        updateDeliveryAndPayment();
        updateStatus();
        updateCurrentTime();
        updateTimeLeft();
        updateLabels();
        startCircleAnimation();
    }

    private void updateConfirmedTime() {
        String confirmationTime = formatTimeOrAsap(
                takeawayOrder.getCollectionTime());
        confirmedDateTimeField.setText(confirmationTime);
    }

    private void updateRequestedTime() {
        String remoteTime = formatTimeOrAsap(
                takeawayOrder.getRequestedTime());
        ((EditTextWithLabel)findViewById(R.id.requestedDateTimeLabel)).setText(remoteTime);
    }



    private void updateCurrentTime() {
        String currentTime = formatTime(ServerTimeSync.getClientTime());
        ((TextView)findViewById(R.id.currentTime)).setText(currentTime);
    }

    /**
     * A null or empty remark makes the view INVISIBLE, so it keeps its space in the layout; a
     * non-empty remark is shown after the label and ": ".
     */
    private void updateCustomerRemark() {
        String customerRemark = takeawayOrder.getMessage();
        if (customerRemark == null || customerRemark.isEmpty()) {
            customerRemarkView.setVisibility(View.INVISIBLE);
        } else {
            String customerRemarkLabel = context.getString(R.string.lbl_customerRemark)
                    + ": " + customerRemark;
            customerRemarkView.setText(customerRemarkLabel);
        }
    }

    /**
     * Either code may be null. With both null the view is made INVISIBLE. With one, only that
     * code's label shows. With both, the delivery label comes first, then ", " and the payment
     * label. The preparation type is named through paymentTypeName.
     */
    private void updateDeliveryAndPayment() {
        String deliveryType = takeawayOrder.getDeliveryType();
        String preparationType = takeawayOrder.getPreparationType();
        TextView deliveryAndPaymentView = findViewById(R.id.deliveryAndPaymentView);
        if (deliveryType == null && preparationType == null) {
            deliveryAndPaymentView.setVisibility(View.INVISIBLE);
        } else {
            String result;
            if(deliveryType == null) {
                result = paymentTypeName(preparationType);
            } else if(preparationType == null) {
                result = deliveryTypeName(deliveryType);
            } else {
                result = deliveryTypeName(deliveryType) + ", " + paymentTypeName(preparationType);
            }
            deliveryAndPaymentView.setText(result);
        }
    }

    /**
     * Passes the stored source code back through selectStatus, which stores it again and sets the
     * toggles and time buttons to match.
     */
    private void updateStatus() {
        String status = takeawayOrder.getSourceCode();
        selectStatus(status);
    }

    /**
     * The end is the collection time, or the client time when none is set (see parseTime), so an
     * order without a collection time shows 0.
     */
    private void updateTimeLeft() {
        DateTime currentTime = ServerTimeSync.getClientTime();
        Long timeLeft = null;
        if (takeawayOrder != null) {
            DateTime confirmationTime = getConfirmedDateTime();
            Duration duration = new Duration(currentTime, confirmationTime);
            // Adds one when getStandardSeconds() is positive; a null or negative result shows "0".
            // Example: 9 minutes with 1 second shows 10.
            timeLeft = duration.getStandardMinutes() + (duration.getStandardSeconds() > 0 ? 1 : 0);
        }
        TextView timeLeftLabel = findViewById(R.id.timeLeftText);
        String timeLeftText = (timeLeft == null || timeLeft < 0) ? "0" : timeLeft.toString();
        timeLeftLabel.setText(timeLeftText);
    }

    /**
     * Sets only the labels of the two time fields from string resources; the field texts are left
     * as they are.
     */
    private void updateLabels() {
        String requestedDateTimeLabel = context.getString(R.string.lbl_requestedDateTime);
        String confirmedDateTimeLabel = context.getString(R.string.lbl_confirmedDateTime);
        requestedDateTimeField.setLabel(requestedDateTimeLabel);
        confirmedDateTimeField.setLabel(confirmedDateTimeLabel);
    }

    /**
     * The title is always the label, one space and the takeaway id.
     */
    private void updateTitle() {
        String takeawayId = takeawayOrder.getTakeawayId();
        String title = context.getString(R.string.takeaway_title) + " " + takeawayId;
        titleView.setText(title);
    }

    /**
     * Looks the view up on each call and starts the slow fade animation on it.
     */
    private void startCircleAnimation() {
        View loaderView = findViewById(R.id.circle_view);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.infinte_fade_slow);
        loaderView.startAnimation(animation);
    }

    private String formatTimeOrAsap(String time) {
        // "RSP" and a time not set yet (null) show the ASAP label; any other value goes through
        // parseTime, so an empty string formats as the current client time.
        if(time == null || time.equals("RSP")){
            return context.getString(R.string.lbl_ASAP);
        } else {
            return formatTime(parseTime(time));
        }
    }

    private String formatTime(DateTime time) {
        if (time == null) {
            return "";
        }
        // Only getDayOfYear() is compared with the client time; both branches append " Uhr".
        return time.getDayOfYear() == ServerTimeSync.getClientTime().getDayOfYear()
                ? Utility.formatDateTime(time, Utility.TIME_FORMAT) + " Uhr"
                : Utility.formatDateTime(time, Utility.DAY_MONTH_TIME_FORMAT) + " Uhr";
    }

    private void clearStatusButtons() {
        scfButton.setChecked(false);
        sktButton.setChecked(false);
        sowButton.setChecked(false);
        sdlButton.setChecked(false);
    }

    /**
     * Shifts the collection time by the given minutes from its current value, or from the client
     * time when it is unset. It stores the result back as text in DATE_TIME_MINUTES_FORMAT and
     * redraws the confirmed field and the minutes left. For example, an unset time with +5 becomes
     * the client time plus 5 minutes.
     */
    private void adjustConfirmedTime(int minutes) {
        DateTime time = getConfirmedDateTime().plusMinutes(minutes);
        takeawayOrder.setCollectionTime(time.toString(Utility.DATE_TIME_MINUTES_FORMAT));
        String confirmationTime = formatTime(time);
        confirmedDateTimeField.setText(confirmationTime);
        updateTimeLeft();
        // A status of "SNW" moves to "SCF" on the first shift, so adjusting the time also checks
        // the SCF toggle.
        if(takeawayOrder.getSourceCode().equals("SNW")){
            selectStatus("SCF");
        }
    }

    /**
     * Stores the code first, then unchecks all four toggles and runs enableTimeButtons before
     * checking the toggle for the code. "SNW" and any unlisted code leave every toggle unchecked.
     * "SDL" disables the time buttons afterwards, overriding the enabling step.
     */
    private void selectStatus(String status) {
        takeawayOrder.setSourceCode(status);
        clearStatusButtons();
        enableTimeButtons();
        switch (status) {
            case "SNW": // New no button has to be set
                break;
            case "SCF":
                scfButton.setChecked(true);
                break;
            case "SKT":
                sktButton.setChecked(true);
                break;
            case "SOW":
                sowButton.setChecked(true);
                break;
            case "SDL":
                sdlButton.setChecked(true);
                disableTimeButtons();
                break;
        }
    }

    private void disableStatusButtons() {
        scfButton.setEnabled(false);
        sktButton.setEnabled(false);
        sowButton.setEnabled(false);
        sdlButton.setEnabled(false);
    }

    /**
     * Parses the stored collection time; an unset or empty value gives the current client time.
     */
    private DateTime getConfirmedDateTime() {
        return parseTime(takeawayOrder.getCollectionTime());
    }

    /**
     * Each click on plus or minus shifts the collection time by five minutes.
     */
    private void onIncreaseClick(View view) {
        adjustConfirmedTime(5);
    }

    private void onDecreaseClick(View view) {
        adjustConfirmedTime(-5);
    }

    private void onScfClick(View view) {
        selectStatus("SCF");
    }

    private void onSktClick(View view) {
        selectStatus("SKT");
    }

    private void onSowClick(View view) {
        selectStatus("SOW");
    }

    private void onSdlClick(View view) {
        selectStatus("SDL");
    }

    /**
     * Writes the summary into the bound receipt's memo before closing. Dismissing by any other
     * route, such as back press, leaves the memo unchanged.
     */
    private void onCloseClick(Handler handler, Runnable timer, View view) {
        String memoText = buildSummary();
        callback.setMemoText(memoText);
        handler.removeCallbacks(timer);
        dismiss();
    }

    /**
     * Passes TakeawayOrder.format the localized status name, the two time labels and the delivery
     * and payment labels, in that order; the layout of the text comes from format.
     */
    private String buildSummary() {
        return takeawayOrder.format(statusName(),
                context.getString(R.string.lbl_requestedDateTime),
                context.getString(R.string.lbl_confirmedDateTime),
                deliveryTypeName(takeawayOrder.getDeliveryType()),
                paymentTypeName(takeawayOrder.getPreparationType()));
    }
    /**
     * Only "DTD" gives the delivery label; every other code gives the pickup label.
     */
    private String deliveryTypeName(String deliveryType) {
        return deliveryType.equals("DTD")
                ? context.getString(R.string.lbl_deliveryTypeDelivery)
                : context.getString(R.string.lbl_deliveryTypePickup);
    }

    /**
     * Only "PTT" gives the takeaway_payedWithTakeaway label; any other code gives
     * takeaway_paysAtPickup.
     */
    private String paymentTypeName(String paymentType) {
        return paymentType.equals("PTT")
                ? context.getString(R.string.takeaway_payedWithTakeaway)
                : context.getString(R.string.takeaway_paysAtPickup);
    }

    /**
     * Maps the five known codes to their status labels; an unknown code also falls back to the
     * lbl_statusNew label.
     */
    private String statusName() {
        String status = takeawayOrder.getSourceCode();
        switch (status) {
            case "SNW":
                return context.getString(R.string.lbl_statusNew);
            case "SCF":
                return context.getString(R.string.lbl_statusConfirmed);
            case "SKT":
                return context.getString(R.string.lbl_statusKitchen);
            case "SOW":
                return context.getString(R.string.lbl_statusOTW);
            case "SDL":
                return context.getString(R.string.lbl_statusDelivered);
        }
        return context.getString(R.string.lbl_statusNew);
    }

    /**
     * A null or empty string gives the current client time instead of being parsed; any other
     * string is parsed with DATE_TIME_MINUTES_FORMAT.
     */
    private DateTime parseTime(String dateTimeString) {
        return dateTimeString == null || dateTimeString.isEmpty()
                ? ServerTimeSync.getClientTime()
                : Utility.parseDateTime(
                dateTimeString, Utility.DATE_TIME_MINUTES_FORMAT, true);
    }
}
