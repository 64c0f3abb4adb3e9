// Stand-in of the monitoring agent (the host that weaves this module); no registry serves it.
package valvadex.agent;

/** Prints to standard error with the id. */
public class Logger {

    public static void println(String id, Throwable t) {
        println(id, String.valueOf(t));
    }

    public static void println(String id, String message) {
        System.err.println("[" + id + "] " + message);
    }
}
