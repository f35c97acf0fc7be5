/*
 * Shows an external order, loaded by receipt id through an ExternalOrderController, and lets the
 * user set its status and shift its scheduled time before saving. onCreate binds the views and
 * fills the fixed details once through showOrder. updateView redraws everything that depends on
 * the controller's changing state, and every click handler and each successful sync call it again.
 * Between onStart and onStop the dialog holds the order lock, listens for sync results on the
 * owner activity and runs a one-second clock. Saving shows a spinner and hands confirmOrder a
 * SaveResultConsumer, whose callback comes back through dispatchSaveResult to onSaveResult.
 */
package app.order;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.TitleDialogTextView;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import app.payment.ExternalOrderController;

import app.externalorder.ExternalOrderStatus;
import app.externalorder.ExternalOrderType;

import app.ui2.DefaultActionDialog;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;

import app.util.Message;
import app.util.Utility;

import app.devices.printing.ServerTimeSync;



import java.util.Locale;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * All view fields stay null until onCreate runs, so updateView, showOrder and the timer can only
 * be used after it; Android calls onStart after onCreate.
 */
public class ExternalOrderEditDialog extends ImmersiveDialog {
    /**
     * One controller serves the whole dialog lifetime, and every handler reads and changes this
     * single instance. It is built in the constructor, before any view exists.
     */
    private final ExternalOrderController order;

    /**
     * Repaints the current-time line and the minutes left, then posts itself again on
     * currentTimeView one second later. It keeps ticking until onStop removes it, and the first
     * post comes from onStart.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // formatTime goes through formatDateTime, so a time on today's date shows only the
            // time and a time on any other day also shows day and month.
            String currentTime = formatTime(ServerTimeSync.getClientTime());

            Context ctx = currentTimeView.getContext();
            String currentTimeLabel = ctx.getString(R.string.lbl_currentTime);

            // The label comes first, and only the appended time carries the bold span, so the line
            // reads "label: time" with only the time in bold.
            SpannableStringBuilder sb = new SpannableStringBuilder(currentTimeLabel);
            // 18 = Spanned.SPAN_INCLUSIVE_INCLUSIVE
            sb.append(": ").append(currentTime, new StyleSpan(Typeface.BOLD), 18);

            currentTimeView.setText(sb);
            // The minutes left are recomputed on every tick from the controller's current
            // scheduled time, so a shift made with the plus or minus button shows up here within a
            // second.
            refreshTimeLeft(order.getScheduledTime());
            currentTimeView.postDelayed(this, 1000);
        }
    };

    private TitleDialogTextView titleView;
    private TextView currentTimeView;
    private TextView deliveryAndPaymentView;
    private TextView customerRemarkView;
    private TextView lockMessageView;
    private View circleView;
    private TextView timeLeftView;
    private EditTextWithLabel requestedDateTimeField;
    private EditTextWithLabel confirmedDateTimeField;
    private ButtonWithScaledImage decreaseConfirmedTimeButton;
    private ButtonWithScaledImage increaseConfirmedTimeButton;
    private ToggleButtonWithScaledImage orderConfirmedButton;
    private ToggleButtonWithScaledImage orderCanceledButton;
    private ToggleButtonWithScaledImage orderPreparingButton;
    private ToggleButtonWithScaledImage orderReadyButton;
    private ToggleButtonWithScaledImage orderDeliveringButton;
    private ToggleButtonWithScaledImage orderDeliveredButton;
    private ToggleButtonWithScaledImage orderPickedUpButton;
    private ButtonWithScaledImage saveButton;
    /**
     * Created once in the constructor as a method reference and kept in a final field, so onStop
     * passes removeOnSyncFinishedListener the very object that onStart registered.
     */
    private final ServiceSyncHelper.OnSyncFinishedListener syncListener;

    public ExternalOrderEditDialog(Context context, long receiptId) {
        super(context);
        // Only builds the controller from the receipt id; the lock is requested later, in onStart.
        order = new ExternalOrderController(receiptId);
        syncListener = this::onSyncFinished;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fragment_externalorderedit_dialog);

