/*
 * Shows the progress and outcome of service synchronisation and lets the user switch sync on or
 * off. updateStatusView reads the current status Message and sync counts from ServiceSyncHelper.
 * It then shows either the error text, a progress bar with a transmitted count, or the final
 * message. While resumed, the activity marks sync as active and registers a listener whose phase
 * callbacks swap the title icon and refresh the view when a run ends. onPause undoes both, so
 * updates only arrive while the screen is in front.
 */
package com.brideto.cashbox.view.services;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.dialogs.BaseThemedActivity;
import app.model.Setting;
import app.util.Message;

/*
 * - activity zum anzeigen der Statusmeldungen aus einer Synchronisation
 */
public class ServiceSyncStatusActivity extends BaseThemedActivity {

	private SwitchWithLabel syncEnableSwitch;
	private ProgressBar progressBar;
	private TextView messageView;
	@SuppressWarnings("unused")
	private int syncState = 0;
	private TextView titleView;
	
	/**
	 * Static helper that the anonymous listeners use to refresh the enclosing activity's view.
	 */
	private static void refreshSyncStatus(ServiceSyncStatusActivity serviceSyncStatusActivity) {
		serviceSyncStatusActivity.updateStatusView();
	}
	
	private void updateStatusView() {
		syncEnableSwitch.setCheckedQuietly(ServiceSyncHelper.canSync(), true);
		Message m = ServiceSyncHelper.getSyncStatus();
		if(m.isProblem()) {
			titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.networktraffic_error), null, null, null);
			progressBar.setVisibility(View.GONE);
			messageView.setTextColor(getResources().getColor(R.color.speedy_primary_orange));
			messageView.setText(m.getText());
		}
		else {
			// Counts are only read when the status has no problem. Below 100 percent the run is
			// still going: for example, 30 processed of 120 at 25 percent sets the bar to 25 and
			// shows the transmitting text with "30", "120" and "(25%)".
			ServiceSyncHelper.SyncCounts sc = ServiceSyncHelper.getSyncState().computeCounts();
			if(sc.percent < 100) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(sc.percent);
				messageView.setTextColor(getResources().getColor(R.color.ppm_green_normal));
				messageView.setText(getString(R.string.txt_transmitting) + " " + sc.processed + " " + getString(R.string.lbl_of) + " " + sc.total + " (" + sc.percent + "%)");
			}
			else {
				// At 100 percent the bar is hidden and the status message replaces the counts.
				progressBar.setVisibility(View.GONE);
				messageView.setTextColor(getResources().getColor(R.color.ppm_green_normal));
				messageView.setText(m.getText());
			}
		}
	}
	
	private final ServiceSyncHelper.OnSyncFinishedListener syncStatusListener = new ServiceSyncHelper.OnSyncFinishedListener() {
		
		/**
		 * Notify callers that a new synchronization phase was started
		 *
		 * @param phase Phase identification
		 */
		@Override
		public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase phase) {
			// Only the title icon and the view change here; A_IDLE and C2_SEND_WITHOUT_CLIENTDATA
			// leave the icon as it is.
			switch (phase) {
				case A_IDLE:
				case C2_SEND_WITHOUT_CLIENTDATA:
					break;
				case B_PREPARING_TO_SEND: {
					titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.networktraffic_prepare), null, null, null);;
					break;
				}
				case C1_SEND_WITH_CLIENTDATA: {
					titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.networktraffic_up), null, null, null);;
					break;
				}
				case D_PROCESSING_RESPONSE: {
					titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.networktraffic_down), null, null, null);;
					break;
				}
				case E_SYNC_FINISHED_SUCCESS: {
					refreshSyncStatus(ServiceSyncStatusActivity.this);
					// If the limit was reached, the inactive icon is set 300 ms later through a
					// Handler on the current thread's looper instead of at once.
					if(!ServiceSyncHelper.getSyncState().hasLimitReached()) {
						titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.networktraffic_inactive), null, null, null);;
					}
					else {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.networktraffic_inactive), null, null, null);;
							}
						}, 300);
					}
					break;
				}
				// Any other phase is treated as a failure: the view is refreshed and the error
				// icon is set.
				default: {
					refreshSyncStatus(ServiceSyncStatusActivity.this);
					titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.networktraffic_error), null, null, null);;
					break;
				}
			}
		}
	};
	
	public void onCloseBtnClick(View v) {
		finish();
	}
	
   @Override
   public void onCreate(Bundle savedInstanceState) {
   	enableThemeOverlay();
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_service_sync_status);
      
      titleView = findViewById(R.id.titleTextView);
      syncEnableSwitch = findViewById(R.id.serviceSyncEnableSwitch);
      progressBar = findViewById(R.id.progressBar);
      messageView = findViewById(R.id.messageTextView);
      
      syncEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores the choice in the setting, starts or stops sync to match, and then
				// redraws so the status agrees with the switch.
				if(isChecked) {
					Setting.SERVICE_SYNC_ENABLED.setBoolean(true);
					ServiceSyncHelper.enableSync(false);
				}
				else {
					Setting.SERVICE_SYNC_ENABLED.setBoolean(false);
					ServiceSyncHelper.disableSync();
				}
				refreshSyncStatus(ServiceSyncStatusActivity.this);
			}
      	
      });
      
      // First render, before any phase callback can arrive.
      updateStatusView();
   }
   
   @Override
   protected void onPause() {
   	super.onPause();
   	// Pairs with onResume, so the listener never touches the views while the activity is paused.
   	ServiceSyncHelper.setSyncActive(false);
   	ServiceSyncHelper.removeOnSyncFinishedListener(this, syncStatusListener);
   }
   
   @Override
   protected void onResume() {
   	super.onResume();
   	// Registered on every resume and removed on every pause.
   	ServiceSyncHelper.setSyncActive(true);
   	ServiceSyncHelper.setOnSyncFinishedListener(this, syncStatusListener);

   }
   	
}
