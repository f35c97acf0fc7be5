/*
 * Compound view in a RelativeLayout with an optional icon, a label and a secondary line, whose
 * first texts come from XML attributes. The constructor inflates the child layout into the view
 * itself, looks up the three children, and makes the whole row clickable and focusable with a
 * background drawable. Setters then change the icon and the two texts, and the setBackground
 * override keeps the padding when the background changes.
 */
package app.ui2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.core.DrawableResIds;
import app.core.LayoutIds;
import app.core.ResIds;
import app.core.ResourceIds;

public abstract class IconLabelView extends RelativeLayout {

    private final ImageView icon;
    private final TextView label;
    private final TextView subtitle;

    public IconLabelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root attaches the layout's views as children, which the
        // findViewById calls below depend on.
        LayoutInflater.from(this.getContext()).inflate(LayoutIds.iconLabelView, this);
        icon = findViewById(ResIds.icon);
        label = findViewById(ResIds.label);
        subtitle = findViewById(ResIds.label2);

        setClickable(true);
        setFocusable(true);
        // This call hands its drawable to setBackground, so the override below also keeps the
        // padding here.
        setBackgroundResource(DrawableResIds.iconLabelBackground);

        TypedArray attributes = this.getContext().obtainStyledAttributes(attrs, ResourceIds.iconLabelViewAttrs);
        label.setText(attributes.getText(ResourceIds.iconLabelViewLabel));
        // Initial texts are set without touching visibility; only setLabel2 hides the secondary
        // line when it is empty.
        subtitle.setText(attributes.getText(ResourceIds.iconLabelViewLabel2));
        attributes.recycle();
    }

    @Override
    public void setBackground(Drawable background) {
        // Keep the current padding, which a new background would otherwise reset
        int paddingBottom = getPaddingBottom();
        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        super.setBackground(background);
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
        // A null drawable hides the icon entirely; the tint comes from the theme's textColor, or
        // opaque black if it is unset.
        icon.setVisibility(drawable == null ? GONE : VISIBLE);
        ColorStateList textColor = UiUtils.getThemeColorStateList(
            getContext(),
            android.R.attr.textColor);

        icon.setImageTintList(textColor);
    }

    public void setLabel(@Nullable CharSequence text) {
        label.setText(text);
    }

    public void setLabel2(@Nullable CharSequence text) {
        if ((text == null) || (text.length() <= 0)) {
            subtitle.setVisibility(GONE);
        } else {
            subtitle.setText(text);
            subtitle.setVisibility(VISIBLE);
        }
    }
}
