/*
 * Feeds a receipt list from a ReceiptListLoader. Each loaded row becomes an inflated item layout
 * showing its number, type, date, totals, signature state, customer and status icons. When the
 * loader reports its limit reached, one trailing "more" button is added, and tapping it calls the
 * listener given at construction. The two view types keep rows and that button in separate recycle
 * pools. A shared listener can expand a truncated position preview in place.
 */
package app.ui3;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppLog;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.model.Receipt;
import app.model.Setting;
import app.receipts.ReceiptListLoader;
import app.ui2.UiUtils;
import app.util.ImageHelper;
import app.util.Utility;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;



public class ReceiptListAdapter extends BaseAdapter {
    /**
     * When true, customer images are never loaded, even if a path is present.
     */
    private final boolean                                  hideImages;
    /**
     * Shared static formatters. Joda formatters are immutable, so all rows can use them.
     */
    private static final DateTimeFormatter                               timeFormat = DateTimeFormat.forPattern("HH:mm");
    private static final DateTimeFormatter                               dateTimeFormat = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
    /**
     * Null until setData is called. getCount then returns 0, so getView and getItemViewType, which
     * dereference it, are not reached.
     */
    private ReceiptListLoader                              receipts;
    private final View.OnClickListener                     moreListener;

    public ReceiptListAdapter(boolean hideImages, View.OnClickListener listener) {
        this.hideImages = hideImages;
        this.moreListener = listener;
    }

    /**
     * Reuses the recycled view only if it already is the more button. Otherwise it builds one with
     * a transparent background, large text, 50 dp minimum height and the more listener.
     */
    private View                                createMoreButton(View view, ViewGroup viewGroup) {
        if( view instanceof ButtonWithScaledImage) {
            return view;
        }
        ButtonWithScaledImage btn = new ButtonWithScaledImage(viewGroup.getContext());
        btn.setBackgroundResource(R.drawable.background_simplebutton_transparent);
        btn.setTextAppearance(android.R.style.TextAppearance_Large);
        btn.setMinimumHeight(UiUtils.dpToPixels(viewGroup.getContext(), 50));
        btn.setText(R.string.lbl_more);
        btn.setOnClickListener(moreListener);
        return btn;
    }

    /**
     * Reuses a recycled RelativeLayout or inflates a new one without attaching it to the parent.
     * Every field below is therefore overwritten, and each optional view gets an explicit
     * visibility, so nothing carries over from the row previously shown in it.
     */
    private View                                createReceiptView(View view, ViewGroup viewGroup, ReceiptListLoader.ReceiptRow receiptRecord) {
        RelativeLayout                          layout;
        if (view instanceof RelativeLayout) {
            layout = (RelativeLayout) view;
        } else {
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            layout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_receipts_selection_listitem, viewGroup, false);
        }
        TextView receiptNumber = layout.findViewById(R.id.receiptNumber);
        TextView receiptType = layout.findViewById(R.id.receiptType);
        TextView cashBoxName = layout.findViewById(R.id.cashboxName);
        TextView receiptDateTime = layout.findViewById(R.id.receiptDateTime);
        TextView receiptPositions = layout.findViewById(R.id.receiptPositions);
        TextView receiptAmountSum = layout.findViewById(R.id.receiptAmountSum);
        TextView receiptPaymentMethod = layout.findViewById(R.id.receiptPaymentMethod);
        ImageView receiptStatusIcon = layout.findViewById(R.id.receiptStatusIcon);
        ImageView receiptQrStatusIcon = layout.findViewById(R.id.qrcodeIcon);
        TextView userName = layout.findViewById(R.id.userName);
        TextView customerName = layout.findViewById(R.id.customerName);
        TextView customerMemoText = layout.findViewById(R.id.memoText);
        TextView receiptMemoText = layout.findViewById(R.id.receiptMemoText);
        TextView receiptRemark = layout.findViewById(R.id.receiptRemark);
        ImageView customerImageView = layout.findViewById(R.id.customerImageView);
        View customerImageBox = layout.findViewById(R.id.customerImageBox);
        View cancelIcon = layout.findViewById(R.id.cancelIcon);
        TextView receiptPosPreview = layout.findViewById(R.id.receiptPosPreview);
        ImageView receiptPosPreviewBtn = layout.findViewById(R.id.receiptPosPreviewExpandBtn);

