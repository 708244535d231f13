import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    @Test
    public void firstStartShowsTheFirstRunNotice() throws Exception {
        waitForText("uruchomiony po raz pierwszy");
        assertTrue(shown(), shown().contains("Informacja"));
        choose("Ok");
        waitForText("Pobieranie informacji o wersjach aplikacji...");
    }
}
