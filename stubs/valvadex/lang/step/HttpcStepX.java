// Stand-in of the monitoring agent (the host that weaves this module); no registry serves it.
package valvadex.lang.step;

/** An outgoing HTTP call. */
public class HttpcStepX {
    public long start_time;
    public long elapsed;
    public long stepId;
    public String driver;
    public String host;
    public int port;
    public String url;
    public int status;
    public String reason;
    public String error;
}
