// An arcade run - fighter and costume on the board, a fight against the CPU, pause and continue,
// a knock-out that crosses the opponent out, a lost fight, then name entry, the score table and the G payout.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class ArcadeTest {
    @After
    public void end() {
        // JUnit runs this after every test, even a failing one, so each test starts with the phone
        // torn down.
        Phone.destroy();
    }

    @Test
    public void arcadeRun() throws Exception {
        Play.toMainMenu();
        Play.oneRoundMatches();
        Play.fight(1);
        Fighter player = Game.player1, cpu = Game.player2;
        int opponent = cpu.typeId;
        assertEquals(0, player.typeId);
        assertNotEquals(0, opponent);
        assertTrue("the CPU brain drives the opponent", cpu.cpuControlled && !cpu.visible && !cpu.aiEnabled);
        assertEquals("CPU level 2", 2, Game.aggressionBase);
        int x = player.pos[0];
        Phone.hold(Phone.LEFT);
        Phone.sleep(400);
        Phone.release(Phone.LEFT);
        assertTrue("the player walks on the keys", player.pos[0] < x);

        Phone.press(Phone.SOFT_RIGHT);
        Play.onScreen(9);
        // One brain step of the CPU in plan 6, step 1, with every roll 1: the sequence stops after
        // 3 steps, below the cap of 4 that its aggression of 6 sets.
        Random dice = Game.random;
        // Only the no-argument nextInt is overridden, so just those calls return 1; other Random
        // methods still draw from the inherited generator state.
        Game.random = new Random() {
            @Override
            public int nextInt() {
                return 1;
            }
        };
        cpu.aiPlan = 6;
        cpu.aiStep = 1;
        cpu.stateTime = 90;
        // The private brain fields are set through reflection so that the single step below starts
        // from a known plan, step and timer.
        field("feint").set(cpu, false);
        field("aiTimer").set(cpu, 0);
        // updateOpponentAI is private, so it is looked up and made accessible before it is invoked
        // directly on the CPU fighter.
        Method think = Fighter.class.getDeclaredMethod("updateOpponentAI");
        think.setAccessible(true);
        think.invoke(cpu);
        // The original generator goes back right after the step, so the rest of the fight rolls
        // normally.
        Game.random = dice;
        assertEquals("plan 6 plays its sequence", 3, cpu.aiStep);
        assertEquals("a roll of 1 stops the sequence after 3 steps", (short) 3, field("maxStep").get(cpu));
        int health = cpu.health;
        // The hit array from unblockable skips both guards, so the assertion can expect exactly
        // the damage passed in.
        cpu.applyHit(player, unblockable(player, 6), new int[2]);
        assertEquals("a clean hit takes its damage", health - 6, cpu.health);
        Play.keys(Phone.FIRE);
        Play.until("the fight again", () -> Game.getState() == 60);

        Phone.press(Phone.SOFT_RIGHT);
        Play.onScreen(9);
        cpu.applyHit(player, unblockable(player, 6), new int[2]);
        cpu.applyHit(player, unblockable(player, 200), new int[2]);
        // The expected total is taken before the knockout is processed: for example, a score of
        // 100 with a combo of 2 gives 160.
        int points = player.score + 30 * cpu.combo;
        Play.keys(Phone.FIRE);
        Play.until("the board after the win", () -> Game.getState() == 50 && GameScreens.currentScreen == 18);
        assertEquals("the string banks 30 a hit for the player who landed it", points, Game.arcadeScore);
        assertEquals(1, Game.arcadeWins);
        assertFalse("the beaten opponent is crossed out", Game.isSlotOpen(opponent));
        assertTrue(Game.arcadeScore > 0);

        // Play.get reads the field reflectively and returns an Object, hence the cast before
        // comparing with 1.
        Play.until("the board", () -> (int) Play.get(GameScreens.class, "arrangeState") == 1);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Play.roundOn();
        assertNotEquals("a beaten opponent does not come back", opponent, Game.player2.typeId);
        Phone.press(Phone.SOFT_RIGHT);
        Play.onScreen(9);
        // Here the player receives the 200-damage hit, which loses the fight and leads to name
        // entry.
        Game.player1.applyHit(Game.player2, unblockable(Game.player2, 200), new int[2]);
        Play.keys(Phone.FIRE);
        Play.until("the name entry", () -> Game.getState() == 90);
        // Integer division truncates, so a score of 125 pays 12 G, and the extra check needs a
        // score of at least 10.
        Play.until("a tenth of the run's score paid in G", () -> Game.getWallet() == Game.arcadeScore / 10 && Game.getWallet() > 0);
        Phone.press(Phone.UP, Phone.FIRE);
        Play.until("the score in table 0", () -> "A".equals(GameScreens.scoreNames[0][indexOf(Game.arcadeScore)]));
        Phone.sleep(300);
        BufferedImage s = Phone.screen();
        // Masking with 0xffffff drops the alpha byte, so the pixel near the bottom-left corner
        // must be pure black and the one near the bottom-right must not be.
        assertTrue("once the name is taken only the soft key that goes on is marked",
                (s.getRGB(1, s.getHeight() - 2) & 0xffffff) == 0 && (s.getRGB(s.getWidth() - 2, s.getHeight() - 2) & 0xffffff) != 0);
        Phone.press(Phone.SOFT_RIGHT);
        Play.onScreen(2);
    }

    /**
     * Opens a private Fighter field by name for reading or writing; it throws if no such field
     * exists.
     */
    static Field field(String name) throws Exception {
        Field f = Fighter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A low overhead hit: neither guard stops it. */
    static int[] unblockable(Fighter attacker, int damage) {
        int[] hit = Play.hit(attacker, 1, damage);
        // Overwrites slot 4 of the array Play.hit builds; the doc comment above gives the effect
        // of that value.
        hit[4] = 6;
        return hit;
    }

    static int indexOf(int score) {
        for (int i = 0; i < GameScreens.scoreValues[0].length; i++) {
            if (GameScreens.scoreValues[0][i] == score) {
                return i;
            }
        }
        // A score missing from table 0 maps to 0, so the wait on the name keeps polling slot 0
        // until it passes or times out.
        return 0;
    }
}
