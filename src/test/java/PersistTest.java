// Settings survive a restart (the language list is skipped), and a failed record write shows the
// save prompt - left soft plays on, back leaves. Each start loads the game afresh, as the phone loads a jar.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;

public class PersistTest {
    @After
    public void end() {
        Phone.destroy();
    }

    @Test
    public void settingsAreKeptAndFailedSavesAsk() throws Exception {
        // Isolated starts give each launch fresh statics, so every read below goes through
        // reflection on the classes of the current MIDlet, not through the test's own Game
        // classes.
        Phone.isolated = true;
        Phone.start();
        screen(0);
        keys(Phone.FIRE);
        screen(1);
        // RIGHT picks text 670 on the sound prompt before SOFT_LEFT accepts it.
        keys(Phone.RIGHT, Phone.SOFT_LEFT);
        until("the title", "Game", "state", 20);
        Phone.press(Phone.FIRE);
        screen(2);
        keys(Phone.DOWN, Phone.FIRE);
        screen(3);
        // Five DOWNs reach the stage row and RIGHT sets themeIndex to 1; the pause gives the
        // change time to be written before the restart, which keeps the in-memory record store.
        keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        Phone.sleep(300);

        Phone.restart();
        // With saved settings the language list is skipped and the start goes straight to screen
        // 1.
        screen(1);
        assertEquals("sound stays off", 670, get("GameScreens", "defaultTextId"));
        assertEquals("the stage stays", 1, get("Game", "themeIndex"));

        // From here every record write throws, so the next settings change raises the save prompt
        // (storeState 2).
        Phone.failWrites = true;
        keys(Phone.RIGHT);
        until("the save prompt", "GameSupport", "storeState", 2);
        // SOFT_LEFT plays on: storeState drops back to 0 and the sound prompt takes keys again.
        Phone.press(Phone.SOFT_LEFT);
        until("the prompt to close", "GameSupport", "storeState", 0);
        keys(Phone.SOFT_LEFT);
        until("the title", "Game", "state", 20);

        Phone.restart();
        screen(1);
        // The restart reads 670 because the write of the new choice failed.
        assertEquals("the failed save kept the old value", 670, get("GameScreens", "defaultTextId"));
        keys(Phone.RIGHT);
        until("the save prompt", "GameSupport", "storeState", 2);
        Phone.press(Phone.SOFT_RIGHT);
        // Polls for at most 100 × 50 ms, about 5 s, for the MIDlet to end itself.
        for (int i = 0; i < 100 && Phone.running(); i++) {
            Phone.sleep(50);
        }
        assertFalse("back leaves the game", Phone.running());
    }

    /**
     * Casting through Number reads byte, short or int fields alike; the class comes from the
     * running MIDlet's loader, so each restart is read afresh.
     */
    static int get(String cls, String name) throws Exception {
        Field f = Phone.cls(cls).getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(null)).intValue();
    }

    /**
     * Polls every 50 ms for 400 tries, about 20 s, then fails naming what it waited for.
     */
    static void until(String what, String cls, String name, int value) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (get(cls, name) == value) {
                return;
            }
            Phone.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits for state 50 first, then for the screen number.
     */
    static void screen(int screen) throws Exception {
        until("state 50", "Game", "state", 50);
        until("screen " + screen, "GameScreens", "currentScreen", screen);
    }

    /** Each key once the menu's rows have slid in. */
    static void keys(int... keys) throws Exception {
        // The field is looked up for each key through cls, and each wait lasts at most 400 × 50
        // ms; after that the key is pressed anyway.
        for (int k : keys) {
            Field f = Phone.cls("GameScreens").getDeclaredField("needsRebuild");
            f.setAccessible(true);
            for (int i = 0; i < 400 && !f.getBoolean(null); i++) {
                Phone.sleep(50);
            }
            Phone.press(k);
        }
    }
}
