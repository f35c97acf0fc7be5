/*
 * Turns a Receipt into an on-screen receipt: a list of positions, a tax list, and rows for the
 * total, deposit, discount, given amount and tip, plus head and foot images that show when the
 * position list can scroll further. setReceipt swaps the shown receipt and hands the old one off
 * by printing vouchers, handling deposits and releasing its lock. It then builds a new
 * ReceiptListAdapter for the new receipt and calls refresh. refresh reloads the adapter, redraws
 * the sums through updateReceiptView and mirrors the highlighted or first position to the customer
 * display. Drags that carry a SharedTotals payload and are dropped on the position list are
 * reported to the action listener as position deletions.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManager;
import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.dialogs.ReceiptTaxAdapter;
import app.dialogs.SharedTotals;
import app.devices.printing.ReceiptStatus;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.ui2.ToastHelper;
import app.util.Utility;

/**
 * A layout that inflates its children into itself and keeps the current receipt, the listeners and
 * the position display flags; new adapters are built from these stored values.
 */
public class ReceiptDisplay extends RelativeLayout {
    // a generic POS/tax/sum ListView
    final private ListView posListView;
    final private View dividerLine;
    final private ListView taxListView;
    final private TextView sumLabel;
    final private TextView sumView;
    final private TextView depositLabel;
    final private TextView depositSumView;
    final private TextView discountLabel;
    final private TextView discountSumView;
    final private TextView givenLabel;
    final private TextView givenSumView;
    final private TextView tipLabel;
    final private TextView tipSumView;
    final private ImageView headImage;
    final private ImageView footImage;
    final private TextView infoText;
    private ReceiptListAdapter.ReceiptActionListener actionListener;
    /**
     * Guards refresh() against reentry, so that a callback made while refreshing cannot start
     * another refresh.
     */
    private boolean refreshing = false;
    /**
     * Guards updateReceiptView() against reentry, for example when changedListener triggers
     * another update.
     */
    private boolean updating = false;
    private ReceiptChangedListener changedListener = null;
    /**
     * These three flags are kept so that setReceipt can apply them to each new ReceiptListAdapter
     * it creates, not only to the adapter that is current when setPositionFlags runs.
     */
    private boolean positionsEditable = false;
    private boolean positionsSelectable = false;
    private boolean positionsDraggable = false;
    // the current receipt data model, never NULL (at least Receipt.findById(-1L) is always assigned)
    private Receipt receipt = Receipt.findById(-1L);

    public ReceiptDisplay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReceiptDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated children directly to this layout, which
        // is why the findViewById calls below work on this view.
        layoutInflater.inflate(R.layout.fragment_receipt, this);

        // generic receipt UI components
        posListView = findViewById(R.id.genericReceiptPosListView);
        dividerLine = findViewById(R.id.dividerline);
        taxListView = findViewById(R.id.genericReceiptTaxListView);
        sumLabel = findViewById(R.id.genericReceiptSumLabel);
        sumView = findViewById(R.id.genericReceiptSum);
        depositLabel = findViewById(R.id.genericReceiptDepositLabel);
        depositSumView = findViewById(R.id.genericReceiptDepositSum);
        discountLabel = findViewById(R.id.genericReceiptDiscountLabel);
        discountSumView = findViewById(R.id.genericReceiptDiscountSum);
        givenLabel = findViewById(R.id.genericReceiptSumGivenLabel);
        givenSumView = findViewById(R.id.genericReceiptSumGiven);
        tipLabel = findViewById(R.id.genericReceiptTipLabel);
        tipSumView = findViewById(R.id.genericReceiptTipSum);
        headImage = findViewById(R.id.genericReceiptHeadImage);
        footImage = findViewById(R.id.genericReceiptFootImage);
        infoText = findViewById(R.id.genericReceiptInfoText);

        posListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs on every scroll callback, so the head and foot images follow the list
                // position as the user scrolls.
                updateScrollIndicators();
            }
        });
        posListView.setOnDragListener(new PosDragListener());
        // The initial adapter is for the placeholder receipt id -1 and has no action listener
        // until setOnReceiptActionListener or setReceipt replaces it.
        posListView.setAdapter(new ReceiptListAdapter(-1L, null));

        updateScrollIndicators();
    }

    /**
     * Shows headImage when there is content above the view, meaning the first visible row is not
     * index 0 or that row's top is above the list's top (negative). Shows footImage unless the
     * list is empty or the last row is visible with its bottom inside the list height. Example: 10
     * rows, last visible index 9, bottom 480 and height 500 hides the foot image; a bottom of 520
     * shows it.
     */
    private void updateScrollIndicators() {
        int listFirstVisibleIx = posListView.getFirstVisiblePosition();
        View v = posListView.getChildAt(0);
        int listFirstVisibleTop = v == null ? 0 : (v.getTop());
        if (listFirstVisibleIx != 0 || listFirstVisibleTop < 0) {
            headImage.setVisibility(View.VISIBLE);
        } else {
            headImage.setVisibility(View.INVISIBLE);
        }
        int listLastVisibleIx = posListView.getLastVisiblePosition();
        View lastChild = posListView.getChildAt(posListView.getChildCount() - 1);
        int listLastVisibleBottom = lastChild == null ? 0 : lastChild.getBottom();
        if (posListView.getCount() == 0
                || (listLastVisibleIx >= 0 && listLastVisibleIx == posListView.getCount() - 1 && listLastVisibleBottom <= posListView.getHeight())) {
            footImage.setVisibility(View.INVISIBLE);
        } else {
            footImage.setVisibility(View.VISIBLE);
        }
    }

    private void scrollToPosition(final int posIx) {
        // Places the row 50 pixels below the list's top edge instead of flush with it.
        posListView.setSelectionFromTop(posIx, 50);
    }

    /**
     * Updates visibility, text and size of the sum rows from the current receipt, then notifies
     * changedListener. Each optional row is shown only when its value is nonzero or its condition
     * holds, and is set to GONE otherwise so it takes no space.
     */
    private void updateReceiptView() {
        if (updating) {
            return;
        }
        updating = true;

        // refresh receipt positions and sums
        int fontSize = Setting.RECEIPT_FONT_SIZE.getIntValue();
        // The placeholder receipt shows only the info text. Every sum row, the tax list and the
        // divider are hidden.
        if (receipt.getId() == -1L) {
            infoText.setVisibility(VISIBLE);
            infoText.setTextSize(fontSize + 4);
            dividerLine.setVisibility(GONE);
            taxListView.setVisibility(GONE);
            depositLabel.setVisibility(GONE);
            depositSumView.setVisibility(GONE);
            discountLabel.setVisibility(GONE);
            discountSumView.setVisibility(GONE);
            sumLabel.setVisibility(GONE);
            sumView.setVisibility(GONE);
            givenLabel.setVisibility(GONE);
            givenSumView.setVisibility(GONE);
            tipLabel.setVisibility(GONE);
            tipSumView.setVisibility(GONE);
        } else {
            infoText.setVisibility(GONE);
            posListView.setVisibility(VISIBLE);
            dividerLine.setVisibility(VISIBLE);
            // A new tax adapter is built on each update, so the tax list is always computed from
            // the receipt as it is now.
            ReceiptTaxAdapter taxAdapter = new ReceiptTaxAdapter(getContext(), receipt);
            taxListView.setAdapter(taxAdapter);
            taxListView.setVisibility(VISIBLE);

            sumLabel.setVisibility(VISIBLE);
            sumView.setVisibility(VISIBLE);
            sumLabel.setText(Setting.CURRENCY.getValue() + "\u200b");
            sumView.setText(Utility.formatRounded(receipt.getAmountSumNetValue(), 2, Utility.TWO_DECIMAL_FORMAT) + "\u200b");
            // Setting or clearing only the strike-through bit leaves the other paint flags of
            // sumView as they are.
            if (receipt.getStatusValue() == ReceiptStatus.CANCELED) {
                sumView.setPaintFlags(sumView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                sumView.setPaintFlags(sumView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // The deposit row is shown when edition level 2 has deposit handling enabled. It is
            // also shown whenever the receipt already carries a deposit, whatever the edition.
            if ((LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 && Setting.ENABLE_DEPOSIT_HANDLING.getBoolean()) || receipt.getAmountSumDeposit() != 0.0d) {
                depositLabel.setVisibility(VISIBLE);
                depositSumView.setVisibility(VISIBLE);
                depositLabel.setText(getResources().getString(R.string.lbl_depositSum) + "\u200b");
                depositSumView.setText(Utility.formatRounded(receipt.getAmountSumDeposit(), 2, Utility.TWO_DECIMAL_FORMAT) + "\u200b");
            } else {
                depositLabel.setVisibility(GONE);
                depositSumView.setVisibility(GONE);
            }

            double discountValue = receipt.getTotalGrossWithDiscount();
            if (discountValue != 0) {
                discountLabel.setVisibility(VISIBLE);
                discountSumView.setVisibility(VISIBLE);
                discountLabel.setText(getResources().getString(R.string.lbl_receiptGivenDiscounts) + "\u200b");
                discountSumView.setText(Utility.formatRounded(discountValue, 2, Utility.TWO_DECIMAL_FORMAT) + "\u200b");
            } else {
                discountLabel.setVisibility(GONE);
                discountSumView.setVisibility(GONE);
            }

            // A PAYED_READONLY receipt shows the given row even when the given amount is 0.
            if (receipt.getAmountGivenValue() != 0 || receipt.getStatusValue() == ReceiptStatus.PAYED_READONLY) {
                givenLabel.setVisibility(VISIBLE);
                givenSumView.setVisibility(VISIBLE);
                givenLabel.setText(receipt.getPaymentMethodOrDefault(true) + "\u200b");
                givenSumView.setText(Utility.formatRounded(receipt.getAmountGivenValue(), 2, Utility.TWO_DECIMAL_FORMAT) + "\u200b");
            } else {
                givenLabel.setVisibility(GONE);
                givenSumView.setVisibility(GONE);
            }

            if (receipt.getAmountTipValue() != 0) {
                tipLabel.setVisibility(VISIBLE);
                tipSumView.setVisibility(VISIBLE);
                tipLabel.setText(getResources().getString(R.string.lbl_tip) + "\u200b");
                tipSumView.setText(Utility.formatRounded(receipt.getAmountTipValue(), 2, Utility.TWO_DECIMAL_FORMAT) + "\u200b");
            } else {
                tipLabel.setVisibility(GONE);
                tipSumView.setVisibility(GONE);
            }

            // The total is drawn 3 units larger than the base font size. The secondary rows use
            // 0.9 × size − 1; for example, a base size of 20 gives 23 for the total and 17 for the
            // other rows.
            sumLabel.setTextSize(fontSize + 3);
            sumView.setTextSize(fontSize + 3);
            depositLabel.setTextSize((float) (fontSize * 0.9 - 1));
            depositSumView.setTextSize((float) (fontSize * 0.9 - 1));
            discountLabel.setTextSize((float) (fontSize * 0.9 - 1));
            discountSumView.setTextSize((float) (fontSize * 0.9 - 1));
            givenLabel.setTextSize((float) (fontSize * 0.9 - 1));
            givenSumView.setTextSize((float) (fontSize * 0.9 - 1));
            tipLabel.setTextSize((float) (fontSize * 0.9 - 1));
            tipSumView.setTextSize((float) (fontSize * 0.9 - 1));
        }

        if (changedListener != null) {
            changedListener.onReceiptChanged();
        }
        updating = false;
    }

    /**
     * Copies another display's scroll position: its first visible index and that row's offset
     * measured from the source list's top padding. Example: a child top of 30 with padding 10
     * gives an offset of 20.
     */
    public void restoreScrollFrom(final ReceiptDisplay sourceView) {
        int posIx = sourceView.posListView.getFirstVisiblePosition();
        View v = sourceView.posListView.getChildAt(0);
        int posY = v != null ? (v.getTop() - sourceView.posListView.getPaddingTop()) : 0;
        posListView.setSelectionFromTop(posIx, posY);
    }


    /**
     * Returns a receipt that positions can be added to. If the current receipt is the placeholder
     * or can no longer be changed, and auto-create is enabled, a new receipt is created with the
     * template's customer and tax mode, then saved and shown. If auto-create is off, the current
     * receipt is returned unchanged, even when it is the placeholder or read-only.
     */
    public Receipt getOrCreateReceipt(final Receipt receiptTemplate) {
        Receipt receipt = getReceipt();
        if ((receipt.getId() == -1L || !receipt.canBeChanged()) && Setting.ENABLE_RECEIPT_AUTOCREATE.getBoolean()) {
            // automatic receipt creation
            Receipt newReceipt = Receipt.create(0);
            newReceipt.setCustomer(receiptTemplate.getCustomerId());
            newReceipt.setTaxMode(receiptTemplate.getTaxModeValue());
            setReceipt(newReceipt, true, true);
            // The local receipt still refers to the previous receipt after setReceipt, so the
            // toast names the read-only receipt that was replaced. No toast appears when the
            // replaced one was the placeholder.
            if (receipt.getId() != -1L && !receipt.canBeChanged()) {
                ToastHelper.showMessageTextWithDuration(getContext(), getContext().getString(R.string.txt_receiptReadonly).replace("$1", receipt.getReceiptNumber()), 900);
            }
        }
        return getReceipt();
    }

    /**
     * Returns -1 when the list's adapter is not a ReceiptListAdapter; otherwise returns the
     * adapter's selected id.
     */
    public long getHighlightedReceiptPosID() {
        ListAdapter adapter = posListView.getAdapter();
        if (adapter instanceof ReceiptListAdapter) {
            ReceiptListAdapter receiptListAdapter = ((ReceiptListAdapter) adapter);
            return receiptListAdapter.getSelectedId();
        } else {
            return -1;
        }
    }

    /**
     * @return the currently assigned receipt, never NULL!
     */
    public Receipt getReceipt() {
        return receipt != null ? receipt : Receipt.findById(-1L);
    }

    /**
     * Redraws the list and the sums, then updates the customer display. An absent, placeholder or
     * empty receipt shows the welcome screen. Otherwise the highlighted position is written, or
     * the first position when none is highlighted.
     */
    public void refresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;

        ListAdapter adapter = posListView.getAdapter();
        if (adapter instanceof ReceiptListAdapter) {
            ((ReceiptListAdapter) adapter).notifyDataSetChanged();
        }
        updateReceiptView();
        if (receipt == null || receipt.getId() == -1L || receipt.getPosCount() == 0) {
            CustomerDisplayManager.getInstance().showWelcomeScreen();
        } else {
            long posID = getHighlightedReceiptPosID();
            ReceiptPosition pos;
            if (posID == -1L) {
                if (receipt.getPositions().size() > 0) {
                    // If no position is highlighted, the receipt's first position stands in for
                    // it.
                    pos = (ReceiptPosition) receipt.getPositions().get(0);
                } else {
                    AppLog.warn("ReceiptDisplay.refresh: receipt '" + receipt.getId() + "' is inconsistent. receipt.posCount is " + receipt.getPosCount() + ", but no positions on DB.");
                    // A receipt whose position count is nonzero but whose position list is empty
                    // is logged, and null is passed to the customer display.
                    pos = null;
                }
            } else {
                pos = ReceiptPosition.findPosition(receipt.getId(), posID);
            }
            CustomerDisplayManager.getInstance().writeReceiptPosition(pos);
        }
        refreshing = false;
    }

    /**
     * Sets the adapter's selection. triggerEvent is passed on to the adapter, which decides
     * whether to fire its event. Scrolling happens only when asked for and only for a found index
     * above 0, so a row at index 0 is not scrolled to.
     */
    public void highlightPosition(final long posID, boolean scroll, boolean triggerEvent) {
        ListAdapter adapter = posListView.getAdapter();
        if (adapter instanceof ReceiptListAdapter) {
            ReceiptListAdapter receiptListAdapter = ((ReceiptListAdapter) adapter);
            receiptListAdapter.setSelectedId(posID, triggerEvent);
            if (scroll && posID != -1) {
                final int posIx = receiptListAdapter.findPositionIndex(posID);
                if (posIx > 0) {
                    // Posted to the list's message queue, so the scroll runs after the current
                    // work on the UI thread instead of during it.
                    posListView.post(() -> scrollToPosition(posIx));
                }
            }
        }
    }

    /**
     * A null receipt is replaced by the placeholder. The hand-off of the old receipt and the
     * adapter rebuild run only when a different object is passed. Saving the new receipt and
     * refreshing follow the flags even when the same object is passed again.
     */
    public void setReceipt(Receipt newReceipt, boolean save, boolean refresh) {
        if (newReceipt == null) {
            newReceipt = Receipt.findById(-1L);
        }
        if (receipt != newReceipt) {
            if (Setting.ENABLE_VOUCHER_PRINT.getBoolean()) {
                // Vouchers are printed for the outgoing receipt before it is replaced. A print
                // error is shown as a toast and does not stop the switch.
                PrintManager.printVouchers(this.receipt);
                if (PrintManager.getLastStatus().isError()) {
                    ToastHelper.showMessageText(getContext(), PrintManager.getLastStatus().getMessage());
                }
            }
            this.receipt.handleDeposit();
            if (save && receipt.getId() != -1) {
                // The outgoing receipt's lock is released only when saving is requested and the
                // receipt is a real one, not the placeholder.
                receipt.releaseLock();
            }
            ReceiptListAdapter receiptListAdapter = new ReceiptListAdapter(newReceipt.getId(), actionListener);
            // The new adapter gets the stored action listener and display flags, so settings made
            // earlier carry over to the new receipt.
            receiptListAdapter.setDisplayFlags(positionsEditable, positionsSelectable, positionsDraggable);
            posListView.setAdapter(receiptListAdapter);
        }
        if (save && newReceipt.getId() != -1) {
            newReceipt.save(true);
        }
        receipt = newReceipt;
        if (refresh) {
            refresh();
        }
    }

    /**
     * Edition level 3 forces dragging off, whatever the caller passes. The flags are stored for
     * adapters created later and also applied to the current adapter.
     */
    public void setPositionFlags(boolean posEditable, boolean posSelectable, boolean posDraggable) {
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3) {
            posDraggable = false;
        }
        positionsEditable = posEditable;
        positionsSelectable = posSelectable;
        positionsDraggable = posDraggable;
        ReceiptListAdapter receiptListAdapter = (ReceiptListAdapter) posListView.getAdapter();
        if (receiptListAdapter != null) {
            receiptListAdapter.setDisplayFlags(posEditable, posSelectable, posDraggable);
        }
    }

    /**
     * Stores the listener for adapters built later by setReceipt, and replaces the current adapter
     * with one for the current receipt id that uses this listener.
     */
    public void setOnReceiptActionListener(ReceiptListAdapter.ReceiptActionListener listener) {
        actionListener = listener;
        ReceiptListAdapter receiptListAdapter = new ReceiptListAdapter(receipt.getId(), listener);
        posListView.setAdapter(receiptListAdapter);
    }

    public void setOnReceiptChangedEventHandler(ReceiptChangedListener changedListener) {
        this.changedListener = changedListener;
    }

    /**
     * Accepts a drag only if its SharedTotals payload exists and points to a stored position. On
     * drop, it reports that position to the action listener as deleted.
     */
    protected class PosDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View posListView, DragEvent dragEvent) {
            SharedTotals payload = SharedTotals.getInstance();
            switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    if (payload == null) {
                        AppLog.warnTagged("Speedy", "ReceiptDisplay.dragEventListener: drag started. No payload. Reject drag!");
                        return false;
                    }
                    // The payload's count is passed as the receipt id and its total as the
                    // position id, in the same order refresh uses for findPosition.
                    ReceiptPosition pos = ReceiptPosition.findPosition(payload.count, payload.total);
                    if (pos.getId() == -1) {
                        AppLog.warnTagged("Speedy", "ReceiptDisplay.dragEventListener: drag started. Unknown payload receiptID " + payload.count + "/posID " + payload.total + "! Reject drag.");
                        return false;
                    }
                    // Returning true here is what makes the list receive the later events of this
                    // drag, including the drop.
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    if (!dragEvent.getResult()) {
                        AppLog.warn("ReceiptDisplay.MyDragEventListener: drag ended, but failed!");
                    }
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_LOCATION:
                case DragEvent.ACTION_DRAG_EXITED:
                    return true;
                default:
                    return false;
                case DragEvent.ACTION_DROP:
                    if (actionListener != null) {
                        actionListener.onPositionDeleted(payload.count, payload.total);
                    }
                    return true;
            }
        }
    }

    /**
     * Called at the end of each completed updateReceiptView, after the sum rows are refreshed.
     */
    public interface ReceiptChangedListener {
        void onReceiptChanged();
    }
}
