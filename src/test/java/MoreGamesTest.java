// The "more games" row, shown for a MIDlet-Info-URL, asks the phone to open it; the request
// went through, so the game ends for the browser.
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MoreGamesTest {
    @After
    public void end() {
        Phone.destroy();
    }

    @Test
    public void moreGamesRequestsTheUrl() {
        Play.toMainMenu();
        assertTrue("MIDlet-Info-URL shows the row", GameSupport.hasInfoUrl());
        Play.keys(Phone.UP, Phone.UP, Phone.FIRE);
        Play.onScreen(6);
        Play.keys(Phone.SOFT_LEFT);
        Play.until("the MIDlet to end", () -> !Phone.running());
        assertTrue(GameSupport.isPlatformRequested());
    }
}
