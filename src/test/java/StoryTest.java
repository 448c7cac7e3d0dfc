// A story run - the ladder's opponent and its lines, an interruption that pauses the fight,
// a two-round win that keeps each round's points, the next rung, and quitting with confirmation.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StoryTest {
    @After
    public void end() {
        Phone.destroy();
    }

    @Test
    public void storyLadder() {
        Play.toMainMenu();
        Play.keys(Phone.FIRE);
        Play.onScreen(15);
        // Row 2 of screen 15 starts the story; the two FIREs pick fighter 0 and costume 0 on the
        // board.
        Play.keys(Phone.DOWN, Phone.FIRE);
        Play.until("the board", () -> (int) Play.get(GameScreens.class, "arrangeState") == 1);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Play.until("the opening lines", () -> Game.getState() == 70 && Game.player2 != null);
        // The first opponent is entry 0 of ladder 0, and talkThrough clicks through the opening
        // lines.
        assertEquals(FixedMath.storyLadders[0][0], Game.player2.typeId);
        talkThrough();

        // Pausing the MIDlet opens pause menu 9; resuming leaves the fight waiting there until
        // FIRE continues it.
        Phone.pause();
        Play.onScreen(9);
        Phone.resume();
        Phone.sleep(300);
        assertEquals("the fight waits in its pause menu", 9, GameScreens.currentScreen);
        Play.keys(Phone.FIRE);
        Play.until("the fight", () -> Game.getState() == 60);

        Phone.press(Phone.SOFT_RIGHT);
        Play.onScreen(9);
        // The unblockable 200-damage hit lands while the pause menu is open; the player's score
        // right after it is kept to compare with round 2.
        Game.player2.applyHit(Game.player1, ArcadeTest.unblockable(Game.player1, 200), new int[2]);
        int ko = Game.player1.score;
        Play.keys(Phone.FIRE);
        Play.until("round 2", () -> (int) Play.get(Game.class, "round") == 2);
        Play.roundOn();
        assertEquals("round 2 starts from round 1's points", ko, Game.player1.score);
        Phone.press(Phone.SOFT_RIGHT);
        Play.onScreen(9);
        // A second knockout wins the fight and leads to the lines after the win (state 70).
        Game.player2.applyHit(Game.player1, ArcadeTest.unblockable(Game.player1, 200), new int[2]);
        Play.keys(Phone.FIRE);
        Play.until("the lines after the win", () -> Game.getState() == 70);
        // The sum of story score and round score is read before and after the lines, so points
        // moved from one to the other count once.
        int shown = Game.storyScore + Game.player1.score;
        talkThrough();
        assertEquals("the HUD counts the won fight once", shown, Game.storyScore + Game.player1.score);
        assertEquals(1, Game.storyRung);
        assertEquals(FixedMath.storyLadders[0][1], Game.player2.typeId);

        Phone.press(Phone.SOFT_RIGHT);
        Play.onScreen(9);
        // Pause-menu row 4 opens confirmation 32; SOFT_LEFT quits to the main menu and clears
        // player1.
        Play.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Play.onScreen(32);
        Play.keys(Phone.SOFT_LEFT);
        Play.onScreen(2);
        assertTrue(Game.player1 == null);
    }

    /** A key finishes a line, the next key shows the next one, until the round starts. */
    static void talkThrough() {
        // Each line needs two presses, one to finish it and one to show the next; at most 40
        // presses are made before waiting for the round.
        for (int i = 0; i < 40 && Game.getState() == 70; i++) {
            Phone.press(Phone.FIRE);
        }
        Play.roundOn();
    }
}
