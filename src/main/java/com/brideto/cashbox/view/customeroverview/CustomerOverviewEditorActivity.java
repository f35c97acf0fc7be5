/*
 * Runs a full-screen editor for one customer group's graphical layout, with a display view in edit
 * mode and empty receipt statistics. The layout string starts from the group's stored display
 * settings on first start, or from the saved instance state after recreation. Save writes the
 * string back into the group and closes. Back and cancel both go through a confirmation dialog.
 * Jumping to the customer list keeps a snapshot of the layout and puts it back when that screen
 * returns.
 */
package com.brideto.cashbox.view.customeroverview;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.customers.CustomersActivity;

import app.dialogs.BaseThemedActivity;
import app.db.DbManager;
import app.model.Customer;
import app.model.CustomerGroup;
import app.ui2.ActionDialog;
import app.ui2.ActivityResultListener;

public class CustomerOverviewEditorActivity extends BaseThemedActivity {

    /**
     * Loaded in onCreate from an ID, taken from the intent on first start or from the saved state
     * after recreation.
     */
    private CustomerGroup customerGroup = null;
    /**
     * Zoom level in percent, starting at 100 and changing in steps of 5.
     */
    private int zoomPercentage = 100;

    private CustomerOverviewDisplayView displayView = null;
    private TextView titleView = null;
    private TextView zoomPercentageView = null;
    private View zoomInButton = null;
    private View zoomOutButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customergroup_edit_layout);

        displayView = findViewById(R.id.customerOverviewDisplay);
        titleView = findViewById(R.id.titleTextView);
        zoomPercentageView = findViewById(R.id.zoomPercentageTextView);
        zoomInButton = findViewById(R.id.zoomInBtn);
        zoomOutButton = findViewById(R.id.zoomOutBtn);

        // The zoom controls start hidden, so the zoom handlers below only do anything if these
        // views are shown again.
        zoomInButton.setVisibility(View.GONE);
        zoomOutButton.setVisibility(View.GONE);
        zoomPercentageView.setVisibility(View.GONE);

        // A saved state holds the unsaved layout string, so after recreation the editor keeps the
        // user's edits instead of reloading the stored settings.
        if(savedInstanceState == null) {
            customerGroup = CustomerGroup.findById(getIntent().getLongExtra("customerGroupID", -1));
            displayView.setLayoutData(customerGroup.getDisplaySettings());
        } else {
            customerGroup = CustomerGroup.findById(savedInstanceState.getLong("customerGroupID", -1));
            displayView.setLayoutData(savedInstanceState.getString("layoutData", ""));
        }

        displayView.setEditModeEnabled(true);
        // Empty statistics are passed in, so items are drawn without any receipt data while
        // editing.
        displayView.setCustomerData(customerGroup, CustomerReceiptStatistics.createEmpty());

        titleView.setText(getString(R.string.lbl_graphicalEditor) + " - " + customerGroup.getLabel());

        displayView.setOnItemClickedListener(new CustomerOverviewDisplayView.ItemClickListener() {
            @Override
            public void onCustomerSelected(Customer selectedCustomer) {
                // does nothing
            }

            // Takes a copy of the layout before opening the customer list and reapplies it on any
            // result for request 50, whatever the result code, so layout edits made so far are
            // restored on return.
            @Override
            public void onEditRequested() {
                final String layoutData = displayView.getLayoutData();

                Intent intent = new Intent(asBaseActivity(), CustomersActivity.class);
                intent.putExtra("customerGroupID", customerGroup.getId());
                startActivityForResult(intent, 50);

                setResultListener(new ActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        if(requestCode == 50) {
                            displayView.setLayoutData(layoutData);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both values are read back in the savedInstanceState branch of onCreate under the same
        // keys.
        outState.putLong("customerGroupID", customerGroup.getId());
        outState.putString("layoutData", displayView.getLayoutData());
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    /**
     * The editor finishes only if the dialog closes with result code 3, and it reports that same
     * code to its caller. Any other dismissal keeps the editor open.
     */
    private void showCancelDialog() {
        final ActionDialog dialog = new ActionDialog(this);
        dialog.setMessageRes(R.string.lbl_cancelQuestion);
        dialog.setActionButtonTextRes(R.string.lbl_continue);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(dialog.getResultCode() == 3) {
                    setResult(3);
                    finish();
                }
            }
        });
        dialog.show();
    }

    /**
     * Writes the current layout into the group and calls DbManager.postProcessData before finish.
     */
    public void onSaveBtnClick(View v) {
        customerGroup.setDisplaySettings(displayView.getLayoutData());
        DbManager.postProcessData();
        finish();
    }

    public void onCancelBtnClick(View v) {
        showCancelDialog();
    }

    /**
     * There is no upper limit, so each click adds 5, for example 100, 105, 110.
     */
    public void onZoomInBtnClick(View view) {
        this.zoomPercentage += 5;
        displayView.setZoomPercentage(zoomPercentage);
        zoomPercentageView.setText(zoomPercentage + "%");
    }

    public void onZoomOutBtnClick(View view) {
        // Zooming out stops at 100: from 105 one click gives 100, and at 100 nothing changes.
        if(zoomPercentage > 100) {
            this.zoomPercentage -= 5;
            displayView.setZoomPercentage(zoomPercentage);
            zoomPercentageView.setText(zoomPercentage + "%");
        }
    }
}
