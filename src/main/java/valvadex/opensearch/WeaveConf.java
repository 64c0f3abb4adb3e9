package valvadex.opensearch;

/**
 * Switches of the OpenSearch weaving. Each is read once from the Java system property of the same
 * name, e.g. -Dtrace_opensearch_query_enabled=true, else it keeps its default.
 */
public class WeaveConf {

    public static boolean trace_opensearch_enabled = flag("trace_opensearch_enabled", true);
    public static boolean trace_opensearch_step_method_enabled = flag("trace_opensearch_step_method_enabled", true);
    public static boolean trace_opensearch_step_message_enabled = flag("trace_opensearch_step_message_enabled", true);
    public static boolean trace_opensearch_step_message_beautify_enabled = flag("trace_opensearch_step_message_beautify_enabled", false);
    /**
     * Off by default: request bodies may hold private data.
     */
    public static boolean trace_opensearch_query_enabled = flag("trace_opensearch_query_enabled", false);
    public static int trace_opensearch_query_max_size = Integer.getInteger("trace_opensearch_query_max_size", 1024);

    private static boolean flag(String name, boolean defaultValue) {
        return Boolean.parseBoolean(System.getProperty(name, String.valueOf(defaultValue)));
    }
}
