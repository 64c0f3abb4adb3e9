/*
 * JUnit tests that drive the transport through the bodies registered by `TraceExample`, inside a
 * transaction begun on the test thread. Individual tests overwrite a registered body to simulate a
 * failure, a concurrent request or pending futures. They then check the method, HTTP and message
 * steps, the counters and that no step stays open. The `WeaveConf` switches are static and shared,
 * so each test restores them afterwards, and the bodies are registered again before every test.
 */
package org.opensearch.client.transport.httpclient5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpVersion;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicClassicHttpResponse;
import org.apache.hc.core5.http.message.RequestLine;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.transport.endpoints.SimpleEndpoint;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.opensearch.WeaveConf;

/**
 * Drives the woven class as the agent does, with the example's original bodies of the transport.
 */
class ApacheHttpClient5TransportTest {

    private static final String URL = "http://node1:9201";
    private static final String BODY = "{\"query\":{\"match\":{\"title\":\"java\"}}}";

    private final ApacheHttpClient5Transport transport = new ApacheHttpClient5Transport();
    private final SearchRequest request = SearchRequest.of(s -> s.index("books"));
    private TraceContext ctx;

    @BeforeEach
    void startTransaction() {
        // Tests overwrite entries in the shared body registry. Registering again here keeps an
        // overwrite from carrying over into the next test.
        TraceExample.registerOriginals(transport, request, SearchRequest._ENDPOINT, URL, BODY);
        ctx = TraceContextManager.start();
    }

    @AfterEach
    void endTransaction() {
        TraceContextManager.end(ctx);
        // These switches are static, so a value set in one test would leak into later ones. The
        // values reset here match `WeaveConf`'s defaults when no system property is set.
        WeaveConf.trace_opensearch_enabled = true;
        WeaveConf.trace_opensearch_step_method_enabled = true;
        WeaveConf.trace_opensearch_step_message_beautify_enabled = false;
        WeaveConf.trace_opensearch_query_enabled = false;
        WeaveConf.trace_opensearch_query_max_size = 1024;
    }

    private Object sendAsync() throws Exception {
        return transport.performRequestAsync(request, SearchRequest._ENDPOINT, null).get();
    }

