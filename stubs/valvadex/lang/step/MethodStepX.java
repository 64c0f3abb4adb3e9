// Stand-in of the monitoring agent (the host that weaves this module); no registry serves it.
package valvadex.lang.step;

/** A method call: its name's hash in the METHOD table, its start and elapsed ms, and its error. */
public class MethodStepX {
    public int hash;
    public long start_time;
    public long elapsed;
    public String exception;
}
