// Options, the language list from the options, score tables, help and about,
// the hidden G code and the reset of saved data.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenusTest {
    @After
    public void end() {
        Phone.destroy();
    }

    @Test
    public void optionsLanguageCodeResetScoresAndAbout() {
        Play.toMainMenu();
        Play.keys(Phone.DOWN, Phone.FIRE);
        Play.onScreen(3);
        // Three DOWNs reach the rounds-to-win row, and one RIGHT leaves its index at 2.
        Play.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        assertEquals("rounds to win", 2, GameScreens.roundsToWinIndex);
        Play.keys(Phone.DOWN, Phone.RIGHT);
        assertEquals("CPU level", 3, GameScreens.cpuLevel);
        // On the stage row, three RIGHTs bring themeIndex back to 0, so the stage list wraps after
        // its last entry.
        Play.keys(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("stage wraps", 0, Game.themeIndex);
        // From the stage row, three UPs return to the top row, whose FIRE opens the language list;
        // SOFT_RIGHT leaves it for the options again without a change.
        Play.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        Play.onScreen(0);
        Play.keys(Phone.SOFT_RIGHT);
        Play.onScreen(3);
        // Typed digits arrive as characters; the G code's effect is polled because the wallet
        // changes only once the game has handled all four keys.
        Phone.press('1', '3', '7', '9');
        Play.until("5000 G", () -> Game.getWallet() == 5000);
        // Five DOWNs reach the reset row; screen 35 asks to confirm and SOFT_LEFT confirms,
        // returning to the main menu with the wallet at 0.
        Play.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Play.onScreen(35);
        Phone.press(Phone.SOFT_LEFT);
        Play.onScreen(2);
        assertEquals("reset took the G", 0, Game.getWallet());
        Play.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Play.onScreen(30);
        // The first score table still lists 5000 as its top value after the reset.
        assertEquals(5000, GameScreens.scoreValues[0][0]);
        Play.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals("third table", 2, GameScreens.scoreTableIndex);
        assertEquals("0", GameScreens.scoreNames[2][0]);
        Play.keys(Phone.SOFT_RIGHT);
        Play.onScreen(2);
        // Main menu row 2 opens screen 4, and its row 4 opens screen 5; the assertion message
        // prints text 712 in full when the version string is missing.
        Play.keys(Phone.DOWN, Phone.FIRE);
        Play.onScreen(4);
        Play.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Play.onScreen(5);
        assertTrue(GameSupport.getText(712), GameSupport.getText(712).indexOf("1.0.0") >= 0);
    }
}
