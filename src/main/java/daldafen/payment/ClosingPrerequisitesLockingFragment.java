/*
 * Shows the receipts that are not yet closed and whose lock has not been granted, and tells the
 * wizard activity whether this step is finished. Each resume reloads the list and registers a sync
 * listener, which is removed again on pause. Every successful sync reloads the list. An empty list
 * reports the step as finished; any remaining receipt reports it as not finished, and the receipts
 * are listed with their count in the explanation text.
 */
package daldafen.payment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;

import app.core.AppLog;
import app.model.LockManager;
import app.model.Receipt;

import java.util.Iterator;
import java.util.List;

/**
 * Step of the closing run wizard that lists receipts without a granted lock and refreshes
 * the list when a sync has finished.
 *
 */
public class ClosingPrerequisitesLockingFragment extends Fragment {
    private TextView explanationView;
    private ListView receiptsListView;

    /**
     * Kept in one final field so the same instance is passed to both the register and the remove
     * call.
     */
    private final ServiceSyncHelper.OnSyncFinishedListener lockListener = (ServiceSyncHelper.SyncPhase finishedSyncPhase) -> {
        onSyncEvent(finishedSyncPhase);
    };

    /**
     * load the receipts that are relevant for the current closing run
     * @return list of receipts
     */
    public static List loadUnlockedReceipts() {
        // The returned list is the one from findByClosingStatus, filtered in place through the
        // iterator, which avoids a ConcurrentModificationException during removal.
        List receipts = Receipt.findByClosingStatus(false);
        Iterator it = receipts.iterator();
        while(it.hasNext()) {
            Receipt receipt = (Receipt) it.next();
            if(receipt.getChangeInfo() == LockManager.LockResult.LOCK_GRANTED) {
                it.remove();
            }
        }
        return receipts;
    }

    private void onSyncEvent(ServiceSyncHelper.SyncPhase finishedSyncPhase) {

        // Other sync phases, including failures, leave the list as it is.
        if( finishedSyncPhase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
            refreshReceiptList();
        }
    }

    private void returnResult(boolean status) {
        Activity activity = getActivity();
        if (activity instanceof DaldaFenCreateActivity) {
            final DaldaFenCreateActivity daldaFenCreateActivity = (DaldaFenCreateActivity) activity;
            daldaFenCreateActivity.setFinished(status);
        } else {
            AppLog.errorTagged("Speedy", "ClosingPrerequisitesLockingFragment.returnResult: parent activity is not of type DaldaFenStepBaseActivity!");
        }
    }

    /**
     * Builds a new adapter on every refresh; receipts has at least one entry in the else branch,
     * so the count shown there is never zero.
     */
    private void refreshReceiptList() {
        List receipts = loadUnlockedReceipts();
        if(receipts.size() == 0) {
            returnResult(true);

        } else {
            ReceiptsLockingListAdapter receiptsListAdapter = new ReceiptsLockingListAdapter(getActivity());
            receiptsListAdapter.setReceipts(receipts);
            receiptsListView.setAdapter(receiptsListAdapter);

            int unLockedCount = receiptsListAdapter.getCount();
            explanationView.setText(getString(R.string.txt_closingLockingWarningTitle).replace("$1", Integer.toString(unLockedCount)));
            returnResult(false);
        }
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_closing_run_step_prereq_locking, container, false);

        explanationView = (TextView) view.findViewById(R.id.explanationTextView);
        // Shows a count of 0 until the first refresh in onResume replaces it.
        explanationView.setText(getString(R.string.txt_closingLockingWarningTitle).replace("$1", Integer.toString(0)));
        receiptsListView = (ListView) view.findViewById(R.id.receiptsListView);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        ServiceSyncHelper.removeOnSyncFinishedListener(getActivity(), lockListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing before registering keeps the list current even if no sync finishes while the
        // fragment is visible.
        refreshReceiptList();
        ServiceSyncHelper.setOnSyncFinishedListener(getActivity(), lockListener);
    }
}
