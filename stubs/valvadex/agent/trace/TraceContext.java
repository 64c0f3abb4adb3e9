// Stand-in of the monitoring agent (the host that weaves this module); no registry serves it.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One running transaction and its profile.
 */
public class TraceContext {

    private static final AtomicLong stepIds = new AtomicLong();

    public final long txid;
    public final Profile profile = new Profile();
    public int method_count;
    public long method_time;
    public int httpc_count;
    public long httpc_time;
    private final long startMillis = System.currentTimeMillis();

    public TraceContext(long txid) {
        this.txid = txid;
    }

    /** Milliseconds since the transaction began. */
    public long getElapsedTime() {
        return System.currentTimeMillis() - startMillis;
    }

    public static long getNextCallerStepId() {
        return stepIds.incrementAndGet();
    }

    /** Every step in the order it was recorded, and the steps pushed and not yet popped. */
    public static class Profile {
        private final List<Object> steps = new ArrayList<>();
        private final List<Object> open = new ArrayList<>();

        public synchronized void push(Object step) {
            steps.add(step);
            open.add(step);
        }

        /** Closes that very step, even when it is not on top: async steps close on another thread. */
        public synchronized void pop(Object step) {
            open.remove(step);
        }

        public synchronized void add(Object step) {
            steps.add(step);
        }

        public synchronized List<Object> steps() {
            return new ArrayList<>(steps);
        }

        public synchronized List<Object> open() {
            return new ArrayList<>(open);
        }
    }
}
