/*
 * A picker dialog in which the user chooses an image from one of several directory tabs. Each tab
 * is either a packaged-asset folder or one gallery folder whose path the user can edit. The caller
 * builds the dialog, adds entries with addAssetImage or addGalleryEntry, may set the icon size and
 * labels, then calls show. show runs updateViews, which picks the current tab and rebuilds both
 * grid adapters. The dialog closes on an icon tap, the close button or the remove button, after
 * which getSelectedImage returns the outcome. The static lastSelectedPath carries the chosen tab
 * over to later dialogs.
 */
package app.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.model.Setting;

import java.util.ArrayList;
import java.util.List;

import app.ui2.ImmersiveDialog;

import app.devices.printing.ContextManager;

public class AssetImageSelectionDialog extends ImmersiveDialog {
    /**
     * One directory tab. path holds an asset URL for asset tabs; for the gallery tab it holds a
     * directory that follows the directory selector's text.
     */
    static class AssetEntry {
        String label = "";
        String path = "";
        boolean isGallery = false;

        AssetEntry() {
        }
    }

    /**
     * Static, so every instance shares it. An entry added later whose final path equals it becomes
     * current, which reopens the tab tapped last time.
     */
    private static String lastSelectedPath = "";
    private List directories = new ArrayList();
    private GridView directoryGrid;
    private DirectorySelectionView directorySelector;
    private GridView iconGrid;
    private ButtonWithScaledImage closeButton;
    private ButtonWithScaledImage removeButton;
    private Context context;
    /**
     * Treated as pixels. The default of 50 is used unconverted unless setIconSize turns a dp value
     * into pixels.
     */
    private int iconSize = 50;
    private boolean showLabels = false;
    /**
     * The dialog's result. Remove leaves "", an icon tap leaves that icon's path, and close keeps
     * whatever setSelectedImage stored.
     */
    private String selectedImage = "";
    private AssetEntry currentEntry = null;

    public AssetImageSelectionDialog(Context context) {
        super(context);
        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_assetimage_selection);

        directoryGrid = findViewById(R.id.directoryGridView);
        directorySelector = findViewById(R.id.directorySelector);
        iconGrid = findViewById(R.id.iconGridView);
        closeButton = findViewById(R.id.closeBtn);
        removeButton = findViewById(R.id.removeBtn);

        directoryGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int pos, long id) {
                // Stores both the entry and its path in the static field before rebuilding, so the
                // chosen tab is highlighted and remembered.
                currentEntry = (AssetEntry)directories.get(pos);
                lastSelectedPath = ((AssetEntry)directories.get(pos)).path;
                updateViews();
            }
        });

        iconGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                AssetImageGridAdapter adapter = (AssetImageGridAdapter)parent.getAdapter();
                // updateViews creates a new adapter on every rebuild, so the path is read from the
                // adapter that is attached right now.
                selectedImage = adapter.getPath(position);
                AssetImageSelectionDialog.this.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AssetImageSelectionDialog.this.dismiss();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedImage = "";
                AssetImageSelectionDialog.this.dismiss();
            }
        });

        directorySelector.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the gallery tab follows the typed path. Storing it in the setting lets the
                // next addGalleryEntry start from the same folder.
                if(currentEntry != null && currentEntry.isGallery) {
                    currentEntry.path = directorySelector.getPath(false);
                    Setting.SELECTED_IMAGE_DIR.setValue(directorySelector.getPath(false));
                }
                // Runs for every entry, so any text change reloads the icons of the current tab.
                updateViews();
            }
        });
    }

    private void updateViews() {
        if(currentEntry != null && currentEntry.isGallery) {
            directorySelector.setVisibility(View.VISIBLE);
        } else {
            directorySelector.setVisibility(View.GONE);
        }

        // With no entries, both grids are hidden and no adapter is built.
        if(directories.size() == 0) {
            directoryGrid.setVisibility(View.GONE);
            iconGrid.setVisibility(View.GONE);
            return;
        } else if(directories.size() == 1) {
            directoryGrid.setVisibility(View.GONE);
            // With a single entry the tab strip is hidden and that entry is forced current,
            // overriding any match made through lastSelectedPath.
            currentEntry = (AssetEntry)directories.get(0);
        } else {
            // With several entries, a missing choice falls back to the first. A new
            // EntryButtonAdapter is built each time so that the highlight follows currentEntry.
            if(currentEntry == null) {
                currentEntry = (AssetEntry)directories.get(0);
            }
            directoryGrid.setVisibility(View.VISIBLE);
            directoryGrid.setAdapter(new EntryButtonAdapter(context, directories, currentEntry));
        }

        AssetImageGridAdapter iconAdapter = new AssetImageGridAdapter(context, currentEntry != null ? currentEntry.path : "", iconSize, showLabels);
        iconGrid.setAdapter(iconAdapter);
        iconGrid.setColumnWidth(iconSize);
    }

    public void addAssetImage(String path, String label) {
        if(path == null) {
            return;
        }
        if(!path.startsWith("file:///android_asset/")) {
            path = "file:///android_asset/" + path;
        }
        // A null label shows the full prefixed path instead.
        if(label == null) label = path;

        AssetEntry entry = new AssetEntry();
        entry.label = label;
        entry.path = path;
        directories.add(entry);
        if(lastSelectedPath.equals(entry.path)) {
            currentEntry = entry;
        }
    }

    public void addGalleryEntry() {
        AssetEntry entry = new AssetEntry();
        entry.label = ContextManager.getString(R.string.lbl_chooseImageGallery);
        // The gallery tab starts from the last persisted folder and is matched against
        // lastSelectedPath by that value.
        entry.path = Setting.SELECTED_IMAGE_DIR.getValue();
        entry.isGallery = true;
        directories.add(entry);
        directorySelector.setText(entry.path);

        if(lastSelectedPath.equals(entry.path)) {
            currentEntry = entry;
        }
    }

    public String getSelectedImage() {
        return selectedImage;
    }

    public void setIconSize(int iconSize) {
        // Converts dp to pixels with the screen density, e.g. 50 at density 2.0 gives 100 px,
        // which also becomes the icon grid's column width.
        this.iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                iconSize, context.getResources().getDisplayMetrics());
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void setSelectedImage(String selected) {
        this.selectedImage = selected;
    }

    @Override
    public void show() {
        // The grids are filled before the window appears, so entries added since construction are
        // shown.
        updateViews();
        super.show();
    }
}
