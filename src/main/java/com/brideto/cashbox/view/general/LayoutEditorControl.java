/*
 * Builds a control panel of six auto-repeat buttons and one close button. Each button calls one
 * method of a single EditorListener: up, down, left and right moves, a bigger and a smaller font,
 * and close. The listener must be set through setOnBtnClickListener before the buttons are used,
 * because the handlers call it without checking for null. In the layout editor preview, the layout
 * is inflated but no handlers are wired.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonAutoRepeat;

/**
 * View zum Steuern eines Layout-Editors
 * 
 */
public class LayoutEditorControl extends LinearLayout {
  Context context;
  /**
   * Receives every button event. It is null until setOnBtnClickListener is called.
   */
  EditorListener listener;
  

  /**
   * The move and font callbacks can fire repeatedly while a button is held. onCloseClick fires
   * once per tap.
   */
  public interface EditorListener {
    public void onMoveUp();
    public void onMoveDown(); 
    public void onMoveLeft();
    public void onMoveRight();
    public void onFontBigger();
    public void onFontSmaller();
    public void onCloseClick();
  }

  /**
   * erzeugt eine neue View
   * 
   * @param context der Kontext
   * @param attrs die Attribute
   */
  public LayoutEditorControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    setupListeners();
  }
  
  private void setupListeners() {
    // A non-null root attaches the inflated children to this layout.
    LayoutInflater.from(this.context).inflate(R.layout.fragment_layouteditor_control, this);
    
    // isInEditMode is true in the IDE layout preview, so handlers are wired only when the app is
    // actually running.
    if( !isInEditMode() ) {
      ButtonAutoRepeat moveUpBtn = this.findViewById(R.id.moveUpBtn);
      moveUpBtn.setOnAutoRepeatClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onMoveUp();
        }
      });
      ButtonAutoRepeat moveDownBtn = this.findViewById(R.id.moveDownBtn);
      moveDownBtn.setOnAutoRepeatClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onMoveDown();
        }
      });
      ButtonAutoRepeat leftBtn = this.findViewById(R.id.leftBtn);
      leftBtn.setOnAutoRepeatClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onMoveLeft();
        }
      });
      ButtonAutoRepeat rightBtn = this.findViewById(R.id.rightBtn);
      rightBtn.setOnAutoRepeatClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onMoveRight();
        }
      });
      ButtonAutoRepeat fontBiggerBtn = this.findViewById(R.id.fontBiggerBtn);
      fontBiggerBtn.setOnAutoRepeatClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onFontBigger();
        }
      });
      ButtonAutoRepeat fontSmallerBtn = this.findViewById(R.id.fontSmallerBtn);
      fontSmallerBtn.setOnAutoRepeatClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onFontSmaller();
        }
      });

      // Close is a plain View with an ordinary click listener, so it has no auto-repeat.
      View closeBtn = this.findViewById(R.id.closeBtn);
      closeBtn.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onCloseClick();
        }
      });
    }
    
  }
  
  /**
   * Replaces any earlier listener, since only one listener is kept.
   */
  public void setOnBtnClickListener(EditorListener listener) {
    this.listener = listener;
  }

  
}
