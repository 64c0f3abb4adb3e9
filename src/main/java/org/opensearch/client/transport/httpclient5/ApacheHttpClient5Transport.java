/*
 * Adds tracing around OpenSearch client requests made through the Apache HttpClient 5 transport:
 * each public or helper method hands control to the wrapped body through OriginMethod and records
 * steps on the thread's TraceContext around it. For synchronous calls, performRequest opens and
 * closes a method step around the body. For asynchronous calls, performRequestAsync opens a method
 * step and an HTTP call step and stores them in a TracingData. It publishes that data in a
 * thread-local for prepareLowLevelRequest and in a map keyed by the endpoint's identity hash for
 * prepareResponse. The returned future's completion removes the map entry and closes both steps
 * through completeTracing. All tracing work catches its own Throwables, so a tracing failure never
 * changes the request's result.
 */
package org.opensearch.client.transport.httpclient5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.BufferedHttpEntity;
import org.opensearch.client.transport.Endpoint;
import org.opensearch.client.transport.TransportOptions;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.opensearch.OpenSearchTraceUtil;
import valvadex.opensearch.WeaveConf;
import valvadex.util.HashUtil;

/**
 * OpenSearch ApacheHttpClient5Transport Weaving
 *
 */
@Weaving
public class ApacheHttpClient5Transport {

    /**
     * Shared budget for error logging across every method here: about ten Throwables are printed,
     * and later failures are dropped silently.
     */
    private static final AtomicInteger remainingErrorLogs = new AtomicInteger(10);

    // Method descriptors
    private static final String CLASS_NAME = "org.opensearch.client.transport.httpclient5.ApacheHttpClient5Transport";
    /**
     * JVM method descriptors: erased generic parameters appear as Object. Appended to CLASS_NAME,
     * the descriptor forms the text that is hashed and registered for the method step.
     */
    private static final String PERFORM_REQUEST_METHOD_DESCRIPTOR = "performRequest(Ljava/lang/Object;Lorg/opensearch/client/transport/Endpoint;Lorg/opensearch/client/transport/TransportOptions;)Ljava/lang/Object;";
    /**
     * Same format as the synchronous descriptor, with a CompletableFuture return type, so each of
     * the two entry points gets its own method hash.
     */
    private static final String PERFORM_REQUEST_ASYNC_METHOD_DESCRIPTOR = "performRequestAsync(Ljava/lang/Object;Lorg/opensearch/client/transport/Endpoint;Lorg/opensearch/client/transport/TransportOptions;)Ljava/util/concurrent/CompletableFuture;";

    // HTTP call tracking constants
    private static final String DRIVER_NAME = "OpenSearch";

    // Message formatting constants
    private static final String LABEL_METHOD_BEAUTIFY = "method: ";
    /**
     * The beautify labels are padded to eight characters, the width of "method: ", so method, path
     * and body values start in the same column.
     */
    private static final String LABEL_PATH_BEAUTIFY = "path:   ";
    private static final String LABEL_BODY_BEAUTIFY = "body:   ";
    private static final String LABEL_METHOD = "method: ";
    private static final String LABEL_PATH = "path: ";
    private static final String LABEL_BODY = "body: ";
    private static final String NEWLINE = "\n";

    // Helper class to hold tracing data for async operations
    private static class TracingData {
        /**
         * Transaction id, kept so a context can be found again by TraceContextManager.getContext
         * when only this object is at hand.
         */
        long txid;
        MethodStepX methodStep;
        HttpcStepX httpStep;
        String method;
        String path;
        /**
         * Volatile because it is written during the request on one thread and read when the future
         * completes, possibly on another.
         */
        volatile String requestBody;
        /**
         * Host and port come from prepareResponse. completeTracing applies them to the HTTP step
         * only when host is non-empty, so port keeps -1 until then.
         */
        volatile String host;
        volatile int port = -1;
        long startTime;
        /**
         * Set once by prepareResponse, after host and port, so later responses routed to the same
         * entry do not overwrite the first host recorded.
         */
        volatile boolean hostUpdated = false;
        /**
         * Guards against writing a second message step if prepareLowLevelRequest runs more than
         * once with the same TracingData.
         */
        boolean messageStepAdded = false;

