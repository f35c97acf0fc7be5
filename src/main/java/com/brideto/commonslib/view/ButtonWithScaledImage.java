/*
 * Draws a button-like view: text laid out in a StaticLayout, plus one optional drawable placed
 * left of, right of or above the text, or centered behind it, at a requested or intrinsic size.
 * The constructor reads a text appearance style first and then the view's own attributes, mapped
 * through attrToIdMap, into one TextAppearance. It then applies them through the same setters that
 * callers use. onMeasure sizes the view and builds textLayout through createLayout. onDraw
 * positions text and drawable with matching padding arithmetic. textPaint and textLayout are
 * shared by all of these: a null textLayout means the next measure or draw rebuilds it, and
 * refreshLayout either rebuilds it in place or clears it. Accessibility reports the view as a
 * Button whose text is its description.
 */
package com.brideto.commonslib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.LocaleList;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import app.core.DefaultAttrs;
import app.core.DefaultStyles;
import app.core.ResourceIds;

import app.util.Utility;

import app.ui2.UiUtils;

public class ButtonWithScaledImage extends View {
   /**
    * Collects text values while attributes are read, so a text appearance style can be read first
    * and the view's own attributes can overwrite single fields. applyTextAppearance then applies
    * everything at once. Both the constructor and setTextAppearance seed it with black and 15 px.
    */
   private static class TextAppearance {
      /** Color state list for the text color */
      ColorStateList textColor = null;
      
      /** Text size in pixels, -1 if not set */
      int textSize = -1;
      
      /**
       * Font family name, used when no font resource could be loaded.
       */
      String fontFamily = null;
      
      /**
       * Font loaded from the font family attribute, if any.
       */
      Typeface typeface = null;
      /**
       * Set by readAttributes once a font family attribute has been read. While it is false, a
       * later typeface index clears fontFamily. The constructor and setTextAppearance reset it
       * after reading a style, so the view's own typeface index can still drop a family name that
       * came from the style.
       */
      boolean typefaceResolved = false;
      
      /**
       * Value of the typeface attribute: 1 sans serif, 2 serif, 3 monospace, -1 if not set.
       */
      int fontFamilyIndex = -1;
      
      /**
       * Default value for {@link android.R.attr#textStyle}
       */
      int textStyle = Typeface.NORMAL;
      /**
       * -1 means no weight was given. Any value of 0 or more makes applyTypeface build a weighted
       * typeface instead of calling applyTypefaceStyle.
       */
      int fontWeight = -1;
      
      /**
       * Needed as a separate flag because 0 is a valid spacing and so cannot mark "not set".
       */
      boolean letterSpacingSet = false;
      float  letterSpacing = 0f;
      
      /** Default value for {@link android.R.attr#fontFeatureSettings} */
      String fontFeatureSettings = null;
      
      /**
       * Computed from {@link android.R.attr#fontVariationSettings} */
      String fontVariationSettings = null;
   }
   
   /**
    * Default for getResourceId when there is no text appearance, and the result of attrToIdMap for
    * indices it does not map.
    */
   private static final int UNDEFINED_RES_ID = -1;
   
   /**
    * drawablePosition starts at 0, which is BOTTOM. A drawable given without a position attribute
    * is therefore centered behind the text. The drawablePosition attribute is read as a raw int
    * into the same field and compared against these values.
    */
   private static final int DRAWABLE_POSITION_BOTTOM = 0;
   private static final int DRAWABLE_POSITION_TOP    = 1;
   private static final int DRAWABLE_POSITION_LEFT   = 2;
   private static final int DRAWABLE_POSITION_RIGHT  = 3;
   
   /**
    * Values of the typeface attribute, mapped by applyTypeface to the system families. Any other
    * value leaves the typeface null.
    */
   private static final int SANS      = 1;
   private static final int SERIF     = 2;
   private static final int MONOSPACE = 3;
   
   /**
    * Translates indices of this view's styleable into TextAppearance indices, so readAttributes
    * can handle the view's own text attributes with the same branches it uses for a style. Only
    * six attributes are mapped. Letter spacing, font feature settings and variation settings
    * therefore come only from a text appearance style, and unmapped indices such as the text
    * itself are skipped.
    */
   private final static SparseIntArray attrToIdMap   = new SparseIntArray();
   
   static {
      attrToIdMap.put(ResourceIds.ButtonWithScaledImage_textColor,      ResourceIds.TextAppearance_textColor);
      attrToIdMap.put(ResourceIds.ButtonWithScaledImage_textSize,       ResourceIds.TextAppearance_textSize);
      attrToIdMap.put(ResourceIds.ButtonWithScaledImage_typeface,       ResourceIds.TextAppearance_typeface);
      attrToIdMap.put(ResourceIds.ButtonWithScaledImage_fontFamily,     ResourceIds.TextAppearance_fontFamily);
      attrToIdMap.put(ResourceIds.ButtonWithScaledImage_textStyle,      ResourceIds.TextAppearance_textStyle);
      attrToIdMap.put(ResourceIds.ButtonWithScaledImage_textFontWeight, ResourceIds.TextAppearance_textFontWeight);
   }
   
   /**
    * Shared by measurement, createLayout and onDraw. A change to its size, typeface or spacing
    * makes an existing textLayout stale, which is why the setters request layout when one exists.
    */
   private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
   /**
    * Color resolved from textColor for the current drawable state. It reaches textPaint only at
    * the start of the text drawing in onDraw.
    */
   private int currentTextColor = 0;
   private ColorStateList textColor;
   /**
    * Starts at 0, TEXT_ALIGNMENT_INHERIT, which createLayout renders as centered until an
    * alignment is set.
    */
   private int         textAlignment;
   private CharSequence text = "";
   /**
    * With an exact width, true makes the layout only as wide as the text's desired width instead
    * of the whole text area.
    */
   private boolean measureTextWidth = true;
   /**
    * Null until the first measure or draw. refreshLayout sets it back to null to force onMeasure
    * to rebuild it.
    */
   private StaticLayout textLayout;
   private Drawable drawable;
   /**
    * Requested drawable size in pixels. Values of 0 or less fall back to the drawable's intrinsic
    * size.
    */
   private int drawableHeight = -1;
   private int drawableWidth = -1;
   private int drawablePadding = 0;
   private int drawablePosition;
   private ColorStateList drawableTint;
   /**
    * Null makes applyDrawableTint use SRC_IN.
    */
   private PorterDuff.Mode drawableTintMode;
   private float lineSpacingMultiplier = 1.0f;
   private float lineSpacingExtra = 0.0f;
   /**
    * Fixed at construction from the target SDK and used only by the StaticLayout.Builder path.
    */
   private final boolean useLineSpacingFromFallbacks;
   private int breakStrategy;
   private int hyphenationFrequency;
   /**
    * Added to the typeface weight by setTypeface. It stays 0 before Android S, and
    * onConfigurationChanged updates it.
    */
   private int fontWeightAdjustment;
   /**
    * Last typeface passed to setTypeface before any weight adjustment, kept so it can be adjusted
    * again after a configuration change.
    */
   private Typeface unadjustedTypeface;

