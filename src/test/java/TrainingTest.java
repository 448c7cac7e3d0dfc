// Training - both fighters picked by hand, the dummy's settings on screen 37 (guard, crouch, jump,
// recovery), the health refill, and leaving through row 694.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TrainingTest {
    @After
    public void end() {
        Phone.destroy();
    }

    @Test
    public void dummyFollowsItsSettings() {
        Play.toMainMenu();
        // Mode row 3 picks both fighters, and Play.fight's RIGHT makes the opponent type 1.
        Play.fight(3);
        Fighter dummy = Game.player2;
        assertEquals("the opponent picked by hand", 1, dummy.typeId);
        assertTrue(Game.trainingMode && dummy.aiEnabled);

        // Arguments are steps from the current settings, not values: here the guard row moves two
        // to the right.
        settings(0, 2, 0);
        punch();
        Play.until("a guard", () -> dummy.state == 16 || dummy.state == 17);
        assertEquals("guarded hits do no damage", 100, dummy.health);

        // Action one right with the guard two back to its start makes the dummy crouch (state 5);
        // one more action step makes it jump (state 6 or 7).
        settings(1, -2, 0);
        Play.until("a crouch", () -> dummy.state == 5);
        settings(1, 0, 0);
        Play.until("a jump", () -> dummy.state == 6 || dummy.state == 7);

        // Action two back to its start and recovery one right leave the dummy standing (state 0)
        // and taking hits.
        settings(-2, 0, 1);
        Play.until("the dummy standing", () -> dummy.state == 0);
        punch();
        Play.until("a hit", () -> dummy.health < 100);
        long hit = System.currentTimeMillis();
        Play.until("the refill", () -> dummy.health == 100);
        // The bound is 1700 ms rather than 2000, which leaves room for the polling and the fight's
        // step timing.
        assertTrue("the refill waits 2000 ms of fight steps", System.currentTimeMillis() - hit >= 1700);
        Phone.press(Phone.SOFT_RIGHT);
        Play.onScreen(36);
        // Move 4 of player1's table with 5 damage, applied while menu 36 is open; FIRE resumes the
        // fight, and recovery 1 makes the dummy roll forward (state 26).
        int[] sweep = Play.hit(Game.player1, 4, 5);
        dummy.applyHit(Game.player1, sweep, new int[2]);
        Play.keys(Phone.FIRE);
        Play.until("the forward roll of recovery 1", () -> dummy.state == 26);

        Phone.press(Phone.SOFT_RIGHT);
        Play.onScreen(36);
        // Row 5 of menu 36 leaves training for the main menu.
        Play.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Play.onScreen(2);
        assertTrue(!Game.trainingMode);
    }

    /** Pause menu 36, row 668, then steps the action, guard and recovery rows of screen 37 and continues. */
    static void settings(int action, int guard, int recovery) {
        // SOFT_RIGHT is pressed directly because the fight is not a menu.
        Phone.press(Phone.SOFT_RIGHT);
        Play.onScreen(36);
        Play.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Play.onScreen(37);
        step(action);
        Play.keys(Phone.DOWN);
        step(guard);
        Play.keys(Phone.DOWN);
        step(recovery);
        // SOFT_RIGHT returns to menu 36, and three UPs bring the cursor back to its first row to
        // continue.
        Play.keys(Phone.SOFT_RIGHT);
        Play.onScreen(36);
        Play.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        Play.roundOn();
    }

    static void step(int n) {
        // The sign picks RIGHT or LEFT and the size the count; 0 presses nothing.
        for (int i = 0; i < Math.abs(n); i++) {
            Play.keys(n > 0 ? Phone.RIGHT : Phone.LEFT);
        }
    }

    /** Steps next to the dummy and punches. */
    static void punch() {
        // Positions are fixed point with 8 fraction bits, so the player stands 26 × 256 = 6656
        // units left of the dummy before '5' punches.
        Game.player1.pos[0] = Game.player2.pos[0] - (26 << 8);
        Phone.press('5');
    }
}
