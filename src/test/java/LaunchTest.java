// Start, the language list, sound and vibration, the title and the main menu.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

public class LaunchTest {
    @After
    public void end() {
        Phone.destroy();
    }

    @Test
    public void languageSoundVibrationTitleAndMainMenu() {
        Phone.start();
        Play.onScreen(0);
        assertEquals("English", GameSupport.glyphsToString(GameSupport.languageNames[GameSupport.languagePackIds[0]]));
        Play.keys(Phone.FIRE);
        Play.onScreen(1);
        // A fresh start lands on the sound prompt with text 669 chosen; RIGHT moves the choice to
        // 670 (which PersistTest checks as sound off) and LEFT brings it back.
        assertEquals(669, GameScreens.defaultTextId);
        Play.keys(Phone.RIGHT);
        assertEquals(670, GameScreens.defaultTextId);
        Play.keys(Phone.LEFT);
        assertEquals(669, GameScreens.defaultTextId);
        // The vibration row is checked against the value read just before the press, not against a
        // fixed value, so the test holds whichever setting the phone starts with.
        boolean vibration = GameSupport.isVibrateEnabled();
        Play.keys(Phone.DOWN, Phone.FIRE);
        assertNotEquals(vibration, GameSupport.isVibrateEnabled());
        Play.keys(Phone.SOFT_LEFT);
        // State 20 is the title, which is not a menu, so the key goes to Phone.press directly
        // instead of waiting for menu rows.
        Play.until("the title", () -> Game.getState() == 20);
        Phone.press(Phone.FIRE);
        Play.onScreen(2);
        BufferedImage s = Phone.screen();
        int colours = 0;
        // Samples every fourth pixel of row 60 against the pixel at x 0; on the 176-wide screen
        // that is 44 samples, and any one that differs shows more than a flat fill is drawn.
        for (int x = 0; x < s.getWidth(); x += 4) {
            colours += s.getRGB(x, 60) != s.getRGB(0, 60) ? 1 : 0;
        }
        assertTrue("the main menu is drawn", colours > 0);
    }
}
