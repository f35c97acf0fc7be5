package com.brideto.cashbox.view.users;

import app.util.Message;

import java.util.function.Consumer;

import app.ui2.DefaultActionDialog;

/**
 * Forwards each accepted value, cast to Message, to notifyRequestFinished together with the
 * stored listener and dialog.
 */
public final class UsersActivityConsumer implements Consumer {
   public final AdditionalButtonListener activity;
   public final DefaultActionDialog dataSource;

   public UsersActivityConsumer(AdditionalButtonListener activity, DefaultActionDialog dataSource) {
      this.activity = activity;
      this.dataSource = dataSource;
   }

   @Override
   public final void accept(Object message) {
      // Any argument that is not a Message throws ClassCastException here.
      this.activity.onRequestFinished(this.dataSource, (Message) message);
   }
}
