/*
 * MIDlet lifecycle glue. The first startApp builds the Game, shows it and runs it on a new thread;
 * pauseApp and destroyApp forward to Game's static pause and shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Tekken2D extends MIDlet {
    public static Game game;
    public static Display display;
    
    public final void startApp() {
        if (game == null) {
            display = Display.getDisplay(this);
            game = new Game(this, display);
            display.setCurrent(game);
            new Thread(game).start();
            return;
        }
        // Later calls reuse the existing game and its thread, only making the game current again.
        display = Display.getDisplay(this);
        display.setCurrent(game);
    }
    
    public final void pauseApp() {
        if (Game.pauseDepth > 0) {
            return;
        }
        if (game != null) {
            Game.pause();
        }
    }
    
    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            Game.shutdown();
        }
    }
}
