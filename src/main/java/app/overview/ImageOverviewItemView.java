/*
 * Overview item that shows only a picture loaded from a path, plus an optional grey highlight
 * background whose opacity follows a transparency percentage. The setters only store state;
 * nothing on screen changes until refresh loads the image and applies visibility and background.
 * Text size is ignored, and the item reports itself as not selectable.
 */
package app.overview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brideto.cashbox.samposone.R;

import app.ui2.UiUtils;
import app.util.ImageHelper;

public class ImageOverviewItemView extends OverviewItemView {
    private boolean highlighted = false;
    private boolean imageVisible = false;
    private String imagePath = "";
    private int transparency = 0;
    private ImageView imageView;

    public ImageOverviewItemView(Context context) {
        super(context);
        this.setupImageView();
    }

    /**
     * The child is added first so that the parent RelativeLayout supplies its own LayoutParams
     * type. Those params are then pinned to all four parent edges, and with FIT_XY the picture
     * stretches to fill the item.
     */
    private void setupImageView() {
        this.imageView = new ImageView(this.getContext());
        this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        super.addView(this.imageView);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.imageView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.imageView.setLayoutParams(params);
    }

    @Override
    public void refresh() {
        if (imageVisible) {
            // The image is loaded again from the path on every refresh rather than kept in this
            // view.
            imageView.setImageBitmap(ImageHelper.loadImage(this.getContext(), this.imagePath, -1, -1));
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        if (highlighted) {
            this.setBackgroundColor(UiUtils.getColor(this.getContext(), R.color.my_grey_medium));
            // Transparency acts as a percentage: 0 gives alpha 255 (opaque), 50 gives 127 after
            // 127.5 is truncated, and 100 gives alpha 0.
            getBackground().setAlpha((int)(255.0D - (this.transparency * 2.55D)));
        } else {
            this.setBackground(null);
        }
    }

    @Override
    public void setHighlighted(boolean pHighlighted) {
        this.highlighted = pHighlighted;
    }

    @Override
    public void setImageVisible(boolean pImageVisible) {
        this.imageVisible = pImageVisible;
    }

    @Override
    public void setTextSizeSp(float pFontSize) {
        // nothing to do
    }

    @Override
    public float getTextSizeSp() {
        return 0;
    }

    @Override
    public int getTransparency() {
        return transparency;
    }

    @Override
    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }

    @Override
    public boolean isHighlighted() {
        return this.highlighted;
    }

    @Override
    public boolean isImageVisible() {
        return this.imageVisible;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public void removeFromParent() {
        ViewGroup parent = (ViewGroup) this.getParent();
        parent.removeView(this);
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public String getTypeName() {
        return "img";
    }
}
