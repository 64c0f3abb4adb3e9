/*
 * Records an OpenSearch HTTP call as an `HttpcStepX` in a transaction's profile.
 * `startRealHttpCall` stamps the start with the transaction's elapsed time and pushes the step, so
 * it stays open. `updateHttpCallHost` can replace the node afterwards. `endRealHttpCall` sets the
 * duration and outcome, adds to the context's call count and time, and closes the step. Start and
 * end must be given the same context and step.
 */
package valvadex.opensearch;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;

/**
 * The HTTP call step of an OpenSearch request: opened when the request starts and closed when its
 * response or failure arrives.
 */
public class OpenSearchTraceUtil {

    public static HttpcStepX startRealHttpCall(TraceContext ctx, String driver, String host, int port, String url, long stepId) {
        HttpcStepX step = new HttpcStepX();
        step.start_time = ctx.getElapsedTime();
        step.driver = driver;
        step.host = host;
        step.port = port;
        step.url = url;
        step.stepId = stepId;
        ctx.profile.push(step);
        return step;
    }

    public static void updateHttpCallHost(TraceContext ctx, HttpcStepX step, String host, int port) {
        step.host = host;
        step.port = port;
    }

    public static void endRealHttpCall(TraceContext ctx, HttpcStepX step, int status, String reason, Throwable thr) {
        // The duration is measured against the same transaction clock as the start. A step started
        // at 40 and ended at 55 gets an elapsed value of 15.
        step.elapsed = ctx.getElapsedTime() - step.start_time;
        step.status = status;
        step.reason = reason;
        if (thr != null) {
            // Only the class name is kept. The message goes into `reason`, if the caller passes it
            // there.
            step.error = thr.getClass().getName();
        }
        ctx.httpc_count++;
        ctx.httpc_time += step.elapsed;
        // The step is closed by identity, not by position. This lets a step end on a thread other
        // than the one that opened it.
        ctx.profile.pop(step);
    }
}
