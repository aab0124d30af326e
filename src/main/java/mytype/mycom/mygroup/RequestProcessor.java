/*
 * Checks each full HTTP request and answers bad ones with a bare error status, then closes the
 * channel. A valid request becomes a ProcessTask that runs either inline on the I/O thread or in
 * the shared business pool, as the context flag chooses. In the pool case the request's reference
 * count is raised before submit and dropped in the task's finally block. The task's RequestHandler
 * turns the headers and UTF-8 body into an SDK callback object and dispatches on its call type to
 * one of two demo handlers. It wraps the returned content in a 200 response and writes it through
 * sendResponse, which logs failed or slow writes.
 */
package mytype.mycom.mygroup;

import com.tencent.wework.SpecCallbackSDK;
import com.tencent.wework.SpecUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/*
 * httpServer请求处理Handler
 * 使用Netty进行Http Server开发
 */

public class RequestProcessor {

    /*请求URI为"/" */
    private static final String POST_CONTEXT = "/";


    /*
    * 请求合法性检查，
    * 1. POST请求
    * 2. 请求URI为"/"
    * 不合法时返回BAD_REQUEST、METHOD_NOT_ALLOWED或NOT_FOUND，合法时返回OK
     */
    private HttpResponseStatus isValidRequest(FullHttpRequest request) {
        // Decode failure is checked first, so a malformed request gets 400 even if its method or
        // URI would also fail.
        if (request.decoderResult().isFailure()) {
            return HttpResponseStatus.BAD_REQUEST;
        }

        // Any method other than POST gets 405 before the URI is looked at.
        if (!HttpMethod.POST.equals(request.method())) {
            return HttpResponseStatus.METHOD_NOT_ALLOWED;
        }

        // The URI is compared as an exact string, so "/?a=1" or "/x" gets 404.
        if (!request.uri().equals(POST_CONTEXT)) {
            return HttpResponseStatus.NOT_FOUND;
        }

        // process compares the result against this same constant by identity, which works because
        // every branch returns a shared constant.
        return HttpResponseStatus.OK;
    }

    /**
     * Writing is asynchronous: the method returns at once, and the listener runs when the write
     * completes on the channel's thread.
     */
    public void sendResponse(RequestContext ctx, FullHttpResponse response) {
        long beginWriteTime = System.currentTimeMillis();
        // Timing starts before writeAndFlush, so the logged cost covers the queueing and the
        // flush.
        ChannelFuture future = ctx.getChannelHandlerContext().writeAndFlush(response);
        future.addListener(writeFunc -> {
            long writeTimeMs = System.currentTimeMillis() - beginWriteTime;
            // A failed write is always logged; a successful one only when it took over 10 ms, e.g.
            // 12 ms is logged and 10 ms is not.
            if (!writeFunc.isSuccess()) {
                SpecUtil.WWSpecLogInfoWithReqId(ctx.getReqid(), "write err cost" + writeTimeMs);
            }
            else if (writeTimeMs > 10) {
                SpecUtil.WWSpecLogInfoWithReqId(ctx.getReqid(), "write cost  " + writeTimeMs + " ms");
            }
        });
    }

