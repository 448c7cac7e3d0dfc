/**
 * Calls Game.tick() and then sleeps 250 ms, repeating until running is cleared; run sets it true
 * on entry, so clearing it beforehand has no effect.
 */
final class GameLoop implements Runnable {
    private Game owner;
    public volatile boolean running;

    private GameLoop() {
    }

    public GameLoop(Game owner) {
        this.owner = owner;
    }

    public final void run() {
        this.running = true;

        while (this.running) {
            Game.tick();

            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {}
        }

    }
}