        TracingData(long txid, MethodStepX methodStep, HttpcStepX httpStep, String method, String path) {
            this.txid = txid;
            this.methodStep = methodStep;
            this.httpStep = httpStep;
            this.method = method;
            this.path = path;
            this.startTime = System.currentTimeMillis();
        }
    }

    // Tracing data of async requests, keyed by the identity hash of the endpoint
    private static final ConcurrentHashMap<Long, TracingData> tracingDataMap = new ConcurrentHashMap<>();
    // Tracing data of the async request whose original body runs on this thread. Requests of one
    // kind share their endpoint object, so its map entry may be another request's.
    private static final ThreadLocal<TracingData> currentTracingData = new ThreadLocal<>();

    /**
     * Synchronous entry point: pushes a method step before the body and pops it in finally, so the
     * profile stays balanced whether the body returns or throws.
     */
    public <RequestT, ResponseT, ErrorT> ResponseT performRequest(final RequestT request,
                                                                  final Endpoint<RequestT, ResponseT, ErrorT> endpoint,
                                                                  final TransportOptions options) throws IOException {
        TraceContext ctx = null;
        MethodStepX methodStep = null;
        Throwable thr = null;

        try {
            // Both the OpenSearch switch and the method-step switch must be on, and a context must
            // be bound to this thread; otherwise methodStep stays null and the finally block does
            // nothing.
            if (WeaveConf.trace_opensearch_enabled && WeaveConf.trace_opensearch_step_method_enabled) {
                ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    String fullMethodName = CLASS_NAME + "." + PERFORM_REQUEST_METHOD_DESCRIPTOR;
                    // The full name is registered as text under its hash; the step itself then
                    // carries only the int hash.
                    int hash = HashUtil.hash(fullMethodName);
                    DataTextAgent.METHOD.add(hash, fullMethodName);

                    methodStep = new MethodStepX();
                    methodStep.start_time = ctx.getElapsedTime();
                    methodStep.hash = hash;
                    // Pushed here and popped in the finally block below, in that order, so that
                    // steps opened inside the body nest under this one.
                    ctx.profile.push(methodStep);
                }
            }
        } catch (Throwable t) {
            if (remainingErrorLogs.get() > 0) {
                remainingErrorLogs.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }

        try {
            // Unchecked cast of the body's result; IOException is declared, so it is caught and
            // rethrown unchanged.
            return (ResponseT) OriginMethod.callIOException();
        } catch (IOException e) {
            // The failure is kept only so the finally block can copy its message into the step;
            // the exception itself is rethrown as is.
            thr = e;
            throw e;
        } catch (Throwable e) {
            thr = e;
            throw e;
        } finally {
            if (methodStep != null && ctx != null) {
                try {
                    if (thr != null) {
                        methodStep.exception = thr.getMessage();
                    }
                    // Elapsed time is measured on the context's clock. For example, a start of 120
                    // and an end of 155 give 35, which is also added to the context's method time.
                    methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;
                    ctx.method_count++;
                    ctx.method_time += methodStep.elapsed;
                    ctx.profile.pop(methodStep);
                } catch (Throwable t) {
                    if (remainingErrorLogs.get() > 0) {
                        remainingErrorLogs.decrementAndGet();
                        Logger.println("opensearch", t);
                    }
                }
            }
        }
    }