   public ButtonWithScaledImage(Context context) {
      this(context, null);
   }

   public ButtonWithScaledImage(Context context, AttributeSet attrs) {
      this(context, attrs, DefaultAttrs.buttonWithScaledImageStyle);
   }

   public ButtonWithScaledImage(Context context, AttributeSet attrs, int defStyleAttr) {
      this(context, attrs, defStyleAttr, DefaultStyles.ButtonWithScaledImage);
   }

   /**
    * Order matters: paint and defaults first, then the text appearance and the view attributes,
    * then the setters. The setters run last because they depend on fields such as drawableWidth
    * and drawableHeight that the attribute loop fills in.
    */
   public ButtonWithScaledImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      // Font fallback line spacing is enabled only for apps targeting API 28 or higher.
      useLineSpacingFromFallbacks = context.getApplicationInfo().targetSdkVersion >= 28;
      
      textPaint.density = context.getResources().getDisplayMetrics().density;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         textPaint.setTextLocales(LocaleList.getAdjustedDefault());
      }

      // Defaults are used when no attribute sets them: black text and 15 raw pixels, so the size
      // is not scaled by density.
      TextAppearance appearance = new TextAppearance();
      appearance.textColor = ColorStateList.valueOf(Color.BLACK);
      appearance.textSize = 15;
      
      // Simple breaking with no hyphenation unless attributes say otherwise. On older platforms 0
      // is stored, and only the Builder path, which needs P, reads these values.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
         breakStrategy = Layout.BREAK_STRATEGY_SIMPLE;
         hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE;
      } else {
         breakStrategy = 0;
         hyphenationFrequency = 0;
      }
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         fontWeightAdjustment = context.getResources().getConfiguration().fontWeightAdjustment;
      } else {
         fontWeightAdjustment = 0;
      }

      final Resources.Theme theme = context.getTheme();
      TypedArray array = theme.obtainStyledAttributes(attrs, ResourceIds.ButtonWithScaledImage, defStyleAttr, defStyleRes);
      // On Q and later this records where attribute values came from, for view inspection tools.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         saveAttributeDataForStyleable(context, ResourceIds.ButtonWithScaledImage, attrs, array, defStyleAttr, defStyleRes);
      }
      final int textAppearanceId = array.getResourceId(ResourceIds.ButtonWithScaledImage_textAppearance, UNDEFINED_RES_ID);
      TypedArray textAppearanceAttributes = null;
      
      // A text appearance is read only when the attribute names one. Its values become the base
      // that the view's own attributes overwrite.
      if (textAppearanceId != UNDEFINED_RES_ID) {
         textAppearanceAttributes = theme.obtainStyledAttributes(textAppearanceId, ResourceIds.TextAppearance);
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveAttributeDataForStyleable(context, ResourceIds.TextAppearance, null, textAppearanceAttributes, 0, textAppearanceId);
         }
      }
      if (textAppearanceAttributes != null) {
         readAttributes(context, textAppearanceAttributes, appearance, /*use mapping*/ false);
         // Reset so that a typeface index among the view's own attributes can still clear a family
         // name taken from the style.
         appearance.typefaceResolved = false;
         textAppearanceAttributes.recycle();
      }
      // With mapping on, only the six mapped attributes are read here. Everything else is handled
      // by the loop below.
      readAttributes(context, array, appearance, /*use mapping*/ true);

      // These locals collect values so that setDrawable, setDrawablePadding and setText run once
      // with the final values after the loop.
      CharSequence text = "";
      Drawable drawable = null;
      int drawablePadding = 0;
      // Only attributes actually present are visited. Each drawableLeft/Top/Right/Bottom sets both
      // the drawable and its position, so if several are present the one processed last wins. The
      // same goes for an explicit drawablePosition.
      final int attrCount = array.getIndexCount();
      for (int i = 0; i < attrCount; ++i) {
         final int attr = array.getIndex(i);

         if(attr == ResourceIds.ButtonWithScaledImage_enabled) {
            setEnabled(array.getBoolean(attr, isEnabled()));
         } else if(attr == ResourceIds.ButtonWithScaledImage_text) {
            text = array.getText(attr);
         } else if(attr == ResourceIds.ButtonWithScaledImage_drawableLeft) {
            drawable = array.getDrawable(attr);
            drawablePosition = DRAWABLE_POSITION_LEFT;
         } else if(attr == ResourceIds.ButtonWithScaledImage_drawableTop) {
            drawable = array.getDrawable(attr);
            drawablePosition = DRAWABLE_POSITION_TOP;
         } else if(attr == ResourceIds.ButtonWithScaledImage_drawableRight) {
            drawable = array.getDrawable(attr);
            drawablePosition = DRAWABLE_POSITION_RIGHT;
         } else if(attr == ResourceIds.ButtonWithScaledImage_drawableBottom) {
            drawable = array.getDrawable(attr);
            drawablePosition = DRAWABLE_POSITION_BOTTOM;
         } else if(attr == ResourceIds.ButtonWithScaledImage_drawablePadding) {
            drawablePadding = array.getDimensionPixelSize(attr, drawablePadding);
         } else if(attr == ResourceIds.ButtonWithScaledImage_drawableTint) {
            drawableTint = array.getColorStateList(attr);
         } else if(attr == ResourceIds.ButtonWithScaledImage_drawableTintMode) {
            drawableTintMode = PorterDuff.Mode.values()[array.getInt(attr,-1)];
         } else if(attr == ResourceIds.ButtonWithScaledImage_drawable) {
            drawable = array.getDrawable(attr);
         } else if(attr == ResourceIds.ButtonWithScaledImage_drawableHeight) {
            drawableHeight = array.getDimensionPixelSize(attr, drawableHeight);
         } else if(attr == ResourceIds.ButtonWithScaledImage_drawableWidth) {
            drawableWidth = array.getDimensionPixelSize(attr, drawableWidth);
         } else if(attr == ResourceIds.ButtonWithScaledImage_drawablePosition) {
            drawablePosition = array.getInt(attr, DRAWABLE_POSITION_LEFT);
         } else if(attr == ResourceIds.ButtonWithScaledImage_measureTextWidth) {
            measureTextWidth = array.getBoolean(attr, measureTextWidth);
         } else if(attr == ResourceIds.ButtonWithScaledImage_lineSpacingExtra) {
            // Extra line spacing is read as whole pixels, then stored as a float.
            lineSpacingExtra = array.getDimensionPixelSize(attr, (int)lineSpacingExtra);
         } else if(attr == ResourceIds.ButtonWithScaledImage_lineSpacingMultiplier) {
            lineSpacingMultiplier = array.getFloat(attr, lineSpacingMultiplier);
         } else if(attr == ResourceIds.ButtonWithScaledImage_breakStrategy) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
               breakStrategy = array.getInt(attr, Layout.BREAK_STRATEGY_SIMPLE);
            } else {
               breakStrategy = 0;
            }
         } else if(attr == ResourceIds.ButtonWithScaledImage_hyphenationFrequency) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
               hyphenationFrequency = array.getInt(attr, Layout.HYPHENATION_FREQUENCY_FULL);
            } else {
               hyphenationFrequency = 0;
            }
         } else if(attr == ResourceIds.ButtonWithScaledImage_textAlignment) {
            // Goes through the override, so view start and view end alignments also turn off
            // measureTextWidth.
            setTextAlignment(array.getInt(attr, TEXT_ALIGNMENT_CENTER));
         }
      }
      // Recycled before the setters run. All values needed later are already held in fields or
      // locals.
      array.recycle();
      
      // The drawable is set after the loop so its bounds use drawableWidth and drawableHeight from
      // the attributes. The text appearance is applied before setText.
      setDrawable(drawable);
      setDrawablePadding(drawablePadding);
      applyTextAppearance(appearance);
      setText(text);
      
      // An AUTO importance is raised to YES so accessibility services always consider this view.
      if(getImportantForAccessibility() == IMPORTANT_FOR_ACCESSIBILITY_AUTO){
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
      }

      // Presents the view as a Button. Non-empty text is used as both text and content
      // description. With empty text, the view's own content description is reported instead.
      setAccessibilityDelegate(new AccessibilityDelegate() {
         @Override
         public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo icon) {
            super.onInitializeAccessibilityNodeInfo(v, icon);
            icon.setClassName(Button.class.getName());
            if (!TextUtils.isEmpty(ButtonWithScaledImage.this.text)) {
               icon.setText(ButtonWithScaledImage.this.text);
               icon.setContentDescription(ButtonWithScaledImage.this.text);
            } else {
               icon.setContentDescription(getContentDescription());
            }
         }

         @Override
         public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            super.onPopulateAccessibilityEvent(host, event);
            if (!TextUtils.isEmpty(ButtonWithScaledImage.this.text)) {
               event.getText().add(ButtonWithScaledImage.this.text);
               event.setContentDescription(ButtonWithScaledImage.this.text);
            } else {
               event.setContentDescription(getContentDescription());
            }
         }

         // The text is added only if onPopulateAccessibilityEvent has not already added it, so it
         // never appears twice. Returning true marks the event as populated whenever there is
         // text.
         @Override
         public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            boolean populated = super.dispatchPopulateAccessibilityEvent(host, event);
            if (!TextUtils.isEmpty(ButtonWithScaledImage.this.text)) {
               if (!event.getText().contains(ButtonWithScaledImage.this.text)) {
                  event.getText().add(ButtonWithScaledImage.this.text);
               }
               event.setContentDescription(ButtonWithScaledImage.this.text);
               return true;
            }
            event.setContentDescription(getContentDescription());
            return populated;
         }
      });
   }
   
   public int getCurrentTextColor() {
      return currentTextColor;
   }
   
   /**
    * For a positive style, derives a typeface of that style. It then simulates whatever style bits
    * the result lacks. Example: BOLD_ITALIC (3) on a family whose derived typeface reports style
    * BOLD (1) gives need = 2, so the text gets a -0.25 skew but no fake bold. Style 0 clears both
    * simulations and sets tf unchanged.
    */
   public void applyTypefaceStyle(Typeface tf, int style) {
      float textSkewX = 0;
      if (style > 0) {
         if (tf == null) {
            tf = Typeface.defaultFromStyle(style);
         } else {
            tf = Typeface.create(tf, style);
         }

         setTypeface(tf);
         // now compute what (if any) algorithmic styling is needed
         int typefaceStyle = tf != null ? tf.getStyle() : 0;
         int need = style & ~typefaceStyle;
         textPaint.setFakeBoldText((need & Typeface.BOLD)   != 0);
         textPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : textSkewX);

      } else {
         textPaint.setFakeBoldText(false);
         textPaint.setTextSkewX(textSkewX);
         setTypeface(tf);
      }
   }

   /**
    * Walks only the attributes present in array. With useMapping, view indices are translated
    * through attrToIdMap and unmapped ones are skipped. Values are always read with the original
    * index, and the translated id only picks the branch.
    */
   private static void readAttributes(Context context, TypedArray array, TextAppearance appearance, boolean useMapping) {
      final int attrCount = array.getIndexCount();
      for (int i = 0; i < attrCount; ++i) {
         final int index = array.getIndex(i);
         final int attr = useMapping ? attrToIdMap.get(index,UNDEFINED_RES_ID) : index;
         if(attr == UNDEFINED_RES_ID){
            continue;
         }
         if(attr == ResourceIds.TextAppearance_textColor) {
            appearance.textColor = array.getColorStateList(index);
         } else if(attr == ResourceIds.TextAppearance_textSize) {
            appearance.textSize = array.getDimensionPixelSize(index, appearance.textSize);
         } else if(attr == ResourceIds.TextAppearance_typeface) {
            // A typeface index clears any family name that has not been resolved yet.
            appearance.fontFamilyIndex = array.getInt(index, appearance.fontFamilyIndex);
            // Can be overridden by typeface
            if (appearance.fontFamilyIndex != -1 && !appearance.typefaceResolved) {
               appearance.fontFamily = null;
            }
         } else if(attr == ResourceIds.TextAppearance_fontFamily) {
            // On O and later, a font resource is tried first unless the context is restricted. A
            // plain family name makes getFont throw, and the exception is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               if (!context.isRestricted()) {
                  try {
                     appearance.typeface = array.getFont(index);
                  } catch (UnsupportedOperationException | Resources.NotFoundException e) {
                     // Expected if it is not a font resource.
                  }
               }
            }
            // Falls back to the attribute's string when no font was loaded, for use with
            // Typeface.create by name in applyTypeface.
            if (appearance.typeface == null) {
               appearance.fontFamily = array.getString(index);
            }
            // Marks the family as resolved, so a typeface index read later in the same array no
            // longer clears it.
            appearance.typefaceResolved = true;
         } else if(attr == ResourceIds.TextAppearance_textStyle) {
            appearance.textStyle = array.getInt(index, appearance.textStyle);
         } else if(attr == ResourceIds.TextAppearance_textFontWeight) {
            appearance.fontWeight = array.getInt(index, appearance.fontWeight);
         } else if(attr == ResourceIds.TextAppearance_letterSpacing) {
            appearance.letterSpacingSet = true;
            appearance.letterSpacing = array.getFloat(index, appearance.letterSpacing);
         } else if(attr == ResourceIds.TextAppearance_fontFeatureSettings) {
            appearance.fontFeatureSettings = array.getString(index);
         } else if(attr == ResourceIds.TextAppearance_fontVariationSettings) {
            appearance.fontVariationSettings = array.getString(index);
         } 
      }
      
   }

   /**
    * Does nothing unless there is a drawable and at least one of tint or mode. mutate() keeps the
    * tint off other drawables that share the same constant state. Afterwards the current view
    * state is pushed again so the tint list resolves for it.
    */
   private void applyDrawableTint() {
      if((drawable != null) && ((drawableTint != null) || (drawableTintMode != null)) ){
         int[] state = getDrawableState();
         drawable.mutate();
         if(drawableTint != null) {
            drawable.setTintList(drawableTint);
         }
         if(drawableTintMode != null) {
            drawable.setTintMode(drawableTintMode);
         } else {
            drawable.setTintMode(PorterDuff.Mode.SRC_IN);
         }
         
         if(drawable.isStateful()) {
            drawable.setState(state);
         }
      }
   }
   
   /**
    * Applies only the fields the appearance carries. Layout and redraw are requested only when a
    * textLayout exists, because otherwise the next measure builds one with the new paint anyway.
    */
   private void applyTextAppearance(TextAppearance appearance) {
      if(appearance.textColor != null) {
         setTextColor(appearance.textColor);
      }
      // textSize -1 means not set. The size is changed only when it differs from the paint's
      // current size.
      if( (appearance.textSize != -1) && (Utility.compareDoubles(appearance.textSize, textPaint.getTextSize()) != 0)) {
         textPaint.setTextSize(appearance.textSize);
         if(textLayout != null) {
            requestLayout();
            invalidate();
         }
      }
      
      if (appearance.fontFamilyIndex != -1 && !appearance.typefaceResolved) {
         // a typeface index overrides a font family name that was not resolved
         appearance.fontFamily = null;
      }
      // The typeface is built from, in order of priority: the loaded font, the family name, the
      // typeface index, then the text style and weight.
      applyTypeface(appearance.typeface, appearance.fontFamily, appearance.fontFamilyIndex, appearance.textStyle, appearance.fontWeight);
      if (appearance.letterSpacingSet) {
         textPaint.setLetterSpacing(appearance.letterSpacing);
         if(textLayout != null) {
            requestLayout();
            invalidate();
         }
      }

      if (appearance.fontFeatureSettings != null) {
         textPaint.setFontFeatureSettings(appearance.fontFeatureSettings);
         if(textLayout != null) {
            requestLayout();
            invalidate();
         }
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appearance.fontVariationSettings != null) {
         textPaint.setFontVariationSettings(appearance.fontVariationSettings);
         if(textLayout != null) {
            requestLayout();
            invalidate();
         }
      }
   }

   /**
    * Starts from tf, else a typeface created from familyName, else the family for the index, else
    * null. With a weight, Q and later build a typeface of that weight, capped at 1000, keeping
    * italic from style. Earlier versions use style only. Without a weight, applyTypefaceStyle also
    * simulates missing bold or italic.
    */
   private void applyTypeface(Typeface tf, String familyName, int fontFamilyIndex, int style, int weight) {
      Typeface typeface = tf;
      if (typeface == null && familyName != null) {
         typeface = Typeface.create(familyName, Typeface.NORMAL);
      } else if (typeface == null) {
         switch (fontFamilyIndex) {
         case SANS:
            typeface = Typeface.SANS_SERIF;
            break;
         case SERIF:
            typeface = Typeface.SERIF;
            break;
         case MONOSPACE:
            typeface = Typeface.MONOSPACE;
            break;
         }
      }
      
      if (weight >= 0) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean italic = (style & Typeface.ITALIC) != 0;
            setTypeface(Typeface.create(typeface, Math.min(1000, weight), italic));
         } else {
            setTypeface(Typeface.create(typeface, style));
         }
      } else {
         applyTypefaceStyle(typeface, style);
      }
   }
   
   /**
    * When the system font weight adjustment changes, the stored unadjusted typeface is passed
    * through setTypeface again, which adds the new adjustment.
    */
   @Override
   protected void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         if (fontWeightAdjustment != newConfig.fontWeightAdjustment) {
            fontWeightAdjustment = newConfig.fontWeightAdjustment;
   
            // Update font weight.
            setTypeface(unadjustedTypeface);
         }
      }
   }

   /**
    * Resolves the text color for the current drawable state, falling back to 0 when no state
    * matches. It invalidates only when the color actually changes.
    */
   private void updateTextColor() {
      final int[] drawableState = getDrawableState();
      final int color = textColor.getColorForState(drawableState, 0);
      if (color != currentTextColor) {
         currentTextColor = color;
         invalidate();
      }
   }
   
   /**
    * Text color is re-resolved only for stateful color lists. The drawable is redrawn only when
    * setState reports that its appearance changed.
    */
   @Override
   protected void drawableStateChanged() {
      super.drawableStateChanged();
      if (textColor != null && textColor.isStateful()) {
         updateTextColor();
      }

      if(drawable != null){
         final int[] state = getDrawableState();
         if (drawable.isStateful() 
               && drawable.setState(state)) {
            invalidateDrawable(drawable);

         }
      }
   }

   /**
    * True when the background or a centered (bottom) drawable overlaps non-empty text, so the
    * framework must compose alpha in an offscreen layer.
    */
   @Override
   public boolean hasOverlappingRendering() {
      return (getBackground() != null)
            || ((drawable != null) && (drawablePosition == DRAWABLE_POSITION_BOTTOM)  && !TextUtils.isEmpty(text));
   }
   /**
    * Returns the drawable in the slot of its position, in the order
    * left, top, right, bottom; the other slots are null.
    */
   public Drawable[] getCompoundDrawables(){
      // The default branch covers BOTTOM as well as any other position value, putting the drawable
      // in the last slot.
      Drawable[] array ={null,null,null,null};
      switch(drawablePosition){
      case DRAWABLE_POSITION_LEFT:
         array[0] = drawable;
         break;
      case DRAWABLE_POSITION_RIGHT:
         array[2] = drawable;
         break; 
      case DRAWABLE_POSITION_TOP:
         array[1] = drawable;
         break; 
      default:
         array[3] = drawable;
         break; 
      }
      
      return array;
   }
   
   
   /**
    * For its own drawable the whole view is invalidated. The drawable's bounds start at 0,0 and it
    * is only translated while drawing, so invalidating its bounds would mark the wrong area.
    */
   @Override
   public void invalidateDrawable(Drawable dr) {
      if (verifyDrawable(dr)) {
         invalidate();
      } else {
         super.invalidateDrawable(dr);
      }
   }
   

   @Override
   public void jumpDrawablesToCurrentState() {
      super.jumpDrawablesToCurrentState();
      
      if(drawable != null) {
         drawable.jumpToCurrentState();
      }
   }
   
   @Override
   public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
      // Shows a hand pointer over a clickable, enabled view unless an explicit pointer icon was
      // set.
      if (getPointerIcon() == null && isClickable() && isEnabled()) {
         return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_HAND);
      }

      return super.onResolvePointerIcon(event, pointerIndex);
   }
   
   /**
    * Also accepts the drawable shown by this button.
    *
    * @param who The Drawable to check
    * @return True if the Drawable is displayed by this view
    */
   @Override
   protected boolean verifyDrawable(Drawable who) {
      boolean verified = super.verifyDrawable(who);
      if (!verified && (drawable != null)) {
         verified = (drawable == who);
      }
      return verified;
   }
   
   public void setText(int resId){
      setText(getContext().getText(resId));
   }
   
   /**
    * Sets a Button's text
    * @param text The new text for this button
    */
   public void setText(CharSequence text){
      // Null is stored as empty text. An existing layout is refreshed right away. Without one, the
      // next measure or draw creates it.
      this.text  = TextUtils.stringOrSpannedString(text==null?"":text);
      if(textLayout != null) {
         refreshLayout();
      }
      
      // Only non-empty text replaces the content description, so clearing the text keeps the
      // previous description.
      if (!TextUtils.isEmpty(this.text)) {
         setContentDescription(this.text);
      }
      
      // Sent on every call, even when the text did not change.
      sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
   }
   
   public CharSequence getText() {
      return text;
   }
   
   public Drawable getDrawable() {
      return drawable;
   }
   
   /**
    * Sets the Drawable displayed by this view
    * <br/>
    * @param drawable the new Drawable to display, Null for removing
    * the current Drawable.
    */
   public void setDrawable(Drawable drawable){
      // Detaches the old drawable's callback so it no longer invalidates this view. Bounds use the
      // requested size where it is positive, else the intrinsic size. The current state is applied
      // and jumped, so a stateful drawable shows it without animating. The tint is then reapplied
      // to the new drawable.
      if(this.drawable != null) {
         this.drawable.setCallback(null);
      }
      this.drawable = drawable;

      int[] state = getDrawableState();
      if(drawable != null){
         drawable.setCallback(this);
         int effectiveHeight = (drawableHeight > 0)?drawableHeight:drawable.getIntrinsicHeight();
         int effectiveWidth  = (drawableWidth  > 0)?drawableWidth:drawable.getIntrinsicWidth();

         drawable.setBounds(0, 0,effectiveWidth, effectiveHeight);

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawable.setLayoutDirection(getLayoutDirection());
         }
         if (drawable.isStateful()) { 
            drawable.setState(state);
            drawable.jumpToCurrentState();
         }
      }
      applyDrawableTint();
      invalidate();
      requestLayout();
   }
   
   /**
    * Sets the amount of space between the drawable
    * of the button and its text.
    * 
    * @param drawablePadding the amount of padding in pixels
    */
   public void setDrawablePadding(int drawablePadding){
      // Only a real change triggers redraw and relayout.
      if(this.drawablePadding != drawablePadding){
         this.drawablePadding = drawablePadding;
         invalidate();
         requestLayout();
      }
   }
   
   public int getDrawablePadding(){
      return drawablePadding;
   }
   
   /**
    * resId is looked up as a theme attribute, and the style it resolves to is read as a
    * TextAppearance. Because the appearance is seeded with black and 15 px, a style without
    * textColor or textSize resets them to those values. When the attribute resolves to 0, nothing
    * changes.
    */
   public void setTextAppearance(int resId) {
      int[] styledAttributes = new int[]{resId};
      TypedArray a = getContext().obtainStyledAttributes(styledAttributes);
      final int ap = a.getResourceId(0, 0);
      a.recycle();
      if (ap != 0) {
         a = getContext().getTheme().obtainStyledAttributes(ap, ResourceIds.TextAppearance);
         
         TextAppearance appearance = new TextAppearance();
         appearance.textColor = ColorStateList.valueOf(Color.BLACK);
         appearance.textSize = 15;
         
         readAttributes(getContext(), a, appearance, /*use mapping*/ false);
         appearance.typefaceResolved = false;
         a.recycle();
         applyTextAppearance(appearance);
      }
   }


   public void setDrawablePosition(int position){
      if(this.drawablePosition != position){
         this.drawablePosition = position;
         invalidate();
         requestLayout();
      }
   }
   /**
    * Sets the color used to tint this button
    * @param color the color
    */
   public void setDrawableTint(int color) {
      // Wraps a single color into a state list that applies it in every state.
      setDrawableTint(ColorStateList.valueOf(color));
   }

   /**
    * Sets the tint which is applied to this button Drawable
    * @param tint the tint to apply, can be null to clear tint
    */
   public void setDrawableTint(ColorStateList tint) {
      drawableTint = tint;
      applyDrawableTint();
   }

   /**
    * Set a blending mode for this button drawable tint.
    * @param tintMode the PorterDuff.Mode to apply to tint, null for SRC_IN
    */
   public void setDrawableTintMode(PorterDuff.Mode tintMode) {
      drawableTintMode = tintMode;
      applyDrawableTint();
   }
   
   /**
    * Re-resolves the current color at once, invalidating if it differs.
    */
   public void setTextColor(ColorStateList color) {
      textColor = color;
      updateTextColor();
   }
   
   public void setTextColor(int color) {
      setTextColor(ColorStateList.valueOf(color));
   }

   /**
    * Sets the text size.
    *
    * @param textSizeSp the font size to set, in SP
    */
   public void setTextSize(float textSizeSp) {
      // Converts sp to pixels with the display metrics. For example, 14 sp at a scaled density of
      // 2 gives 28 px. An existing layout is refreshed so its line breaks follow the new size.
      float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics());
      if(Utility.compareDoubles(value, textPaint.getTextSize()) != 0) {
         textPaint.setTextSize(value);
         if(textLayout != null) {
            refreshLayout();
            requestLayout();
            invalidate();
         }
      }
   }

   /**
    * Remembers tf unadjusted, then applies the system weight adjustment unless it is 0 or the
    * undefined marker Integer.MAX_VALUE. On Q and later the weight is clamped to 1..1000: 400 with
    * +300 gives 700. A null tf with an adjustment becomes Typeface.DEFAULT. The paint is updated
    * only when the reference differs.
    */
   public void setTypeface(Typeface tf) {
      Typeface typeface = tf;
      unadjustedTypeface = tf;
      
      if ((fontWeightAdjustment != 0)   && (fontWeightAdjustment != Integer.MAX_VALUE) ) {
         if (tf == null) {
            typeface = Typeface.DEFAULT;
         } else {
            int style = tf.getStyle();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               typeface = Typeface.create(tf,Math.min(Math.max(tf.getWeight() + fontWeightAdjustment, 1),1000), (style & Typeface.ITALIC) != 0);
            } else {
               typeface = Typeface.create(tf, style);
            }
         } 
      } 
      
      if (textPaint.getTypeface() != typeface) {
         textPaint.setTypeface(typeface);
         if(textLayout != null) {
            requestLayout();
            invalidate();
         }
      }
   }
   
   /**
    * Set whether the text should be underlined.
    * @param underline underline if <code>true</code>, clear if <code>false</code>
    */
   public void setTextUnderline(boolean underline) {
      // Underline affects only drawing, not line breaking, so invalidate is enough.
      textPaint.setUnderlineText(underline);
      if (textLayout != null) {
         invalidate();
      }
   }

   
   /**
    * Only one drawable is supported. The first non-null argument in left, top, right, bottom order
    * wins, and the rest are ignored. If all are null, the current drawable stays.
    */
   public void setDrawables(Drawable leftDrawable, Drawable topDrawable, Drawable rightDrawable, Drawable bottomDrawable){
      if(leftDrawable != null){
         setDrawablePosition(DRAWABLE_POSITION_LEFT);
         setDrawable(leftDrawable);
      } else if(topDrawable != null){
         setDrawablePosition(DRAWABLE_POSITION_TOP);
         setDrawable(topDrawable);
      } else if(rightDrawable != null){
         setDrawablePosition(DRAWABLE_POSITION_RIGHT);
         setDrawable(rightDrawable);
      } else if(bottomDrawable != null){
         setDrawablePosition(DRAWABLE_POSITION_BOTTOM);
         setDrawable(bottomDrawable);
      }
      
   }
   
   /**
    * A resource id of 0 means no drawable for that side.
    */
   public void setDrawableResources(int leftResId, int topResId, int rightResId, int bottomResId){
      Drawable leftDrawable   = leftResId != 0?UiUtils.getDrawable(getContext(),leftResId):null;
      Drawable topDrawable    = topResId != 0?UiUtils.getDrawable(getContext(),topResId):null;
      Drawable rightDrawable  = rightResId != 0?UiUtils.getDrawable(getContext(),rightResId):null;
      Drawable bottomDrawable = bottomResId != 0?UiUtils.getDrawable(getContext(),bottomResId):null;
      setDrawables(leftDrawable,topDrawable,rightDrawable,bottomDrawable);
   }
   
   /**
    * Defines the requested size of the Drawable contained in the button if any.
    * 
    * @param width the width of the Drawable (in px), or a value less or equal
    * to zero to use its intrinsic width.
    * @param height the height of the Drawable (in px), or a value less or equal
    * to zero to use its intrinsic height.
    */
   public void setDrawableSize(int width, int height){
      // Updates the bounds of the current drawable right away. Sizes of 0 or less use the
      // intrinsic size, as in setDrawable.
      if( (drawableWidth != width)  
            || (drawableHeight != height)) {
         drawableWidth = width;
         drawableHeight = height;
         if(drawable != null) {
           int effectiveHeight = height > 0 ? height : drawable.getIntrinsicHeight();
           int effectiveWidth  = width > 0 ? width : drawable.getIntrinsicWidth();
           
           drawable.setBounds(0, 0,effectiveWidth, effectiveHeight);
         }
         requestLayout();
         invalidate();
      }
   }
   
   
   @Override
   public CharSequence getAccessibilityClassName() {
      return Button.class.getName();
   }
   
   /**
    * Only a single-line layout yields a baseline, otherwise -1. The text top is computed as in
    * onDraw. Example with a top drawable: content height 100, text 20, drawable 40, padding 10
    * gives centerOffset(100, 70) = 15, so the text starts 15 + 50 = 65 px below the top padding.
    */
   @Override
   public int getBaseline() {
      int baseLine = -1;
      if((textLayout != null) &&  (textLayout.getLineCount() == 1) ){
         int bottom = getBottom();
         int top = getTop();
         int paddingTop = getPaddingTop();
         int x = paddingTop;

         int drawableHeight = getResolvedDrawableHeight();
         final int contentHeight = textLayout.getHeight();
         final int height        = bottom-top-getPaddingBottom() - paddingTop;
         if((drawableHeight > 0) && (this.drawablePosition == DRAWABLE_POSITION_TOP)) {
            x += centerOffset(height, contentHeight + drawableHeight + drawablePadding) + drawableHeight + drawablePadding;
         } else {
            x += centerOffset(height, contentHeight);
         }
         
         baseLine = Math.max(-1,x + textLayout.getLineBaseline(0));
      }
      
      return baseLine;
   }

   /**
    * An EXACTLY width is taken as is. Otherwise the width is padding, plus the side drawable and
    * its padding, plus the text's desired width, capped by AT_MOST. Example: AT_MOST 300, padding
    * 10 + 10, left drawable 24, drawablePadding 8 gives a minimum of 52. A desired width of 180.4
    * gives min(180.4, 248) rounded up to 181, so the width is 233.
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int widthMode    = MeasureSpec.getMode(widthMeasureSpec);
      int heightMode   = MeasureSpec.getMode(heightMeasureSpec);
      int widthSize    = MeasureSpec.getSize(widthMeasureSpec);
      int heightSize   = MeasureSpec.getSize(heightMeasureSpec);

      int drawableWidth = getResolvedDrawableWidth();
      int textWidth = 0;
      int paddingLeft = getPaddingLeft();
      int paddingRight = getPaddingRight();

      int effectiveDrawableWidth = ((drawablePosition == DRAWABLE_POSITION_LEFT) || (drawablePosition == DRAWABLE_POSITION_RIGHT))?drawableWidth+drawablePadding:0;
      int minimalWidth = paddingLeft+paddingRight+effectiveDrawableWidth;

      // UNSPECIFIED and EXACTLY impose no cap here, so Integer.MAX_VALUE is used.
      int effectiveWidth   = widthMode  == MeasureSpec.AT_MOST?widthSize:Integer.MAX_VALUE;
      int effectiveHeight  = heightMode == MeasureSpec.AT_MOST?heightSize:Integer.MAX_VALUE;

      // Stays -1 when there is no text, in which case no layout is created.
      int      textWrapWidth = -1;
      if(widthMode == MeasureSpec.EXACTLY){
         textWrapWidth = widthSize - minimalWidth;
         if ((text != null) && (text.length() > 0)) {
            if (measureTextWidth) {
               textWrapWidth = Math.min((int) Math.ceil(Layout.getDesiredWidth(text, 0,
                     text.length(), textPaint)), textWrapWidth);
            }
         } else {
            textWrapWidth = -1;
         }

         textWidth = widthSize;

      } else {
         if((text != null) && (text.length() > 0)) {
            textWrapWidth = (int) Math.ceil(
                  Math.min(Layout.getDesiredWidth(text,0,text.length(),textPaint),Math.max(effectiveWidth - minimalWidth, 0)));
            minimalWidth += textWrapWidth;

            // A centered (bottom) drawable widens the view to at least the drawable's width plus
            // padding.
            if(drawablePosition == DRAWABLE_POSITION_BOTTOM) {
               minimalWidth = Math.max(minimalWidth,paddingLeft+paddingRight+drawableWidth);
            }

            textWidth = minimalWidth;
         } else {
            textWidth = paddingLeft+paddingRight+drawableWidth;
         }

         textWidth =  Math.min(Math.max(textWidth, getSuggestedMinimumWidth()),effectiveWidth);
      }

      // The layout is rebuilt only when it is missing or its width differs from the new wrap
      // width.
      if( (textWrapWidth > -1) 
            && ((textLayout == null) || (textWrapWidth != textLayout.getWidth())) ){
         createLayout(textWrapWidth);
      }
      int textHeight = 0;
      // The height is the larger of text block and drawable. The text block includes a top
      // drawable and its padding. The result is raised to the suggested minimum and capped under
      // AT_MOST.
      if(heightMode != MeasureSpec.EXACTLY) {
         int drawableHeight = getResolvedDrawableHeight();
         int paddingTop = getPaddingTop();
         int paddingBottom = getPaddingBottom();

         if(textLayout != null) {
            int hMax = textLayout.getHeight() + paddingTop + paddingBottom + ((this.drawablePosition == DRAWABLE_POSITION_TOP)?drawableHeight + drawablePadding:0);
            int hMin = drawableHeight + paddingTop + paddingBottom;

            textHeight = Math.max(hMax, hMin);
         } else {
            textHeight = drawableHeight + paddingTop + paddingBottom;
         }

         textHeight = Math.min(Math.max(textHeight,getSuggestedMinimumHeight()),effectiveHeight);
      } else {
         textHeight = heightSize;
      }

      setMeasuredDimension(textWidth,  textHeight);
   }
   
   /**
    * Integer division truncates, and the result is negative when the content is taller than the
    * space. For example (100 - 70) / 2 = 15 and (50 - 71) / 2 = -10.
    */
   private static int centerOffset(int totalLength, int wantedLength){
      return (totalLength - wantedLength)/2;
   }

   /**
    * The text is drawn first and the drawable afterwards, so a centered drawable paints over the
    * text. contentWidth and contentHeight stay 0 when the text is empty, which sends the drawable
    * to the centered branch.
    */
   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      int drawableWidth = getResolvedDrawableWidth();
      int drawableHeight = getResolvedDrawableHeight();

      int paddingLeft  = getPaddingLeft();
      int paddingRight = getPaddingRight();
      int paddingTop = getPaddingTop();
      int paddingBottom = getPaddingBottom();

      
      // A drawable with no usable width reserves no room beside the text.
      int effectiveDrawableWidth =  (drawableWidth > 0)?drawableWidth+drawablePadding:0;

      // the text area leaves room for a drawable on its left or right side
      int textPaddingLeft  = paddingLeft  + ((drawablePosition == DRAWABLE_POSITION_LEFT) ? effectiveDrawableWidth : 0);
      int textPaddingRight = paddingRight + ((drawablePosition == DRAWABLE_POSITION_RIGHT) ? effectiveDrawableWidth : 0);

      int right   = getRight();
      int left    = getLeft();
      int bottom  = getBottom();
      int top     = getTop();

      int contentWidth = 0;
      int contentHeight = 0;
      
      if ((text != null) && (text.length() > 0)) {
         int bottomY       = (bottom-top) - paddingBottom;
         int topY          =  paddingTop;

         int  height = (bottomY)-paddingTop; 

         int availableWidth = right-left;
         int textAreaWidth  = availableWidth - textPaddingLeft - textPaddingRight;
         int contentRightX =   availableWidth - textPaddingRight;
         int contentLeftX  =   textPaddingLeft;

         textPaint.setColor(currentTextColor);
         textPaint.drawableState = getDrawableState();

         // If measure did not create a layout, one is built at the text area width, never
         // negative.
         if(textLayout == null){
            createLayout(Math.max(textAreaWidth, 0));
         }
         contentWidth = textLayout.getWidth();
         contentHeight = textLayout.getHeight();

         final int offsetX;
         final int offsetY;

         // Example with a left drawable: view width 200, no padding, drawable 20, drawablePadding
         // 10, text 60. textAreaWidth is 170 and contentLeftX is 30. Since 140 > 60, offsetX =
         // (170 - 60 - 30) / 2 + 30 = 70.
         if(((drawablePosition == DRAWABLE_POSITION_LEFT) || (drawablePosition == DRAWABLE_POSITION_RIGHT)) && (drawableWidth > 0)) {
            int remains = textAreaWidth - drawablePadding - drawableWidth;
            if(remains > contentWidth){
               remains = textAreaWidth - contentWidth - drawablePadding -  drawableWidth;
               offsetX  = (remains/2) + contentLeftX;
            } else {
               remains = textAreaWidth - contentWidth;
               offsetX = remains/2 + contentLeftX;
            }
            offsetY = topY + centerOffset(height, contentHeight);
         } else if((drawablePosition == DRAWABLE_POSITION_TOP) && (drawableHeight > 0)) {
            offsetX = (textAreaWidth - contentWidth)/2 + contentLeftX;
            offsetY = (paddingTop + drawableHeight + drawablePadding  + centerOffset(height, contentHeight + drawableHeight + drawablePadding));
         } else {
            offsetX = (textAreaWidth - contentWidth)/2 + contentLeftX;
            offsetY = topY + centerOffset(height, contentHeight);
         }

         final int dx = getScrollX();
         final int dy = getScrollY();
         int minX  = contentLeftX  + dx;
         int maxX  = contentRightX   + dx;
         int minY  = topY + dy;
         int maxY  = bottomY + dy;

         canvas.save();
         // Clips the text to the text area, shifted by the scroll offsets.
         canvas.clipRect(minX, minY, maxX, maxY);
         canvas.translate(offsetX, offsetY);
         textLayout.draw(canvas);
         canvas.restore();
      }

      // The drawable is drawn only when both resolved dimensions are positive, so a drawable with
      // no intrinsic size and no requested size is never drawn.
      if((drawable != null) && (drawableWidth > 0) && (drawableHeight > 0)) {

         int availableWidth   = right - left - paddingLeft - paddingRight;
         int availableHeight  = bottom - top - paddingBottom - paddingTop;

         int offsetX;
         int offsetY;

         if ((drawablePosition != DRAWABLE_POSITION_BOTTOM) && ((contentWidth != 0) || (contentHeight != 0))) {
            switch (drawablePosition) {
            case DRAWABLE_POSITION_TOP:
               offsetX = paddingLeft + (availableWidth - drawableWidth)/2;
               offsetY = paddingTop + (availableHeight - drawableHeight - drawablePadding - contentHeight)/2;
               break;
            case DRAWABLE_POSITION_LEFT:
            // Continuing the left example: remains = 140, and 70 > 30, so offsetX = 70 - 20 - 10 =
            // 40. The drawable then ends exactly drawablePadding before the text at 70. For RIGHT,
            // the text width and padding are added to place it after the text.
            case DRAWABLE_POSITION_RIGHT: {
               int remains = availableWidth - contentWidth;
               if((remains/2) > (drawablePadding+drawableWidth) ){
                  offsetX = paddingLeft + ((remains/2) - drawableWidth - drawablePadding);
               } else {
                  offsetX = paddingLeft + (remains - drawableWidth - drawablePadding)/2;
               }
               if (drawablePosition == DRAWABLE_POSITION_RIGHT) {
                  // the drawable follows the text
                  offsetX = offsetX + contentWidth + drawablePadding;
               }
               offsetY = paddingTop + (availableHeight - drawableHeight)/2;
               break;
            }
            default:
               // Any other position value leaves the MIN_VALUE marker, and the check below then
               // skips drawing.
               offsetX = Integer.MIN_VALUE;
               offsetY = Integer.MIN_VALUE;
            }
         } else {
            // no text, or the drawable is centered over the text
            offsetX = paddingLeft + (availableWidth - drawableWidth)/2;
            offsetY = paddingTop + (availableHeight - drawableHeight)/2;
         }
         if((offsetX > Integer.MIN_VALUE) && (offsetY > Integer.MIN_VALUE)) {
            canvas.save();
            canvas.translate(offsetX, offsetY);
            drawable.draw(canvas);
            canvas.restore();
         }
      }
   }
   
   /**
    * Requested height if positive, else intrinsic. Clamped at 0 because drawables without an
    * intrinsic size report -1.
    */
   private int getResolvedDrawableHeight(){
      if(drawable == null) {
         return 0;
      } else if(drawableHeight > 0) {
         return drawableHeight;
      } else {
         return Math.max(drawable.getIntrinsicHeight(), 0);
      }
   }
   
   /**
    * Same rule as getResolvedDrawableHeight, for the width.
    */
   private int getResolvedDrawableWidth(){
      if(drawable == null) {
         return 0;
      } else if(drawableWidth > 0) {
         return drawableWidth;
      } else {
         return Math.max(drawable.getIntrinsicWidth(), 0);
      }
   }

   /**
    * Set the alignment of the text. View start and view end alignments
    * turn off measuring the text width for exact widths.
    *
    * @param textAlignment The text alignment to set.
    *
    * @see         #getTextAlignment()
    */
   @Override
   public void setTextAlignment(int textAlignment) {
      // The superclass is always updated. The local copy and the layout change only on a real
      // change. View start or end permanently clears measureTextWidth, and nothing here sets it
      // back.
      super.setTextAlignment(textAlignment);
      if(this.textAlignment != textAlignment) {
         this.textAlignment = textAlignment;
         if((textAlignment == TEXT_ALIGNMENT_VIEW_END) || (textAlignment == TEXT_ALIGNMENT_VIEW_START)) {
            this.measureTextWidth = false;
         }
         
         if(textLayout != null) {
            refreshLayout();
         }
      }
   }

   @Override
   public int getTextAlignment() {
      // Returns the stored value, which createLayout maps to a layout alignment.
      return textAlignment;
   }
   
   public ColorStateList getTextColors(){
      return textColor;
   }
   
   private void refreshLayout(){
      int rightOffset = getResolvedDrawableWidth();
      // Space is reserved for the drawable only when it is on the left or right, and on that side
      // only.
      rightOffset = (rightOffset > 0) && ((drawablePosition == DRAWABLE_POSITION_LEFT) || (drawablePosition == DRAWABLE_POSITION_RIGHT))?rightOffset+drawablePadding:0;

      int availableWidth = getRight() - getLeft() - getPaddingLeft() - rightOffset - getPaddingRight();

      ViewGroup.LayoutParams layoutParams = getLayoutParams();

      // The layout is rebuilt in place only for a fixed layout width with positive room. It is
      // then as wide as the text needs, up to the room. For match_parent or wrap_content widths,
      // the layout is dropped and a full layout pass rebuilds it in onMeasure.
      boolean isEasy = ( (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT)
                           && (layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) )
                         && (availableWidth > 0);
      if(isEasy) {
         int lastHeight = textLayout.getHeight();
         createLayout(Math.min(availableWidth, (int) Math.ceil(Layout.getDesiredWidth(text, textPaint))));
         // With a wrap or match height, a full relayout is requested only when the new layout's
         // height differs from the old one. A fixed height only needs a redraw.
         if((layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT)|| (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT)) {
            if(textLayout.getHeight() == lastHeight) {
               invalidate();
            }else {
               requestLayout();
               invalidate();
            }
         } else {
            invalidate();
         }
      }
      else {
         textLayout = null;
         requestLayout();
         invalidate();
      }
   }
   
   @SuppressLint("NewApi")
   private void createLayout(int wantedWidth){
      Layout.Alignment alignment;
      // INHERIT, GRAVITY and CENTER center the text. The end values use the opposite side and the
      // start values the normal side. Any other value falls back to normal.
      switch (getTextAlignment()) {
      case View.TEXT_ALIGNMENT_INHERIT:
      case View.TEXT_ALIGNMENT_GRAVITY:
      case View.TEXT_ALIGNMENT_CENTER:
         alignment = Layout.Alignment.ALIGN_CENTER;
         break;
      case View.TEXT_ALIGNMENT_TEXT_END:
      case View.TEXT_ALIGNMENT_VIEW_END:
         alignment = Layout.Alignment.ALIGN_OPPOSITE;
         break;
      case View.TEXT_ALIGNMENT_TEXT_START:
      case View.TEXT_ALIGNMENT_VIEW_START:
         alignment = Layout.Alignment.ALIGN_NORMAL;
         break;
      default:
         alignment = Layout.Alignment.ALIGN_NORMAL;
      }
      
      // From P on, the Builder also applies fallback line spacing, break strategy and hyphenation,
      // with unlimited lines. The older constructor applies only alignment, line spacing and font
      // padding.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
         textLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, wantedWidth)
               .setAlignment(alignment)
               .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
               .setIncludePad(true)
               .setUseLineSpacingFromFallbacks(useLineSpacingFromFallbacks)
               .setBreakStrategy(breakStrategy)
               .setHyphenationFrequency(hyphenationFrequency)
               .setMaxLines(Integer.MAX_VALUE)
               .build();
      } else {
         textLayout = new StaticLayout(text, 0, text.length(), textPaint, wantedWidth, alignment, lineSpacingMultiplier,lineSpacingExtra, true);
      }
   }
   
}