        String dateTimeString;
        try {
            // Both times are cut to the start of their day, so the difference counts calendar
            // days. A receipt from 23:50 yesterday viewed at 00:10 gives 1, and shows the
            // yesterday label plus "23:50". A difference of 2 or more, or a negative one, uses the
            // full date pattern. Any exception, for example from a missing date, is logged and the
            // internal-error text is shown.
            int dateDiff = Days.daysBetween(receiptRecord.receiptDate.withTimeAtStartOfDay(), ServerTimeSync.getClientTime().withTimeAtStartOfDay()).getDays();
            if (dateDiff == 0) {
                dateTimeString = viewGroup.getContext().getString(R.string.lbl_today) + " " + receiptRecord.receiptDate.toString(timeFormat);
            } else if (dateDiff == 1) {
                dateTimeString = viewGroup.getContext().getString(R.string.lbl_yesterday) + " " + receiptRecord.receiptDate.toString(timeFormat);
            } else {
                dateTimeString = receiptRecord.receiptDate.toString(dateTimeFormat);
            }
        } catch (Exception ex) {
            AppLog.errorThrowable("ReceiptsSelectionListViewAdapter.getView: error parsing receiptDateTime.", ex);
            dateTimeString = viewGroup.getContext().getString(R.string.txt_internalError);
        }

        receiptType.setText(Receipt.typeName(receiptRecord.receiptType));
        receiptNumber.setText(receiptRecord.receiptNumber);
        cashBoxName.setText(receiptRecord.cashboxName);
        receiptMemoText.setText(receiptRecord.receiptMemo);
        receiptDateTime.setText(dateTimeString);
        receiptPositions.setText(receiptRecord.posCount + " " + viewGroup.getContext().getString(R.string.lbl_receiptPosShortPlural));
        // The gross amount is rounded to two decimals, then followed by the configured currency.
        receiptAmountSum.setText(Utility.formatRounded(receiptRecord.amountGross, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());

        Setting sRPPS = Setting.RECEIPT_POS_PREVIEW_SIZE;
        // A preview size of 0 or less hides both the preview and its button. With size 3 and a
        // five-line preview, three lines show and the expand button appears. Its tag is the
        // preview TextView, so the one shared listener knows which row to expand.
        if (sRPPS.getIntValue() > 0) {
            receiptPosPreview.setText(receiptRecord.posPreview);
            receiptPosPreview.setMaxLines(sRPPS.getIntValue());
            receiptPosPreview.setHorizontallyScrolling(true);
            receiptPosPreview.setVisibility(View.VISIBLE);
            if (Utility.countLines(receiptPosPreview.getText().toString()) > sRPPS.getIntValue()) {
                receiptPosPreviewBtn.setVisibility(View.VISIBLE);
                receiptPosPreviewBtn.setOnClickListener(previewExpandListener);
                receiptPosPreviewBtn.setTag(receiptPosPreview);
            } else {
                receiptPosPreviewBtn.setVisibility(View.GONE);
            }
        } else {
            receiptPosPreview.setText("");
            receiptPosPreview.setVisibility(View.GONE);
            receiptPosPreviewBtn.setVisibility(View.GONE);
        }

        // The changing user's name shows only for a positive user id.
        if (receiptRecord.changedUserId > 0L) {
            userName.setVisibility(View.VISIBLE);
            userName.setText(receiptRecord.changedUserName);
        } else {
            userName.setVisibility(View.GONE);
        }

        // signature status: 1 started, 2 finished, 101 error
        switch (receiptRecord.signatureStatus) {
            case 1: {
                receiptQrStatusIcon.setImageResource(R.drawable.qrcode_start);
                receiptQrStatusIcon.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                receiptQrStatusIcon.setImageResource(R.drawable.qrcode);
                receiptQrStatusIcon.setVisibility(View.VISIBLE);
                break;
            }
            case 101: {
                receiptQrStatusIcon.setImageResource(R.drawable.qrcode_error);
                receiptQrStatusIcon.setVisibility(View.VISIBLE);
                break;
            }
            // Any other signature code clears and hides the icon, so a recycled row does not keep
            // a previous icon.
            default: {
                receiptQrStatusIcon.setImageDrawable(null);
                receiptQrStatusIcon.setVisibility(View.GONE);
            }
        }

        // With name "A", name2 "B" and number "42" the text reads "A B, 42". With an empty or null
        // number it reads "A B". The image is loaded at 50x50 and inverted when it is black and
        // white.
        if (receiptRecord.customerId > 0L) {
            customerName.setVisibility(View.VISIBLE);
            customerName.setText(receiptRecord.customerName + " " + receiptRecord.customerName2 + ((receiptRecord.customerNumber != null && receiptRecord.customerNumber.length() > 0) ? ", " + receiptRecord.customerNumber : ""));
            customerMemoText.setVisibility(View.VISIBLE);
            customerMemoText.setText(receiptRecord.customerMemo);
            if (receiptRecord.customerImagePath != null && receiptRecord.customerImagePath.length() > 0 && !hideImages) {
                Bitmap image = ImageHelper.loadImage(viewGroup.getContext(), receiptRecord.customerImagePath, 50, 50);
                if (ImageHelper.isBlackAndWhite(image)) {
                    customerImageView.setImageBitmap(ImageHelper.invertBitmap(image));
                } else {
                    customerImageView.setImageBitmap(image);
                }
                customerImageBox.setVisibility(View.VISIBLE);
            } else {
                customerImageBox.setVisibility(View.GONE);
            }
        } else {
            customerName.setVisibility(View.GONE);
            customerMemoText.setVisibility(View.GONE);
            customerImageBox.setVisibility(View.GONE);
        }

        if (receiptRecord.statusId == ReceiptStatus.OPEN.getCode()) {
            receiptStatusIcon.setVisibility(View.GONE);
            cancelIcon.setVisibility(View.GONE);
            receiptPaymentMethod.setVisibility(View.GONE);
            receiptPaymentMethod.setText("");
        } else if (receiptRecord.statusId == ReceiptStatus.PAYED_READONLY.getCode()) {
            receiptStatusIcon.setImageResource(R.drawable.payed_black);
            receiptStatusIcon.setVisibility(View.VISIBLE);
            cancelIcon.setVisibility(View.GONE);
            receiptPaymentMethod.setVisibility(View.VISIBLE);
            // An empty payment method falls back to the cash label. paymentMethod must not be null
            // here.
            receiptPaymentMethod.setText((receiptRecord.paymentMethod.length() > 0) ? receiptRecord.paymentMethod : viewGroup.getContext().getString(R.string.lbl_paymentMethodCash));
        } else if (receiptRecord.statusId == ReceiptStatus.CANCELED.getCode()) {
            receiptStatusIcon.setVisibility(View.GONE);
            cancelIcon.setVisibility(View.VISIBLE);
            receiptPaymentMethod.setVisibility(View.GONE);
            receiptPaymentMethod.setText("");
        }

        // Checked after the status branch, so a nonzero closing status replaces even the paid icon
        // with the locked icon.
        if (receiptRecord.closingStatus != 0) {
            receiptStatusIcon.setImageResource(R.drawable.locked_black);
            receiptStatusIcon.setVisibility(View.VISIBLE);
        }

        // An empty remark hides the view. The remark must not be null because isEmpty is called on
        // it.
        if (receiptRecord.remark.isEmpty()) {
            receiptRemark.setVisibility(View.GONE);
        } else {
            receiptRemark.setText(receiptRecord.remark);
            receiptRemark.setVisibility(View.VISIBLE);
        }

        return layout;
    }

