// Stand-in of the monitoring agent (the host that weaves this module); no registry serves it.
package valvadex.lang.step;

/** A message with a title and a text. */
public class MessageStep {
    public final String title;
    public final String text;

    public MessageStep(String title, String text) {
        this.title = title;
        this.text = text;
    }
}
