/*
 * A list adapter that shows the entries of one filesystem directory, as given by
 * FileHelper.listDirectoryEntries. Directory rows are drawn in the active theme colour and can be
 * clicked; file rows are drawn in the inactive colour and are disabled. setDirectory reloads the
 * list and notifies the view. getView colours each row through spans, using the two colour spans
 * made once in the constructor.
 */
package app.dialogs;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.util.FileHelper;
import app.ui2.UiUtils;

import java.io.File;
import java.util.List;

public class DirectoryListAdapter extends BaseAdapter {
    private List entries;
    /**
     * Active text colour for directory names. fileSpan uses the inactive colour for files and for
     * the parent prefix of top-level paths.
     */
    private final ForegroundColorSpan folderSpan;
    private final ForegroundColorSpan fileSpan;
    private String currentPath = "";

    public DirectoryListAdapter(Context context){
        folderSpan = new ForegroundColorSpan(UiUtils.getThemeColor(context, R.attr.controlTextColor));
        fileSpan = new ForegroundColorSpan(UiUtils.getThemeColor(context, R.attr.controlTextColorInactive));

        // Loads the empty path at once, so the list shows that listing before any directory is
        // chosen.
        setDirectory("");
   }

   public void setDirectory(String path) {
        // "/" is stored as "", so the root and the empty path produce the same listing and the
        // same full-path display.
        if("/".equals(path)) {
            currentPath = "";
        } else {
            currentPath = path;
        }
        entries = FileHelper.listDirectoryEntries(currentPath, true);
        notifyDataSetChanged();
   }

    @Override
    public int getCount() {
        if(entries == null) {
            return 0;
        } else {
            return entries.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if(entries == null) {
            return -1;
        } else {
            return entries.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only directories are enabled, so an AdapterView delivers no item clicks for file rows or
        // null entries.
        File file = (File)entries.get(position);
        if(file != null) {
            return file.isDirectory();
        } else {
            return false;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView listItem = view == null ? (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_directory_item, parent, false) : (TextView) view;
        File file = (File)entries.get(position);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        if(file != null) {
            if(file.isDirectory()) {
                // At the top level the full path is shown, with the parent part dimmed. For
                // example "/storage/emulated/0" has length 19 and name "0", so divIdx is 18:
                // characters 0–18 get fileSpan and 18–19 get folderSpan.
                if(currentPath == null || currentPath.length() == 0) {
                    stringBuilder.append(file.getAbsolutePath());
                } else {
                    stringBuilder.append(file.getName());
                }
                // Inside a directory only the name is appended, so divIdx is 0, no dimmed prefix
                // is set and the whole name takes the folder colour.
                int divIdx = stringBuilder.length() - file.getName().length();
                if(divIdx > 0) {
                    stringBuilder.setSpan(fileSpan, 0, divIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if(stringBuilder.length() - divIdx > 0) {
                    stringBuilder.setSpan(folderSpan, divIdx, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                stringBuilder.append(file.getName());
                int appendLength = stringBuilder.length();
                // The guard skips setSpan for an empty name.
                if(appendLength > 0) {
                    stringBuilder.setSpan(fileSpan, 0, appendLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        listItem.setText(stringBuilder);
        return listItem;
    }
}
