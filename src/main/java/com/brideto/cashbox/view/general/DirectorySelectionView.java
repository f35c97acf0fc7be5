/*
 * Shows a directory path as the text of a labelled selection button. Tapping it opens a directory
 * chooser preset to the current path. Closing the chooser writes the chosen path back, marks the
 * value as changed and notifies the inherited selection listener with null.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import app.dialogs.DirectoryChooserDialog;

public class DirectorySelectionView extends SelectionButtonWithLabel {

  private Context context;
  private boolean valueChanged = false;

  public DirectorySelectionView(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.context = context;
    readAttributes(attrs);
    initView();
  }

  private void readAttributes(AttributeSet attrs) {
    // no special attributes
  }

  private void initView() {
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        final DirectoryChooserDialog chooser = new DirectoryChooserDialog(context);
        // The clicked view is this view itself, so the chooser starts at the path currently shown.
        chooser.setPath(((DirectorySelectionView)view).getPath(false));
        chooser.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            // Any dismissal counts as a change, whatever the chooser returns.
            valueChanged = true;
            setPath(chooser.getSelectedPath(), false);
            if (selectionListener != null) {
              selectionListener.onSelectionChanged(null);
            }
          }
        });
        chooser.show();
      }
    });
  }

  /**
   * With setAsOriginal true the new path becomes the baseline, and isSelectionPending reports
   * false until the chooser is closed again.
   */
  public void setPath(String selectedPath, boolean setAsOriginal) {
    setText(selectedPath);
    if (setAsOriginal) valueChanged = false;
  }

  @Override
  public boolean isSelectionPending() {
    return valueChanged;
  }

  public String getPath(boolean setAsOriginal) {
    if (setAsOriginal) valueChanged = false;
    return getText().toString();
  }
}
