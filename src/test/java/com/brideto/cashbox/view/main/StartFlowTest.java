/*
 * Runs the app from its launcher intent and follows the screens it opens. The helper launch resets
 * the database and settings, points update checks at a local install server and configures one
 * exit command, and nextStarted polls until the start screen hands over to another activity. The
 * three tests cover three start paths: a newer build is downloaded and passed to the exit screen
 * for installation; otherwise the main screen, lock screen and exit command run in turn; and a
 * package-replaced broadcast leads to exactly one upgrade entry in the protocol.
 */
package com.brideto.cashbox.view.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;

import com.brideto.cashbox.samposone.R;

import com.brideto.cashbox.model.network.ServiceSync_Service;

import app.db.DbOpenHelper;
import app.model.LicenseManager;
import app.model.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import standin.InstallServer;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * Waits for the activity to start the next one, letting the background start-up run.
     */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // The loop makes at most 400 passes of 50 ms, about 20 seconds. Each pass first runs
        // posted main-thread work, so results that background start-up posts can start the next
        // screen.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }

    /**
     * Starts the app from the launcher intent on a fresh database, with the install server at hand.
     */
    private static Activity launch(InstallServer installServer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Closing the database and reloading settings makes the launch read the store afresh
        // rather than values cached by an earlier test.
        DbOpenHelper.closeDB();
        Setting.reload();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4068");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceSync_Service.class),
                Robolectric.setupService(ServiceSync_Service.class).onBind(null));
        // Points update checks at the local install server and makes the first command button exit
        // the app, which the second test presses; saveAll persists both before the launch reads
        // them.
        Setting.INSTALL_SERVER_BASEURL.setValue(installServer.getBaseUrl());
        Setting.COMMAND_LIST1.setValue("EXIT_APP");
        Setting.saveAll();
        // The launcher activity is resolved from the manifest, as the home screen would resolve
        // it, rather than being named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
    }

    @Test
    public void newerBuildOnInstallServerIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] update = {1, 2, 3};
        // The build offered here is one the app treats as newer than its own, so start-up
        // downloads it instead of opening the main screen.
        InstallServer installServer = new InstallServer(40400000, "4.4", update);
        Activity start = launch(installServer);
        Intent toInstaller = nextStarted(start);
        installServer.stop();
        assertEquals(ApplicationExitActivity.class.getName(), toInstaller.getComponent().getClassName());
        assertTrue(toInstaller.getBooleanExtra("finishAndInstall", false));
        // The file named by installPath must hold exactly the served bytes, here the three bytes
        // 1, 2, 3.
        assertArrayEquals(update, Files.readAllBytes(Paths.get(toInstaller.getStringExtra("installPath"))));
    }

    @Test
    public void launcherStartsUnlicensedAppBehindLockscreenAndExitCommandClosesIt() throws Exception {
        // the install server offers nothing newer
        InstallServer installServer = new InstallServer(0, "0", new byte[0]);
        Activity start = launch(installServer);
        Intent toMain = nextStarted(start);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(start.isFinishing());
        assertFalse(LicenseManager.isLicensed());
        assertTrue(Setting.CASHBOX_STARTED.getBoolean());
        assertFalse(Setting.CASHBOX_ID.getValue().isEmpty());

        // the main screen opens the lock screen, which lets the (default) user in
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        // Main opens the lock screen as soon as it is set up; the lock screen answers with an
        // intent back to main flagged calledByLockscreen and finishes.
        Intent toLockscreen = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LockscreenActivity.class.getName(), toLockscreen.getComponent().getClassName());
        LockscreenActivity lockscreen = Robolectric.buildActivity(LockscreenActivity.class, toLockscreen).setup().get();
        Intent backToMain = shadowOf(lockscreen).getNextStartedActivity();
        assertTrue(backToMain.getBooleanExtra("calledByLockscreen", false));
        assertTrue(lockscreen.isFinishing());
        // newIntent delivers the lock screen's intent to the running main activity rather than
        // building a second one.
        main.newIntent(backToMain);

        // EXIT_APP command button
        GridView commands = main.get().findViewById(R.id.commandList1GridView);
        // Builds the view of the first command, EXIT_APP as configured in launch, and clicks it.
        commands.getAdapter().getView(0, null, commands).performClick();
        // The click first starts an intent that is fed back to main; only once main handles it
        // does main start the exit screen and finish.
        main.newIntent(shadowOf(main.get()).getNextStartedActivity());
        Intent toExit = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ApplicationExitActivity.class.getName(), toExit.getComponent().getClassName());
        assertTrue(main.get().isFinishing());

        ApplicationExitActivity exit = Robolectric.buildActivity(ApplicationExitActivity.class, toExit).setup().get();
        // Advances the main looper clock by five seconds so that delayed work posted by the exit
        // screen runs and the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(exit.isFinishing());
        installServer.stop();
    }

    @Test
    public void upgradeIsWrittenToTheProtocolOnTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package-replaced broadcast is sent before the launch and idled so its receiver runs;
        // the start that follows must then write the upgrade to the protocol.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        InstallServer installServer = new InstallServer(0, "0", new byte[0]);
        // Waiting for the next started screen makes sure start-up work has finished before the
        // protocol is queried.
        nextStarted(launch(installServer));
        installServer.stop();
        try (Cursor entries = DbOpenHelper.getDB().rawQuery("SELECT ProtocolText FROM Protocol WHERE ProtocolText LIKE ?",
                new String[] {"Upgrade to software version %"})) {
            // In the LIKE pattern the % matches any version text; a count other than one means the
            // upgrade was logged twice or not at all.
            assertEquals(1, entries.getCount());
        }
    }
}
