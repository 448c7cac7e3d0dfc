/**
 * A Runnable whose run method only calls GameSupport.soundThreadLoop.
 */
final class TaskRunner implements Runnable {

    private TaskRunner() {
    }

    public TaskRunner(Game game) {
    }

    // implements Runnable
    public final void run() {
        GameSupport.soundThreadLoop();
    }
}
