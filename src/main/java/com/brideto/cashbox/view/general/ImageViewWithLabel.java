/*
 * Provides a form field that shows a label, an image, the image path with its pixel size, and an
 * optional warning. Clicking anywhere on the field opens an AssetImageSelectionDialog preset with
 * the current path. When the dialog is dismissed with a different selection, that image is loaded
 * and imageChanged is set. imageChanged works as a dirty flag: callers clear it through
 * consumeImagePath(true) or loadImage with initialize true. The constructor reads the styled
 * attributes before inflating the layout, because the label, the size limits and the help text are
 * applied right after.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.dialogs.AssetImageSelectionDialog;
import app.devices.printing.ContextManager;
import app.styleables.StyleableIds;
import app.ui2.HtmlDialogs;
import app.ui2.UiUtils;
import app.util.ImageHelper;

public class ImageViewWithLabel extends LinearLayout {
  private String imagePath = null;
  private CharSequence helpText = "";
  private String labelText = "";
  /**
   * A limit of 0 disables the size warning.
   */
  private int sizeWarningLimit = 0;
  private final ImageView imageView;
  private final TextView imageInfoText;
  private final TextView imageWarningText;
  private final AssetImageSelectionDialog imageChooser;
  private int maxHeight = 50;
  /**
   * loadAttributes replaces these defaults. When an attribute is absent, the value is
   * WRAP_CONTENT, which is negative, so the later checks for positive values skip setting a
   * maximum.
   */
  private int maxWidth = 50;
  private boolean imageChanged = false;

  public ImageViewWithLabel(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private void loadAttributes(AttributeSet attrs) {
    // Values are read by index into StyleableIds.IMAGE_VIEW_WITH_LABEL, so each index must match
    // that array's order.
    TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.IMAGE_VIEW_WITH_LABEL);
    labelText = a.getString(2);
    helpText = a.getText(0);
    maxHeight = a.getDimensionPixelSize(3, ViewGroup.LayoutParams.WRAP_CONTENT);
    maxWidth = a.getDimensionPixelSize(4, ViewGroup.LayoutParams.WRAP_CONTENT);
    sizeWarningLimit = a.getInt(1, 0);
    // recycle is required before the TypedArray goes out of scope.
    a.recycle();
  }


  private void onHelpClick(View view) {
    HtmlDialogs.showHtmlDialog(getContext(), helpText);
  }

  private void onChooserDismissed(DialogInterface dialogInterface) {
    // Compares through getImagePath, so the check itself leaves imageChanged untouched. It expects
    // getSelectedImage to return a non-null value. The new image always loads at 100x100, whatever
    // maxWidth and maxHeight are.
    if (!imageChooser.getSelectedImage().equals(this.getImagePath())) {
      this.setImagePath(imageChooser.getSelectedImage(), 100, 100);
      imageChanged = true;
    }
  }

  private void onImageClick(View view) {
    // Presets the dialog with the current path so it opens on the existing choice.
    imageChooser.setSelectedImage(imagePath);
    imageChooser.show();
  }

  /**
   * Übergibt dem Auswahldialog einen Asset-Pfad und das zugehörige Bild.
   *
   * @param selectedImagePathName der Pfad
   * @param selectedImage         das Bild
   */
  public void setStartPaths(String selectedImagePathName, String selectedImage) {
    imageChooser.addAssetImage(selectedImagePathName, selectedImage);
  }


  /**
   * lädt die Liste der Gallerieinträge des Choosers neu.
   */
  public void reloadChooser() {
    imageChooser.addGalleryEntry();
  }

  /**
   * Returns the path. With clear set to true it also marks the value as seen, so a caller can read
   * and acknowledge a change in one call.
   */
  public String consumeImagePath(boolean clear) {
    if (clear) {
      this.imageChanged = false;
    }
    return this.imagePath;
  }

  /**
   * @return the image drawable
   */

  public Drawable getImageDrawable() {
    return this.imageView.getDrawable();
  }

  /**
   * @return the image path
   */
  public String getImagePath() {
    // Passes false so that reading the path does not reset the change flag.
    return consumeImagePath(false);
  }

  public boolean isImageChanged() {
    return this.imageChanged;
  }

  /**
   * Shows the image and the correlated image path.
   *
   * @param image     the image to show
   * @param imagePath the image path
   */
  public void showImage(Bitmap image, String imagePath) {
    // ImageView / Bild
    if (imagePath == null) {
      // A null path is treated as empty, so the info text shows no path and no missing-file
      // warning appears.
      imagePath = "";
    }
    if (image != null) {
      this.imageView.setImageBitmap(image);
    }
    else {
      this.imageView.setImageDrawable(null);
    }

    // Grafikinformation
    int sX = 0;
    int sY = 0;
    if (image != null) {
      sX = image.getWidth();
      sY = image.getHeight();
    }
    // Size is appended only when both dimensions are positive, for example "logo.png (120 x 80
    // px)".
    String imageText = "" + imagePath + ((sX > 0 && sY > 0) ? " (" + sX + " x " + sY + " px)" : "");
    this.imageInfoText.setText(imageText);

    // Warnungen
    if (image == null && imagePath.length() > 0) {
      String msg = ContextManager.getString(R.string.lbl_fileNotFound);
      // "$1" in the resource string is replaced by the path.
      msg = msg.replace("$1", "" + imagePath);
      this.imageWarningText.setText(msg);
      this.imageWarningText.setVisibility(VISIBLE);
    }
    else if (sizeWarningLimit > 0 && (sizeWarningLimit < sX || sizeWarningLimit < sY)) {
      String msg = ContextManager.getString(R.string.txt_imageSizeWarning);
      msg = msg.replace("$1", "" + sizeWarningLimit);
      this.imageWarningText.setText(msg);
      this.imageWarningText.setVisibility(VISIBLE);
    }
    else {
      this.imageWarningText.setVisibility(GONE);
    }
  }

  /**
   * @param imagePathOrDataItemName der Pfad zum Bild
   * @param width                   die Breite
   * @param height                  die Höhe
   */
  public void setImagePath(String imagePathOrDataItemName, int width, int height) {
    loadImage(imagePathOrDataItemName, width, height, false);
  }

  /**
   * With initialize true, the loaded image becomes the unchanged baseline. setImagePath passes
   * false, so the flag keeps its current value.
   */
  public void loadImage(String imagePathOrDataItemName, int width, int height, boolean initialize) {
    if (initialize) {
      this.imageChanged = false;
    }
    // The path is stored even if loading fails, which lets showImage report the file as missing.
    this.imagePath = imagePathOrDataItemName;
    this.showImage(ImageHelper.loadImage(getContext(), imagePathOrDataItemName, width, height), imagePathOrDataItemName);
  }

  @Override
  public void setBackgroundColor(int color) {
    // Colors only the inner ImageView, not this layout.
    imageView.setBackgroundColor(color);
    // Without a drawable, the ImageView gets maxWidth x maxHeight as its layout size so the
    // colored area stays visible.
    if (imageView.getDrawable() == null) {
      ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
      layoutParams.height = maxHeight;
      layoutParams.width = maxWidth;
      imageView.setLayoutParams(layoutParams);
    }
  }


  public void setColumnWidthDp(int width) {
    this.imageChooser.setIconSize(width);
  }

  public void setCropImages(boolean cropImages) {
    this.imageChooser.setShowLabels(cropImages);
  }

  public ImageViewWithLabel(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
  }

  /**
   * Loads the attributes first, because the label text, the size limits and the help text are used
   * below. The local labelText is the label TextView, while this.labelText is the attribute
   * string.
   */
  public ImageViewWithLabel(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);


    // Alle Attribute Laden
    loadAttributes(attrs);

    // Layout Kram
    this.setOrientation(LinearLayout.VERTICAL);
    // Inflates the children directly into this LinearLayout.
    LayoutInflater.from(context).inflate(R.layout.fragment_imageview_with_label, this, true);

    final ImageView imageView = findViewById(R.id.imageView);
    final TextView imageInfoText = findViewById(R.id.imageInfoText);
    final TextView imageWarningText = findViewById(R.id.imageWarningText);
    final TextView labelText = findViewById(R.id.labelTextView);
    final View helpImageView = findViewById(R.id.helpImageView);

    // Steuerelemente merken
    this.imageView = imageView;
    this.imageInfoText = imageInfoText;
    this.imageWarningText = imageWarningText;

    // Dimensionen
    int minimumHeight = UiUtils.getThemeDimensionPixelSize(context, R.attr.fieldMinimumHeight);
    this.setMinimumHeight(minimumHeight);
    labelText.setText(this.labelText);
    imageView.setImageBitmap(null);

    if (maxHeight > 0) {
      imageView.setMaxHeight(maxHeight);
    }
    if (maxWidth > 0) {
      imageView.setMaxWidth(maxWidth);
      imageInfoText.setMaxWidth(maxWidth);
      imageWarningText.setMaxWidth(maxWidth);
    }

    // OnClick zum Hilfemodus wechseln
    if (this.helpText != null && this.helpText.length() > 0) {
      helpImageView.setVisibility(View.VISIBLE);
      helpImageView.setOnClickListener(this::onHelpClick);
    }
    else {
      helpImageView.setVisibility(View.GONE);
    }

    this.setBackgroundResource(R.drawable.background_border_clickable);
    // One dialog is created per field and reused on every click. It is assigned last, and the
    // click handlers use it.
    this.imageChooser = new AssetImageSelectionDialog(getContext());
    this.imageChooser.setIconSize(100);
    this.imageChooser.setShowLabels(false);
    this.imageChooser.setOnDismissListener(this::onChooserDismissed);
    this.setOnClickListener(this::onImageClick);

  }
}
