/*
 * Checks when the first-run notice appears: on an empty record store, not after a first start that
 * was killed, and again when the main record was damaged. kill returns the record store,
 * freshStatics resets static state, and startMidlet(kept) starts again on that store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/** Start-up: the splash, the first-run notice on an empty record store, none on later starts. */
public class StartupTest extends MidletHarness {
    @Before
    public void start() throws Exception {
        startStandIns();
        startMidlet();
    }


    @Test
    public void firstStartShowsTheFirstRunNoticeAndItsOkChecksForUpdates() throws Exception {
        waitForText("uruchomiony po raz pierwszy");
        choose("Ok");
        waitForText("Numer GG");
        // The update check must be the very first log entry, so neither service was called before
        // Ok.
        assertTrue(standIns.log.get(0), standIns.log.get(0).startsWith("[ss] ask_new_ver {brand="));
    }

    @Test
    public void aLaterStartShowsNoNoticeEvenWhenTheFirstWasCutShort() throws Exception {
        waitForText("po raz pierwszy");
        RecordStoreManager kept = kill();
        freshStatics();
        startMidlet(kept);
        waitForText("Numer GG");
        assertFalse(AppState.firstRun);
    }

    @Test
    public void aBrokenMainRecordIsReplacedByTheDefaults() throws Exception {
        waitForText("po raz pierwszy");
        RecordStore store = RecordStore.openRecordStore("jggc", false);
        // Record 2 is overwritten with two bytes. After the restart the notice must appear again,
        // and record 2 must be back at its default length of 22 bytes.
        store.setRecord(2, new byte[] {1, 0}, 0, 2);
        RecordStoreManager kept = kill();
        freshStatics();
        startMidlet(kept);
        waitForText("po raz pierwszy");
        assertEquals(22, RecordStore.openRecordStore("jggc", false).getRecord(2).length);
    }
}
