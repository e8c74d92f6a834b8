/*
 * Checks that Logger's output depends on the verbose flag set through BleService.setVerbose.
 * Errors are always logged, while debug and warning messages appear only while verbose, each
 * formatted from its pattern under Logger.TAG.
 */
package ch.sysatec.ble.lib.utils;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import ch.sysatec.ble.lib.core.BleService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private final BleService service = Robolectric.buildService(BleService.class).create().get();

    /**
     * The flag outlives the service instance, so it is reset after each test to keep verbose
     * output out of other tests.
     */
    @After
    public void quiet() {
        service.setVerbose(false);
    }

    @Test
    public void debugAndWarningOnlyWhenVerboseErrorsAlways() {
        service.setVerbose(false);
        traceAll("quiet");
        service.setVerbose(true);
        traceAll("verbose");

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
            logged.add(item.type + " " + item.msg);
        }
        // Entries are in call order: the quiet pass leaves only its error, and the verbose pass
        // leaves all three. item.type is the Log priority.
        assertEquals(List.of(Log.ERROR + " error quiet 3",
                Log.DEBUG + " debug verbose 1", Log.WARN + " warning verbose 2", Log.ERROR + " error verbose 3"),
                logged);
    }

    private static void traceAll(String mode) {
        Logger.dbg("debug %s %d", mode, 1);
        Logger.wrn("warning %s %d", mode, 2);
        Logger.err("error %s %d", mode, 3);
    }
}
