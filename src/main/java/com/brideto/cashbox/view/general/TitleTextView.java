/*
 * Title bar text view that sizes itself from theme attributes, tints its compound drawables with
 * the text color and draws an optional extra icon at its top right. The constructor picks the icon
 * from AppConfig depending on the themeStyle attribute. It hides the icon when the context is a
 * BaseThemedActivity reporting isTablet, and otherwise reserves right padding for it. onDraw then
 * paints the icon over the text area. Both setCompoundDrawablesWithIntrinsicBounds overrides
 * re-tint so that new drawables match the text color.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.TextViewWithScaledImage;

import app.dialogs.BaseThemedActivity;
import app.model.AppConfig;
import app.ui2.UiUtils;

public class TitleTextView extends TextViewWithScaledImage {
    /**
     * Null when the chosen resource id is zero; otherwise onDraw draws it at its intrinsic size.
     */
    private final Drawable icon;
    private final boolean hideIcon;
    private final int iconTop;
    private final int iconMargin;

    public TitleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        int iconResId;
        TypedValue value = new TypedValue();
        // Only a themeStyle attribute that resolves to the decimal integer 1 selects getZeroInt.
        // Any other value or type, or a missing attribute, selects getZeroInt2.
        if (context.getTheme().resolveAttribute(R.attr.themeStyle, value, true) && value.type == TypedValue.TYPE_INT_DEC && value.data == 1)
            iconResId = AppConfig.getZeroInt();
        else
            iconResId = AppConfig.getZeroInt2();


        if (iconResId == 0) {
            this.icon = null;
        } else {
            this.icon = UiUtils.getDrawable(context, iconResId);
            // Bounds are set at intrinsic size because Drawable.draw paints within its bounds and
            // onDraw only translates the canvas.
            this.icon.setBounds(0, 0, this.icon.getIntrinsicWidth(), this.icon.getIntrinsicHeight());
        }

        this.iconTop = UiUtils.dpToPixels(context, 10);
        this.iconMargin = UiUtils.dpToPixels(context, 10);

        // Contexts other than BaseThemedActivity never hide the icon.
        if (context instanceof BaseThemedActivity) {
            this.hideIcon = ((BaseThemedActivity) context).isTablet();
        } else {
            this.hideIcon = false;
        }

        int titleTextSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.titleTextSize);

        int paddingLeft = UiUtils.dpToPixels(context, 10);
        // Reserves the icon's width plus margin on the right so that ellipsized text stops short
        // of the drawn icon. With no icon or a hidden one, only the 10 dp remain.
        int paddingRight = UiUtils.dpToPixels(getContext(), 10) + (this.icon == null || this.hideIcon ? 0 : this.icon.getIntrinsicWidth() + iconMargin);
        int paddingTop = UiUtils.dpToPixels(context, 3);
        // Bottom padding fills the rest of the theme's title height: a 60 px height with 30 px
        // text and 3 px top padding leaves 27 px.
        int paddingBottom = UiUtils.getThemeDimensionPixelSize(context, R.attr.titleHeight) - titleTextSize - paddingTop;

        setBackgroundResource(UiUtils.getThemeResourceId(getContext(), R.attr.titleBackgroundDrawable));

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        setGravity(Gravity.TOP);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        int compoundDrawableSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.titleIconSize);
        setDrawableSize(compoundDrawableSize, compoundDrawableSize);

        setMaxLines(1);
        // A single line ending in an ellipsis keeps long titles inside the fixed height.
        setEllipsize(TextUtils.TruncateAt.END);

        setCompoundDrawablePadding(UiUtils.dpToPixels(context, 15));

        // Drawables set from XML attributes already exist once the superclass constructor returns,
        // so they are tinted here too.
        tintCompoundDrawables();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.icon != null && !this.hideIcon) {
            // Measured from the view's own width, so the icon sits iconMargin from the right edge
            // and iconTop below the top.
            int x = this.getRight() - this.getLeft() - iconMargin - this.icon.getIntrinsicWidth();
            int y = iconTop;
            // save and restore undo the translation so that later drawing is not shifted.
            canvas.save();
            canvas.translate(x, y);
            this.icon.draw(canvas);
            canvas.restore();
        }
    }

    private void tintCompoundDrawables() {
        // getCompoundDrawables returns the left, top, right and bottom slots in that order. Empty
        // slots are null and are skipped.
        Drawable[] dw = getCompoundDrawables();

        if (dw[0] != null)
            dw[0].setTint(getCurrentTextColor());
        if (dw[1] != null)
            dw[1].setTint(getCurrentTextColor());
        if (dw[2] != null)
            dw[2].setTint(getCurrentTextColor());
        if (dw[3] != null)
            dw[3].setTint(getCurrentTextColor());
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        tintCompoundDrawables();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        tintCompoundDrawables();
    }

}
