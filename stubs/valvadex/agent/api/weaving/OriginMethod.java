// Stand-in of the monitoring agent (the host that weaves this module); no registry serves it.
package valvadex.agent.api.weaving;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where the agent's weaver puts the original method body. The stand-in runs the body that the host
 * registered for the name of the woven method that called it.
 */
public class OriginMethod {

    /** An original method body, as the host registers it. */
    public interface Body {
        Object run() throws Exception;
    }

    private static final Map<String, Body> bodies = new ConcurrentHashMap<>();

    public static void register(String methodName, Body body) {
        bodies.put(methodName, body);
    }

    public static Object call() {
        try {
            return runCaller();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object callIOException() throws IOException {
        try {
            return runCaller();
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // Frame 0 is this method, 1 is call or callIOException, 2 the woven method.
    private static Object runCaller() throws Exception {
        String name = new Throwable().getStackTrace()[2].getMethodName();
        Body body = bodies.get(name);
        if (body == null) {
            throw new IllegalStateException("no original body registered for " + name);
        }
        return body.run();
    }
}
