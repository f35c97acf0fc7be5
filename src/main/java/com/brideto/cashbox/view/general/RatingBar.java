/*
 * Shows a horizontal row of maxRating clickable stars, optionally followed by a "rating / max"
 * text. Tapping star index i sets the rating to i + 1. Tapping the highest filled star resets the
 * rating to 0. Clicks set userChanged and notify the listener when the value changes. setRating
 * and consumeRating(true) clear the flag instead. buildStars recreates the children when maxRating
 * or showText changes, and applyRating repaints the existing children.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

public class RatingBar extends LinearLayout {
  private RatingChangedListener ratingListener;
  private int maxRating = 5;
  /**
   * This is the number of filled stars, capped at maxRating by applyRating.
   */
  private int rating = 1;
  private boolean showText = false;
  /**
   * Set only by star clicks. It tells callers that the user, not code, changed the value.
   */
  private boolean userChanged = false;

  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {

      userChanged = true;
      // The tag is the 0-based star index set in buildStars.
      int clickedRating = (int) view.getTag();
      int oldRating = rating;
      int newRating;

      // wenn das gleiche angeklickt wurde wird das zurückgesetzt;
      if (clickedRating == rating - 1) {
        newRating = 0;
      }
      else {
        newRating = clickedRating + 1;
      }

      applyRating(newRating, false);

      // fire current listener
      if (oldRating != newRating) {
        if (ratingListener != null) {
          ratingListener.onRatingChanged();
        }
      }
    }
  };

  public interface RatingChangedListener {
    public void onRatingChanged();
  }

  public RatingBar(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.ratingBarStyle);
  }

  public RatingBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    setOrientation(LinearLayout.HORIZONTAL);
    buildStars();
  }

  private void buildStars() {

    // Clears the old stars so rebuilding does not add duplicates.
    this.removeAllViews();

    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    p.leftMargin = 1;
    p.rightMargin = 1;

    for (int i = 0; i < maxRating; i++) {
      ImageView star = new ImageView(getContext());
      star.setOnClickListener(clickListener);
      star.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      star.setAdjustViewBounds(true);
      star.setTag(i);
      // New children take the bar's current enabled state.
      star.setEnabled(isEnabled());
      addView(star, p);
    }

    if (showText) {
      TextView starRatingText = new TextView(getContext());
      starRatingText.setPadding(20, 0, 0, 0);
      starRatingText.setMaxLines(1);
      starRatingText.setEnabled(isEnabled());
      addView(starRatingText, p);
    }

    // Repaints the new children and caps the stored rating to a reduced maxRating.
    this.applyRating(rating, false);
  }

  public int consumeRating(boolean apply) {
    if (apply) {
      this.userChanged = false;
    }
    return rating;
  }

  public boolean isUserChanged() {
    return userChanged;
  }

  /**
   * Passing true for apply clears userChanged, which makes the value the new baseline.
   */
  public void applyRating(int aRating, boolean apply) {
    if (apply) {
      this.userChanged = false;
    }

    // check Rating
    this.rating = Math.min(aRating, maxRating);

    // update stars
    for (int i = 0; i < this.getChildCount(); i++) {
      View v = this.getChildAt(i);
      if (v instanceof ImageView) {
        ImageView star = (ImageView) v;

        if (i < this.rating) {
          star.setImageResource(R.drawable.ratingstar_selected);
          star.setImageAlpha(255);
        }
        else {
          star.setImageResource(R.drawable.ratingstar_unselected);
          // The unselected alpha is 255 * 60 / 255 = 60, which draws the empty stars faint.
          star.setImageAlpha(255 * 60 / 255);
        }
      }

      // Only the optional trailing text child is a TextView, because ImageView does not extend
      // TextView.
      if (v instanceof TextView && showText) {
        TextView ratingText = (TextView) v;
        ratingText.setText("" + this.rating + " / " + this.maxRating);
      }
    }
  }

  /**
   * auch Nummerische Ausgabe aktivieren?
   * 
   * @param showText boolean true = aktiviert
   */
  public void setShowText(boolean showText) {
    this.showText = showText;
    buildStars();
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    // Propagates the enabled state to every star and the text, so disabled stars ignore clicks.
    for (int i = 0; i < this.getChildCount(); i++) {
      this.getChildAt(i).setEnabled(enabled);
    }
  }

  public void setMaxRating(int maxRating) {
    this.maxRating = maxRating;
    buildStars();
  }

  /**
   * A programmatic set clears userChanged and does not call the listener.
   */
  public void setRating(int rating) {
    applyRating(rating, true);
  }

  public void setOnRatingChangedListener(RatingChangedListener aRatingChangedListener) {
    ratingListener = aRatingChangedListener;
  }

}
