/*
 * Shows a grid of user statuses that refreshes itself every second while the screen is resumed,
 * and opens the overview for a tapped user. onResume refreshes at once and posts refreshTask. The
 * task refreshes and reposts itself, forming a loop. onPause removes the pending post, which ends
 * the loop until the next resume.
 */
package com.brideto.cashbox.view.timeRecording;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import app.dialogs.BaseThemedActivity;
import app.ui.UserStatusAdapter;

import com.brideto.cashbox.samposone.R;

public class TimeRecordUserStatusActivity extends BaseThemedActivity {
  private GridView gridView;
  /**
   * Created with the activity on the main thread, so the refresh runs on the UI thread and may
   * touch the grid.
   */
  private Handler refreshHandler = new Handler();
  private Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      refreshGrid();
      scheduleRefresh();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_timerecording_userstatus);

    gridView = findViewById(R.id.userGridView);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView parent, View view, int position, long id) {
        long userID = gridView.getItemIdAtPosition(position);
        // Cells with id -1 open nothing.
        if(userID != (-1)) {
          Intent i = new Intent(TimeRecordUserStatusActivity.this.asBaseActivity(), TimeRecordOverviewActivity.class);
          i.putExtra("userID", userID);
          startActivity(i);
        }
      }
    });

  }

  @Override
  protected void onPause() {
    super.onPause();
    cancelRefresh();
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshGrid();
    scheduleRefresh();
  }

  private void refreshGrid() {
    BaseAdapter userStatusAdapter = (BaseAdapter)gridView.getAdapter();
    // The first refresh installs the adapter; later ones only tell it to redraw from its data.
    if(userStatusAdapter == null) {
      gridView.setAdapter(new UserStatusAdapter(TimeRecordUserStatusActivity.this));
    } else {
      userStatusAdapter.notifyDataSetChanged();
    }

  }

  private void scheduleRefresh() {
    refreshHandler.postDelayed(refreshTask, 1000L);
  }
  private void cancelRefresh() {
    refreshHandler.removeCallbacks(refreshTask);
  }

  public void onCloseBtnClick(View view) {
    finish();
  }
}