        // Every view is looked up here, after setContentView has inflated the layout.
        titleView = this.findViewById(R.id.titleTextView);
        currentTimeView = this.findViewById(R.id.currentTimeTextView);
        deliveryAndPaymentView = this.findViewById(R.id.deliveryAndPaymentTextView);
        customerRemarkView = this.findViewById(R.id.customerRemarkTextView);
        lockMessageView = this.findViewById(R.id.lockMessageTextView);
        circleView = this.findViewById(R.id.circleView);
        timeLeftView = this.findViewById(R.id.timeLeftTextView);

        requestedDateTimeField = this.findViewById(R.id.requestedDateTimeEditText);
        confirmedDateTimeField = this.findViewById(R.id.confirmedDateTimeEditText);
        decreaseConfirmedTimeButton = this.findViewById(R.id.decreaseConfirmedTimeBtn);
        increaseConfirmedTimeButton = this.findViewById(R.id.increaseConfirmedTimeBtn);
        orderConfirmedButton = this.findViewById(R.id.orderConfirmedBtn);
        orderCanceledButton = this.findViewById(R.id.orderCanceledBtn);
        orderPreparingButton = this.findViewById(R.id.orderPreparingBtn);
        orderReadyButton = this.findViewById(R.id.orderReadyBtn);
        orderDeliveringButton = this.findViewById(R.id.orderDeliveringBtn);
        orderDeliveredButton = this.findViewById(R.id.orderDeliveredBtn);
        orderPickedUpButton = this.findViewById(R.id.orderPickedUpBtn);
        // The cancel button only needs a listener, so it stays a local variable instead of a
        // field.
        ButtonWithScaledImage cancelButton = this.findViewById(R.id.cancelBtn);
        saveButton = this.findViewById(R.id.saveBtn);

        decreaseConfirmedTimeButton.setOnClickListener(this::onDecreaseConfirmedTimeClick);
        increaseConfirmedTimeButton.setOnClickListener(this::onIncreaseConfirmedTimeClick);
        orderConfirmedButton.setOnClickListener(this::onConfirmedClick);
        orderCanceledButton.setOnClickListener(this::onCanceledClick);
        orderPreparingButton.setOnClickListener(this::onPreparingClick);
        orderReadyButton.setOnClickListener(this::onReadyClick);
        orderDeliveringButton.setOnClickListener(this::onDeliveringClick);
        orderDeliveredButton.setOnClickListener(this::onDeliveredClick);
        orderPickedUpButton.setOnClickListener(this::onPickedUpClick);
        cancelButton.setOnClickListener(this::onCancelBtnClick);
        saveButton.setOnClickListener(this::onSaveBtnClick);

