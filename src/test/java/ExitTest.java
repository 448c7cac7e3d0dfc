// The exit row and its confirmation end the MIDlet.
import org.junit.After;
import org.junit.Test;

public class ExitTest {
    @After
    public void end() {
        Phone.destroy();
    }

    @Test
    public void exitRowEndsTheGame() {
        Play.toMainMenu();
        Play.keys(Phone.UP, Phone.FIRE);
        Play.onScreen(7);
        Play.keys(Phone.SOFT_LEFT);
        Play.until("the MIDlet to end", () -> !Phone.running());
    }
}
