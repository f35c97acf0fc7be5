/*
 * Static helpers for Android views: conversion between dp, sp and pixels, view animations,
 * resource and theme lookups, contrast math for picking a readable text color, state-list selector
 * drawables, point geometry and HTML text with intercepted links. Lookups catch exceptions, log
 * them and return opaque black or zero instead of throwing. The dp conversions share one cached
 * display density, filled by whichever of pxToDp or dpToPixels runs first. The contrast helpers
 * build on each other: chooseTextColor calls getContrastRatio, which on older APIs calls
 * getBrightness.
 */
package app.ui2;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import app.core.AppContext;
import app.core.AppLog;
import app.core.DefaultAttrs;
import app.core.DrawableResIds;

import java.util.Objects;

import java.lang.reflect.Method;

public abstract class UiUtils {
    /**
     * Fully opaque alpha, 255; createCustomSelectorDrawable calls setAlpha only for values below
     * it, and createSelectorDrawable passes it to get no transparency.
     */
    public static int maxAlpha = 0xFF;

    /**
     * Display density shared by pxToDp and dpToPixels, negative until first read. The first
     * context passed fixes the value for the rest of the process, so later contexts' densities are
     * not consulted.
     */
    private static float cachedDensity = -1f;

    /**
     * Uses the font-scaled density rather than the cached one, so the result follows the user's
     * text size; for example 42 px at scaledDensity 3.5 gives 12 sp.
     */
    public static float pxToSp(Context pxContext, float pxPixelValue) {
        return (pxPixelValue / pxContext.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Returns a new Point and leaves the input unchanged; for example (10, 20) offset by (5, -3)
     * gives (15, 17).
     */
    public static Point offsetPoint(Point pPointToOffset, int pXOffset, int pYOffset) {
        Point pOffsetPoint = new Point();
        pOffsetPoint.x = pPointToOffset.x + pXOffset;
        pOffsetPoint.y = pPointToOffset.y + pYOffset;

        return (pOffsetPoint);
    }

    /**
     * Fades alpha to 0 and then sets the view GONE so it stops taking layout space and touches; a
     * cancelled fade leaves the view VISIBLE at whatever alpha it reached.
     */
    public static void fadeOut(
        final View vView, long duration, long startDelay) {
        ViewPropertyAnimator myAni = vView.animate();
        myAni.setDuration(duration);
        myAni.alpha(0.0f);
        myAni.setStartDelay(startDelay);
        myAni.setListener(
            new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator pArg0) { }

                @Override
                public void onAnimationEnd(Animator pArg0) {
                    vView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator pArg0) { }

                @Override
                public void onAnimationRepeat(Animator pArg0) { }
            });

        myAni.start();
    }

    public static void moveToX(
        final View vView, long duration, long startDelay, float x) {
        ViewPropertyAnimator myAni = vView.animate();
        myAni.x(x);
        myAni.setDuration(duration);
        myAni.setStartDelay(startDelay);
        // view.animate() returns the same animator each time for a view, so clearing the listener
        // stops one left by fadeOut from hiding the view when this move ends.
        myAni.setListener(null);
        myAni.start();
    }

    public static void fadeIn(
        final View vView, long duration, long startDelay, float vStartAlpha, float vEndAlpha) {
        // Setting the start alpha and VISIBLE before animating makes the view appear from
        // vStartAlpha even after fadeOut left it GONE at alpha 0.
        vView.setAlpha(vStartAlpha);
        vView.setVisibility(View.VISIBLE);
        ViewPropertyAnimator myAni = vView.animate();
        myAni.setDuration(duration);
        myAni.setStartDelay(startDelay);
        myAni.alpha(vEndAlpha);
        // Cleared for the same reason as in moveToX, so a leftover fadeOut listener cannot set the
        // view GONE when this fade-in finishes.
        myAni.setListener(null);
        myAni.start();
    }

    /**
     * Divides by the cached density; at density 2.0, 48 px gives 24 dp.
     */
    public static float pxToDp(Context pxContext, float pxDPValue) {
        if (cachedDensity < 0f) {
            cachedDensity = pxContext.getResources().getDisplayMetrics().density;
        }
        return (pxDPValue / cachedDensity);
    }

