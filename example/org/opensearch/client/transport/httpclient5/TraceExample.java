/*
 * Runs an OpenSearch search with no network and prints the trace it leaves. The bodies of
 * `performRequest`, `performRequestAsync` and `prepareLowLevelRequest` are registered in
 * `OriginMethod`, keyed by method name. `main` then sends one blocking search and one async search
 * inside a transaction that is open on this thread. The async body reaches the transport's private
 * methods by reflection. It completes its future on its own thread with a 200 response from the
 * node at the given URL. Registration must happen before the transport is called, and the
 * transaction must end before the profile is read.
 */
package org.opensearch.client.transport.httpclient5;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpResponse;
import org.apache.hc.core5.http.message.RequestLine;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.transport.Endpoint;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;

/**
 * Plays the agent's part: registers, as the woven class's original bodies, what opensearch-java's
 * transport does, without a network, then sends a search in a transaction and prints its profile.
 * Usage: TraceExample NODE_URL INDEX JSON_BODY
 */
public class TraceExample {

    public static void main(String[] args) throws Exception {
        String url = args[0];
        // Only the index is set on the request. The JSON body from `args[2]` goes into the
        // low-level request built by `prepareLowLevelRequest`.
        SearchRequest request = SearchRequest.of(s -> s.index(args[1]));
        ApacheHttpClient5Transport transport = new ApacheHttpClient5Transport();
        registerOriginals(transport, request, SearchRequest._ENDPOINT, url, args[2]);

        TraceContext ctx = TraceContextManager.start();
        try {
            // The registered `performRequest` body itself calls `performRequestAsync`, so this
            // call records two method steps. The tests expect a method count of 2 for it.
            transport.performRequest(request, SearchRequest._ENDPOINT, null);
            transport.performRequestAsync(request, SearchRequest._ENDPOINT, null).get();
        } finally {
            // This sits in `finally` so that the transaction is removed from the active map and
            // from this thread's local even when a call throws.
            TraceContextManager.end(ctx);
        }
        // `steps()` returns a copy in recorded order, so the loop is unaffected by any step added
        // later.
        for (Object step : ctx.profile.steps()) {
            if (step instanceof MethodStepX) {
                MethodStepX m = (MethodStepX) step;
                // A method step holds only the hash of its name. The text is looked up in the
                // `METHOD` table.
                System.out.println("METHOD  " + DataTextAgent.METHOD.get(m.hash) + " " + m.elapsed + " ms"
                        + (m.exception == null ? "" : " exception: " + m.exception));
            } else if (step instanceof HttpcStepX) {
                HttpcStepX h = (HttpcStepX) step;
                System.out.println("HTTPC   " + h.driver + " " + h.host + ":" + h.port + " " + h.url + " status " + h.status
                        + " " + h.reason + (h.error == null ? "" : " error: " + h.error) + " " + h.elapsed + " ms");
            } else if (step instanceof MessageStep) {
                MessageStep msg = (MessageStep) step;
                // `print` rather than `println` is used because the message text already ends with
                // a newline, as in "method: POST\npath: /books/_search\n".
                System.out.print("MESSAGE " + msg.title + "\n" + msg.text);
            }
        }
        System.out.println("methods: " + ctx.method_count + ", http calls: " + ctx.httpc_count);
    }

    /**
     * Registers the original bodies of opensearch-java 2.19's transport for this request, answered
     * by the node at url with status 200.
     */
    static <Q> void registerOriginals(ApacheHttpClient5Transport transport, Q request, Endpoint<Q, ?, ?> endpoint,
                                      String url, String body) {
        // The blocking body waits on the async path. It unwraps an `IOException` cause so that the
        // failure surfaces as that same `IOException`. Any other cause is rethrown inside the
        // `ExecutionException`.
        OriginMethod.register("performRequest", () -> {
            try {
                return transport.performRequestAsync(request, endpoint, null).get();
            } catch (ExecutionException e) {
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                throw e;
            }
        });
        OriginMethod.register("performRequestAsync", () -> {
            // `null` fills the third parameter. `invoke` matches the method by name and argument
            // count only.
            HttpUriRequestBase clientReq = (HttpUriRequestBase) invoke(transport, "prepareLowLevelRequest", request, endpoint, null);
            CompletableFuture<Object> future = new CompletableFuture<>();
            // The future is completed on a separate thread, as an async client's callback would
            // be. The caller therefore gets the future before the response exists.
            new Thread(() -> {
                try {
                    Response clientResp = new Response(new RequestLine(clientReq), HttpHost.create(url),
                            new BasicClassicHttpResponse(200, "OK"));
                    // prepareResponse's original: the Response itself, where the library would decode it.
                    OriginMethod.register("prepareResponse", () -> clientResp);
                    future.complete(invoke(transport, "prepareResponse", clientResp, endpoint));
                } catch (Throwable t) {
                    // Any throwable fails the future. Otherwise it would end the thread and leave
                    // the future pending forever.
                    future.completeExceptionally(t);
                }
            }).start();
            return future;
        });
        OriginMethod.register("prepareLowLevelRequest", () -> {
            HttpPost post = new HttpPost(url + endpoint.requestUrl(request));
            // The content length is the UTF-8 byte count, which can exceed the character count for
            // non-ASCII text.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Non-repeatable, as a streamed request body is.
            post.setEntity(new InputStreamEntity(new ByteArrayInputStream(bytes), bytes.length, ContentType.APPLICATION_JSON));
            return post;
        });
    }

    /** Calls a private method of the transport, as the library's own body does. */
    static Object invoke(ApacheHttpClient5Transport transport, String name, Object... args) throws Exception {
        // `getDeclaredMethods` covers the class's own methods, private ones included. The first
        // method with a matching name and parameter count is called, and parameter types are not
        // checked.
        for (Method method : ApacheHttpClient5Transport.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(transport, args);
                } catch (InvocationTargetException e) {
                    // The reflection wrapper is unwrapped so callers see the exception the method
                    // itself threw.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
