// Stand-in of the monitoring agent (the host that weaves this module); no registry serves it.
package valvadex.util;

public class HashUtil {

    public static int hash(String text) {
        return text.hashCode();
    }
}
