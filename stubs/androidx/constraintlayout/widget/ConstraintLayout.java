// Stand-in for androidx ConstraintLayout (an AAR that is not on the class path here): stacks its
// children like a FrameLayout and keeps the constraint targets set on its LayoutParams; a child
// added with a 0 (match constraint) height spans from its topToTop to its bottomToBottom target
// and ends at the start of its endToStart target.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams lp && lp.height == 0) {
                Rect topTarget = bounds(lp.topToTop), bottomTarget = bounds(lp.bottomToBottom), end = bounds(lp.endToStart);
                child.measure(MeasureSpec.makeMeasureSpec(end.left, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(bottomTarget.bottom - topTarget.top, MeasureSpec.EXACTLY));
                child.layout(end.left - child.getMeasuredWidth(), topTarget.top, end.left, bottomTarget.bottom);
            }
        }
    }

    /** the bounds of the descendant with the given id, in this layout's coordinates */
    private Rect bounds(int id) {
        View view = findViewById(id);
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public int topToTop = -1;
        public int bottomToBottom = -1;
        public int endToStart = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