    /**
     * Asynchronous entry point: the steps opened here outlive the call and are closed when the
     * returned future completes, or at once if the body throws.
     */
    public <RequestT, ResponseT, ErrorT> CompletableFuture<ResponseT> performRequestAsync(RequestT request, Endpoint<RequestT, ResponseT, ErrorT> endpoint,
                                                                                          TransportOptions options) {
        TracingData tracingData = null;
        TraceContext ctx = null;

        try {
            if (WeaveConf.trace_opensearch_enabled) {
                ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    // Method and path are read from the endpoint before the body runs; they label
                    // the HTTP step and the message step.
                    String method = endpoint.method(request);
                    String path = endpoint.requestUrl(request);

                    // Create method step if enabled
                    MethodStepX methodStep = null;
                    if (WeaveConf.trace_opensearch_step_method_enabled) {
                        methodStep = createMethodStep(ctx, PERFORM_REQUEST_ASYNC_METHOD_DESCRIPTOR);
                    }

                    // Create HTTP call step
                    long stepId = TraceContext.getNextCallerStepId();
                    // The HTTP step starts with an empty host and port 0. completeTracing replaces
                    // them with what prepareResponse records from the actual response.
                    HttpcStepX httpStep = OpenSearchTraceUtil.startRealHttpCall(ctx, DRIVER_NAME, "", 0, path, stepId);

                    // Store tracing data for later use
                    tracingData = new TracingData(ctx.txid, methodStep, httpStep, method, path);
                    // Use System.identityHashCode for robust matching
                    long hash = System.identityHashCode(endpoint);
                    // prepareResponse uses the same key to reach this entry; a later request with
                    // the same endpoint object replaces it there.
                    tracingDataMap.put(hash, tracingData);
                }
            }
        } catch (Throwable t) {
            if (remainingErrorLogs.get() > 0) {
                remainingErrorLogs.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }

        // Call original method
        CompletableFuture<ResponseT> originalFuture;
        // Set just before the body runs, so prepareLowLevelRequest, called during the body on this
        // thread, finds this exact request's data. Null is set when tracing is off, so no stale
        // value is seen.
        currentTracingData.set(tracingData);
        try {
            // Raw cast: the body's generic result type is not checked here.
            originalFuture = (CompletableFuture) OriginMethod.call();
        } catch (Throwable t) {
            // No future will complete, so the steps opened above are closed here with the failure.
            if (tracingData != null) {
                // The cast to long is needed because map keys are Long; a boxed Integer key would
                // never match. The two-argument remove drops the entry only if it still holds this
                // request's data.
                tracingDataMap.remove((long) System.identityHashCode(endpoint), tracingData);
                completeTracing(ctx, tracingData, t);
            }
            throw t;
        } finally {
            // Cleared in every case, so later untraced calls on a pooled thread cannot pick up
            // this request's data.
            currentTracingData.remove();
        }

        // If we didn't create tracing data, return the original future immediately
        if (tracingData == null || originalFuture == null) {
            // Without tracing data there is nothing to close, so the future is returned as the
            // body produced it.
            return originalFuture;
        }

        // Capture final references for lambda
        final TracingData finalTracingData = tracingData;
        final TraceContext finalCtx = ctx;

        // Chain completion to close the tracing spans when the actual async operation completes
        return originalFuture.whenComplete((response, throwable) -> {
            try {
                // Use System.identityHashCode for robust matching
                long hash = System.identityHashCode(endpoint);
                // Removed first so the entry is dropped even if closing the steps fails. Only this
                // request's own entry: a later request of the same endpoint may have replaced it.
                tracingDataMap.remove(hash, finalTracingData);
                
                // Use captured context or retrieve from TraceContextManager
                TraceContext completionCtx = finalCtx;
                if (completionCtx == null) {
                    completionCtx = TraceContextManager.getContext(finalTracingData.txid);
                }
                
                if (completionCtx != null) {
                    // A failure of the request, or null on success, decides whether the HTTP step
                    // ends with status 200 or with 0 and the failure's message.
                    completeTracing(completionCtx, finalTracingData, throwable);
                }
            } catch (Throwable t) {
                if (remainingErrorLogs.get() > 0) {
                    remainingErrorLogs.decrementAndGet();
                    Logger.println("opensearch", t);
                }
            }
        });
    }

    /**
     * Runs the original body first so the built request exists; it then attaches the request body
     * and a message step to the current async request's tracing data.
     */
    private <RequestT> HttpUriRequestBase prepareLowLevelRequest(
            final RequestT request,
            final Endpoint<RequestT, ?, ?> endpoint,
            final ApacheHttpClient5Options options
    ) {
        HttpUriRequestBase clientReq = (HttpUriRequestBase) OriginMethod.call();

        // Try to update TracingData with real request info
        try {
            if (!WeaveConf.trace_opensearch_enabled) {
                return clientReq;
            }

            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null) {
                return clientReq;
            }

            // Try to find TracingData and update it with real request body and message step
            // None means this request did not go through a traced performRequestAsync.
            TracingData tracingData = currentTracingData.get();
            
            if (tracingData == null) {
                return clientReq;
            }

            // Extract request body (avoid repeatable entity issues)
            if (WeaveConf.trace_opensearch_query_enabled && clientReq != null) {
                String requestBody = extractRequestBody(clientReq);
                if (requestBody != null) {
                    tracingData.requestBody = requestBody;
                }
            }

            // Add message step if not already added
            if (WeaveConf.trace_opensearch_step_message_enabled && !tracingData.messageStepAdded) {
                // Uses the body just stored, which is null when query capture is off or extraction
                // failed. In that case addMessageStep writes only method and path.
                addMessageStep(ctx, tracingData.method, tracingData.path, tracingData.requestBody);
                tracingData.messageStepAdded = true;
            }
        } catch (Throwable t) {
            if (remainingErrorLogs.get() > 0) {
                remainingErrorLogs.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }

        return clientReq;
    }