    /**
     * Lifts the line limit and ellipsis of the tagged preview, then hides the button itself. Views
     * without a TextView tag are ignored.
     */
    private final View.OnClickListener                     previewExpandListener = view -> {
        Object tag = view.getTag();
        if( tag instanceof TextView) {
            TextView receiptPosPreview = (TextView) tag;
            receiptPosPreview.setMaxLines(Integer.MAX_VALUE);
            receiptPosPreview.setEllipsize(null);
            view.setVisibility(View.GONE);
        }
    };

    public void setData(ReceiptListLoader list) {
        this.receipts = list;
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        if(receipts == null) {
            return 0;
        }
        // With 50 loaded rows and the limit reached, the count is 51, and position 50 is the more
        // button.
        return receipts.getReceipts().size() + (receipts.isLimitReached() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The trailing button position has no receipt, so it gives a null item and id -1.
        if( receipts== null || position >= receipts.getReceipts().size()) {
            return null;
        }
        return receipts.getReceipts().get(position);
    }

    @Override
    public long getItemId(int position) {
        if( receipts== null || position >= receipts.getReceipts().size()) {
            return -1;
        }
        return receipts.getReceipts().get(position).id;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return ((receipts.isLimitReached() && position >= receipts.getReceipts().size()) ? 1 : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The choice rests on position alone: any position past the loaded rows gets the more
        // button, matching view type 1.
        if (position >= receipts.getReceipts().size()) {
            return(createMoreButton(convertView, parent));
        } else {
            return createReceiptView(convertView, parent, receipts.getReceipts().get(position));
        }
    }

}
