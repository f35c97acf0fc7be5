/*
 * Collects cashback turnovers per customer and rate, shows them in a list and sends them one by
 * one over CashbackConnection, keeping unsent entries in a JSON queue setting between visits.
 * onCreate reads the provision rates, then loads the queued entries and, when a closing run id is
 * given, adds that run's gross sales. Pressing OK runs TransmitTask to connect; transmitNext and
 * transmitListener then loop, sending the first unsent entry, marking it on success and repeating.
 * The turnovers list and transmittingIndex carry state across these callbacks, and
 * saveTransmissionQueue writes back only unsent entries.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.Setting;
import app.model.DaldaFen;
import core.common.app.model.db.DatabaseHelper;
import core.common.app.model.db.DatabaseWriter;
import core.common.lib.util.FormatUtil;
import core.common.lib.util.Result;

import app.devices.printing.ReceiptStatus;
import com.brideto.cashbox.model.network.CashbackConnection;
import com.brideto.cashbox.samposone.R;
import app.ui2.BaseActivity;
import app.ui2.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CashbackTransmitActivity extends BaseActivity {
    private ListView turnoverListView;
    private ProgressBar progressBar;
    private TextView progressTextView;
    private View okButton;

    /**
     * Rates by product group, filled from settings before turnovers are loaded; empty when the
     * configuration cannot be parsed.
     */
    private List<ProvisionPercentage> provisionPercentages;
    /**
     * Entries shown in the list and sent in list order; each entry's transmitted flag decides
     * whether it is sent and whether it goes back into the queue.
     */
    private List<CashbackTurnover> turnovers;
    /**
     * Closing run whose receipts are summed into turnovers; -1 means none.
     */
    private long daldaFenId = -1;
    /**
     * Position in turnovers of the entry currently being sent, so the listener knows which one to
     * mark; -1 while nothing is in flight.
     */
    private int transmittingIndex=-1;

    /**
     * On success, this marks the current entry as transmitted and starts the next one. On error,
     * the chain stops and OK is shown again so the user can retry. The queue is not written here,
     * only on finish, cancel or pause.
     */
    private CashbackConnection.ResultListener transmitListener = new CashbackConnection.ResultListener() {
        @Override
        public void onResult(Result result) {
            // Entries already marked keep their flag, so a retry after OK reconnects and resumes
            // with the first entry still unsent.
            if (result.isError()) {
                okButton.setVisibility(View.VISIBLE);

                progressTextView.setText(result.getMessage());
                hideProgress();
                ToastHelper.showResult(CashbackTransmitActivity.this, result);
                okButton.setVisibility(View.VISIBLE);
            } else {
                // The guard and the reset below mean each success marks at most one entry and
                // moves the progress bar by one.
                if(transmittingIndex >=0){
                    turnovers.get(transmittingIndex).transmitted=true;
                    progressBar.incrementProgressBy(1);
                }
                transmittingIndex=-1;
                transmitNext();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Setting.CASHBACK_MYCARD_ENABLED.getBoolean()) {
            setResult(RESULT_CANCELED); // Mycard-Integration nicht aktiv - Activity kann direkt beendet werden.
            finish();
            return;
        }

        setContentView(R.layout.activity_cashback_transmit);

        turnoverListView = (ListView) findViewById(R.id.turnoverListView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressTextView = (TextView) findViewById(R.id.progressTextView);
        okButton = findViewById(R.id.okBtn);

        progressBar.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);

        // -1 means no closing run, so only the queued entries are shown and sent. On recreation
        // the closing run's amounts are already in the queue saved on pause.
        daldaFenId = savedInstanceState == null ? getIntent().getLongExtra("daldaFenID", -1) : -1;
        // Rates must be loaded first because loadTurnovers looks up each product group in
        // provisionPercentages.
        loadProvisionPercentages();
        loadTurnovers();
    }

    private void loadTurnovers() {
        turnovers = new ArrayList<>();

        // Vorhandene Einträge aus der Übertragungs-Warteschlange auslesen.
        Setting queueSetting = Setting.CASHBACK_MYCARD_TRANSMISSION_QUEUE;
        // An empty value means an empty queue; saveTransmissionQueue stores exactly that once
        // every entry has been sent.
        if(queueSetting.getValue().length()>0){
            // zu übertragende Daten vorhanden
            try{
                JSONObject jsonObject = new JSONObject(queueSetting.getValue());
                // A missing data array yields no entries, and i then stays 0 for the log line.
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                int i=0;
                if(jsonArray!=null){
                    for(i=0; i<jsonArray.length(); i++){
                        turnovers.add(CashbackTurnover.fromJson(jsonArray.getJSONObject(i)));
                    }
                }
                Log.i("Speedy", "CashbackTransmit: " + i + " items read from queue.");
            } catch(Exception ex){
                Log.e("Speedy", "Exception when reading cashback transmission queue. "+ex.getMessage()+". Queue content: "+Setting.CASHBACK_MYCARD_TRANSMISSION_QUEUE.getValue());
            }
        }

        if (daldaFenId >= 0) {
            // Aktuelle Summen aus dem darunterliegenden Abschluss hinzufügen.
            DatabaseWriter.flush();
            DaldaFen daldaFen = DaldaFen.findDaldaFen(daldaFenId);
            // Gross per row is quantity times unit price times (1 + tax/100), e.g. 2 × 10.00 ×
            // 1.19 = 23.80; grouping by customer number and product group yields one summed row
            // per pair.
            String[] cols = new String[]{"r.CustomerNumber", "IFNULL(c.CustomerName,'') || ' ' || IFNULL(c.CustomerName2,'')", "rp.ProductGroupID", "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100)) AS amountGrossSum"};

            // Keeps receipts in the closing run's ID range with ClosingStatus 1 and status
            // PAYED_READONLY, positions of type 0 that are neither cancelled nor deleted,
            // customers with Cashback -1 and a non-blank customer number. The conditions on rp and
            // c also drop rows the left joins produced without a position or customer.
            String selection = "r.ClosingStatus=1 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                    " AND r.ReceiptID>=" + daldaFen.getReceiptIdFrom() +
                    " AND r.ReceiptID<=" + daldaFen.getReceiptIdTo() +
                    " AND rp.Status<>" + ReceiptStatus.CANCELED +
                    " AND rp.Status<>" + ReceiptStatus.DELETED +
                    " AND rp.PosType=0" +
                    " AND c.Cashback=-1" +
                    " AND TRIM(IFNULL(r.CustomerNumber,'')) <> ''";
            Cursor cursor = DatabaseHelper.getDatabase().query("Receipts AS r LEFT JOIN ReceiptPositions AS rp ON r.ReceiptID = rp.ReceiptID LEFT JOIN Customers AS c ON c.CustomerID = r.CustomerID", cols, selection, null, "r.CustomerNumber, rp.ProductGroupID", null, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // The last matching rate in the configured list wins; a group with no rate
                    // keeps -1 and, like a configured rate of 0 or less, is skipped.
                    double provisionPercentage = -1.0;
                    for (ProvisionPercentage pg_v : provisionPercentages) {
                        if (pg_v.productGroupId == cursor.getLong(2)) {
                            provisionPercentage = pg_v.provisionPercentage;
                        }
                    }
                    if (provisionPercentage > 0.0) {
                        // Sales are merged by normalised customer number and rate, not by product
                        // group, so groups sharing a rate add into one entry, and a queued entry
                        // with the same pair receives the new amount too.
                        boolean inList = false;
                        for (CashbackTurnover ct : turnovers) {
                            if (ct.customerNumber.equals(cursor.getString(0).trim().replace("\n", "")) && ct.provisionPercentage == provisionPercentage) {
                                ct.amountGross += cursor.getDouble(3);
                                inList = true;
                            }
                        }
                        if (!inList) {
                            // Neuer Eintrag für Zuordnung von Kunde und Provisionssatz
                            CashbackTurnover ct = new CashbackTurnover();
                            // Trimming and stripping newlines here matches the comparison above;
                            // the number cannot be null because the query filters out blank
                            // numbers.
                            ct.customerNumber = cursor.getString(0).trim().replace("\n", "");
                            ct.customerName = cursor.getString(1);
                            ct.provisionPercentage = provisionPercentage;
                            ct.amountGross = cursor.getDouble(3);
                            ct.transmitted = false;
                            turnovers.add(ct);
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    private void loadProvisionPercentages() {
        String configStr;
        String[] strings;
        provisionPercentages = new ArrayList<>();
        try{
            // Konfiguration der Provisionssätze auslesen
            // Format: Mehrere Zeilen, Aufbau je Zeile : Warengruppen-ID;Provisionsprozentsatz mit Dezimalpunkt
            configStr = Setting.CASHBACK_MYCARD_PROVISION_PERCENTAGE_LIST.getValue();
            // Example: "12;2.5\n14;3" yields group 12 at 2.5 and group 14 at 3.0.
            strings = configStr.split("\n");
            for(String s :strings){
                String[] item = s.split(";");
                ProvisionPercentage pp = new ProvisionPercentage();
                pp.productGroupId = Integer.parseInt(item[0]);
                pp.provisionPercentage = Double.parseDouble(item[1]);
                provisionPercentages.add(pp);
            }
        } catch (Exception ex){
            provisionPercentages.clear();
            Log.e("Speedy", "Error when reading mycard provision configuration! "+ex.getMessage());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A new adapter is built from turnovers on every resume, so the list reflects flags set
        // before a pause.
        showTurnovers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps unsent entries even when the activity is left without
        // pressing a button.
        saveTransmissionQueue();
    }

    private void saveTransmissionQueue(){
        JSONObject outerObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        int count=0;

        try {
            for (CashbackTurnover ct : turnovers) {
                if (!ct.transmitted){
                    // Nur nicht erfolgreich übertragene Daten kommen in die neue Queue
                    count++;
                    jsonArray.put(ct.toJson());
                }
            }
            outerObj.put("data", jsonArray);
        } catch (Exception ex){
            Log.e("Speedy","Exception during CashbackTransmit.saveTransmissionQueue. "+ex.getMessage());
        }

        // An empty string is stored rather than an empty array; loadTurnovers treats that as no
        // queue.
        if(count==0){
            Log.i("Speedy","CashbackTransmit: all items transmitted. Clear queue.");
            // Sind alle Datenpunkte erfolgreich übertragen worden, kann die Queue zurückgesetzt werden.
            Setting.CASHBACK_MYCARD_TRANSMISSION_QUEUE.setValue("");
        } else {
            Log.i("Speedy","CashbackTransmit: write "+count+" untransmitted items to queue.");
            // Es konnte nicht für alle Kunden übertragen werden - Queue mit restlichen Daten setzen
            Setting.CASHBACK_MYCARD_TRANSMISSION_QUEUE.setValue(outerObj.toString());
        }
        DatabaseWriter.flush();
    }

    /**
     * Sends the first unmarked entry in list order; its result reaches transmitListener, which
     * calls back here. With none left it writes the queue (now empty), reports success and
     * finishes with RESULT_OK.
     */
    private void transmitNext(){
        CashbackConnection c = CashbackConnection.getInstance();
        boolean open=false;

        for(int i=0; i<turnovers.size(); i++){
            CashbackTurnover ct = turnovers.get(i);
            if(ct.transmitted) continue;
            transmittingIndex=i;
            // The listener is set before each send because TransmitTask installs its own listener
            // on the connection for the connect step.
            c.setListener(transmitListener);
            c.transmitTurnover(ct.customerNumber, ct.amountGross, ct.provisionPercentage);
            open=true;
            break;
        }
        // Also reached at once when the list is empty, so OK with no entries still connects and
        // then finishes with success.
        if(!open){
            progressTextView.setText(getString(R.string.txt_transmissionSuccess));
            ToastHelper.showMessage(this,R.string.txt_transmissionSuccess);
            saveTransmissionQueue();

            Intent i = new Intent();
            this.setResult(RESULT_OK, i);
            finish();
        }
    }

    private void showTurnovers() {
        CashbackTurnoverAdapter adapter = new CashbackTurnoverAdapter(this, turnovers);
        turnoverListView.setAdapter(adapter);
    }


    public void onCancelBtnClick(View view){
        boolean transmissionOpen = false;
        for (CashbackTurnover ct : turnovers) {
            if (!ct.transmitted) {
                transmissionOpen = true;
            }
        }
        if(transmissionOpen){
            ToastHelper.showMessage(this, R.string.txt_cashbackTransmissionCancel);
        }

        // Daten sichern - evtl. erfolgte noch keine Übertragung oder nur phasenweise
        saveTransmissionQueue();
        Intent i = new Intent();
        this.setResult(RESULT_CANCELED, i);
        finish();
    }


    public void onOKBtnClick(View view) {
        progressBar.setVisibility(View.VISIBLE);
        progressTextView.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.INVISIBLE);

        // Progress counts only unsent entries, the ones transmitNext will pick; transmitListener
        // adds one per success.
        int maxitems=0;
        if(turnovers!=null){
            for (CashbackTurnover ct : turnovers) {
                if (!ct.transmitted)maxitems++;
            }
        }
        progressBar.setMax(maxitems);
        progressBar.setProgress(0);
        progressTextView.setText(R.string.lbl_connecting);

        TransmitTask transmitTask = new TransmitTask();
        // The thread pool executor keeps the waiting loop in doInBackground off the serial default
        // executor shared by other AsyncTasks.
        transmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * One configured rate for one product group, parsed from one settings line.
     */
    private static class ProvisionPercentage {
        public long productGroupId = -1;
        public double provisionPercentage = 0.0;
    }


    /**
     * Queue entry for one customer and provision rate; toJson and fromJson use the same five keys,
     * so entries survive a round trip through the queue setting.
     */
    public static class CashbackTurnover {
        public String customerNumber = "";
        public String customerName = "";
        public double amountGross = 0.0;
        public double provisionPercentage = 0.0;
        public boolean transmitted = false;

        /**
         * Missing keys fall back to an empty string, 0.0 and false, so customerNumber is never
         * null when compared in loadTurnovers.
         */
        public static CashbackTurnover fromJson(JSONObject json){
            CashbackTurnover ct = new CashbackTurnover();
            ct.customerNumber= json.optString("customerNumber");
            ct.customerName=json.optString("customerName");
            ct.amountGross=json.optDouble("amountGross",0.0);
            ct.provisionPercentage=json.optDouble("provisionPercentage",0.0);
            ct.transmitted=json.optBoolean("transmitted");
            return ct;
        }

        /**
         * A failing put is logged and the partly filled object is returned.
         */
        public JSONObject toJson(){
            JSONObject json=new JSONObject();
            try {
                json.put("customerNumber", customerNumber);
                json.put("customerName",customerName);
                json.put("amountGross",amountGross);
                json.put("provisionPercentage", provisionPercentage);
                json.put("transmitted",transmitted);
            } catch (Exception ex){
                Log.e("Speedy","Exception during CashbackTurnover.serialize. "+ex.getMessage());
            }
            return json;
        }
    }

    /**
     * Connects, then blocks its background thread until the connection reports a result or the
     * wait runs out; onPostExecute starts the sending loop on the main thread.
     */
    private class TransmitTask extends AsyncTask<Void, Void, Result> {
        Result result = null;


        @Override
        protected Result doInBackground(Void... args) {
            CashbackConnection c = CashbackConnection.getInstance();
            // The listener only stores the result; the polling loop below picks it up.
            c.setListener(new CashbackConnection.ResultListener() {
                @Override
                public void onResult(Result result) {
                    TransmitTask.this.result = result;
                }
            });

            // Übertragung anstoßen
            c.connect(false);

            // Wiederholt prüfen, ob ein Übertragungs-Ergebnis bzw. alternativ ein Fehler vorliegt.
            for (int i = 0; i < 60; i++) {
                FormatUtil.sleep(1000);
                if (result != null) {
                    // Übertragungsergebnis liegt vor.
                    break;
                }
            }

            if (result == null) {
                // nach Timeout ist immer noch kein Übertragungsergebnis vorhanden -> Fehler 403: forbidden
                Result timeoutResult = Result.error();
                timeoutResult.setMessage(R.string.lbl_services_http_403);
                result = timeoutResult;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result.isError()) {
                progressTextView.setText(result.getMessage());
                hideProgress();
                ToastHelper.showResult(CashbackTransmitActivity.this, result);
                okButton.setVisibility(View.VISIBLE);
            } else {
                progressTextView.setText(R.string.lbl_connected);
                transmitNext();
            }
        }
    }


}
