/*
 * Lets the user set the number of days for the service data reorganisation and start it either as
 * a simulation or as a real run. The picker value is written to SERVICE_REORG_DAYS before each run
 * and on pause, and read back on resume. Each button opens a progress dialog that the back key
 * cannot close, then starts a ReorgTask on the thread pool. The task runs the ServiceReorg
 * singleton, shows its status texts in the dialog and finally shows the result with an OK button.
 */
package app.services;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.model.Setting;
import speedy.reorg.ServiceReorg;
import app.ui2.ActionDialog;
import app.util.Message;
import app.util.Utility;

/**
 * <p>
 * Das Fragment implementiert den Bereich für die Reorganisation der Service-Daten
 * </p>
 */
public class ServiceReorgFragment extends Fragment {
    private TextView descriptionText;
    private NumberPickerWithLabel monthsPicker;
    private ButtonWithScaledImage checkNowButton;
    private ButtonWithScaledImage runNowButton;
    private TextView checkResultText;
    /**
     * Replaced on each button click; ReorgTask reads this field, not a copy, each time it updates
     * the dialog.
     */
    private ActionDialog progressDialog = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_services_reorg, container, false);
        descriptionText = (TextView) view.findViewById(R.id.descriptionTextView);
        monthsPicker = (NumberPickerWithLabel) view.findViewById(R.id.monthsNumberPicker);
        checkNowButton = (ButtonWithScaledImage) view.findViewById(R.id.serviceReorgCheckNowBtn);
        runNowButton = (ButtonWithScaledImage) view.findViewById(R.id.serviceReorgRunNowBtn);
        checkResultText = (TextView) view.findViewById(R.id.checkResultText);

        // Step 1 and no decimal places mean whole days only, within the bounds of
        // SERVICE_REORG_DAYS.
        monthsPicker.setStepSize(1);
        monthsPicker.setMinValue(Setting.SERVICE_REORG_DAYS.getMinValue());
        monthsPicker.setMaxValue(Setting.SERVICE_REORG_DAYS.getMaxValue());
        monthsPicker.setNumberOfAllowedDecimalPlaces(0);
        monthsPicker.setPrefixText("");
        monthsPicker.setSuffixText(getString(R.string.lbl_days));

        checkNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker value is stored before the run, so the setting matches the number
                // shown when the task starts.
                storeReorgDays();
                progressDialog = new ActionDialog(getActivity());
                progressDialog.setTitleText(getString(R.string.lbl_servicesReorgTitle) + " - Simulation");
                progressDialog.setMessage("...");
                progressDialog.showProgressBar(true);
                progressDialog.showOkButton(false);
                progressDialog.setBackKeyDismisses(false);
                progressDialog.show();
                // true is the flag ServiceReorg.execute gets as its second argument, matching the
                // " - Simulation" title; the thread pool executor lets the task run beside other
                // AsyncTasks instead of waiting in the default serial queue.
                new ReorgTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });

        runNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                storeReorgDays();
                progressDialog = new ActionDialog(getActivity());
                progressDialog.setTitle(R.string.lbl_servicesReorgTitle);
                progressDialog.setMessage("...");
                progressDialog.showProgressBar(true);
                progressDialog.showOkButton(false);
                progressDialog.setBackKeyDismisses(false);
                progressDialog.show();
                // Same flow as the check button, but with false, and the title has no simulation
                // suffix.
                new ReorgTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        });

        return view;
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Stored on pause so an edited value is kept when the user leaves the screen without
        // running anything.
        storeReorgDays();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        loadReorgDays();
        clearState();

    }

    private void clearState()
    {
    }


    /**
     * <p>
     * Auslesen der Anzahl der Tage, für die eine Reorganisation der Daten vorgenommen werden soll.
     * Wert aus Numberpicker wird in SERVICE_REORG_DAYS gespeichert.
     * </p>
     */
    private void storeReorgDays()
    {
        // Only a value the user changed is written; the cast to int is safe because the picker
        // allows no decimals.
        if(monthsPicker.isDirty())
        {
            Setting.SERVICE_REORG_DAYS.setIntValue((int) monthsPicker.getValue(true));
        }
    }

    private void loadReorgDays()
    {
        monthsPicker.setValue(Setting.SERVICE_REORG_DAYS.getIntValue(), false, true);
    }

    /**
     * <p>
     * Ausführen der Reorganisation
     * </p>
     */
    private class ReorgTask extends AsyncTask<Boolean, String, Message> {

        @Override
        protected Message doInBackground(Boolean[] objects) {
            return doReorg(objects);
        }

        @Override
        protected void onProgressUpdate(String[] progress) {
            onReorgProgress(progress);
        }

        @Override
        protected void onPostExecute(Message msg) {
            onReorgFinished(msg);
        }

        private Message doReorg(Boolean[] objects) {
            // The listener is set on the singleton again for each run. onStatus is called on the
            // background thread: publishProgress hands the text to the UI thread, and the 500 ms
            // sleep keeps each status visible for at least half a second, which also slows the run
            // by that much per status.
            ServiceReorg.getInstance().setListener(new ServiceReorg.StatusListener() {
                @Override
                public void onStatus(String msg) {
                    publishProgress(msg);
                    Utility.sleepQuietly(500);
                }
            });
            // The result is read only after execute returns on this background thread, so it
            // belongs to this run.
            ServiceReorg.getInstance().execute(true, objects[0]);
            return ServiceReorg.getInstance().getResult();
        }

        /**
         * Runs on the UI thread; showing the OK button gives the user a way to close the dialog,
         * since back-key dismissal was turned off when it was created.
         */
        protected void onReorgFinished(Message msg)
        {
            progressDialog.setMessage(msg.getText());
            progressDialog.showProgressBar(false);
            progressDialog.showOkButton(true);
        }

        protected void onReorgProgress(String[] progress) {
            // Each publishProgress call passes exactly one string, so only the first element is
            // read.
            String msg = progress[0];
            progressDialog.setMessage(msg);
        }
    }
}
