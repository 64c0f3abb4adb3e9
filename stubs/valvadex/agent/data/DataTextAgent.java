// Stand-in of the monitoring agent (the host that weaves this module); no registry serves it.
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A table of texts by hash, so steps can carry just the hash.
 */
public class DataTextAgent {

    public static final DataTextAgent METHOD = new DataTextAgent();

    private final Map<Integer, String> texts = new ConcurrentHashMap<>();

    public void add(int hash, String text) {
        texts.put(hash, text);
    }

    public String get(int hash) {
        return texts.get(hash);
    }
}