    private <T> List<T> steps(Class<T> type) {
        // Keeps only the steps of one kind, in recorded order. Index 0 is therefore the first step
        // of that kind.
        return ctx.profile.steps().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    @Test
    void syncRequestRecordsMethodStepAndReturnsOriginalValue() throws Exception {
        Object result = transport.performRequest(request, SearchRequest._ENDPOINT, null);

        assertInstanceOf(Response.class, result);
        MethodStepX step = steps(MethodStepX.class).get(0);
        assertTrue(DataTextAgent.METHOD.get(step.hash).startsWith(ApacheHttpClient5Transport.class.getName() + ".performRequest(L"));
        assertNull(step.exception);
        // The count is 2 because the blocking body calls `performRequestAsync` and both calls are
        // recorded.
        assertEquals(2, ctx.method_count, "performRequest and the performRequestAsync it calls");
        // An empty open list shows every pushed step was also popped.
        assertTrue(ctx.profile.open().isEmpty());
    }

    @Test
    void syncFailureIsThrownUnchangedAndRecorded() {
        IOException failure = new IOException("node down");
        // This body throws before the async method is reached. That is why the method count below
        // is 1, not 2.
        OriginMethod.register("performRequest", () -> {
            throw failure;
        });

        // `assertSame` shows the exception reaches the caller as the same instance, not wrapped.
        assertSame(failure, assertThrows(IOException.class, () -> transport.performRequest(request, SearchRequest._ENDPOINT, null)));
        assertEquals("node down", steps(MethodStepX.class).get(0).exception);
        assertEquals(1, ctx.method_count);
        assertTrue(ctx.profile.open().isEmpty());
    }

    @Test
    void asyncHttpCallClosesWithNodeSeenByPrepareResponse() throws Exception {
        // The host and port come from the response that `prepareResponse` received, node1:9201.
        // The URL is only the request's path.
        assertInstanceOf(Response.class, sendAsync());

        HttpcStepX http = steps(HttpcStepX.class).get(0);
        assertEquals("OpenSearch", http.driver);
        assertEquals("node1", http.host);
        assertEquals(9201, http.port);
        assertEquals("/books/_search", http.url);
        assertEquals(200, http.status);
        assertEquals("OK", http.reason);
        assertNull(http.error);
        assertEquals(1, ctx.httpc_count);
        // Only `performRequestAsync` was called here, so there is one method step.
        assertEquals(1, ctx.method_count);
        assertTrue(ctx.profile.open().isEmpty());
    }

    @Test
    void asyncFailureIsRecordedAndTheFutureStillFails() {
        IOException failure = new IOException("connection refused");
        OriginMethod.register("performRequestAsync", () -> {
            CompletableFuture<Object> future = new CompletableFuture<>();
            // The future fails on another thread, after the method has already returned it.
            new Thread(() -> future.completeExceptionally(failure)).start();
            return future;
        });

        ExecutionException thrown = assertThrows(ExecutionException.class, this::sendAsync);
        // The caller sees the original `IOException` as the cause, so tracing does not replace the
        // failure.
        assertSame(failure, thrown.getCause());
        HttpcStepX http = steps(HttpcStepX.class).get(0);
        assertEquals(0, http.status);
        assertEquals("connection refused", http.reason);
        assertEquals(IOException.class.getName(), http.error);
        // No response arrived, so the host stays an empty string, status stays 0 and the message
        // becomes the reason.
        assertEquals("", http.host, "no response, so no node");
        assertEquals("connection refused", steps(MethodStepX.class).get(0).exception);
        assertTrue(ctx.profile.open().isEmpty());

        IllegalStateException thrownByOriginal = new IllegalStateException("bad request body");
        // This time the body throws directly instead of returning a failed future. The test
        // expects that exception to be rethrown to the caller as the same instance.
        OriginMethod.register("performRequestAsync", () -> {
            throw thrownByOriginal;
        });
        assertSame(thrownByOriginal, assertThrows(IllegalStateException.class, this::sendAsync));
        // Index 1 is the second HTTP step, so each failure gets its own step. The call count of 2
        // below confirms both were closed.
        assertEquals("bad request body", steps(HttpcStepX.class).get(1).reason);
        assertEquals("bad request body", steps(MethodStepX.class).get(1).exception);
        assertEquals(2, ctx.httpc_count);
        assertTrue(ctx.profile.open().isEmpty());
    }

    @Test
    void requestsSharingAnEndpointKeepTheirOwnMessageAndNode() throws Exception {
        SearchRequest films = SearchRequest.of(s -> s.index("films"));
        AtomicReference<TraceContext> otherCtx = new AtomicReference<>();
        OriginMethod.register("performRequestAsync", () -> {
            // Only the first transaction's thread starts the other request. On the other thread
            // the local context is `otherCtx`, so the nested call does not recurse again.
            if (TraceContextManager.getLocalContext() == ctx) {
                // Another transaction sends a request of the same kind while this one is being built.
                Thread other = new Thread(() -> {
                    otherCtx.set(TraceContextManager.start());
                    transport.performRequestAsync(films, SearchRequest._ENDPOINT, null).join();
                    TraceContextManager.end(otherCtx.get());
                });
                other.start();
                // The join makes the other request finish before this request's
                // `prepareLowLevelRequest` runs. The two requests therefore overlap on the same
                // endpoint.
                other.join();
            }
            // The low-level request is built after the other one, and its result is ignored. The
            // test checks only that each message still shows its own index's path.
            TraceExample.invoke(transport, "prepareLowLevelRequest", request, SearchRequest._ENDPOINT, null);
            return CompletableFuture.completedFuture("done");
        });
        sendAsync();
        assertEquals("method: POST\npath: /books/_search\n", steps(MessageStep.class).get(0).text);
        // The films message is read at index 2, the third step recorded in the other transaction.
        assertEquals("method: POST\npath: /films/_search\n", ((MessageStep) otherCtx.get().profile.steps().get(2)).text);

        // Two pending requests in one transaction: the first to complete must not drop the second's entry.
        List<CompletableFuture<Object>> pending = new ArrayList<>();
        OriginMethod.register("performRequestAsync", () -> {
            CompletableFuture<Object> future = new CompletableFuture<>();
            pending.add(future);
            return future;
        });
        CompletableFuture<?> first = transport.performRequestAsync(request, SearchRequest._ENDPOINT, null);
        CompletableFuture<?> second = transport.performRequestAsync(request, SearchRequest._ENDPOINT, null);
        // The first request fails before the second completes. The second must still find its own
        // entry when it finishes.
        pending.get(0).completeExceptionally(new IOException("node down"));
        Response clientResp = new Response(new RequestLine("POST", "/books/_search", HttpVersion.HTTP_1_1),
                HttpHost.create(URL), new BasicClassicHttpResponse(200, "OK"));
        OriginMethod.register("prepareResponse", () -> clientResp);
        // The second future completes with whatever `prepareResponse` returns. The registration
        // above makes that the `clientResp` built here.
        pending.get(1).complete(TraceExample.invoke(transport, "prepareResponse", clientResp, SearchRequest._ENDPOINT));
        assertTrue(first.isCompletedExceptionally());
        assertSame(clientResp, second.get());
        // Index 2 is the second pending request's HTTP step, after the one from `sendAsync` and
        // the first pending request. It gets its node from `clientResp`.
        assertEquals("node1", steps(HttpcStepX.class).get(2).host);
        assertEquals(9201, steps(HttpcStepX.class).get(2).port);
    }

    @Test
    void messageStepLayoutsAndBody() throws Exception {
        sendAsync();
        // The three sends produce three layouts. The first uses the defaults with no body. The
        // second includes the body and pads the labels to one width. The third uses the plain
        // layout with the body cut to the maximum size.
        WeaveConf.trace_opensearch_query_enabled = true;
        WeaveConf.trace_opensearch_step_message_beautify_enabled = true;
        sendAsync();
        WeaveConf.trace_opensearch_step_message_beautify_enabled = false;
        WeaveConf.trace_opensearch_query_max_size = 10;
        sendAsync();

        List<MessageStep> messages = steps(MessageStep.class);
        assertEquals(3, messages.size());
        messages.forEach(message -> assertEquals("OpenSearch Request", message.title));
        assertEquals("method: POST\npath: /books/_search\n", messages.get(0).text);
        assertEquals("method: POST\npath:   /books/_search\nbody:   " + BODY + "\n", messages.get(1).text);
        // A maximum of 10 keeps the first 10 characters of the body and appends "... (truncated)".
        assertEquals("method: POST\npath: /books/_search\nbody: " + BODY.substring(0, 10) + "... (truncated)\n", messages.get(2).text);
    }

    @Test
    void nonRepeatableBodyCanStillBeSentAfterItIsTraced() throws Exception {
        WeaveConf.trace_opensearch_query_enabled = true;
        OriginMethod.register("performRequestAsync", () -> {
            // The body reads the whole entity itself. The test expects it to get the full body
            // even though the entity's stream was read for the message.
            HttpUriRequestBase clientReq = (HttpUriRequestBase) TraceExample.invoke(transport, "prepareLowLevelRequest", request, SearchRequest._ENDPOINT, null);
            return CompletableFuture.completedFuture(EntityUtils.toString(clientReq.getEntity()));
        });

        assertEquals(BODY, sendAsync());
        assertEquals("method: POST\npath: /books/_search\nbody: " + BODY + "\n", steps(MessageStep.class).get(0).text);
    }

    @Test
    void nothingIsRecordedWhenTracingIsOffOrNoTransactionRuns() throws Exception {
        // With tracing off the call still returns the original `Response`. With no transaction on
        // the thread, the same holds after `end`.
        WeaveConf.trace_opensearch_enabled = false;
        assertInstanceOf(Response.class, transport.performRequest(request, SearchRequest._ENDPOINT, null));
        WeaveConf.trace_opensearch_enabled = true;
        // After `end` there is no local context, so the second call must record nothing in `ctx`.
        TraceContextManager.end(ctx);
        assertInstanceOf(Response.class, transport.performRequest(request, SearchRequest._ENDPOINT, null));

        assertTrue(ctx.profile.steps().isEmpty());
        assertEquals(0, ctx.method_count);
    }

    @Test
    void asyncRequestKeepsItsHttpCallWithMethodStepsOff() throws Exception {
        // With method steps off, the HTTP step is still recorded and counted.
        WeaveConf.trace_opensearch_step_method_enabled = false;
        sendAsync();

        assertTrue(steps(MethodStepX.class).isEmpty());
        assertEquals(200, steps(HttpcStepX.class).get(0).status);
        assertEquals(1, ctx.httpc_count);
    }

    @Test
    void tracingFailureIsLoggedAndTheRequestStillRuns() throws Exception {
        // This endpoint's HTTP-method function throws. Tracing cannot build its step, yet the
        // request still goes through the registered bodies.
        SimpleEndpoint<SearchRequest, Object> broken = new SimpleEndpoint<>(r -> {
            throw new IllegalStateException("no method");
        }, r -> "/books/_search", SimpleEndpoint.emptyMap(), SimpleEndpoint.emptyMap(), false, null);
        TraceExample.registerOriginals(transport, request, broken, URL, BODY);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Standard error is captured to check the logged line, and the `finally` block restores it
        // even when the assertion fails.
        System.setErr(new PrintStream(err, true));
        try {
            assertInstanceOf(Response.class, transport.performRequestAsync(request, broken, null).get());
        } finally {
            System.setErr(stderr);
        }

        // The failure is logged under the "opensearch" id, and no HTTP step is left behind.
        assertTrue(err.toString().contains("[opensearch] java.lang.IllegalStateException: no method"), err.toString());
        assertTrue(steps(HttpcStepX.class).isEmpty());
    }
}
