/*
 * Backs a list view for one receipt: adapter index 0 is a header built from the receipt record,
 * and each index i from 1 shows the receipt position at i - 1 in a list that reloadData loads and
 * sorts. Taps, long presses, button clicks and dialog results are forwarded to a
 * ReceiptActionListener with the receipt id and, for rows, the position id, rather than changing
 * positions here. Positions are reloaded on construction and on every notifyDataSetChanged, which
 * setSelectedId and setDisplayFlags may trigger. Row touches pass through a small state machine
 * that separates taps, long presses and horizontal drags, and a drag starts a platform drag
 * carrying the ids.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.model.fendatra.VoucherSorting;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutSlider;
import com.brideto.commonslib.view.NumberInputDialog;

import app.core.AppLog;
import app.dialogs.CustomerCreditAdapter;
import app.dialogs.SharedTotals;
import app.devices.printing.ReceiptStatus;
import app.externalorder.ExternalOrderData;
import app.externalorder.ExternalOrderType;
import app.model.AppConfig;
import app.model.Customer;
import app.model.LicenseManager;
import app.model.Printer;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptConfirmation;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.model.TaxModes;
import app.ui2.UiUtils;
import app.util.ImageHelper;
import app.util.Utility;


import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ReceiptListAdapter extends BaseAdapter {
  /**
   * Receipt whose header and positions are shown; -1 makes getCount report an empty list.
   */
  private final long receiptId;
  /**
   * Positions of the receipt in booking order, replaced wholesale by reloadData; adapter index i
   * maps to element i - 1 because index 0 is the header.
   */
  private List positions;
  /**
   * True when at least one active printer prints vouchers or voucher copies; only then do rows
   * compare booked quantity against voucher-printed quantity.
   */
  private boolean hasPendingState = false;
  /**
   * Tax mode read on each reload; value 2 makes rows show net totals, any other value gross
   * totals.
   */
  private int priceMode = 0;
  /**
   * Id of the position drawn as activated; -1 matches no position.
   */
  private long selectedId = -1;
  private final Comparator positionComparator = new VoucherSorting.AsBookedComparator();

  private boolean editable;
  private boolean dragEnabled;
  private boolean moveButtonOnLeft;

  /**
   * Raw screen coordinates of the last ACTION_DOWN, the centre of the 9 pixel box that separates a
   * tap from a move.
   */
  private float touchDownX = -1;
  private float touchDownY = -1;
  /**
   * Fetched lazily from the row's context the first time a long press fires.
   */
  private Vibrator vibrator = null;
  /**
   * The no-argument Handler binds to the looper of the thread that builds the adapter, so the
   * long-press runnable runs on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Non-null exactly while a long press is pending: set on ACTION_DOWN, cleared when it fires or
   * is cancelled; ACTION_UP only counts as a tap while it is still set.
   */
  private Runnable longPressRunnable = null;
  /**
   * Time of the last accepted or suppressed tap, used to drop taps less than 1000 ms apart.
   */
  private long lastClickTime = 0;

  private final ReceiptActionListener listener;

  /**
   * Receives every action from the header and the rows; all calls are guarded by a null check, so
   * a null listener makes the list display-only.
   */
  public interface ReceiptActionListener {
    void onReceiptClicked(long receiptId);

    void onReceiptLongClicked(long rId);

    void onCustomerClicked(long rId);

    void onCustomerLongClicked(long rId);

    void onPositionClicked(long rId, long rpId);

    void onPositionLongClicked(long rId, long rpId);

    void onPositionDeleted(long receiptId, long rpId);

    /**
     * When absolute is true the quantity is the new value, as sent by the quantity dialog and
     * onPayAllClicked; row delete sends false with 0, leaving its meaning to the implementation.
     */
    void setPositionQuantity(long rId, long rpId, boolean absolute, double quantity);

    void increasePositionQuantity(long rId, long rpId);

    void decreasePositionQuantity(long rId, long rpId);

    void onRemarkClicked(long receiptId);
  }

  /**
   * Loads the positions at once so getCount and getView work before any notifyDataSetChanged.
   */
  public ReceiptListAdapter(long receiptId, ReceiptActionListener actionListener) {
    this.receiptId = receiptId;
    this.listener = actionListener;
    reloadData();
  }


  /**
   * Shows the cancel button only if it fits in the gap between the left-side controls and the
   * right move button. The left edge is the plus button's right if visible, else the left move
   * button's right, else the row's left; the right edge is the right move button's left, else the
   * row's right. Example: plus right 120, right move left 400, cancel width 80 gives 120 < 320, so
   * it is shown; with cancel width 300 it is hidden. It needs measured widths, so
   * createPositionView posts it until after layout.
   */
  private void updateMoveButtonVisibility(ButtonWithScaledImage plusBtn, ButtonWithScaledImage leftMoveButton,
                                          View view, ButtonWithScaledImage rightMoveButton, ButtonWithScaledImage cancelButton, int position) {
    int receiptLeft;
    int receiptRight;

    if (plusBtn.getVisibility() == View.VISIBLE) {
      receiptLeft = plusBtn.getRight();
    } else if (leftMoveButton.getVisibility() == View.VISIBLE) {
      receiptLeft = leftMoveButton.getRight();
    } else {
      receiptLeft = view.getLeft();
    }

    if (rightMoveButton.getVisibility() == View.VISIBLE) {
      receiptRight = rightMoveButton.getLeft();
    } else {
      receiptRight = view.getRight();
    }

    // show the cancel button only if there is enough room between the visible buttons
    if (receiptLeft < receiptRight - cancelButton.getWidth()) {
      cancelButton.setVisibility(View.VISIBLE);
      // A click on the cancel button reports the same long-click action a long press on the row
      // would.
      cancelButton.setOnClickListener(v -> onPositionActionClicked(position, v));
    } else {
      cancelButton.setVisibility(View.GONE);
    }
  }

  /**
   * Bound to the row's move button click; sends a relative change of 0 for the position.
   */
  private void onPositionDeleteClicked(ReceiptPosition rp, View view) {
    if (listener != null) {
      listener.setPositionQuantity(receiptId, rp.getId(), false, 0);
    }
  }

  /**
   * getItemId returns -1 for the header or an empty list, and those cases send nothing.
   */
  private void onPositionActionClicked(int position, View view) {
    long positionId = getItemId(position);
    if (positionId != -1 && listener != null) {
      listener.onPositionLongClicked(receiptId, positionId);
    }
  }

  /**
   * Only the positive button sends a value, as an absolute quantity; other buttons close the
   * dialog with no call.
   */
  private void onQuantityDialogConfirmed(ReceiptPosition rp, NumberInputDialog numberInputDialog, DialogInterface dialogInterface, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE && listener != null) {
      listener.setPositionQuantity(receiptId, rp.getId(), true, numberInputDialog.getValue());
    }
  }

  /**
   * Bound as the move button's long-click handler; returning true consumes the long press so the
   * plain click does not fire as well. The range runs from 1 up to the current quantity rounded
   * up, e.g. 2.5 allows 1 to 3, and the decimal places come from the product for that quantity.
   */
  private boolean showQuantityDialog(ReceiptPosition rp, ViewGroup parent, Product product, View view) {
    double quantity = rp.getQuantity();
    NumberInputDialog numberInputDialog = new NumberInputDialog(parent.getContext());
    numberInputDialog.setLabel(parent.getContext().getString(R.string.lbl_quantity));
    numberInputDialog.setRange(1, (int) Math.ceil(quantity));
    numberInputDialog.setDecimalPlaces(product.getRoundedPlaces(quantity));
    numberInputDialog.setValue(quantity);
    numberInputDialog.setClickListener((dialog, which) -> onQuantityDialogConfirmed(rp, numberInputDialog, dialog, which));
    numberInputDialog.show();
    return true;
  }

  /**
   * Uses the receipt id stored on the position rather than the adapter's field.
   */
  private void onPlusClicked(ReceiptPosition rp, View view) {
    if (listener != null) {
      listener.increasePositionQuantity(rp.getReceiptId(), rp.getId());
    }
  }

  private void onMinusClicked(ReceiptPosition rp, View view) {
    if (listener != null) {
      listener.decreasePositionQuantity(rp.getReceiptId(), rp.getId());
    }
  }

  /**
   * Re-reads positions, tax mode and printer state from storage, so each notifyDataSetChanged
   * draws current data; the sort puts positions in booking order before index mapping.
   */
  private void reloadData() {
    positions = ReceiptPosition.listByReceipt(receiptId);
    Collections.sort(positions, positionComparator);
    priceMode = TaxModes.getTaxMode();
    // Reset before the scan so a printer turned off since the last reload clears the flag; the
    // loop stops at the first matching printer.
    hasPendingState = false;
    for (final Printer printer : Printer.getActive()) {
      if (printer.isVoucherPrintEnabled() || printer.isVoucherCopyPrintEnabled()) {
        hasPendingState = true;
        break;
      }
    }
  }

  /**
   * Drives tap, long press and drag for a row; every event returns true so the row keeps receiving
   * the whole gesture, and the position is recovered from the view's tag set in
   * createPositionView.
   */
  private boolean onPositionTouch(View view, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        touchDownX = event.getRawX();
        touchDownY = event.getRawY();
        // Fires after 1500 ms unless a move, up or cancel removed it first; the isPressed check
        // skips the action if the finger left the slop box and the row was unpressed.
        longPressRunnable = new Runnable() {
          @Override
          public void run() {
            longPressRunnable = null;
            if (!view.isPressed()) {
              return;
            }
            if (vibrator == null && view.getContext() != null) {
              vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Any exception while vibrating is swallowed so the long-click action still reaches
            // the listener.
            try {
              vibrator.vibrate(100);
            } catch (Exception e) {
              // do nothing
            }
            if (listener != null) {
              long positionId = getItemId((Integer) view.getTag());
              if (positionId != -1) {
                listener.onPositionLongClicked(receiptId, positionId);
              }
            }
          }
        };
        handler.postDelayed(longPressRunnable, 1500);
        view.setPressed(true);
        return true;
      case MotionEvent.ACTION_UP:
        view.setPressed(false);
        // A null runnable means the long press already fired or a move cancelled it, so lifting
        // the finger then is not a tap.
        if (longPressRunnable != null) {
          cancelLongPress();
          final long clickTime = System.currentTimeMillis();
          // lastClickTime is updated even for a suppressed tap, so a burst keeps being dropped:
          // taps at 0, 800 and 1600 ms give gaps of 800 and 800, so only the first is reported.
          if (clickTime - lastClickTime < 1000) {
            AppLog.warnTagged("Speedy", "Receipt pos was clicked multiple times. Suppress double click.");
          } else {
            if (listener != null) {
              long positionId = getItemId((Integer) view.getTag());
              if (positionId != -1) {
                listener.onPositionClicked(receiptId, positionId);
              }
            }
          }
          lastClickTime = clickTime;
        }
        return true;
      case MotionEvent.ACTION_MOVE:
        // Any axis more than 9 pixels from the down point unpresses the row and cancels the long
        // press; e.g. down at x 100, a move to 110 cancels, a move to 109 does not.
        if (event.getRawX() < touchDownX - 9 || event.getRawX() > touchDownX + 9 ||
          event.getRawY() < touchDownY - 9 || event.getRawY() > touchDownY + 9) {
          view.setPressed(false);
          AppLog.infoTagged("Speedy", "User has moved finger " + (event.getRawX() - touchDownX) + " Pixels. Cancel long click");
          cancelLongPress();
        }
        // Only horizontal movement past the box starts a drag, and only when dragging is enabled
        // and the receipt can still be changed; vertical movement just cancels the long press.
        if ((event.getRawX() < touchDownX - 9 || event.getRawX() > touchDownX + 9) && dragEnabled) {
          final Receipt r = Receipt.findById(receiptId);
          if (r.canBeChanged()) {
            startDragging(view);
          }
        }
        return true;
      // The list takes the gesture, for example to scroll, so the row is unpressed and any pending
      // long press dropped.
      case MotionEvent.ACTION_CANCEL:
        view.setPressed(false);
        cancelLongPress();
        return true;
      default:
        break;
    }
    return true;
  }

  /**
   * Fills the header for the current receipt; a recycled view is reused, so every branch sets
   * visibility and text explicitly to clear state left by an earlier bind.
   */
  private View createHeaderView(ViewGroup parent, View convertView, int fontSize) {
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      convertView = inflater.inflate(R.layout.fragment_receipt_head, parent, false);
    }
    ImageView appIconImageView = convertView.findViewById(R.id.appIcon);
    TextView receiptNumberTextView = convertView.findViewById(R.id.receiptNumber);
    TextView receiptTypeTextView = convertView.findViewById(R.id.receiptTypeText);
    TextView cashboxNameTextView = convertView.findViewById(R.id.cashboxName);
    TextView dateTimeTextView = convertView.findViewById(R.id.receiptDateTime);
    TextView receiptTaxModeTextView = convertView.findViewById(R.id.receiptTaxMode);
    TextView changedUserTextView = convertView.findViewById(R.id.receiptUserName);
    TextView fulfillmentTextView = convertView.findViewById(R.id.fulfillmentTime);
    TextView orderInfo = convertView.findViewById(R.id.orderInfo);
    View customerInfoBox = convertView.findViewById(R.id.customerInfoBox);
    ImageView customerImageView = convertView.findViewById(R.id.customerImageView);
    TextView customerNameTextView = convertView.findViewById(R.id.customerName);
    TextView customerNumberTextView = convertView.findViewById(R.id.customerNumber);
    TextView customerMemoTextView = convertView.findViewById(R.id.customerMemoText);
    TextView receiptMemoTextView = convertView.findViewById(R.id.receiptMemoText);
    TextView receiptRemarkTextView = convertView.findViewById(R.id.receiptRemarkText);
    ImageView receiptRemarkButton = convertView.findViewById(R.id.receiptRemarkBtn);
    TextView cancelIconTextView = convertView.findViewById(R.id.cancelIcon);
    ImageView statusIcon = convertView.findViewById(R.id.statusIcon);
    TextView lockedStatusTextView = convertView.findViewById(R.id.lockedStatusTextView);
    TextView inconsistentStatusTextView = convertView.findViewById(R.id.inconsistentStatusTextView);
    ImageView signatureStateImageView = convertView.findViewById(R.id.qrcodeIcon);
    ListViewWithoutSlider customerCreditListView = convertView.findViewById(R.id.customerCreditListView);
    ButtonWithScaledImage moveButton = convertView.findViewById(R.id.moveButton);
    RelativeLayout mainContainer = convertView.findViewById(R.id.mainContainer);

    // The configured icon is used only when app configuration is enabled and the id is nonzero;
    // otherwise any old image is cleared.
    if (AppConfig.isEnabled() && AppConfig.getZeroInt() != 0) {
      appIconImageView.setImageDrawable(UiUtils.getDrawable(parent.getContext(), AppConfig.getZeroInt()));
    } else {
      appIconImageView.setImageDrawable(null);
    }

    final Receipt receipt = Receipt.findById(receiptId);

    // For an external order, builds a block from the order type label, the payment info and the
    // provider id, each part after the first prefixed with ";\n". The external provider id is used
    // when non-empty, else the internal one, so a provider id line always appears.
    ExternalOrderData externalOrderData = ExternalOrderData.fromContextData(receipt.getContextJson());
    if (externalOrderData != null) {
      StringBuilder s = new StringBuilder();
      if (externalOrderData.orderType != ExternalOrderType.UNDEFINED) {
        switch (externalOrderData.orderType) {
          case PICKUP:
            s.append(parent.getContext().getString(R.string.lbl_deliveryTypePickup));
            break;
          case DELIVERY:
            s.append(parent.getContext().getString(R.string.lbl_deliveryTypeDelivery));
            break;
          case IN_HOUSE:
            s.append(parent.getContext().getString(R.string.lbl_deliveryTypeInHouse));
            break;
        }
      }
      if (!externalOrderData.paymentInfo.isEmpty()) {
        if (s.length() > 0) s.append(";\n");
        s.append(externalOrderData.paymentInfo);
      }
      if (s.length() > 0) s.append(";\n");
      if (externalOrderData.providerSrcIdExt.isEmpty()) {
        s.append(externalOrderData.providerSrcIdInt);
      } else {
        s.append(externalOrderData.providerSrcIdExt);
      }
      orderInfo.setText(s);
      orderInfo.setVisibility(View.VISIBLE);
    } else {
      orderInfo.setVisibility(View.GONE);
    }

    // A confirmation id of -1 means none exists. A confirmed date wins if set; otherwise an unset
    // requested date shows the ASAP label, else the requested date. Both dates are shifted to the
    // device's default zone before formatting.
    ReceiptConfirmation rc = ReceiptConfirmation.getById(receiptId);
    if (rc.getId() != -1) {
      if (rc.hasRequestedDate()){
        DateTime confDt = rc.getConfirmedDateTime();
        if (confDt != null && rc.isConfirmed()) {
          fulfillmentTextView.setText(
            parent.getContext().getString(R.string.lbl_confirmedDateTime) +
            ": " +
            Utility.formatDateTime( confDt.withZone(DateTimeZone.getDefault()), Utility.DAY_MONTH_TIME_FORMAT));
        } else if ( rc.isRequestedDateUnset()) {
          fulfillmentTextView.setText(R.string.lbl_ASAP);
        } else {
          fulfillmentTextView.setText(
            parent.getContext().getString(R.string.lbl_requestedDateTime) +
            ": " +
            Utility.formatDateTime( rc.getRequestedDateTime().withZone(DateTimeZone.getDefault()), Utility.DAY_MONTH_TIME_FORMAT));
        }
        fulfillmentTextView.setVisibility(View.VISIBLE);
      } else {
        fulfillmentTextView.setVisibility(View.GONE);
      }
    }

    receiptNumberTextView.setText(parent.getContext().getString(R.string.lbl_receipt) + " " + receipt.getReceiptNumber());
    receiptTypeTextView.setText(Receipt.typeName(receipt.getReceiptType()));

    // Receipt types 10 to 13 get a type label 3 points larger than the base size, all others 4
    // points smaller.
    switch (receipt.getReceiptType()) {
      case 10:
      case 11:
      case 12:
      case 13:
        receiptTypeTextView.setTextSize(fontSize + 3);
        break;
      default:
        receiptTypeTextView.setTextSize(fontSize - 4);
        break;
    }
    dateTimeTextView.setText(receipt.getDateTime().toString(Utility.DATE_TIME_MINUTES_FORMAT));
    cashboxNameTextView.setText(receipt.getCashboxName());

    if (receipt.getMemoText().length() == 0) {
      receiptMemoTextView.setVisibility(View.GONE);
    } else {
      receiptMemoTextView.setVisibility(View.VISIBLE);
      receiptMemoTextView.setText(receipt.getMemoText());
    }
    // The remark collapses by zero height rather than GONE, so it keeps its place in the layout;
    // the height is set back to wrap content when a remark exists, as the view may be recycled.
    if (receipt.getRemark().length() == 0) {
      receiptRemarkTextView.getLayoutParams().height = 0;
      receiptRemarkTextView.setText("");
    } else {
      receiptRemarkTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
      receiptRemarkTextView.setText(receipt.getRemark());
    }

    if (receipt.getChangedUserId() != -1) {
      changedUserTextView.setVisibility(View.VISIBLE);
      changedUserTextView.setText(receipt.getChangedUser().getUserName());
    } else {
      changedUserTextView.setVisibility(View.GONE);
    }
    // Signature statuses 1, 2 and 101 each get their own icon; any other status clears and hides
    // it.
    switch (receipt.getSignatureStatus()) {
      case 1:
        signatureStateImageView.setImageResource(R.drawable.qrcode_start);
        signatureStateImageView.setVisibility(View.VISIBLE);
        break;
      case 2:
        signatureStateImageView.setImageResource(R.drawable.qrcode);
        signatureStateImageView.setVisibility(View.VISIBLE);
        break;
      case 101:
        signatureStateImageView.setImageResource(R.drawable.qrcode_error);
        signatureStateImageView.setVisibility(View.VISIBLE);
        break;
      default:
        signatureStateImageView.setImageDrawable(null);
        signatureStateImageView.setVisibility(View.GONE);
        break;
    }
    switch (receipt.getChangeInfo()) {
      case LOCK_DENIED:
        lockedStatusTextView.setVisibility(View.VISIBLE);
        lockedStatusTextView.setText(R.string.lbl_lockDenied);
        break;
      case LOCK_GRANTED:
        lockedStatusTextView.setVisibility(View.GONE);
        break;
      case NOT_LOCKED:
        lockedStatusTextView.setVisibility(View.VISIBLE);
        lockedStatusTextView.setText(R.string.lbl_lockNone);
        break;
      case LOCK_REQUESTED_WAIT_FOR_CALLBACK:
        lockedStatusTextView.setVisibility(View.VISIBLE);
        lockedStatusTextView.setText(R.string.lbl_lockRequested);
        break;
      case LOCKED_FOREIGN:
        lockedStatusTextView.setVisibility(View.VISIBLE);
        // The lock label's "$1" placeholder is replaced by the receipt's change description.
        lockedStatusTextView.setText(parent.getContext().getString(R.string.lbl_lockGranted).replace("$1", receipt.getChangeDescription()));
        break;
      default:
        lockedStatusTextView.setVisibility(View.GONE);
        break;
    }
    if (receipt.isConsistent()) {
      inconsistentStatusTextView.setVisibility(View.GONE);
    } else {
      inconsistentStatusTextView.setVisibility(View.VISIBLE);
    }
    // The tax mode label appears only when an alternative tax mode is configured; receipts with
    // tax mode value 2 use the second label, all others the first.
    if (TaxModes.getTaxAlternativeMode() == 0) {
      receiptTaxModeTextView.setVisibility(View.GONE);
    } else {
      receiptTaxModeTextView.setVisibility(View.VISIBLE);
      receiptTaxModeTextView.setText(receipt.getTaxModeValue() == 2 ?
        Setting.TAX_ALTERNATIVE_LABEL2.getValue() : Setting.TAX_ALTERNATIVE_LABEL1.getValue());
    }

    if (receipt.getCustomerId() != -1) {
      final Customer customer = receipt.getCustomer();
      customerInfoBox.setVisibility(View.VISIBLE);

      // Name and second name are joined and trimmed, so a missing second name leaves no trailing
      // space; if both name and customer number are empty, a placeholder label is shown instead.
      String fullName = (customer.getName() + " " + customer.getName2()).trim();
      String customerNumberStr = receipt.getCustomerNumber().trim();

      if (fullName.isEmpty() && customerNumberStr.isEmpty()) {
        fullName = parent.getContext().getString(R.string.lbl_customerEmpty);
      }
      // The text colour is set each time because the no-customer branch below greys it out on the
      // same recycled view.
      customerNameTextView.setTextColor(parent.getContext().getResources().getColor(R.color.my_black));
      customerNameTextView.setText(fullName);

      if (customerNumberStr.length() > 0) {
        customerNumberTextView.setText(customerNumberStr);
        customerNumberTextView.setVisibility(View.VISIBLE);
      } else {
        customerNumberTextView.setVisibility(View.GONE);
      }
      if (customer.getMemoText().length() > 0) {
        customerMemoTextView.setVisibility(View.VISIBLE);
      } else {
        customerMemoTextView.setVisibility(View.GONE);
      }
      customerMemoTextView.setText(customer.getMemoText());

      String imagePath = customer.getImagePath();
      // The image is shown only when a path exists and the setting allows it, capped at the
      // command button height; black-and-white images are inverted before display.
      if (imagePath != null && imagePath.length() > 0 && Setting.SHOW_CUSTOMER_IMAGE.getBoolean()) {
        int maxHeight = Setting.COMMAND_BTN_HEIGHT.getIntValue();
        final Bitmap customerImage = ImageHelper.loadImage(parent.getContext(), imagePath, 50, maxHeight);
        final Bitmap displayImage = ImageHelper.isBlackAndWhite(customerImage) ?
          ImageHelper.invertBitmap(customerImage) : customerImage;
        customerImageView.setImageBitmap(displayImage);
        customerImageView.setAdjustViewBounds(true);
        customerImageView.setMaxHeight(maxHeight);
        customerImageView.setVisibility(View.VISIBLE);
      } else {
        customerImageView.setImageBitmap(null);
        customerImageView.setVisibility(View.GONE);
      }

      customerCreditListView.setVisibility(View.VISIBLE);
      customerCreditListView.setAdapter(new CustomerCreditAdapter(parent.getContext(), receipt));
    } else {
      // With no customer, a grey hint appears only when the edition level, customer handling
      // setting and receipt type 0 all allow it, and only if the hint string is not empty;
      // otherwise the box is hidden.
      if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0 && Setting.CUSTOMER_HANDLING.getIntValue() != 0 &&
        receipt.getReceiptType() == 0) {
        final String customerInfo = parent.getContext().getString(R.string.lbl_customerNone);
        if (customerInfo.length() == 0) {
          customerInfoBox.setVisibility(View.GONE);
        } else {
          customerInfoBox.setVisibility(View.VISIBLE);
          customerNameTextView.setText(customerInfo);
          customerNameTextView.setTextColor(parent.getContext().getResources().getColor(R.color.ppm_dark_grey));
          customerNumberTextView.setVisibility(View.GONE);
          customerImageView.setVisibility(View.GONE);
          customerMemoTextView.setVisibility(View.GONE);
          customerCreditListView.setVisibility(View.GONE);
        }
      } else {
        customerInfoBox.setVisibility(View.GONE);
      }
    }

    // The customer listeners are attached on every bind, even while the box is hidden.
    customerInfoBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onCustomerClicked(receiptId);
        }
      }
    });
    customerInfoBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        if (listener != null) {
          listener.onCustomerLongClicked(receiptId);
        }
        return true;
      }
    });

    mainContainer.setOnClickListener(this::onReceiptViewClicked);
    mainContainer.setOnLongClickListener(this::onReceiptViewLongClicked);

    // Only an open receipt shows the remark button and makes the remark text clickable; all other
    // states hide the button and stop remark clicks, and unknown states are logged.
    switch (receipt.getStatusValue()) {
      case OPEN:
        statusIcon.setVisibility(View.INVISIBLE);
        cancelIconTextView.setVisibility(View.GONE);
        receiptRemarkButton.setVisibility(View.VISIBLE);
        receiptRemarkButton.setOnClickListener(this::onRemarkButtonClicked);
        receiptRemarkTextView.setOnClickListener(this::onRemarkTextClicked);
        break;
      case PAYED_READONLY:
        statusIcon.setImageResource(R.drawable.payed_black);
        statusIcon.setVisibility(View.VISIBLE);
        cancelIconTextView.setVisibility(View.GONE);
        receiptRemarkButton.setVisibility(View.GONE);
        receiptRemarkTextView.setClickable(false);
        break;
      case CANCELED:
        statusIcon.setVisibility(View.INVISIBLE);
        cancelIconTextView.setVisibility(View.VISIBLE);
        receiptRemarkButton.setVisibility(View.GONE);
        receiptRemarkTextView.setClickable(false);
        break;
      default:
        AppLog.warnTagged("Speedy", "Status of receipt " + receipt.getReceiptNumber()
          + " (" + receipt.getId() + ") is " + receipt.getStatusValue());
        statusIcon.setVisibility(View.INVISIBLE);
        cancelIconTextView.setVisibility(View.GONE);
        receiptRemarkButton.setVisibility(View.GONE);
        receiptRemarkTextView.setClickable(false);
        break;
    }
    // Runs after the status switch so a closed receipt always shows the lock icon, replacing the
    // paid icon or an invisible status.
    if (receipt.isClosed()) {
      statusIcon.setImageResource(R.drawable.locked_black);
      statusIcon.setVisibility(View.VISIBLE);
    }

    // All header text sizes are offsets from the configured receipt font size.
    receiptNumberTextView.setTextSize(fontSize + 3);
    dateTimeTextView.setTextSize(fontSize - 4);
    cashboxNameTextView.setTextSize(fontSize - 4);
    changedUserTextView.setTextSize(fontSize - 1);
    receiptMemoTextView.setTextSize(fontSize - 3);
    receiptRemarkTextView.setTextSize(fontSize - 3);
    receiptTaxModeTextView.setTextSize(fontSize - 4);
    customerNameTextView.setTextSize(fontSize + 3);
    customerMemoTextView.setTextSize(fontSize - 4);
    cancelIconTextView.setTextSize(fontSize);
    lockedStatusTextView.setTextSize(fontSize - 3);

    // Reset first so a recycled header never keeps a button or handler from a previous bind.
    moveButton.setVisibility(View.GONE);
    moveButton.setOnClickListener(null);
    if (editable && receipt.canBeChanged()) {
      final RelativeLayout.LayoutParams mainContainerLp = (RelativeLayout.LayoutParams) mainContainer.getLayoutParams();
      final RelativeLayout.LayoutParams moveButtonLp = (RelativeLayout.LayoutParams) moveButton.getLayoutParams();

      // When moveButtonOnLeft is true the button is aligned to the parent's right with the
      // right-arrow drawable and the container sits to its left; otherwise the sides swap. Each
      // branch removes the opposite rules, as they would stay on recycled layout params.
      if (moveButtonOnLeft) {
        mainContainerLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        mainContainerLp.addRule(RelativeLayout.LEFT_OF, R.id.moveButton);
        mainContainerLp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mainContainerLp.removeRule(RelativeLayout.RIGHT_OF);

        moveButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        moveButtonLp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        moveButton.setDrawable(UiUtils.getDrawable(parent.getContext(), R.drawable.right));
      } else {
        mainContainerLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        mainContainerLp.addRule(RelativeLayout.RIGHT_OF, R.id.moveButton);
        mainContainerLp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mainContainerLp.removeRule(RelativeLayout.LEFT_OF);
        
        moveButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        moveButtonLp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        moveButton.setDrawable(UiUtils.getDrawable(parent.getContext(), R.drawable.left));
      }
      mainContainer.setLayoutParams(mainContainerLp);
      moveButton.setLayoutParams(moveButtonLp);
      moveButton.setVisibility(View.VISIBLE);
      // The header button sends every position's current quantity as an absolute value through
      // onPayAllClicked.
      moveButton.setOnClickListener(this::onPayAllClicked);
    }

    return convertView;
  }


  /**
   * Binds the row for adapter index position, which maps to positions[position - 1]; the touch
   * listener is attached only when inflating because a recycled row keeps it.
   */
  private View createPositionView(ViewGroup parent, View convertView, int fontSize, int position) {
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      convertView = inflater.inflate(R.layout.fragment_receipt_pos_listitem, parent, false);
      convertView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          return onPositionTouch(view, event);
        }
      });
    }
    // The tag stores the adapter index so the touch handler and startDragging can look the
    // position up later.
    convertView.setTag(position);
    convertView.setClickable(true);

    TextView quantityTextView = convertView.findViewById(R.id.receiptListItemQuantityText);
    TextView quantityDiffTextView = convertView.findViewById(R.id.quantityDiffText);
    TextView textTextView = convertView.findViewById(R.id.receiptListItemText);
    TextView memoTextView = convertView.findViewById(R.id.receiptListItemMemoText);
    TextView text2TextView = convertView.findViewById(R.id.receiptListItemText2);
    TextView priceTextView = convertView.findViewById(R.id.receiptListItemPrice);
    TextView price2TextView = convertView.findViewById(R.id.receiptListItemPrice2);
    TextView warehouseTextView = convertView.findViewById(R.id.receiptListItemWarehouseText);
    ImageView discountImageView = convertView.findViewById(R.id.discountImageView);
    TextView cancelIconTextView = convertView.findViewById(R.id.cancelIcon);

    ButtonWithScaledImage plusBtn = convertView.findViewById(R.id.plusBtn);
    ButtonWithScaledImage minusBtn = convertView.findViewById(R.id.minusBtn);
    ButtonWithScaledImage cancelBtn = convertView.findViewById(R.id.cancelBtn);
    ButtonWithScaledImage leftMoveButton = convertView.findViewById(R.id.leftMoveButton);
    ButtonWithScaledImage rightMoveButton = convertView.findViewById(R.id.rightMoveButton);

    final ReceiptPosition rp = (ReceiptPosition) positions.get(position - 1);
    final Product product = rp.getProduct();

    quantityTextView.setTextSize(fontSize);
    quantityDiffTextView.setTextSize(fontSize);
    textTextView.setTextSize(fontSize);
    memoTextView.setTextSize(fontSize);
    text2TextView.setTextSize(fontSize);
    priceTextView.setTextSize(fontSize);
    price2TextView.setTextSize(fontSize);
    warehouseTextView.setTextSize(fontSize - 3);
    cancelIconTextView.setTextSize(fontSize);

    convertView.setActivated(selectedId == rp.getId());

    // Position type 3 hides the quantity, type 10 shows it formatted by receipt type, and all
    // other types show the booked quantity, possibly against the voucher-printed one.
    switch (rp.getPosType()) {
      case 3:
        quantityTextView.setVisibility(View.GONE);
        quantityDiffTextView.setVisibility(View.GONE);
        break;
      case 10:
        quantityTextView.setVisibility(View.VISIBLE);
        quantityDiffTextView.setVisibility(View.GONE);

        // Receipt types 10 and 11 show the absolute quantity; types 12 and 13 keep the sign and
        // add the warehouse-in label for negative quantities, warehouse-out otherwise.
        switch (rp.getReceipt().getReceiptType()) {
          case 10:
          case 11:
            quantityTextView.setText(Utility.formatRounded(Math.abs(rp.getQuantity()), product.getRoundedPlaces(rp.getQuantity()), product.getDecimalFormat()) + " " + rp.getQuantityUnit());
            break;
          case 12:
          case 13:
            quantityTextView.setText(Utility.formatRounded(rp.getQuantity(), product.getRoundedPlaces(rp.getQuantity()), product.getDecimalFormat()) + " " + rp.getQuantityUnit()
              + " ("
              + (rp.getQuantity() < 0 ? parent.getContext().getString(R.string.lbl_warehouseIn) : parent.getContext().getString(R.string.lbl_warehouseOut))
              + ")");
            break;
          default:
            break;
        }
        break;
      default:
        quantityTextView.setVisibility(View.VISIBLE);
        quantityDiffTextView.setVisibility(View.VISIBLE);

        // Printed and booked quantities are compared only with voucher printing active, a positive
        // quantity, a voucher-printing product and neither receipt nor position cancelled.
        if (hasPendingState && rp.getProduct().isPrintVoucher()
          && rp.getQuantity() > 0 && Utility.compareDoubles(rp.getVoucherPrintedQuantity(), rp.getQuantity()) != 0
          && rp.getReceipt().getStatusValue() != ReceiptStatus.CANCELED && rp.getStatus() != ReceiptStatus.CANCELED) {
          // Nothing printed yet shows the full quantity on grey; otherwise the printed amount is
          // shown and the rest on grey, e.g. quantity 5 with 3 printed shows 3 and +2, while 2
          // with 3 printed shows 3 and -1, with no plus for negatives.
          if (rp.getVoucherPrintedQuantity() == 0) {
            quantityTextView.setText(Utility.formatRounded(rp.getQuantity(), product.getRoundedPlaces(rp.getQuantity()), product.getDecimalFormat()) + " " + rp.getQuantityUnit());
            quantityTextView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.my_grey_medium_light));
            quantityDiffTextView.setVisibility(View.GONE);
          } else {
            quantityTextView.setText(Utility.formatRounded(rp.getVoucherPrintedQuantity(), product.getRoundedPlaces(rp.getQuantity()), product.getDecimalFormat()) + " " + rp.getQuantityUnit());
            quantityTextView.setBackgroundColor(0);
            final double quantityDiff = rp.getQuantity() - rp.getVoucherPrintedQuantity();
            quantityDiffTextView.setText((quantityDiff > 0 ? "+" : "") + Utility.formatRounded(quantityDiff, product.getRoundedPlaces(rp.getQuantity()), product.getDecimalFormat()) + " " + rp.getQuantityUnit());
            quantityDiffTextView.setVisibility(View.VISIBLE);
            quantityDiffTextView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.my_grey_medium_light));
          }
        } else {
          quantityTextView.setText(Utility.formatRounded(rp.getQuantity(), product.getRoundedPlaces(rp.getQuantity()), product.getDecimalFormat()) + " " + rp.getQuantityUnit());
          // Background colour 0 clears a grey highlight left on a recycled row.
          quantityTextView.setBackgroundColor(0);
          quantityDiffTextView.setVisibility(View.GONE);
        }
        break;
    }
    textTextView.setText(rp.getPosTextShort());
    if (rp.getMemoText().length() > 0) {
      memoTextView.setText(rp.getMemoText());
      memoTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    } else {
      memoTextView.getLayoutParams().height = 0;
    }
    switch (rp.getPosType()) {
      case 3:
      case 10:
        priceTextView.setVisibility(View.GONE);
        text2TextView.setVisibility(View.GONE);
        price2TextView.setVisibility(View.GONE);
        discountImageView.setVisibility(View.GONE);
        break;
      default:
        priceTextView.setVisibility(View.VISIBLE);
        // Gross totals are shown unless the tax mode is 2, which shows net totals; the second
        // price line is visible only when the position has a deposit price per unit.
        if (priceMode != 2) {
          priceTextView.setText(Utility.formatRounded(rp.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT));
          price2TextView.setText(Utility.formatRounded(rp.getTotalGrossPrice(), 2, Utility.TWO_DECIMAL_FORMAT));
        } else {
          priceTextView.setText(Utility.formatRounded(rp.getNetTotal(), 2, Utility.TWO_DECIMAL_FORMAT));
          price2TextView.setText(Utility.formatRounded(rp.getTotalNetPrice(), 2, Utility.TWO_DECIMAL_FORMAT));
        }
        if (rp.getDepositPricePerUnit() != 0) {
          text2TextView.setVisibility(View.VISIBLE);
          price2TextView.setVisibility(View.VISIBLE);
          text2TextView.setText(parent.getContext().getString(R.string.lbl_deposit));
        } else {
          text2TextView.setVisibility(View.GONE);
          price2TextView.setVisibility(View.GONE);
        }

        if (rp.getDiscounts().size() > 0) {
          discountImageView.setImageResource(R.drawable.discount_black);
          discountImageView.setVisibility(View.VISIBLE);
        } else {
          discountImageView.setVisibility(View.GONE);
        }
        break;
    }
    if (rp.getBalanceId() != -1) {
      warehouseTextView.setVisibility(View.VISIBLE);
      warehouseTextView.setText(rp.getBalance().getLabel());
    } else {
      warehouseTextView.setVisibility(View.GONE);
    }
    if (rp.getStatus() == ReceiptStatus.CANCELED) {
      cancelIconTextView.setVisibility(View.VISIBLE);

      // Flags are OR-ed in and masked out so other paint flags stay intact and recycled rows lose
      // a strike-through from a cancelled position.
      priceTextView.setPaintFlags(priceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      price2TextView.setPaintFlags(price2TextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    } else {
      cancelIconTextView.setVisibility(View.GONE);

      priceTextView.setPaintFlags(priceTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
      price2TextView.setPaintFlags(price2TextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
    }

    leftMoveButton.setVisibility(View.GONE);
    rightMoveButton.setVisibility(View.GONE);
    leftMoveButton.setOnClickListener(null);
    rightMoveButton.setOnClickListener(null);
    // Only valid positions in editable mode get a move button, on the side opposite the header's
    // move button: click sends the delete change, long click opens the quantity dialog.
    if (editable && rp.isValid()) {
      final ButtonWithScaledImage moveButton = moveButtonOnLeft ? rightMoveButton : leftMoveButton;
      moveButton.setVisibility(View.VISIBLE);
      moveButton.setOnClickListener(v -> onPositionDeleteClicked(rp, v));
      moveButton.setOnLongClickListener(v -> showQuantityDialog(rp, parent, product, v));
    }

    plusBtn.setVisibility(View.GONE);
    minusBtn.setVisibility(View.GONE);
    plusBtn.setOnClickListener(null);
    minusBtn.setOnClickListener(null);

    // Quantity and cancel buttons stay visible on invalid positions but are disabled.
    final boolean active = rp.isValid();
    plusBtn.setEnabled(active);
    minusBtn.setEnabled(active);
    cancelBtn.setEnabled(active);

    // Plus and minus appear only for stock products; whether the cancel button fits is decided
    // after layout by the posted call, which needs measured widths.
    if (Setting.SHOW_POSITION_QUANTITY_BUTTONS.getBoolean()) {
      if (rp.isStockProduct()) {
        plusBtn.setVisibility(View.VISIBLE);
        minusBtn.setVisibility(View.VISIBLE);

        plusBtn.setOnClickListener(v -> onPlusClicked(rp, v));
        minusBtn.setOnClickListener(v -> onMinusClicked(rp, v));
      }
      final View rowView = convertView;
      plusBtn.post(() -> updateMoveButtonVisibility(plusBtn, leftMoveButton, rowView, rightMoveButton, cancelBtn, position));
    } else {
      cancelBtn.setVisibility(View.GONE);
      cancelBtn.setOnClickListener(null);
    }

    return convertView;
  }

  /**
   * Starts a platform drag of the row, storing the receipt id in count and the position id in
   * total on the shared SharedTotals instance, which is also passed as local state. Versions
   * before Android N use the older startDrag call; failures are only logged.
   */
  private void startDragging(View view) {
    if (view == null) {
      AppLog.warnTagged("Speedy", "ReceiptPosListViewAdapter.startDragging: view is NULL. Do nothing");
      return;
    }

    final SharedTotals sharedTotals = SharedTotals.getInstance();
    sharedTotals.count = receiptId;
    sharedTotals.total = getItemId((Integer) view.getTag());
    View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(view);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      if (!view.startDrag(null, dragShadowBuilder, sharedTotals, 0)) {
        AppLog.warnTagged("Speedy", "ReceiptPosListViewAdapter.startDragging: view.startDrag() failed!");
      }
    } else {
      if (!view.startDragAndDrop(null, dragShadowBuilder, sharedTotals, 0)) {
        AppLog.warnTagged("Speedy", "ReceiptPosListViewAdapter.startDragging: view.startDragAndDrop() failed!");
      }
    }
  }

  /**
   * Safe to call repeatedly; after it runs, ACTION_UP no longer treats the gesture as a tap.
   */
  private void cancelLongPress() {
    if (longPressRunnable != null) {
      handler.removeCallbacks(longPressRunnable);
      longPressRunnable = null;
    }
  }

  private void onReceiptViewClicked(View view) {
    if (listener != null) {
      listener.onReceiptClicked(this.receiptId);
    }
  }

  private boolean onReceiptViewLongClicked(View view) {
    if (listener != null) {
      listener.onReceiptLongClicked(this.receiptId);
    }
    return true;
  }

  private void onRemarkButtonClicked(View view) {
    if (listener != null) {
      listener.onRemarkClicked(this.receiptId);
    }
  }

  private void onRemarkTextClicked(View view) {
    if (listener != null) {
      listener.onRemarkClicked(this.receiptId);
    }
  }

  /**
   * Sends one absolute quantity per position, each set to that position's current quantity, in
   * booking order.
   */
  private void onPayAllClicked(View view) {
    for (Object positionObj : positions) {
      ReceiptPosition rp = (ReceiptPosition) positionObj;
      if (listener != null) {
        listener.setPositionQuantity(this.receiptId, rp.getId(), true, rp.getQuantity());
      }
    }
  }

  /**
   * Pass refresh false to batch several changes before one notifyDataSetChanged.
   */
  public void setSelectedId(long selectedId, boolean refresh) {
    this.selectedId = selectedId;
    if (refresh) {
      notifyDataSetChanged();
    }
  }

  /**
   * Only editable or side changes rebuild views; dragEnabled is read at touch time, so changing it
   * needs no refresh.
   */
  public void setDisplayFlags(boolean editable, boolean moveButtonOnLeft, boolean dragEnabled) {
    if (this.editable != editable || this.moveButtonOnLeft != moveButtonOnLeft) {
      this.editable = editable;
      this.moveButtonOnLeft = moveButtonOnLeft;
      notifyDataSetChanged();
    }
    this.dragEnabled = dragEnabled;
  }

  @Override
  public int getCount() {
    // One extra entry for the header; with no receipt the list is empty, header included.
    if (receiptId != -1) {
      return positions.size() + 1;
    }
    return 0;
  }

  @Override
  public Object getItem(int position) {
    // Expects an index from 1; index 0 is the header.
    return positions.get(position - 1);
  }

  @Override
  public long getItemId(int position) {
    // Returns -1 for the header and for an empty list; callers check for -1 before notifying the
    // listener.
    if (positions == null || positions.isEmpty()) {
      return -1;
    }
    if (position == 0) {
      return -1;
    }
    return ((ReceiptPosition) positions.get(position - 1)).getId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The font size is read per bind, so a changed setting takes effect as rows are redrawn.
    int fontSize = Setting.RECEIPT_FONT_SIZE.getIntValue();

    switch (this.getItemViewType(position)) {
      case 0:
        convertView = createHeaderView(parent, convertView, fontSize);
        break;
      case 1:
        convertView = createPositionView(parent, convertView, fontSize, position);
        break;
    }
    return convertView;
  }

  @Override
  public void notifyDataSetChanged() {
    // Reloads before notifying so views rebuilt after the change see current positions, tax mode
    // and printer state.
    reloadData();
    super.notifyDataSetChanged();
  }

  public long getSelectedId() {
    return selectedId;
  }

  /**
   * Returns the 1-based adapter index of a position, e.g. 2 for the second in booking order, or 0,
   * the header index, when the id is not found.
   */
  public int findPositionIndex(long recPosId) {
    int index = 1;
    for (final Object position : positions) {
      final ReceiptPosition rp = (ReceiptPosition) position;
      if (rp.getId() == recPosId) {
        return index;
      }
      index++;
    }
    return 0;
  }

  /**
   * The two types let the list recycle header and row layouts separately; getViewTypeCount must
   * stay at 2 to match.
   */
  @Override
  public int getItemViewType(int position) {
    if (position == 0) {
      return 0;
    } else {
      return 1;
    }
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  /**
   * The header is not selectable as a list item; it handles taps through its own listeners.
   */
  @Override
  public boolean isEnabled(int position) {
    return position != 0;
  }
}
