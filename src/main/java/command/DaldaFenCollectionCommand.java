/*
 * Runs the collection computation through a BaseAsyncTask and opens the result in
 * DaldaFenDisplayActivity, flagged as a simulated collection. onEvent shows a spinner dialog,
 * starts DaldaFenCollectionTask with the caller's params and registers showDaldaFen as the
 * callback. The dialog field is the state shared between these two steps. Inside the task,
 * sortByCashbox splits the given runs into chains linked through previous ids, and compute feeds
 * those groups into a fresh DaldaFen and returns its id.
 */
package command;

import android.content.Intent;

import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.model.DaldaFen;
import app.core.AppLog;
import app.ui2.DefaultActionDialog;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.closingruns.DaldaFenDisplayActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Builds one simulated collection closing run from a given list of closing runs and shows it. Only
 * onEvent with DaldaFenCollectionParams does anything; execute is empty.
 */
public class DaldaFenCollectionCommand extends Command {
    /**
     * Set in onEvent and cleared in showDaldaFen; null means no dialog is showing.
     */
    private DefaultActionDialog progressDialog;

    public DaldaFenCollectionCommand() {
    }

    public void execute() {
    }

    public void onEvent(Object commandParameter) {
        if(commandParameter instanceof DaldaFenCollectionCommand.DaldaFenCollectionParams) {
            try {
                this.progressDialog = new DefaultActionDialog(ContextManager.getContext());
                this.progressDialog.setTitle(R.string.lbl_wait);
                this.progressDialog.showSpinner(true);
                this.progressDialog.setMessageRes(R.string.txt_generateDaldaFen);
                // The spinner stays up until the task callback dismisses it in showDaldaFen.
                this.progressDialog.show();
                DaldaFenCollectionTask task = new DaldaFenCollectionTask((DaldaFenCollectionParams)commandParameter);
                // The callback receives the cancelled flag and the id returned by compute.
                task.addCallback((cancelled, param) -> {
                    this.showDaldaFen(cancelled, param);
                });
                task.execute();
            } catch (Exception e) {
                // Any failure while building the dialog or starting the task is only logged, and
                // nothing further happens.
                AppLog.debugThrowable("Command_daldaFenCollection.execute: failed.", e);
            }
        } else {
            AppLog.error("Command_daldaFenCollection.execute: called with invalid commandParameter.");
        }

    }

    public int getState() {
        return 0;
    }

    private void showDaldaFen(boolean cancelled, Long daldaFenId) {
        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        // A cancelled task or a null id ends here after the dialog has been dismissed, so the
        // spinner does not stay up on failure.
        if(cancelled || daldaFenId == null) {
            AppLog.error("Command_daldaFenCollection.showDaldaFen: collection run could not be computed.");
            return;
        }

        Intent intent = new Intent(ContextManager.getContext(), DaldaFenDisplayActivity.class);
        intent.putExtra("DaldaFenDisplayActivity.daldaFenId", daldaFenId);
        intent.putExtra("DaldaFenDisplayActivity.isSim", true);
        intent.putExtra("DaldaFenDisplayActivity.isCollection", true);
        this.activity.startActivity(intent);
    }

    private static class DaldaFenCollectionTask extends BaseAsyncTask<Long> {
        DaldaFenCollectionCommand.DaldaFenCollectionParams params;

        public DaldaFenCollectionTask(DaldaFenCollectionCommand.DaldaFenCollectionParams params) {
            this.params = params;
        }

        /**
         * Groups the runs into chains. For each run not yet processed, in comparator order, a new
         * group starts with that run as lastId. It then follows getPreviousId through the list,
         * adding each run found and moving firstId back, until a predecessor is missing or has id
         * -1. Example: for runs 7→5→3 with 7 first in order, group key 0 gets lastId 7, firstId 3
         * and runs 7, 5, 3; later hits on 5 and 3 are skipped because their ids are recorded.
         */
        private static HashMap<Integer, DaldaFen.DaldaFenGroup> sortByCashbox(List<DaldaFen> closingRuns) {
            // Sorts the caller's list in place, so params.closingRuns ends up reordered.
            Collections.sort(closingRuns, new DaldaFen.DaldaFenComparator());
            HashMap<Integer, DaldaFen.DaldaFenGroup> cashboxList = new HashMap<>();

            try {
                List<Long> bProcessedIds = new ArrayList<>();
                int nGroupNumber = 0;

                Iterator<DaldaFen> iterator = closingRuns.iterator();
                while(iterator.hasNext()) {
                    DaldaFen daldaFen = iterator.next();
                    // Checking processed ids keeps a run that was already reached through a chain
                    // from starting a second group.
                    if(!bProcessedIds.contains(daldaFen.getId())) {
                        DaldaFen.DaldaFenGroup group = new DaldaFen.DaldaFenGroup();
                        group.name = daldaFen.getCashboxName();
                        group.cashboxId = daldaFen.getCashboxId();
                        group.lastId = daldaFen.getId();
                        // Keys are consecutive group numbers starting at 0, not cashbox ids, so
                        // two chains from the same cashbox get separate entries.
                        cashboxList.put(nGroupNumber, group);

                        // follow the chain of predecessors within the list
                        while(daldaFen != null && daldaFen.getId() != -1L) {
                            bProcessedIds.add(daldaFen.getId());
                            group.closingRuns.add(daldaFen);
                            group.firstId = daldaFen.getId();
                            long previousId = daldaFen.getPreviousId();
                            Iterator<DaldaFen> innerIterator = closingRuns.iterator();
                            daldaFen = null;

                            // Each step scans the whole list, so building chains is quadratic in
                            // the list size. If several runs share the id, the last matching one
                            // in the list wins.
                            while(innerIterator.hasNext()) {
                                DaldaFen candidate = innerIterator.next();
                                if(candidate.getId() == previousId) {
                                    daldaFen = candidate;
                                }
                            }
                        }

                        nGroupNumber++;
                    }
                }
            } catch (Exception e) {
                AppLog.errorTagged("Speedy", "Command_DaldaFenCollection.sortClosingRunsByCashbox: caught exception " + e.getClass() + " " + e.getMessage());
                // On any exception the partial result is dropped, and an empty map goes on to
                // calculateTotals.
                cashboxList.clear();
            }

            return cashboxList;
        }

        /**
         * Creates a new run with the same arguments DaldaFenSimCommand uses and marks it as a
         * collection. Its note is the date range's display text, or the all-dates label for
         * DateInterval.ALL. It then totals the run over the groups, and the returned id becomes
         * the callback's daldaFenId.
         */
        protected Long compute() {
            HashMap<Integer, DaldaFen.DaldaFenGroup> cashboxList = sortByCashbox(this.params.closingRuns);
            DaldaFen daldaFen = DaldaFen.createDaldaFen(true, -1L);
            daldaFen.setCollection(true);
            if(DateInterval.ALL.equals(params.dateRange)) {
                daldaFen.setNote(ContextManager.getString(R.string.lbl_dateAll));
            }
            else {
                daldaFen.setNote(params.dateRange.getDisplayRange());
            }

            daldaFen.calculateTotals(cashboxList);
            return daldaFen.getId();
        }
    }

    /**
     * The task sorts closingRuns in place, and dateRange decides the note text of the computed
     * run.
     */
    public static class DaldaFenCollectionParams {
        public List<DaldaFen> closingRuns;
        public DateInterval dateRange;
    }
}
