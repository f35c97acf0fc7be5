/*
 * Lets the user browse folders and pick one. Clicking a list entry moves into that entry, the up
 * button moves to the parent, and the path label or close button confirms. Cancel restores the
 * directory given to setPath. Every step changes selectedDirectory and then calls updateScreen,
 * which passes the new path to the list adapter and the path label and shows the empty message
 * when the list has no rows. The caller reads the result through getSelectedPath once the dialog
 * is dismissed.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import java.io.File;

import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;

public class DirectoryChooserDialog extends ImmersiveDialog
{
    private final ListView listView;
    private final TextView pathTextView, emptyTextView;
    /**
     * Null means nothing is selected. It is shown as an empty path label and returned as "".
     */
    private File selectedDirectory = null;
    /**
     * Set only by setPath. Cancel copies it back so the caller sees the starting directory again.
     */
    private File initialDirectory = null;

    public DirectoryChooserDialog(Context context)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_directory_selection_dialog);

        pathTextView = findViewById(R.id.directoryPathTextView);
        emptyTextView = findViewById(R.id.emptyDirectoryTextView);
        listView = findViewById(R.id.directoryListView);
        ButtonWithScaledImage upBtn = findViewById(R.id.directoryUpBtn);
        ButtonWithScaledImage closeBtn = findViewById(R.id.closeButton);
        ButtonWithScaledImage cancelBtn = findViewById(R.id.cancelButton);

        listView.setAdapter(new DirectoryListAdapter(getContext()));
        listView.setOnItemClickListener((parent, view, position, id)->onItemClick(parent, view, position, id));
        upBtn.setOnClickListener(v -> onUpClick(v));
        closeBtn.setOnClickListener(v -> onCloseClick(v));
        cancelBtn.setOnClickListener(v -> onCancelClick(v));
        pathTextView.setOnClickListener(v -> onPathClick(v));
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter's items are File objects. The list jumps to the top because its contents are
        // replaced by the clicked directory.
        selectedDirectory = (File) listView.getAdapter().getItem(position);
        listView.smoothScrollToPosition(0);
        updateScreen();
    }

    private void onUpClick(View v)
    {
        if (selectedDirectory != null)
        {
            selectedDirectory = selectedDirectory.getParentFile();
            // Example: from /storage the parent is "/", so the selection becomes null. When the
            // selection is already null, up only refreshes the screen.
            if (selectedDirectory != null && "/".equals(selectedDirectory.getAbsolutePath()))
            {// the root path counts as no selection
                selectedDirectory = null;
            }
        }
        updateScreen();
    }

    private void onCloseClick(View v)
    {
        confirmSelection();
    }

    private void onCancelClick(View v)
    {
        // If setPath was never called, this is null and getSelectedPath then returns "".
        selectedDirectory = initialDirectory;
        dismiss();
    }

    private void onPathClick(View v)
    {
        confirmSelection();
    }

    private void confirmSelection()
    {
        String path = getSelectedPath();
        // An empty path means no selection, so the dialog stays open and shows a toast instead of
        // closing.
        if(path.length() == 0)
        {
            ToastHelper.showMessage(getContext(), R.string.txt_directoryPleaseSelect);
        }
        else
        {
            dismiss();
        }
    }

    private void updateScreen()
    {
        // With no selection, the adapter gets an empty path.
        if(selectedDirectory == null)
        {
            ((DirectoryListAdapter) listView.getAdapter()).setDirectory("");
            pathTextView.setText("");
        }
        else
        {
            ((DirectoryListAdapter) listView.getAdapter()).setDirectory(selectedDirectory.getAbsolutePath());
            pathTextView.setText(selectedDirectory.getAbsolutePath());
        }
        // The count is read only after the adapter has been given the new path.
        if(listView.getCount() == 0)
        {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    public String getSelectedPath()
    {
        return selectedDirectory == null? "" : selectedDirectory.getAbsolutePath();
    }

    public void setPath(String path)
    {
        // Both fields point to the same File, so cancelling returns exactly to this path.
        this.initialDirectory = selectedDirectory = new File(path);
        updateScreen();
    }
}
