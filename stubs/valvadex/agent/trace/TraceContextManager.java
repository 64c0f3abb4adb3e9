// Stand-in of the monitoring agent (the host that weaves this module); no registry serves it.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The running transactions: this thread's, and every active one by id.
 */
public class TraceContextManager {

    private static final AtomicLong txids = new AtomicLong();
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();
    private static final Map<Long, TraceContext> active = new ConcurrentHashMap<>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static TraceContext getContext(long txid) {
        return active.get(txid);
    }

    /** Starts a transaction on this thread. */
    public static TraceContext start() {
        TraceContext ctx = new TraceContext(txids.incrementAndGet());
        active.put(ctx.txid, ctx);
        local.set(ctx);
        return ctx;
    }

    /** Ends the transaction; this thread must be the one that started it. */
    public static void end(TraceContext ctx) {
        active.remove(ctx.txid);
        local.remove();
    }
}
