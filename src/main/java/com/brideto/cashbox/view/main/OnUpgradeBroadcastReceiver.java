/*
 * Marks the application as ready by calling setReady(true) on the application object whenever this
 * receiver gets a broadcast.
 */
package com.brideto.cashbox.view.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnUpgradeBroadcastReceiver
  extends BroadcastReceiver {

  @Override
  public void onReceive( final Context context, final Intent intent ) {
      ((MyApplication) context.getApplicationContext()).setReady(true);
  }

}