        // showOrder fills the parts that do not change while the dialog is open. updateView then
        // sets the parts that depend on status, time and lock, and only updateView is called again
        // later.
        showOrder(order);
        updateView(order);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first tick comes after one second, and updateRunnable reposts itself from then on.
        // Until it fires, the current-time line keeps the text it already had.
        currentTimeView.postDelayed(updateRunnable, 1000);
        Context ctx = getContext();
        circleView.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.infinte_fade_slow));
        // The lock is held only while the dialog is started. onStop releases it, and a later
        // onStart calls acquireLock again.
        order.acquireLock();
        // Registered on the owner activity so that a successful sync runs updateView while the
        // dialog is visible.
        ServiceSyncHelper.setOnSyncFinishedListener(findOwnerActivity(), syncListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the one-second loop; without this the runnable would keep posting itself on the
        // view after the dialog has stopped.
        currentTimeView.removeCallbacks(updateRunnable);
        circleView.clearAnimation();
        order.releaseLock();
        // Removes the same listener object that onStart registered, which syncListener guarantees.
        ServiceSyncHelper.removeOnSyncFinishedListener(findOwnerActivity(), syncListener);
    }

    /**
     * Does not dismiss at once: the dialog stays open until confirmOrder delivers its result to
     * onSaveResult.
     */
    private void onSaveBtnClick(View view) {
        DefaultActionDialog progressDialog = new DefaultActionDialog(this.getContext());
        progressDialog.showSpinner(true);
        progressDialog.setTitle(R.string.lbl_wait);
        progressDialog.show();

        // SaveResultConsumer carries this dialog and the spinner so that the result can reach
        // onSaveResult; confirmOrder decides when it is called.
        order.confirmOrder(new SaveResultConsumer(this, progressDialog));
    }

    private void onCancelBtnClick(View view) {
        this.dismiss();
    }

    /**
     * Passes +5 to shiftTime (the minus button passes -5) and then redraws, so the confirmed time
     * and minutes left show the new value at once.
     */
    private void onIncreaseConfirmedTimeClick(View view) {
        order.shiftTime(5);
        updateView(order);
    }

    private void onDecreaseConfirmedTimeClick(View view) {
        order.shiftTime(-5);
        updateView(order);
    }

    /**
     * Each status handler stores one ExternalOrderStatus in the controller and redraws. updateView
     * then checks only the toggle that matches, so the separate toggles act as a single choice.
     */
    private void onPickedUpClick(View view) {
        order.setConfirmation(ExternalOrderStatus.PICKED_UP);
        updateView(order);
    }

    private void onDeliveredClick(View view) {
        order.setConfirmation(ExternalOrderStatus.DELIVERED);
        updateView(order);
    }

    private void onReadyClick(View view) {
        order.setConfirmation(ExternalOrderStatus.READY);
        updateView(order);
    }

    private void onPreparingClick(View view) {
        order.setConfirmation(ExternalOrderStatus.PREPARING);
        updateView(order);
    }

    private void onDeliveringClick(View view) {
        order.setConfirmation(ExternalOrderStatus.IN_DELIVERY);
        updateView(order);
    }

    private void onCanceledClick(View view) {
        order.setConfirmation(ExternalOrderStatus.CANCELED);
        updateView(order);
    }

    private void onConfirmedClick(View view) {
        order.setConfirmation(ExternalOrderStatus.CONFIRMED);
        updateView(order);
    }

    /**
     * Redraws all state that can change while the dialog is open. The status toggles and Save
     * follow canLock. The confirmed-time field and its plus and minus buttons appear only for
     * active orders, and those buttons are enabled only when needsConfirmation is true.
     */
    private void updateView(ExternalOrderController order) {
        showConfirmedTime(order.getScheduledTime());
        updateTimeLeft(order.getScheduledTime());
        setStatusButtonsEnabled(order.canLock());
        if (order.isActive()) {
            setConfirmedTimeButtonsEnabled(order.needsConfirmation());
            confirmedDateTimeField.setVisibility(View.VISIBLE);
            increaseConfirmedTimeButton.setVisibility(View.VISIBLE);
            decreaseConfirmedTimeButton.setVisibility(View.VISIBLE);
        } else {
            confirmedDateTimeField.setVisibility(View.GONE);
            increaseConfirmedTimeButton.setVisibility(View.GONE);
            decreaseConfirmedTimeButton.setVisibility(View.GONE);
        }
        // When the stored confirmation is one of the seven statuses below, exactly one toggle ends
        // up checked; any other value leaves all seven unchecked.
        ExternalOrderStatus confirmation = order.getConfirmation();

        orderConfirmedButton.setChecked(confirmation == ExternalOrderStatus.CONFIRMED);
        orderCanceledButton.setChecked(confirmation == ExternalOrderStatus.CANCELED);
        orderPreparingButton.setChecked(confirmation == ExternalOrderStatus.PREPARING);
        orderReadyButton.setChecked(confirmation == ExternalOrderStatus.READY);
        orderDeliveringButton.setChecked(confirmation == ExternalOrderStatus.IN_DELIVERY);
        orderDeliveredButton.setChecked(confirmation == ExternalOrderStatus.DELIVERED);
        orderPickedUpButton.setChecked(confirmation == ExternalOrderStatus.PICKED_UP);
        saveButton.setEnabled(order.canLock());
        // The lock message has three outcomes: hidden when the order is linked to a receipt and
        // the lock is granted; the lock-requested text when it is linked but the lock is not
        // granted; and the not-available text when it is not linked.
        if (order.isLinkedToReceipt()) {
            if (order.isLockGranted()) {
                lockMessageView.setVisibility(View.GONE);
            } else {
                lockMessageView.setText(R.string.lbl_lockRequested);
                lockMessageView.setVisibility(View.VISIBLE);
            }
        } else {
            lockMessageView.setText(R.string.lbl_confirmationNotAvailable);
            lockMessageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the parts that stay fixed for this order: the title, the delivery and payment line, the
     * remark, the requested time, and which status toggles apply to the order type.
     */
    private void showOrder(ExternalOrderController order) {
        showExternalOrderTitle(order.getDisplayName());
        showDeliveryAndPayment(order.getState(),
                order.getCode(), order.getReference());
        showCustomerRemark(
                order.getMemo());
        showRequestedTime(
                order.getRemoteTime(),
                order.isActive(), order.isOffline());
        // Delivery orders show the delivering and delivered toggles and hide ready and picked-up.
        // Any other type hides delivering and delivered and shows picked-up, while ready keeps the
        // visibility it has in the layout.
        if (order.getState() == ExternalOrderType.DELIVERY) {
            orderDeliveringButton.setVisibility(View.VISIBLE);
            orderDeliveredButton.setVisibility(View.VISIBLE);
            orderReadyButton.setVisibility(View.GONE);
            orderPickedUpButton.setVisibility(View.GONE);
        } else {
            orderDeliveringButton.setVisibility(View.GONE);
            orderDeliveredButton.setVisibility(View.GONE);
            orderPickedUpButton.setVisibility(View.VISIBLE);
        }
        // The canceled toggle is hidden for every order type, although updateView still sets its
        // checked and enabled state.
        orderCanceledButton.setVisibility(View.GONE);
    }

    private void showExternalOrderTitle(String displayName) {
        // A blank name (empty or whitespace only) leaves just the plain title label; otherwise the
        // name follows the label after one space.
        if (displayName.isBlank()) {
            titleView.setText(R.string.lbl_externalOrderTitle);
        } else {
            Context ctx = getContext();
            String title = ctx.getString(R.string.lbl_externalOrderTitle) + " " + displayName;
            titleView.setText(title);
        }
    }

    /**
     * For an active order the field shows the ASAP label when the order is offline and the
     * formatted remote time otherwise. For an inactive order the field is hidden, and its text is
     * left unchanged.
     */
    private void showRequestedTime(DateTime remoteTime, boolean active, boolean offline) {
        if (active) {
            if (offline) {
                requestedDateTimeField.setText(R.string.lbl_ASAP);
            } else {
                String title = formatDateTime(remoteTime);
                requestedDateTimeField.setText(title);
            }
        } else {
            requestedDateTimeField.setVisibility(View.GONE);
        }
    }

    /**
     * A blank memo hides the view. Otherwise the label, a colon and a line break come before the
     * memo, and the view is made visible again.
     */
    private void showCustomerRemark(String memo) {
        if (memo.isBlank()) {
            customerRemarkView.setVisibility(View.GONE);
        } else {
            Context ctx = getContext();
            String title = ctx.getString(R.string.lbl_customerRemark) + ":\n" + memo;
            customerRemarkView.setText(title);
            customerRemarkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is hidden only when all three parts are empty: an UNDEFINED type and a blank code
     * and a blank reference. Otherwise the non-empty parts are joined with "; " in the order type
     * label, code, reference. For example, PICKUP with a blank code and reference "R1" gives
     * "<pickup label>; R1".
     */
    private void showDeliveryAndPayment(ExternalOrderType state, String code, String reference) {
        if (state == ExternalOrderType.UNDEFINED && code.isBlank() && reference.isBlank()) {
            deliveryAndPaymentView.setVisibility(View.GONE);
        } else {
            StringBuilder merged = new StringBuilder();
            if (state != ExternalOrderType.UNDEFINED) {
                // A type with no case here adds nothing, so the next part gets no leading
                // separator.
                switch (state) {
                    case DELIVERY:
                        merged.append(getContext().getString(R.string.lbl_deliveryTypeDelivery));
                        break;
                    case PICKUP:
                        merged.append(getContext().getString(R.string.lbl_deliveryTypePickup));
                        break;
                    case IN_HOUSE:
                        merged.append(getContext().getString(R.string.lbl_deliveryTypeInHouse));
                        break;
                    default:
                        break;
                }
            }
            if (!code.isBlank()) {
                // The separator is added only when text already precedes it, so the line never
                // starts with "; ".
                if (merged.length() > 0) {
                    merged.append("; ");
                }
                merged.append(code);
            }
            if (!reference.isBlank()) {
                if (merged.length() > 0) {
                    merged.append("; ");
                }
                merged.append(reference);
            }
            deliveryAndPaymentView.setText(merged);
            deliveryAndPaymentView.setVisibility(View.VISIBLE);
        }
    }

    private void showConfirmedTime(DateTime scheduledTime) {
        String confirmationTime = formatDateTime(scheduledTime);
        confirmedDateTimeField.setText(confirmationTime);
    }

    private void setConfirmedTimeButtonsEnabled(boolean enabled) {
        increaseConfirmedTimeButton.setEnabled(enabled);
        decreaseConfirmedTimeButton.setEnabled(enabled);
    }

    /**
     * Enables or disables all seven status toggles together, including the ones showOrder hid.
     */
    private void setStatusButtonsEnabled(boolean enabled) {
        orderConfirmedButton.setEnabled(enabled);
        orderCanceledButton.setEnabled(enabled);
        orderPreparingButton.setEnabled(enabled);
        orderReadyButton.setEnabled(enabled);
        orderDeliveringButton.setEnabled(enabled);
        orderDeliveredButton.setEnabled(enabled);
        orderPickedUpButton.setEnabled(enabled);
    }

    /**
     * Only a successful sync redraws; any other phase leaves the view as it is.
     */
    private void onSyncFinished(ServiceSyncHelper.SyncPhase phase) {
        if (phase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
            updateView(order);
        }
    }

    /**
     * Reached through dispatchSaveResult. The spinner closes in both outcomes. On a problem this
     * dialog stays open with its edits and a status toast is shown; on success it is dismissed,
     * which also runs onStop and releases the lock.
     */
    private void onSaveResult(DefaultActionDialog progressDialog, Message result) {
        progressDialog.dismiss(); // Fortschritt beenden

        if (result.isProblem()) { // Fehler zeigen
            ToastHelper.showStatusWithDuration(this.getContext(), result, 0);
        } else { // Dialog beenden
            dismiss();
        }
    }

    /**
     * Adds one when getStandardSeconds() is positive and clamps negatives to 0. Example: 4 minutes
     * with 30 seconds shows 5; -3 minutes shows 0.
     */
    private void updateTimeLeft(DateTime confirmationTime) {
        // The client time is the start and the scheduled time the end, so a time still ahead gives
        // a positive duration and a time already passed gives a negative one.
        DateTime currentTime = ServerTimeSync.getClientTime();
        Duration duration = new Duration(currentTime, confirmationTime);
        // getStandardSeconds counts the whole duration, so any positive span adds one, even an
        // exact number of minutes: 300 s gives 5 + 1 = 6.
        long timeLeft = duration.getStandardMinutes() + (duration.getStandardSeconds() > 0 ? 1 : 0);
        if (timeLeft < 0) {
            timeLeft = 0L;
        }
        timeLeftView.setText(String.format(Locale.getDefault(),
                "%d", timeLeft
        ));

    }

    /**
     * Called by the one-second timer; it only forwards the time to updateTimeLeft.
     */
    private void refreshTimeLeft(DateTime remoteTime) {
        updateTimeLeft(remoteTime);
    }

    /**
     * null gives an empty string. Matching getDayOfYear() and getYear() with the client time selects TIME_FORMAT;
     * any difference selects DAY_MONTH_TIME_FORMAT.
     */
    private static String formatDateTime(DateTime time) {
        if (time == null) {
            return "";
        }
        DateTime currentTime = ServerTimeSync.getClientTime();
        if (time.getDayOfYear() == currentTime.getDayOfYear() && time.getYear() == currentTime.getYear()) {
            return Utility.formatDateTime(time, Utility.TIME_FORMAT);
        } else {
            return Utility.formatDateTime(time, Utility.DAY_MONTH_TIME_FORMAT);
        }
    }

    /**
     * Used for the clock line. It applies the same day rule as formatDateTime, so the clock
     * normally shows only the time.
     */
    private static String formatTime(DateTime time) {
        return formatDateTime(time);
    }

    /**
     * Static entry point that SaveResultConsumer uses to reach the private onSaveResult of the
     * given dialog.
     */
    public static void dispatchSaveResult(ExternalOrderEditDialog dialog, DefaultActionDialog progressDialog, Message result) {
        dialog.onSaveResult(progressDialog, result);
    }
}
