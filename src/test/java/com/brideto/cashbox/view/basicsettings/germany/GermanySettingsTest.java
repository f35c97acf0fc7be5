/*
 * Exercises the German basic-settings screen with a TSE plugged in through TseSigningTest. The
 * tests pick the driver, change the PIN in the info dialog, refuse an unchanged PUK, run the
 * function check, and send a mail while a local service server is held busy. spinnerIn and
 * chooseDriver are shared helpers, also used by the Austrian test, that find the Spinner inside a
 * driver-selection view and select a driver by its key. Work the screen posts to the main looper
 * runs only when a test idles that looper. Results that arrive later are collected by polling with
 * short sleeps.
 */
package com.brideto.cashbox.view.basicsettings.germany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.dialogs.DeviceListAdapter;
import app.model.Setting;

import com.brideto.cashbox.samposone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pelsaro.TseSigningTest;
import standin.ServiceServer;

@RunWith(RobolectricTestRunner.class)
public class GermanySettingsTest {

    /**
     * Depth-first search that returns the view itself if it is a Spinner, otherwise the first
     * Spinner among its descendants in child order. It returns null when there is none, for
     * example for a plain TextView leaf.
     */
    public static Spinner spinnerIn(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        // The instanceof test in the loop condition makes any non-group view skip the loop and end
        // in null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner spinner = spinnerIn(((ViewGroup) view).getChildAt(i));
            if (spinner != null) {
                return spinner;
            }
        }
        return null;
    }

    /** picks the driver of the given key in a DeviceDriverSelection, as a tap in its list does */
    public static void chooseDriver(View driverSelection, String key) {
        Spinner spinner = spinnerIn(driverSelection);
        // indexOfDevice turns the key into an adapter position. Idling the main looper then
        // delivers the posted selection callback, so the screen has reacted before the caller goes
        // on.
        spinner.setSelection(((DeviceListAdapter) spinner.getAdapter()).indexOfDevice(key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tseIsChosenItsPinChangedAndItsFunctionChecked() throws Exception {
        Application app = TseSigningTest.plugInTse();
        new ProgressBar(new ContextThemeWrapper(app, R.style.Local_Theme_App_Base));
        BasicSettingsGermanyActivity screen = Robolectric.buildActivity(BasicSettingsGermanyActivity.class).setup().get();
        chooseDriver(screen.findViewById(R.id.deviceDriverSelection), "TseSwissbit");
        ((EditText) screen.findViewById(R.id.tsePINInput)).setText("12345");
        ((EditText) screen.findViewById(R.id.tsePUKInput)).setText("123456");

        screen.findViewById(R.id.infoBtn).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // The info dialog shows the TSE serial number as a text of exactly 64 characters.
        assertEquals(64, ((TextView) info.findViewById(R.id.serialNumberText)).getText().length());
        info.findViewById(R.id.changePinBtn).performClick();
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.newPIN)).setText("54321");
        ((EditText) pinDialog.findViewById(R.id.newPIN2)).setText("54321");
        pinDialog.findViewById(R.id.saveButton).performClick();
        // Idling runs the work posted by the save tap, so the PIN change is stored before the
        // settings are read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TseSwissbit", Setting.SMARTCARD_DRIVER.getValue());
        assertEquals("54321", Setting.SMARTCARD_PIN.getValue());

        // the TSE now takes the new PIN: the function check signs a test transaction
        screen.findViewById(R.id.functionCheckBtn).performClick();
        List<Integer> messages = new ArrayList<>();
        // Polls for at most 250 rounds of 20 ms, about 5 seconds. Each round drains every started
        // activity and keeps its messageID, because the check answers asynchronously and other
        // messages may come before the OK one.
        for (int i = 0; i < 250 && !messages.contains(R.string.txt_tseFunctionCheckOK); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // getNextStartedActivity removes the intent it returns, so this inner loop empties the
            // queue until it yields null.
            for (Intent toast; (toast = shadowOf(app).getNextStartedActivity()) != null; ) {
                messages.add(toast.getIntExtra("messageID", 0));
            }
        }
        assertTrue(messages.contains(R.string.txt_tseFunctionCheckOK));
    }

    @Test
    public void aNewPukEqualToTheOldOneIsRefused() throws Exception {
        TseSigningTest.plugInTse();
        BasicSettingsGermanyActivity screen = Robolectric.buildActivity(BasicSettingsGermanyActivity.class).setup().get();
        chooseDriver(screen.findViewById(R.id.deviceDriverSelection), "TseSwissbit");
        ((EditText) screen.findViewById(R.id.tsePINInput)).setText("12345");
        ((EditText) screen.findViewById(R.id.tsePUKInput)).setText("123456");

        screen.findViewById(R.id.infoBtn).performClick();
        // The PUK dialog reuses the newPIN and newPIN2 fields. Entering the current PUK 123456
        // twice is the case under test.
        ShadowDialog.getLatestDialog().findViewById(R.id.changePukBtn).performClick();
        Dialog pukDialog = ShadowDialog.getLatestDialog();
        ((EditText) pukDialog.findViewById(R.id.newPIN)).setText("123456");
        ((EditText) pukDialog.findViewById(R.id.newPIN2)).setText("123456");
        pukDialog.findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the dialog stays open with the same-PUK error, nothing goes to the TSE
        assertTrue(pukDialog.isShowing());
    }

    @Test
    public void theScreenIsFreeAgainWhileTheServerStillWorksOnTheMail() throws Exception {
        Application app = TseSigningTest.plugInTse();
        new ProgressBar(new ContextThemeWrapper(app, R.style.Local_Theme_App_Base));
        ServiceServer server = new ServiceServer();
        // The finally block stops the server even when an assertion fails.
        try {
            Setting.SERVICE_SERVER_BASEURL.setValue(server.getBaseUrl());
            Setting.EMAIL_ADDRESS.setValue("office@example.org");
            // Driver, PIN and PUK are stored as settings before the activity is built, instead of
            // being chosen on the screen.
            Setting.SMARTCARD_DRIVER.setValue("TseSwissbit");
            Setting.SMARTCARD_PIN.setValue("12345");
            Setting.SMARTCARD_PUK.setValue("123456");
            BasicSettingsGermanyActivity screen = Robolectric.buildActivity(BasicSettingsGermanyActivity.class).setup().get();
            // the TSE is looked at first, which starts it
            screen.findViewById(R.id.infoBtn).performClick();
            ShadowDialog.getLatestDialog().dismiss();

            // the server answers nothing while it is held: here for up to 5 seconds, until the tap on send was handled
            CountDownLatch busy = new CountDownLatch(1);
            CountDownLatch tapHandled = new CountDownLatch(1);
            // A one-element array lets the lambda record a result that the test thread reads after
            // join.
            boolean[] serverFreedFirst = new boolean[1];
            Thread slowServer = new Thread(() -> {
                // busy is counted down only after the server's monitor is taken. So when
                // busy.await returns, the server is surely held before the send tap happens.
                synchronized (server) {
                    busy.countDown();
                    try {
                        // await returns false on timeout, so the flag becomes true only if 5
                        // seconds passed before tapHandled was released. An interrupt counts the
                        // same way.
                        serverFreedFirst[0] = !tapHandled.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        serverFreedFirst[0] = true;
                    }
                }
            });
            slowServer.start();
            busy.await();
            screen.findViewById(R.id.sendMailBtn).performClick();
            // The latest dialog's action button confirms the send.
            ShadowDialog.getLatestDialog().findViewById(R.id.actionButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Released only after the tap and the idle have returned. If the UI thread had waited
            // on the held server, this line would be reached only after the 5-second timeout, and
            // the flag would be true.
            tapHandled.countDown();
            slowServer.join();
            assertFalse(serverFreedFirst[0]);

            // After the hold ends the mail goes out asynchronously, so this polls for up to about
            // 5 seconds until the server has recorded one.
            for (int i = 0; i < 250 && server.getMails().isEmpty(); i++) {
                Thread.sleep(20);
            }
            // The first recorded mail's "to" field must equal the configured address.
            assertEquals("office@example.org", server.getMails().get(0).getString("to"));
        } finally {
            server.stop();
        }
    }
}
