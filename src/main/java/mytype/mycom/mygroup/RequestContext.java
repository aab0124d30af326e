/*
 * Carries per-request state from SpecHandler into processing: the channel context for replying,
 * the request id, whether to process on the I/O thread, and two millisecond timestamps.
 */
package mytype.mycom.mygroup;

import io.netty.channel.ChannelHandlerContext;

public class RequestContext {
    public RequestContext(ChannelHandlerContext channelCtx, String reqId, boolean isProcessInIoThread) {
        channelContext = channelCtx;
        // This is set when the context is created, that is, once the full request has reached the
        // handler.
        startReadTime = System.currentTimeMillis();
        reqid = reqId;
        processInIoThread = isProcessInIoThread;
    }

    public ChannelHandlerContext getChannelHandlerContext(){
        return channelContext;
    }

    public long getStartReadTime() {
        return startReadTime;
    }

    public String getReqid() {
        return reqid;
    }

    public boolean isProcessInIoThread() {
        return processInIoThread;
    }

    /**
     * Until this is called, getAddTaskTime returns 0.
     */
    public void setAddTaskTime(long addTaskTime) {
        this.addTaskTime = addTaskTime;
    }

    public long getAddTaskTime() {
        return addTaskTime;
    }

    private ChannelHandlerContext channelContext;
    private long startReadTime;     //创建请求上下文时的时间
    private long addTaskTime;       //将decode后的包加入线程池任务队列时的时间
    private String reqid;           //请求ID
    private boolean processInIoThread;
}
