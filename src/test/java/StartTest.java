// Smoke test: the real MIDlet starts on the emulated phone, takes a key press and draws a screen that is not blank.
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void end() {
        Phone.destroy();
    }

    @Test
    public void startsTakesAKeyAndDraws() {
        Phone.start();
        assertTrue(Phone.running());
        Phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (!drawn() && System.currentTimeMillis() < end) {
            Phone.sleep(100);
        }
        assertTrue("the screen stays blank", drawn());
        assertTrue(Phone.running());
    }

    /** True when the screen has more than one colour. */
    static boolean drawn() {
        BufferedImage s = Phone.screen();
        for (int y = 0; y < s.getHeight(); y++) {
            for (int x = 0; x < s.getWidth(); x++) {
                if (s.getRGB(x, y) != s.getRGB(0, 0)) {
                    return true;
                }
            }
        }
        return false;
    }
}
