/*
 * Base for overview item views laid out as a RelativeLayout. Subclasses keep display state such as
 * highlight, image visibility, transparency and text size behind these accessors. Callers set that
 * state and then call refresh to apply it.
 */
package app.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class OverviewItemView extends RelativeLayout {

    protected OverviewItemView(Context context) {
        super(context);
    }

    protected OverviewItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void refresh();

    public abstract void setHighlighted(boolean pHighlighted);

    public abstract void setImageVisible(boolean pImageVisible);

    public abstract void setTransparency(int pTransparency);

    public abstract void setTextSizeSp(float pFontSize);

    public abstract int getTransparency();

    public abstract float getTextSizeSp();

    public abstract String getTypeName();

    public abstract boolean isSelectable();

    public abstract boolean isHighlighted();

    public abstract boolean isImageVisible();

    public abstract void removeFromParent();


}
