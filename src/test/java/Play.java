// Test helper: drives the running game with keys and waits on its own state (tests run on the game's classes).
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

final class Play {
    /** Waits up to 20 s for the condition. */
    static void until(String what, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 20000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + Game.getState() + ", screen " + GameScreens.currentScreen + ")");
            }
            Phone.sleep(40);
        }
    }

    /** Presses each key once the menu takes input (its rows have slid in). */
    static void keys(int... keys) {
        for (int k : keys) {
            until("the menu", () -> Game.getState() != 50 || GameScreens.screenType(GameScreens.currentScreen) != 0 || GameScreens.needsRebuild);
            Phone.press(k);
        }
    }

    static void onScreen(int screen) {
        until("screen " + screen, () -> Game.getState() == 50 && GameScreens.currentScreen == screen);
    }

    /** Starts with no saved data: language list, sound prompt, title, main menu. */
    static void toMainMenu() {
        Phone.start();
        onScreen(0);
        keys(Phone.FIRE);
        onScreen(1);
        keys(Phone.SOFT_LEFT);
        until("the title", () -> Game.getState() == 20);
        Phone.press(Phone.FIRE);
        onScreen(2);
    }

    /** From the main menu: rounds to win down to one, and back with the cursor on row 1. */
    static void oneRoundMatches() {
        keys(Phone.DOWN, Phone.FIRE);
        onScreen(3);
        keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.SOFT_RIGHT);
        onScreen(2);
        keys(Phone.UP);
    }

    /** From the main menu: mode row 1-3 of screen 15, fighter 0 in costume 0 on the board, then the fight. */
    static void fight(int modeRow) {
        keys(Phone.FIRE);
        onScreen(15);
        for (int i = 1; i < modeRow; i++) {
            keys(Phone.DOWN);
        }
        keys(Phone.FIRE);
        until("the board", () -> (int) get(GameScreens.class, "arrangeState") == 1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        if (modeRow == 3) {
            until("the second choice", () -> (int) get(GameScreens.class, "arrangeState") == 4);
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.FIRE);
        }
        roundOn();
    }

    /** Waits until the round is on (the player has the keys). */
    static void roundOn() {
        until("the round", () -> Game.getState() == 60 && (int) get(Game.class, "roundPhase") == 1);
    }

    static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A hit of move m of the attacker's table, as the fight builds it, with a fresh id. */
    static int[] hit(Fighter attacker, int m, int damage) {
        short[] data = Game.moveFrames[attacker.typeId][m * 4 + 3];
        int[] hit = new int[8];
        for (int k = 0; k < 6; k++) {
            hit[k] = data[k];
        }
        hit[5] = damage;
        hit[6] = (int) (System.nanoTime() & 0xffff);
        return hit;
    }
}
