/*
 * Shows the receipts that ClosingPrerequisitesLockingFragment.loadUnlockedReceipts returns before
 * a closing run, puts their count into the warning text and reports the user's choice as result
 * 1002 (left) or 1001 (right). The list is rebuilt on every resume and again whenever a service
 * sync finishes successfully. The sync listener is registered in onResume and removed in onPause.
 * Once the list is empty the activity finishes with 1001 by itself.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import app.ui2.BaseActivity;

import daldafen.payment.ClosingPrerequisitesLockingFragment;
import daldafen.payment.ReceiptsLockingListAdapter;

public class ClosingPrerequisitesLockingActivity extends BaseActivity {
    private Button confirmButton;
    private TextView explanationTextView;
    private ListView receiptsListView;
    
    private ServiceSyncHelper.OnSyncFinishedListener syncListener=new ServiceSyncHelper.OnSyncFinishedListener() {
        @Override
        public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase syncStatus) {
            if(syncStatus==ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS){
                updateReceiptList();
            }
        }
    };


    private void updateReceiptList() {
        ReceiptsLockingListAdapter adapter = new ReceiptsLockingListAdapter(this);
        adapter.setReceipts(ClosingPrerequisitesLockingFragment.loadUnlockedReceipts());
        receiptsListView.setAdapter(adapter);
        int count = adapter.getCount();

        // The $1 placeholder in the warning takes the count, so 3 receipts put the number 3 into
        // the text.
        explanationTextView.setText(getString(R.string.txt_closingLockingWarningTitle).replace("$1", Integer.toString(count)));
        // With no receipts left the step confirms itself; otherwise the right button is hidden and
        // cannot be pressed while receipts remain.
        if (count == 0) {
            onRightBtnClick(null);
        } else {
            confirmButton.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closing_run_step_prereq_locking);

        confirmButton = findViewById(R.id.rightButton);
        explanationTextView = findViewById(R.id.explanationTextView);
        receiptsListView = findViewById(R.id.receiptsListView);
    }

    public void onLeftBtnClick(View view) {
        Intent i = new Intent();
        this.setResult(1002, i);
        finish();
    }

    public void onRightBtnClick(View view) {
        Intent i = new Intent();
        this.setResult(1001, i);
        finish();
    }


    @Override
    protected void onPause() {
        super.onPause();
        ServiceSyncHelper.removeOnSyncFinishedListener(this, syncListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateReceiptList();
        ServiceSyncHelper.setOnSyncFinishedListener(this, syncListener);
    }

}
