package beldetia.marvin.io.formats.name.nameexport;

/**
 * Runs a function on its own thread and waits for its result at most a given time.
 */
public class TimeLimitedTask {

    /** The work to run. */
    public interface Function {
        Object run();
    }

    private final long millis;
    private final Function function;
    private Object result;
    private RuntimeException failure;

    public TimeLimitedTask(long millis, Function function) {
        this.millis = millis;
        this.function = function;
    }

    /**
     * Runs the function and returns its result. A function still running when the time is up is
     * interrupted and left behind, and this throws InterruptedException; so does an interrupt of
     * the waiting thread. An unchecked exception of the function is rethrown here.
     */
    public Object getResult() throws InterruptedException {
        Thread worker = new Thread() {
            public void run() {
                try {
                    result = function.run();
                } catch (RuntimeException e) {
                    failure = e;
                }
            }
        };
        worker.setDaemon(true);
        worker.start();
        worker.join(millis);
        if (worker.isAlive()) {
            worker.interrupt();
            throw new InterruptedException("Time limit of " + millis + " ms exceeded");
        }
        if (failure != null) {
            throw failure;
        }
        return result;
    }
}
