/*
 * Tests for Utility rules: rounding half away from zero at two decimals despite binary floating
 * point error, what text counts as a true value, and that a CommandParser woken before it pauses
 * returns at once instead of waiting.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.core.AppContext;

import device.protocol.CommandParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilityRulesTest {

    @Test
    public void roundDoubleRoundsHalfAwayFromZeroDespiteBinaryError() {
        // 2.675 is stored slightly below itself in binary, yet it still rounds up to 2.68, and to
        // -2.68 for the negative value.
        assertEquals(2.68, Utility.roundDouble(2.675, 2), 0.0);
        assertEquals(-2.68, Utility.roundDouble(-2.675, 2), 0.0);
        assertEquals(12.2, Utility.roundDouble(50.0 - 37.8, 2), 0.0);
    }

    @Test
    public void trueValueIsTheLocalizedYesOrOne() {
        AppContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        String yes = RuntimeEnvironment.getApplication().getString(com.brideto.cashbox.samposone.R.string.lbl_yes);
        // Spaces around the localized yes are ignored.
        assertTrue(Utility.isTrueValue(" " + yes + " "));
        assertTrue(Utility.isTrueValue("-1"));
        assertFalse(Utility.isTrueValue(Utility.getTrueOrFalseLabel(false)));
    }

    @Test
    public void aParserWokenJustBeforeItPausesDoesNotWait() throws Exception {
        CommandParser parser = new CommandParser();
        parser.wake();
        // The daemon thread cannot keep the test JVM running if pause blocks; join waits at most 2
        // seconds before the liveness check.
        Thread pausing = new Thread(() -> parser.pause());
        pausing.setDaemon(true);
        pausing.start();
        pausing.join(2000);
        assertFalse(pausing.isAlive());
    }
}
