/*
 * Shows up to three current notifications as colored single-line rows, followed by a "+N" row for
 * any further ones. It subscribes to NotificationManager2 when attached to a window and
 * unsubscribes when detached. Each update is then applied through setNotifications. The
 * constructor creates the three rows as children 0 to 2 and the summary text as child 3, and
 * setNotifications depends on that order. Clicking the view opens a NotificationCenterDialog.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.TextViewWithScaledImage;

import app.core.Notification2;
import app.core.NotificationManager2;
import app.dialogs.NotificationCenterDialog;
import app.ui2.UiUtils;

import java.util.List;

public class NotificationPreviewView extends LinearLayout {
  private final int defaultColor;
  private final int warningColor;
  private final int errorColor;
  private final TextView emptyText;
  /**
   * Kept in a field so the same reference is added and later removed.
   */
  private final NotificationManager2.NotificationListener listener = this::setNotifications;

  public NotificationPreviewView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private static void showHelp(View view) {
    NotificationCenterDialog notificationCenterDialog = new NotificationCenterDialog(view.getContext());
    notificationCenterDialog.show();
  }

  private void setNotifications(List<Notification2> notificationList) {
    // Updates that arrive while the view is detached are ignored.
    if (!isAttachedToWindow()) {
      return;
    }

    for (int i = 0; i < 3; i++) {
      // The first three children are always the TextViewWithScaledImage rows created in the
      // constructor.
      TextViewWithScaledImage view = (TextViewWithScaledImage) getChildAt(i);
      if (i < notificationList.size()) {
        Notification2 notification = notificationList.get(i);
        int backgroundColor;
        // Style 20 selects the warning color, style 30 the error color, and any other value the
        // default grey.
        switch (notification.getStyle()) {
          case 20:
            backgroundColor = warningColor;
            break;
          case 30:
            backgroundColor = errorColor;
            break;
          default:
            backgroundColor = defaultColor;
            break;
        }
        // The text and icon tint are derived from the background color so they stay readable on
        // it.
        int textColor = UiUtils.getTextColorByBackgroundColor(backgroundColor);
        view.setBackgroundColor(backgroundColor);
        view.setCompoundDrawables(
            notification.getColor() == 0 ? null : UiUtils.getDrawable(getContext(), notification.getColor()), null, null, null);
        view.setDrawableColor(textColor);
        view.setText(notification.getTitle());
        view.setTextColor(textColor);
        view.setVisibility(VISIBLE);
      }
      else {
        view.setVisibility(GONE);
      }
    }
    // With five notifications, this row reads "+2 " followed by the localized label. With three or
    // fewer it is hidden.
    if (notificationList.size() <= 3) {
      emptyText.setVisibility(GONE);
    }
    else {
      String moreText = "+" + (notificationList.size() - 3) + " " + getContext().getString(R.string.lbl_notifications);
      emptyText.setText(moreText);
      emptyText.setVisibility(VISIBLE);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    NotificationManager2.getInstance().addListener(listener);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    NotificationManager2.getInstance().removeListener(listener);
  }

  public NotificationPreviewView(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
  }

  public NotificationPreviewView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    // The colors are resolved once, because the fields are final.
    this.defaultColor = UiUtils.getColor(context, R.color.my_grey_dark);
    this.warningColor = UiUtils.getColor(context, R.color.speedy_primary_orange);
    this.errorColor = UiUtils.getColor(context, R.color.my_highlight_error);

    this.setOrientation(LinearLayout.VERTICAL);
    int padding = UiUtils.dpToPixels(context, 5);
    int iconSize = UiUtils.dpToPixels(context, 14);

    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // All three rows share one LayoutParams and start hidden until the first update.
    for (int i = 0; i < 3; i++) {
      TextViewWithScaledImage entryTextView = new TextViewWithScaledImage(context);
      addView(entryTextView, layoutParams);

      entryTextView.setVisibility(View.GONE);
      entryTextView.setEllipsize(TextUtils.TruncateAt.END);
      entryTextView.setMaxLines(1);
      entryTextView.setDrawableSize(iconSize, iconSize);
      entryTextView.setPadding(padding, padding, padding, padding);
    }
    // Added after the loop so it is always child 3, below the rows.
    this.emptyText = new TextView(context);
    addView(this.emptyText, layoutParams);
    this.emptyText.setBackgroundColor(this.defaultColor);
    this.emptyText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    this.emptyText.setText(R.string.lbl_noNotifications);
    this.emptyText.setPadding(padding, padding, padding, padding);
    this.emptyText.setVisibility(View.GONE);

    // A static method reference is used because the dialog needs only the clicked view's context.
    this.setOnClickListener(NotificationPreviewView::showHelp);
  }

}