    /**
     * The error response has an empty body and only the given status.
     */
    private FullHttpResponse buildErrResponse(HttpResponseStatus errStatus) {
        return new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, errStatus);
    }


    /**
    * 入口
    * 预检请求合法性；如果合法则根据配置决定是在io线程处理还是在业务线程池处理
    * io线程：在Netty的NioEventLoop中的子线程中处理
    * 业务线程池： 自定义线程池处理，为了避免业务处理阻塞io线程
     */
    public void process(RequestContext ctx, FullHttpRequest request) {
        // 1.valid method and uri
        HttpResponseStatus status = isValidRequest(request);
        // An invalid request is logged with its method and status code, answered, and its channel
        // is closed without running any business logic.
        if (status != HttpResponseStatus.OK) {
            SpecUtil.WWSpecLogErrorWithReqId(ctx.getReqid(), "invalid http method: " + request.method() + "status:" + status.code());
            FullHttpResponse response = buildErrResponse(status);
            sendResponse(ctx, response);
            // 出错直接关闭
            ctx.getChannelHandlerContext().close();
            return;
        }

        // On the I/O thread the task runs synchronously, so the request stays owned by the caller
        // and is neither retained nor released here.
        if (ctx.isProcessInIoThread()) {
            // io线程完成业务处理
            new ProcessTask(ctx, request).run();
        } else {
            // Either this catch block or ProcessTask.run's finally block releases the count raised
            // below, so each retain is paired with exactly one release.
            try {
                // 增加引用计数，由任务处理完后释放
                request.retain();
                // 记录添加任务的时间
                ctx.setAddTaskTime(System.currentTimeMillis());
                // 将任务添加到线程池
                ThreadPoolSingleton.getInstance().execute(new ProcessTask(ctx, request));
            } catch (RejectedExecutionException e) {
                // 任务未被执行，释放上面增加的引用计数
                request.release();
                // 出错直接关闭
                SpecUtil.WWSpecLogErrorWithReqId(ctx.getReqid(),"reject:queue is full reject " + Arrays.toString(e.getStackTrace()));
                // A full pool queue gives the client 500, and the channel is closed just as for an
                // invalid request.
                FullHttpResponse response = buildErrResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                sendResponse(ctx, response);
                ctx.getChannelHandlerContext().close();
            }
        }
    }

    /**
     * 请求处理任务，在io线程或业务线程池中执行
     */
    class ProcessTask implements Runnable {
        /**
         * Context of the request, read for the request id, the mode flag and the timing marks.
         */
        RequestContext ctx;
        /**
         * The request whose body and headers the handler parses; in pool mode it holds the extra
         * reference taken in process.
         */
        FullHttpRequest req;

        public ProcessTask(RequestContext ctx, FullHttpRequest req) {
            this.ctx = ctx;
            this.req = req;
        }
        /**
         * Runs the handler and logs timings; failures are turned into a 500 reply instead of
         * reaching the thread.
         */
        public void run() {
            long processStartTime = System.currentTimeMillis();
            try {
                // A new handler per task means no handler state is shared between concurrent
                // requests.
                RequestHandler handler = new RequestHandler();
                handler.process(ctx, req);
            } catch (Throwable e) {
                SpecUtil.WWSpecLogInfoWithReqId(ctx.getReqid(), " exception "+ Arrays.toString(e.getStackTrace()));
                // The client gets 500 and the channel is closed, as when the pool rejects the task.
                sendResponse(ctx, buildErrResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR));
                ctx.getChannelHandlerContext().close();
            } finally {
                // The release here matches the retain done in process only in pool mode.
                if (!ctx.isProcessInIoThread()) {
                    req.release();
                }
                long currentTimeMillis = System.currentTimeMillis();
                // Total cost runs from when reading the request began, so in pool mode it includes
                // the queue wait.
                long total_cost = (currentTimeMillis - ctx.getStartReadTime());
                long processTimeMs = currentTimeMillis - processStartTime;

                if (ctx.isProcessInIoThread()) {
                    SpecUtil.WWSpecLogInfoWithReqId(ctx.getReqid(), "run total " + total_cost + " ms handle " + processTimeMs + " ms");
                } else {
                    // Wait is the time spent queued, e.g. added at 1000 ms and started at 1005 ms
                    // gives 5 ms.
                    long wait_cost = processStartTime - ctx.getAddTaskTime();
                    SpecUtil.WWSpecLogInfoWithReqId(ctx.getReqid(), "run total " + total_cost + " ms wait " + wait_cost + " ms handle " + processTimeMs + " ms");
                }
            }
        }
    }

    /**
     * 具体请求处理
     * 解析请求，
     * 处理业务，外层调用DemoCallProgramHandler.process或DemoReceiveCallBackHandler.process回调时的业务逻辑处理
     * 构造返回结果
     */
    class RequestHandler {

        /**
         * 解析request，返回回调对象
         * @param ctx:请求上下文
         * @param request:http请求
         * @return SpecCallbackSDK：解析后的回调对象
         */
        private SpecCallbackSDK parseRequest(RequestContext ctx, FullHttpRequest request) {
            // Headers are copied into a plain map; a header name seen twice keeps only the last
            // value put.
            Map<String, String> requestHeaders = new HashMap<>(request.headers().size());
            for (Map.Entry<String, String> entry : request.headers().entries()) {
                requestHeaders.put(entry.getKey(), entry.getValue());
            }
            // The body is decoded as UTF-8 without consuming the buffer's reader index.
            String requestBody = request.content().toString(CharsetUtil.UTF_8);

            // The method is passed as "POST" because isValidRequest has already rejected every
            // other method.
            return new SpecCallbackSDK("POST", requestHeaders, requestBody);
        }

        /**
         * 构造返回response
         */
        private FullHttpResponse buildFullResponse(SpecCallbackSDK callback, String responseContent) {
            // The SDK builds the response headers and body from the content before they are read
            // below.
            callback.BuildResponseHeaderBody(responseContent);
            Map<String, String> responseHeaders = callback.GetResponseHeaders();
            String responseBody = callback.GetResponseBody();
            FullHttpResponse response = new DefaultFullHttpResponse(
                    HttpVersion.HTTP_1_1,
                    HttpResponseStatus.OK,
                    Unpooled.copiedBuffer(responseBody, CharsetUtil.UTF_8)
            );
            // Content-Length is the encoded byte count, not the character count, e.g. "é" counts
            // as 2.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());

            // SDK headers are applied last with set, so one named Content-Length would replace the
            // value above.
            for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
                response.headers().set(header.getKey(), header.getValue());
            }

            return response;
        }

        /**
         * 主体处理入口
         */
        public void process(RequestContext ctx, FullHttpRequest request) {
            // Each branch below assigns it, so a response is always built and sent, even for a
            // failed parse.
            String responseContent;

            // 1. 解析回调报文
            SpecCallbackSDK callback = parseRequest(ctx, request);
            // A callback that failed to parse still gets a 200 reply whose body is an error
            // payload.
            if (!callback.IsOk()) {
                responseContent = CommonUtils.getErrorResponse("callback is not ok");
            } else {
                // 2. 依据回调类型分发到不同的回调：程序回调和收消息回调
                SpecUtil.WWSpecLogInfoWithReqId(ctx.getReqid(),
                    "req args corpId = " + callback.GetCorpId(),
                    "agentId = " + callback.GetAgentId(),
                    "callType = " + callback.GetCallType(),
                    "isAsync = " + callback.GetIsAsync(),
                    "jobInfo = " + callback.GetJobInfo(),
                    "abilityId = " + callback.GetAbilityId(),
                    "notifyId = " + callback.GetNotifyId(),
                    "data = " + callback.GetData()
                );

                // 3. 根据回调类型处理
                switch ((int)callback.GetCallType()) {
                    // Call type 1 goes to the program-callback handler.
                    case 1:
                        // 程序回调处理
                        DemoCallProgramHandler callProgramHandler = new DemoCallProgramHandler();
                        responseContent = callProgramHandler.process(callback);
                        break;
                    // Call type 2 goes to the message-receive handler.
                    case 2:
                        // 收消息回调处理
                        DemoReceiveCallBackHandler receiveCallBackHandler = new DemoReceiveCallBackHandler();
                        responseContent = receiveCallBackHandler.process(callback);
                        break;
                    // Any other call type yields an error payload naming the type, still sent as a
                    // 200 reply.
                    default:
                        // 回调类型错误
                        responseContent = CommonUtils.getErrorResponse("unknown call type: " + callback.GetCallType());
                }
            }

            // 4. 构建返回response并发送
            SpecUtil.WWSpecLogInfoWithReqId(ctx.getReqid(),
                    "sdk_ver:" + SpecUtil.GetSDKVersion(),
                    "sz " + responseContent.length() + " rsp " + responseContent);
            // The callback object is needed again here because the SDK builds the response headers
            // and body.
            FullHttpResponse response = buildFullResponse(callback, responseContent);
            sendResponse(ctx, response);
        }
    }
}
