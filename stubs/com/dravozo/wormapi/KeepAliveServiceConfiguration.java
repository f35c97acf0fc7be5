// Stand-in for the TSE library's configuration of its keep-alive service (notification shown while it runs).
package com.dravozo.wormapi;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * Carries a notification id and notification into Intent extras and back; createFromIntent gives
 * null when the notification extra is absent.
 */
public class KeepAliveServiceConfiguration {
  private static final String EXTRA_NOTIFICATION_ID = "com.dravozo.wormapi.NOTIFICATION_ID";
  private static final String EXTRA_NOTIFICATION = "com.dravozo.wormapi.NOTIFICATION";

  private int notificationId;
  private Notification notification;

  public int getNotificationId() {
    return notificationId;
  }

  public void setNotificationId(int notificationId) {
    this.notificationId = notificationId;
  }

  public Notification getNotification() {
    return notification;
  }

  public void setNotification(Notification notification) {
    this.notification = notification;
  }

  public Intent createServiceIntent(Context context) {
    Intent intent = new Intent(context, WormKeepAliveService.class);
    if (notification != null) {
      intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
      intent.putExtra(EXTRA_NOTIFICATION, notification);
    }
    return intent;
  }

  public static KeepAliveServiceConfiguration createFromIntent(Intent intent) {
    if (intent == null || !intent.hasExtra(EXTRA_NOTIFICATION)) {
      return null;
    }
    KeepAliveServiceConfiguration configuration = new KeepAliveServiceConfiguration();
    configuration.setNotificationId(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
    configuration.setNotification(intent.getParcelableExtra(EXTRA_NOTIFICATION));
    return configuration;
  }
}