    /**
     * Uses Resources.getColor before API 23 and Context.getColor from 23 on; an unknown ID or
     * other failure is logged and opaque black is returned.
     */
    public static int getColor(Context vContext, @ColorRes int vColorResId) {
        int mColor = 0xFF000000;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mColor = vContext.getResources().getColor(vColorResId);
            } else {
                mColor = vContext.getColor(vColorResId);
            }
        } catch (Exception ex) {
            AppLog.errorWithThrowable("Speedy", "UIUtility.getColorStateList: ", ex);
        }
        return (mColor);
    }

    // Perceived brightness of a color
    public static int getBrightness(int vColor) {
        // Weighted root of the squared channels, ignoring alpha; the weights sum to 1, so the
        // result runs from 0 to 255. White gives sqrt(65025 × 1.0) = 255, black 0, and pure red
        // sqrt(65025 × 0.241) ≈ 125.
        int lum =
            (int)
                Math.sqrt(
                    Math.pow(Color.red(vColor), 2) * 0.241
                        + Math.pow(Color.green(vColor), 2) * 0.691
                        + Math.pow(Color.blue(vColor), 2) * 0.068);
        return (lum);
    }

    // Contrast ratio between two colors; on older APIs the brightness estimate is used instead of luminance
    public static float getContrastRatio(int vColor1, int vColor2) {
        // Color.luminance exists only from API 24 (N), so earlier devices use getBrightness. Both
        // branches divide the larger value by the smaller, so argument order does not matter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            float colorLuminance1 = Color.luminance(vColor1);
            float colorLuminance2 = Color.luminance(vColor2);
            // Ratio runs from 1 for equal colors up to 21 for white against black: (1 + 0.05) / (0
            // + 0.05).
            return ((colorLuminance1 >= colorLuminance2)
                ? (colorLuminance1 + 0.05F) / (colorLuminance2 + 0.05F)
                : (colorLuminance2 + 0.05F) / (colorLuminance1 + 0.05F));
        } else {
            // Brightness runs from 0 to 255 here, so the scale differs from the luminance branch:
            // white against black gives 255.05 / 0.05 = 5101.
            int contrastCalculator1 = getBrightness(vColor1);
            int contrastCalculator2 = getBrightness(vColor2);
            return ((Math.max(contrastCalculator1, contrastCalculator2) + 0.05F)
                    / (Math.min(contrastCalculator1, contrastCalculator2) + 0.05F));
        }
    }

    /**
     * Same API split as getColor; both a thrown failure and a null list become a single-color
     * opaque black list, so callers never receive null.
     */
    public static ColorStateList getColorStateList(Context vContext, @ColorRes int vColorResId) {
        ColorStateList mColorStateList = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mColorStateList = vContext.getResources().getColorStateList(vColorResId);
            } else {
                mColorStateList = vContext.getColorStateList(vColorResId);
            }
        } catch (Exception ex) {
            AppLog.errorWithThrowable("Speedy", "UIUtility.getColorStateList: ", ex);
        }
        if (mColorStateList == null) {
            return (ColorStateList.valueOf(0xFF000000));
        }
        return (mColorStateList);
    }

    /**
     * Both branches resolve against the context's theme; a failure or null result becomes an
     * opaque black ColorDrawable, so the result is never null.
     */
    public static Drawable getDrawable(Context vContext, @DrawableRes int vDrawableResId) {
        Drawable mDrawable = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mDrawable = vContext.getResources().getDrawable(vDrawableResId, vContext.getTheme());
            } else {
                mDrawable = vContext.getDrawable(vDrawableResId);
            }
        } catch (Exception ex) {
            AppLog.errorWithThrowable("Speedy", "UIUtility.getDrawable: ", ex);
        }
        if (mDrawable == null) {
            return (new ColorDrawable(0xFF000000));
        }
        return (mDrawable);
    }

    /**
     * Fills the size from the default display; without a window manager the point stays (0, 0).
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display disp = wm.getDefaultDisplay();
            disp.getSize(size);
        }
        return size;
    }

    /**
     * Picks between opaque white and opaque black text.
     */
    public static int getTextColorByBackgroundColor(int vBackgroundColor) {
        return chooseTextColor(vBackgroundColor, 0xFFFFFFFF, 0xFF000000);
    }

    // Returns whichever of the two text colors contrasts more with the background
    public static int chooseTextColor(
        int vBackgroundColor, int vTextColorWhite, int vTextColorBlack) {
        float maxContrastWhite = getContrastRatio(vBackgroundColor, vTextColorWhite);
        float maxContrastBlack = getContrastRatio(vBackgroundColor, vTextColorBlack);
        // A tie goes to the black text color in the else branch. Example on API 24 and up: pure
        // red has luminance about 0.213, so white gives 1.05 / 0.263 ≈ 4.0 and black 0.263 / 0.05
        // ≈ 5.3, and black wins.
        if (maxContrastWhite > maxContrastBlack) {
            if (maxContrastWhite < 0.5) {
                AppLog.warnTagged("Speedy",
                    "getTextColorByBackgroundColor: Biggest contrast is less than 0.5: "
                        + maxContrastWhite);
            }
            return (vTextColorWhite);
        } else {
            if (maxContrastBlack < 0.5) {
                AppLog.warnTagged("Speedy",
                    "getTextColorByBackgroundColor: Biggest contrast is less than 0.5: "
                        + maxContrastBlack);
            }
            return (vTextColorBlack);
        }
    }

    /**
     * Reads one attribute of the context's theme through a one-element array, so its value sits at
     * index 0; a missing or non-color attribute yields opaque black.
     */
    public static int getThemeColor(Context vContext, int vAttribId) {
        int mColor = 0xFF000000;
        int[] mAttrs = new int[]{vAttribId};

        try {
            TypedArray mThemeArray = vContext.obtainStyledAttributes(mAttrs);
            mColor = mThemeArray.getColor(0, 0xFF000000);
            mThemeArray.recycle();
        } catch (Exception ex) {
            AppLog.errorWithThrowable("Speedy", "UIUtility.getColorStateList: ", ex);
        }
        return (mColor);
    }

    /**
     * Like getThemeColor but keeps every state of the list; an unset attribute gives null from the
     * TypedArray, which becomes an opaque black list.
     */
    public static ColorStateList getThemeColorStateList(Context vContext, int vAttribId) {
        ColorStateList mColor = null;
        int[] mAttrs = new int[]{vAttribId};

        try {
            TypedArray mThemeArray = vContext.obtainStyledAttributes(mAttrs);
            mColor = mThemeArray.getColorStateList(0);
            mThemeArray.recycle();
        } catch (Exception ex) {
            AppLog.errorWithThrowable("Speedy", "UIUtility.getColorStateList: ", ex);
        }
        if (mColor == null) {
            return (ColorStateList.valueOf(0xFF000000));
        }
        return (mColor);
    }

    /**
     * Returns the dimension converted to whole pixels by TypedArray, or 0 when the attribute is
     * unset or the lookup fails.
     */
    public static int getThemeDimensionPixelSize(Context vContext, int vAttribId) {
        int mPadding = 0;
        int[] mAttrs = new int[]{vAttribId};

        try {
            TypedArray mThemeArray = vContext.obtainStyledAttributes(mAttrs);
            mPadding = mThemeArray.getDimensionPixelSize(0, 0);
            mThemeArray.recycle();
        } catch (Exception ex) {
            AppLog.errorWithThrowable("Speedy", "UIUtility.getColorStateList: ", ex);
        }
        return (mPadding);
    }

    /**
     * Returns the resource ID the attribute refers to, or 0 when it holds no reference or the
     * lookup fails; 0 is never a valid resource ID, so callers can test for it.
     */
    public static int getThemeResourceId(Context vContext, int vAttribId) {
        int mResId = 0;
        int[] mAttrs = new int[]{vAttribId};

        try {
            TypedArray mThemeArray = vContext.obtainStyledAttributes(mAttrs);
            mResId = mThemeArray.getResourceId(0, 0);
            mThemeArray.recycle();
        } catch (Exception ex) {
            AppLog.errorWithThrowable("Speedy", "UIUtility.getColorStateList: ", ex);
        }
        return (mResId);
    }

    // Reads the theme resource ID through reflection, unwrapping context wrappers until an activity is found
    public static int getThemeResId(Context vContext) {
        try {
            // Activity is a ContextThemeWrapper, so the reflected method applies to it; its int
            // result comes back boxed and is unboxed through the Integer cast.
            if (vContext instanceof Activity) {
                Method mThemeResId =
                    ContextThemeWrapper.class.getMethod("getThemeResId");
                mThemeResId.setAccessible(true);
                return ((Integer) mThemeResId.invoke(vContext));
            }
            // Wrappers are unwrapped one base context per call until an activity is reached; a
            // base context that is neither ends the chain at the return of 0.
            if (vContext instanceof ContextWrapper) {
                return (getThemeResId(((ContextWrapper) vContext).getBaseContext()));
            }
        } catch (Exception ex) {
            AppLog.errorTagged("Speedy",
                "ToastMsg.getThemeIDFromContext: dynamic invocation failed to get theme resource ID. "
                    + ex.getClass() + " " + ex.getMessage());
        }
        // 0 means no theme was found, either because no activity was in the chain or because the
        // reflective call failed.
        return (0);
    }

    /**
     * Plain selector: full opacity, square corners, no focus outline and no insets.
     */
    public static StateListDrawable createSelectorDrawable(Context context, @ColorInt int colorInt) {
        return (createCustomSelectorDrawable(context, colorInt, maxAlpha, 0, false, 0, 0));
    }

    /**
     * Builds a StateListDrawable showing the theme highlight color when pressed, an optional focus
     * outline when focused or activated, and colorInt in every other state.
     */
    public static StateListDrawable createCustomSelectorDrawable(
        Context context,
        @ColorInt int colorInt,
        int alpha,
        int roundedRectRadius,
        boolean withFocusOutline,
        int leftInset,
        int rightInset) {
        Drawable focusDrawable = null;
        // The outline is tinted with the theme highlight color; without it the selector has no
        // focused or activated entries and those states fall through to the normal drawable.
        if (withFocusOutline) {
            focusDrawable = getDrawable(context, DrawableResIds.focusOutline);
            focusDrawable.setTint(getThemeColor(context, DefaultAttrs.highlightColor));
        }

        ShapeDrawable clickDrawable = new ShapeDrawable(new RectShape());
        clickDrawable.getPaint().setColor(getThemeColor(context, DefaultAttrs.highlightColor));
        InsetDrawable clickInsetDrawable = null;
        // Insets apply only on the left and right; zero on both sides skips the wrapper so the
        // shape draws edge to edge.
        if ((leftInset != 0) || (rightInset != 0)) {
            clickInsetDrawable = new InsetDrawable(clickDrawable, leftInset, 0, rightInset, 0);
        }

        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(colorInt);
        // Alpha at or above maxAlpha keeps the drawable fully opaque; for example 128 draws it
        // about half transparent.
        if (alpha < maxAlpha) {
            normalDrawable.setAlpha(alpha);
        }
        // Only the normal drawable gets rounded corners; the press highlight keeps its rectangle
        // shape.
        if (roundedRectRadius > 0) {
            normalDrawable.setCornerRadius(roundedRectRadius);
        }
        InsetDrawable normalInsetDrawable = null;
        if ((leftInset != 0) || (rightInset != 0)) {
            normalInsetDrawable =
                new InsetDrawable(normalDrawable, leftInset, 0, rightInset, 0);
        }

        // States are matched in the order added and the first match wins, so pressed beats focused
        // and activated, and the wildcard entry must stay last because it matches every state.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(
            new int[]{android.R.attr.state_pressed},
            Objects.requireNonNullElse(clickInsetDrawable, (clickDrawable)));
        if (focusDrawable != null) {
            drawable.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
            drawable.addState(new int[]{android.R.attr.state_activated}, focusDrawable);
        }
        drawable.addState(
            StateSet.WILD_CARD,
            Objects.requireNonNullElse(normalInsetDrawable, normalDrawable));
        // Short 50 ms cross-fades when the view's state changes.
        drawable.setEnterFadeDuration(50);
        drawable.setExitFadeDuration(50);
        return drawable;
    }

    /**
     * Passing the resources lets the drawable scale the bitmap by the display density.
     */
    public static Drawable bitmapToDrawable(Context vContext, Bitmap vBitmap) {
        return (new BitmapDrawable(vContext.getResources(), vBitmap));
    }


    /**
     * Converts with the context held by the AppContext instance, for callers without a context at
     * hand; truncation follows dpToPixels.
     */
    public static int dpToPx(int dp) {
        return UiUtils.dpToPixels(
            AppContext.getInstance().getContext(),
            dp);
    }

    /**
     * Truncates toward zero instead of rounding: at density 2.625, 3 dp is 7.875 and becomes 7 px.
     * Shares cachedDensity with pxToDp.
     */
    public static int dpToPixels(Context pDpContext, int pDPValue) {
        if (cachedDensity < 0f) {
            cachedDensity = pDpContext.getResources().getDisplayMetrics().density;
        }
        return ((int) (pDPValue * cachedDensity));
    }

    /**
     * Unlike dpToPixels this reads the display metrics on each call, so it follows font scale
     * changes; the float result is truncated to int.
     */
    public static int spToPx(Context context, int value) {
        return (int)
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                value,
                context.getResources().getDisplayMetrics());
    }

    // Rotates a point around a pivot by the given angle in degrees
    public static Point rotatePoint(Point pPointToRotate, Point pPivotPoint, float pRotationAngle) {
        double rotationAngleInRadians = Math.toRadians(pRotationAngle);
        Point rotatedPoint = new Point();
        // temp is the x offset from the pivot: the point is moved so the pivot is the origin,
        // rotated there, then moved back.
        int temp = pPointToRotate.x - pPivotPoint.x;

        double tX =
            (temp * Math.cos(rotationAngleInRadians))
                - ((pPointToRotate.y - pPivotPoint.y) * Math.sin(rotationAngleInRadians));
        // Casting truncates toward zero, so a coordinate can land one pixel short. Example: (1, 0)
        // around (0, 0) by 90 gives tX ≈ 6e-17 and tY = 1, so (0, 1); with screen y pointing down
        // that is a clockwise turn.
        rotatedPoint.x = (int) tX;

        double tY =
            (temp * Math.sin(rotationAngleInRadians))
                + ((pPointToRotate.y - pPivotPoint.y) * Math.cos(rotationAngleInRadians));
        rotatedPoint.y = (int) tY;

        rotatedPoint.x = rotatedPoint.x + pPivotPoint.x;
        rotatedPoint.y = rotatedPoint.y + pPivotPoint.y;

        return (rotatedPoint);
    }

    // Replaces a URL span with a clickable span that reports the URL to the listener
    private static void makeLinkClickable(
        Spannable pSpannable, final URLSpan pURLSpanToMakeClickable,
        @Nullable final UrlClickListener pUrlClickListener) {
        // Range and flags are read first, because the span's position can no longer be queried
        // once it is removed.
        int start = pSpannable.getSpanStart(pURLSpanToMakeClickable);
        int end = pSpannable.getSpanEnd(pURLSpanToMakeClickable);
        int flags = pSpannable.getSpanFlags(pURLSpanToMakeClickable);

        pSpannable.setSpan(
            new ClickableSpan() {
                @Override
                public void onClick(View pWidget) {
                    AppLog.infoTagged("Speedy",
                        "UIUtility.makeLinkClickable: link clicked with url "
                            + pURLSpanToMakeClickable.getURL());
                    // With a null listener the click is only logged.
                    if (pUrlClickListener != null) {
                        pUrlClickListener.onUrlClick(pURLSpanToMakeClickable.getURL());
                    }
                }
            },
            start,
            end,
            flags);
        // Removing the original leaves the new span as the only click handler on that range, so a
        // tap reaches the listener and not the URLSpan's own onClick.
        pSpannable.removeSpan(pURLSpanToMakeClickable);
    }

    public static void setHtmlTextWithLinks(
        TextView htmlTextView,
        String pText,
        @Nullable final UrlClickListener pUrlClickListener) {
        // The copy gives a mutable Spannable, which the Spanned type does not promise, so spans
        // can be swapped in place.
        Spanned spanned = Html.fromHtml(pText);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        URLSpan[] urlSpans = builder.getSpans(0, spanned.length(), URLSpan.class);
        // Each URL span found in the parsed text is replaced by a reporting span; text without
        // anchors passes through unchanged.
        for (URLSpan span : urlSpans) {
            makeLinkClickable(builder, span, pUrlClickListener);
        }
        // Without LinkMovementMethod the TextView does not pass taps on to clickable spans.
        htmlTextView.setMovementMethod(LinkMovementMethod.getInstance());
        htmlTextView.setText(builder);
    }

    /**
     * Callback for setHtmlTextWithLinks, given the URL of the tapped link.
     */
    public interface UrlClickListener {
        void onUrlClick(String pUrl);
    }
}
