/*
 * Builds a flat list of image paths from a comma-separated list of locations and serves them to a
 * grid as fixed-height thumbnails. A location with the android_asset URL prefix is listed through
 * the AssetManager; any other location is read as a filesystem folder through FileHelper. The path
 * list is built once in the constructor and never changes afterwards. getView loads each bitmap on
 * demand at thumbSize and picks the scale type from the loaded bitmap's size.
 */
package app.dialogs;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;

import app.util.FileHelper;
import app.util.ImageHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AssetImageGridAdapter extends BaseAdapter
{
    /**
     * Raw list of String paths indexed by grid position; asset entries keep the android_asset
     * prefix, while file entries are absolute paths.
     */
    private final List items = new ArrayList<>();
    private final int thumbSize;
    private final boolean cropToFill;


    public AssetImageGridAdapter(Context context, String assetsLocation, int thumbSize, boolean cropToFill) {
        this.thumbSize = thumbSize;
        this.cropToFill = cropToFill;

        try {
            String[] locations = assetsLocation.split(",");
            for (String location: locations) {
                if(!location.isEmpty()) {
                    if(location.startsWith("file:///android_asset/")) {
                        AssetManager assetManager = context.getAssets();
                        String[] items = assetManager.list(location.trim().substring("file:///android_asset/".length()));
                        if (items != null) {
                            for (String item : items) {
                                // only entries with a file extension, sub folders are skipped
                                if (item.indexOf('.') >= 0) {
                                    this.items.add(location + File.separator + item);
                                }
                            }
                        }
                    }
                    else {
                        // Every location without the asset prefix is treated as a filesystem
                        // folder; directories among the results are dropped.
                        for(File path: (List<File>) FileHelper.listImages(location)) {
                            if(!path.isDirectory()) {
                                this.items.add(path.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
        catch(IOException e) {
            // An IOException stops the scan of the remaining locations, but paths already
            // collected stay in the list.
            AppLog.errorTagged("Speedy", "AssetImageSelectionGridViewAdapter " + e.getClass() + " " + e.getMessage());
        }
    }


    public String getPath(int position) {
        return (String)items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled view is reused; only a missing one is inflated from the grid item layout.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            imageView = (ImageView) vi.inflate(R.layout.fragment_assetimageselection_griditem, parent, false);
        }
        else {
            imageView = (ImageView)convertView;
        }
        // Only the height is forced to thumbSize; the width comes from the grid column.
        imageView.getLayoutParams().height = thumbSize;

        try {
            Bitmap bitmap = ImageHelper.loadImage(parent.getContext(), getPath(position), thumbSize, thumbSize);
            imageView.setImageBitmap(bitmap);
            // Example with thumbSize 100: a 120x90 bitmap fails the height test and gets
            // CENTER_INSIDE, while a 120x100 bitmap is cropped to fill.
            if(cropToFill && bitmap != null &&
                    bitmap.getHeight() >= thumbSize && bitmap.getWidth() >= thumbSize) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }
        catch(Exception e) {
            // Clearing the bitmap keeps a recycled view from still showing the thumbnail of an
            // earlier position.
            imageView.setImageBitmap(null);
            AppLog.errorTagged("Speedy", "AssetImageSelectionGridViewAdapter:" + e.getClass() + " " + e.getMessage());
        }
        return imageView;
    }
}
