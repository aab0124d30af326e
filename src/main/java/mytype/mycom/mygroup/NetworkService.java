package mytype.mycom.mygroup;

import com.tencent.wework.SpecUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import java.util.UUID;

public class NetworkService {
    public static void startServer() throws Exception {
        // The boss group accepts connections and the worker group does the socket I/O for them.
        EventLoopGroup bossGroup = new NioEventLoopGroup(SvrConfig.boss_group_size);
        EventLoopGroup workerGroup = new NioEventLoopGroup(SvrConfig.io_gorup_size);
        try {
            ServerBootstrap sbs = new ServerBootstrap();
            // SO_BACKLOG caps the queue of pending connections at 4096, and TCP_NODELAY turns off
            // Nagle batching on accepted sockets.
            sbs.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 4096)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {

                    @Override
                    protected void initChannel(SocketChannel socketChannel) {
                        ChannelPipeline cp = socketChannel.pipeline();
                        // The order matters: SpecHandler takes only FullHttpRequest, which the
                        // aggregator builds from the codec's output.
                        cp.addLast(new HttpServerCodec());
                        // The limit is 64 * 1024 * 1024 = 67108864 bytes; larger requests are not
                        // passed on as a FullHttpRequest.
                        cp.addLast(new HttpObjectAggregator(64 * 1024 * 1024));
                        cp.addLast(new SpecHandler());
                    }
                });

            // sync waits for the bind and throws if it fails, for example when the port is in use.
            // The finally block still shuts the groups down.
            Channel ch = sbs.bind(HOST, PORT).sync().channel();
            SpecUtil.WWSpecLogInfo("server started"
                    , "host: " + HOST
                    , "port: " + PORT
                    , "SDK version: " + SDK_VERSION
                    , "boss group size: " + SvrConfig.boss_group_size
                    , "io worker group size: " + SvrConfig.io_gorup_size
                    , "process in io thread:" + SvrConfig.process_in_iothread
            );

            // The monitor starts only after a successful bind.
            ResourceMonitor monitor = new ResourceMonitor(SvrConfig.monitor_interval);
            monitor.start();

            // Blocks the calling thread until the server channel is closed.
            ch.closeFuture().sync();
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();

            SpecUtil.WWSpecLogInfo("server shutdown");
        }
    }

    private static class SpecHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            //接收request id，缺失时生成
            String reqId = request.headers().get("ww-req-id");
            // With no header or an empty one, a random UUID without dashes (32 hex chars) is used.
            // It is written back into the headers so later stages see the same id.
            if (null == reqId || reqId.isEmpty()) {
                reqId = UUID.randomUUID().toString().replace("-", "");
                request.headers().set("ww-req-id", reqId);
            }

            //处理请求
            RequestContext reqCtx = new RequestContext(ctx, reqId, SvrConfig.process_in_iothread);
            RequestProcessor processor = new RequestProcessor();
            // SimpleChannelInboundHandler releases the request when channelRead0 returns. Any work
            // that outlives this call therefore has to retain the request itself.
            processor.process(reqCtx, request);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            SpecUtil.WWSpecLogError("server exception: " + cause);
            cause.printStackTrace();
            // Closing the connection drops any reply still pending on it.
            ctx.close();
        }
    }

    /**
     * GetSDKVersion is a method call, not a constant, so initialising this class also initialises
     * SpecUtil. That loads the native library before the server starts.
     */
    private static final String SDK_VERSION = SpecUtil.GetSDKVersion();

    public static final String HOST = "0.0.0.0";
    public static final int PORT = 8080;

    private NetworkService() {}
}
