/*
 * Shows one text field for a memo and pushes every edit straight to the hosting activity.
 * onCreateView inflates the layout and looks up the field, then onViewCreated attaches a watcher
 * and fills the text from the fragment arguments. Because the watcher is attached before the text
 * is set, filling in the first value already sends it to the host. Each change goes through
 * updateMemo to returnResult, which hands the full current text to the activity.
 */
package daldafen.payment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;

import app.core.AppLog;

public class DaldaFenMemoFragment extends Fragment {

    /**
     * Set in onCreateView and used in onViewCreated, so it relies on the platform calling those
     * two in that order.
     */
    private EditText memoInput;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_closing_run_step_memotext, container, false);
        memoInput = view.findViewById(R.id.memoTextInput);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        memoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final  int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Sends the whole field content rather than only the changed range, so the host
                // always holds the latest full memo.
                updateMemo(DaldaFenMemoFragment.this, s.toString());
            }
        });

        final Bundle args = getArguments();
        // The arguments must be set before the view is created; a missing key gives an empty memo.
        memoInput.setText(args.getString("DaldaFenMemoFragment.displayText", ""));
    }

    /**
     * Static entry point used by the watcher; it only forwards to the given fragment's
     * returnResult.
     */
    static void updateMemo(final DaldaFenMemoFragment fragment, final String text) {
        fragment.returnResult(text);
    }

    /**
     * Only a DaldaFenCreateActivity receives the memo; under any other host it is logged and
     * dropped.
     */
    private void returnResult(final String memo){
        final Activity activity = getActivity();
        if (activity instanceof DaldaFenCreateActivity) {
            ((DaldaFenCreateActivity)activity).setMemo(memo);
        } else {
            AppLog.errorTagged("Speedy", "DaldaFenMemoFragment.returnResult: parent activity is not of type DaldaFenStepBaseActivity!");
        }
    }
}
