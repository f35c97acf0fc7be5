/*
 * Holds app-wide state: an AppContext for the current user, kept in an atomic reference, and a
 * ready flag. onCreate registers the application with two context holders and adds settings change
 * listeners. A change of cashbox name clears the per-cashbox caches of the model classes, and a
 * change of payment booking templates resets that template cache.
 */
package com.brideto.cashbox.view.main;

import android.app.Application;

import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.PaymentBookingTemplate;
import app.model.Product;
import app.model.ProductGroup;
import app.model.Setting;
import app.model.TimeRecordTask;
import app.model.User;
import app.model.UserGroup;

import java.util.concurrent.atomic.AtomicReference;

public class MyApplication extends Application {

    /**
     * Starts with a context holding User.NONE, so getState returns a value even before any user is
     * set.
     */
    private final AtomicReference<AppContext> state =
            new AtomicReference<>(new AppContext(this, User.NONE));
    /**
     * Changed only through setReady; nothing in this class sets it.
     */
    private boolean ready;

    /**
     * The contexts are registered before the change listeners are attached.
     */
    private void initServices() {
        ContextManager.setContext(this);
        app.core.AppContext.getInstance().setContext(this);
        registerCashboxNameListener();
        registerBookingTemplates();
    }

    private void registerCashboxNameListener() {
        Setting.CASHBOX_NAME.addChangeListener(
                MyApplication::resetSingletons);
    }

    private void registerBookingTemplates() {
        Setting.PAYMENT_BOOKING_TEMPLATES.addChangeListener(
                PaymentBookingTemplate::resetCache);
    }

    /**
     * Clears each model class's cached per-cashbox data, so the next lookup is computed again for
     * the new cashbox name.
     */
    private static void resetSingletons() {
        User.clearCashboxCache();
        UserGroup.resetCashboxFlags();
        Customer.resetCashboxCache();
        CustomerGroup.clearCashboxMatches();
        Product.resetCashboxCache();
        ProductGroup.invalidateCashboxCache();
        TimeRecordTask.resetCashboxMatches();
    }

    public AppContext getState() {
        return state.get();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Replaces the stored context with the one that withSettings returns for the given user.
     */
    public void setUser(User user) {
        state.set(state.get().withSettings(user));
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initServices();
    }
}
