// Stand-in of the monitoring agent (the host that weaves this module); no registry serves it.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;

public class TxMessage {

    /** Adds a message step to the transaction's profile. */
    public static void trace(TraceContext ctx, String title, String text) {
        ctx.profile.add(new MessageStep(title, text));
    }
}
