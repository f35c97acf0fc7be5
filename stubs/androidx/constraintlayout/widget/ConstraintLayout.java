// Stand-in for androidx ConstraintLayout (an AAR that is not on the class path here): stacks its
// children like a FrameLayout and keeps the constraint targets set on its LayoutParams.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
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