    /**
     * Records the responding host and port into the endpoint's map entry, then runs the original
     * response handling. Tracing errors are logged and never stop the conversion.
     */
    private <ResponseT, ErrorT> ResponseT prepareResponse(final Response clientResp, final Endpoint<?, ResponseT, ErrorT> endpoint) throws IOException {
        try {
            if (clientResp != null && WeaveConf.trace_opensearch_enabled) {
                if (clientResp.getHost() != null) {
                    HttpHost httpHost = clientResp.getHost();
                    String host = httpHost.getHostName();
                    int port = httpHost.getPort();

                    // Try to find tracing data directly using endpoint identity hash
                    // Use System.identityHashCode for robust matching
                    long hash = System.identityHashCode(endpoint);
                    // Lookup by endpoint identity: requests of one kind share the endpoint object,
                    // so the entry found may belong to another in-flight request.
                    TracingData tracingData = tracingDataMap.get(hash);
                    
                    if (tracingData != null) {
                        // Get context of the transaction that owns the tracing data
                        TraceContext ctx = TraceContextManager.getContext(tracingData.txid);
                        // No live context for the entry's transaction means nothing can still
                        // close its steps, so the entry is dropped. Only if it is still the same
                        // object, a later request's data is kept.
                        if (ctx == null) {
                            // Context might be completed, remove the tracing data
                            tracingDataMap.remove(hash, tracingData);
                        } else if (!tracingData.hostUpdated) {
                            // Update TracingData with host info for async case
                            // Use volatile fields to ensure visibility and prevent redundant updates
                            tracingData.host = host;
                            // Port is written before hostUpdated, so a reader that sees the flag
                            // set also sees the host and port.
                            tracingData.port = port;
                            tracingData.hostUpdated = true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            if (remainingErrorLogs.get() > 0) {
                remainingErrorLogs.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }

        return (ResponseT) OriginMethod.callIOException();
    }

    /**
     * Closes the HTTP step first and the method step second, the reverse of the order they were
     * opened in performRequestAsync.
     */
    private void completeTracing(TraceContext ctx, TracingData tracingData, Throwable throwable) {
        if (ctx == null || tracingData == null) {
            return;
        }

        try {
            // Complete HTTP call tracing
            if (tracingData.httpStep != null) {
                // Update host info if available
                if (tracingData.host != null && tracingData.host.length() > 0) {
                    OpenSearchTraceUtil.updateHttpCallHost(ctx, tracingData.httpStep, tracingData.host, tracingData.port);
                }

                // Determine status code and reason
                int statusCode = 200;
                String statusReason = "OK";
                
                if (throwable != null) {
                    statusCode = 0;
                    statusReason = throwable.getMessage();
                }
                
                OpenSearchTraceUtil.endRealHttpCall(ctx, tracingData.httpStep, statusCode, statusReason, throwable);
            }

            // Complete method step if exists
            if (tracingData.methodStep != null) {
                if (throwable != null) {
                    tracingData.methodStep.exception = throwable.getMessage();
                }
                endMethodStep(ctx, tracingData.methodStep);
            }
        } catch (Throwable t) {
            if (remainingErrorLogs.get() > 0) {
                remainingErrorLogs.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }
    }
    
    /**
     * Add message step with method, path, and body information
     */
    private void addMessageStep(TraceContext ctx, String method, String path, String requestBody) {
        try {
            StringBuilder desc = new StringBuilder();
            
            // Both modes write one line per field, ending with a newline. They differ only in
            // label padding, and the body line appears only when query capture is on and a body
            // exists.
            if (WeaveConf.trace_opensearch_step_message_beautify_enabled) {
                // Beautify mode: aligned formatting
                desc.append(LABEL_METHOD_BEAUTIFY).append(method).append(NEWLINE);
                desc.append(LABEL_PATH_BEAUTIFY).append(path).append(NEWLINE);
                
                if (WeaveConf.trace_opensearch_query_enabled && requestBody != null) {
                    desc.append(LABEL_BODY_BEAUTIFY).append(requestBody).append(NEWLINE);
                }
            } else {
                // Normal mode: single space formatting
                desc.append(LABEL_METHOD).append(method).append(NEWLINE);
                desc.append(LABEL_PATH).append(path).append(NEWLINE);
                
                if (WeaveConf.trace_opensearch_query_enabled && requestBody != null) {
                    desc.append(LABEL_BODY).append(requestBody).append(NEWLINE);
                }
            }
            
            // Emits a message step titled "OpenSearch Request" into the context's trace.
            TxMessage.trace(ctx, "OpenSearch Request", desc.toString());
        } catch (Throwable t) {
            if (remainingErrorLogs.get() > 0) {
                remainingErrorLogs.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }
    }
    
    /**
     * Extract request body safely, handling BufferedHttpEntity for repeatable reads
     */
    private String extractRequestBody(HttpUriRequestBase request) {
        if (request == null) {
            return null;
        }
        
        try {
            HttpEntity entity = request.getEntity();
            if (entity == null) {
                return null;
            }
            
            // Use BufferedHttpEntity to make entity repeatable
            if (!entity.isRepeatable()) {
                entity = new BufferedHttpEntity(entity);
                request.setEntity(entity);
            }
            
            // Read entity content into string
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            entity.writeTo(baos);
            // Bytes are decoded as UTF-8, whatever charset the entity declares.
            String body = baos.toString("UTF-8");
            
            // Truncate if too long
            if (body != null && body.length() > WeaveConf.trace_opensearch_query_max_size) {
                // With a maximum of 100 and a 150-character body, the first 100 characters are
                // kept, followed by "... (truncated)". A body of exactly 100 characters is kept
                // whole.
                body = body.substring(0, WeaveConf.trace_opensearch_query_max_size) + "... (truncated)";
            }
            
            return body;
        } catch (Throwable t) {
            if (remainingErrorLogs.get() > 0) {
                remainingErrorLogs.decrementAndGet();
                // Only the message is logged, not the stack trace, and a null result lets the
                // caller leave requestBody unchanged.
                Logger.println("opensearch", "Failed to extract body: " + t.getMessage());
            }
            return null;
        }
    }

    // Helper methods
    private MethodStepX createMethodStep(TraceContext ctx, String methodDescriptor) {
        try {
            // Returns null when the method-step switch is off, so callers such as
            // performRequestAsync may hold a null step and skip it when closing.
            if (ctx == null || methodDescriptor == null || !WeaveConf.trace_opensearch_step_method_enabled) {
                return null;
            }

            String fullMethodName = CLASS_NAME + "." + methodDescriptor;
            int hash = HashUtil.hash(fullMethodName);
            DataTextAgent.METHOD.add(hash, fullMethodName);

            MethodStepX methodStep = new MethodStepX();
            methodStep.start_time = ctx.getElapsedTime();
            methodStep.hash = hash;
            ctx.profile.push(methodStep);

            return methodStep;
        } catch (Throwable t) {
            if (remainingErrorLogs.get() > 0) {
                remainingErrorLogs.decrementAndGet();
                Logger.println("opensearch", t);
            }
            return null;
        }
    }

    private void endMethodStep(TraceContext ctx, MethodStepX methodStep) {
        try {
            if (ctx == null || methodStep == null) {
                return;
            }

            // Mirrors the closing in performRequest: elapsed time and counters are updated before
            // the pop, so the popped step already carries its duration.
            methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;
            ctx.method_count++;
            ctx.method_time += methodStep.elapsed;
            ctx.profile.pop(methodStep);
        } catch (Throwable t) {
            if (remainingErrorLogs.get() > 0) {
                remainingErrorLogs.decrementAndGet();
                Logger.println("opensearch", t);
            }
        }
    }

}
