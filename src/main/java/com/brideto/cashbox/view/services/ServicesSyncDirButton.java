/*
 * Compound view with an up toggle, a down toggle and a title/subtitle pair that describes a sync
 * direction. The two toggle states encode the direction as 0 none, 1 down only, 2 up only and 3
 * both. getDirection reads this code and setDirection writes it. The setters and the wrapped tap
 * handlers refresh the subtitle from the current state. A userChanged flag is set by a tap on
 * either toggle and cleared by the accessors when asked. The title can come from a custom XML
 * attribute.
 */
package com.brideto.cashbox.view.services;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import app.styleables.StyleableIds;
import app.ui2.UiUtils;

public class ServicesSyncDirButton extends LinearLayout {

   private final ToggleButtonWithScaledImage upButton;
   private final ToggleButtonWithScaledImage downButton;
   private final TextView titleText;
   private final TextView subtitleText;
   /**
    * Set to true by a tap on either toggle and reset to false by the accessors when their flag
    * argument is true.
    */
   private boolean userChanged = false;
   /**
    * Outside listener called after the internal handling of each toggle tap; may be null.
    */
   private OnClickListener clickListener;

   public ServicesSyncDirButton(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }
   
   public ServicesSyncDirButton(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      
      // 30 dp converted to pixels for the icon size, so the icons keep their physical size across
      // screen densities.
      int size = UiUtils.dpToPixels(context, 30);
      this.setOrientation(LinearLayout.HORIZONTAL);

      upButton = new ToggleButtonWithScaledImage(context);
      upButton.setDrawableChecked(R.drawable.networksync_up_on);
      upButton.setDrawableUnchecked(R.drawable.networksync_up_off);
      upButton.setDrawableSize(size, size);
      upButton.setEnabled(true);
      upButton.setChecked(false);
      this.addView(upButton);

      downButton = new ToggleButtonWithScaledImage(context);
      downButton.setDrawableChecked(R.drawable.networksync_down_on);
      downButton.setDrawableUnchecked(R.drawable.networksync_down_off);
      downButton.setDrawableSize(size, size);
      downButton.setEnabled(true);
      downButton.setChecked(false);
      this.addView(downButton);

      LinearLayout ll = new LinearLayout(context);
      ll.setOrientation(LinearLayout.VERTICAL);
      // This padding is 10 pixels, not 10 dp.
      ll.setPadding(10, 0, 0, 0);
      
      titleText = new TextView(context);
      titleText.setText(R.string.lbl_servicesSyncProducts);
      titleText.setSingleLine();
      titleText.setMaxLines(1);
      titleText.setTextSize(18);
      ll.addView(titleText);
      
      subtitleText = new TextView(context);
      subtitleText.setText(R.string.lbl_servicesSyncDirNone);
      subtitleText.setTextSize(12);
      subtitleText.setTextColor(getResources().getColor(R.color.my_grey_medium));
      ll.addView(subtitleText);
      this.addView(ll);
      
      // Custom-Attribute auslesen: z.B. die Überschrift
      if (attrs != null) {
      	TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.servicesSyncDirButton);
      	// Index 0 of the styleable is read as a string resource for the title; when it is absent,
      	// lbl_emptyDummyString is used. Either way it replaces the default title set above.
      	titleText.setText(a.getResourceId(0, R.string.lbl_emptyDummyString));
      	// Returns the TypedArray to the framework; it must not be used after this.
      	a.recycle();
      }
   }
   
   public void setText(int resourceId) {
   	titleText.setText(resourceId);
   }
   
   public void setTextSmall(int resourceId) {
   	subtitleText.setText(resourceId);
   }
     
   private void updateSubtitle() {
   	// Example: up unchecked and down checked give 1, so the subtitle shows the down-only string.
   	switch(getDirection(false)) {
   	case 1: subtitleText.setText(R.string.lbl_servicesSyncDirDown); 
   			  break;
   	case 2: subtitleText.setText(R.string.lbl_servicesSyncDirUp); 
   			  break;
   	case 3: subtitleText.setText(R.string.lbl_servicesSyncDirBoth); 
   			  break;
   	case 0: 
   	default: subtitleText.setText(R.string.lbl_servicesSyncDirNone); 
   			  break;
   	}
   }     
   
   /**
    * 
    * @param clearUserChanged
    * @return 0 = not selected, 1 = only down, 2 = only up 3 = both
    */
   public int getDirection(boolean clearUserChanged) {
   	if(clearUserChanged) {
   		userChanged = false;
   	}
   	// Each of the four check combinations maps to exactly one code; both unchecked falls through
   	// to 0.
   	if(upButton.isChecked() && !downButton.isChecked()) {
   		return 2;
   	}
   	else if(!upButton.isChecked() && downButton.isChecked()) {
   		return 1;
   	}
   	else if(upButton.isChecked() && downButton.isChecked()) {
   		return 3;
   	}
   	else {
   		return 0;
   	}
   }
   
   
   public boolean isDownChecked(boolean clearUserChanged) {
   	if(clearUserChanged) {
   		userChanged = false;
   	}
   	return downButton.isChecked();
   }

   public boolean isUpChecked(boolean clearUserChanged) {
   	if(clearUserChanged) {
   		userChanged = false;
   	}
   	return upButton.isChecked();
   }
   
   public void setDownChecked(boolean checked, boolean userChanged) {
   	if(userChanged) {
   		// A true second argument resets the flag, the same way clearUserChanged does in the other
   		// methods.
   		this.userChanged = false;
   	}
   	downButton.setChecked(checked);
   	updateSubtitle();
   }
   
   /**
    * 
    * @param direction		0 = not selected, 1 = only down, 2 = only up 3 = both
    * @param clearUserChanged
    */
   public void setDirection(int direction, boolean clearUserChanged) {
   	if(clearUserChanged) {
   		this.userChanged = false;
   	}
   	// Codes outside 0 to 3 are handled like 0 and uncheck both toggles.
   	switch(direction) {
   	case 1: upButton.setChecked(false);
   			  downButton.setChecked(true);
   			  break;
   	case 2: upButton.setChecked(true);
   			  downButton.setChecked(false);
   			  break;
   	case 3: upButton.setChecked(true);
   			  downButton.setChecked(true);
   			  break;
   	case 0:
   	default: upButton.setChecked(false);
   			  downButton.setChecked(false);
   			  break;
   	}
   	// The subtitle is kept in step with the toggles by these explicit calls and by the tap
   	// handlers.
   	updateSubtitle();
   }

   public void setUpChecked(boolean checked, boolean userChanged) {
   	if(userChanged) {
   		this.userChanged = false;
   	}
   	upButton.setChecked(checked);
   	updateSubtitle();
   }

   public void setDownEnabled(boolean enabled) {
      downButton.setEnabled(enabled);
   }
   
   @Override
   public void setEnabled(boolean enabled) {
   	// Passes the enabled state on to both toggles.
   	this.setUpEnabled(enabled);
   	this.setDownEnabled(enabled);
   }

   @Override
   public void setOnClickListener(OnClickListener listener) {
   	// Kept in a field so the wrapped handlers always use the latest listener. Each toggle's
   	// handler marks the change and refreshes the subtitle before delegating, and the listener
   	// receives the tapped toggle as its view, not this layout.
   	clickListener = listener;
   	upButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				userChanged = true;
				updateSubtitle();
				if(clickListener != null) {
					clickListener.onClick(v);
				}
			}
		});
      downButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				userChanged = true;
				updateSubtitle();
				if(clickListener != null) {
					clickListener.onClick(v);
				}
			}
		});
   }
   
   public void setUpEnabled(boolean enabled) {
      upButton.setEnabled(enabled);
   }

}
