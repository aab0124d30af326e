/*
 * Bootstraps the demo server. The static block runs once, before main, and exits with status 1 if
 * it fails: it swaps stdout and stderr for UTF-8 print streams, sets the encoding properties,
 * forces DataBaseUtils to load and prints the charset settings. main parses the command line with
 * commons-cli into the static SvrConfig fields, creates the business pool only for "-p 0", enables
 * debug mode when asked, and then starts the network service.
 */
package mytype.mycom.mygroup;

import com.tencent.wework.SpecUtil;

import java.io.PrintStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/*
 * 启动器
 * 初始化全局字符集、加载DataBaseUtils、解析命令行配置并启动服务
 */
public class SpecDemo {
    static {
        try {
            // 设置标准输入输出流编码为utf-8，避免由于jvm编码配置问题引起问题
            System.setOut(new PrintStream(System.out, true, "UTF-8"));
            System.setErr(new PrintStream(System.err, true, "UTF-8"));
            System.setProperty("file.encoding", "UTF-8");
            System.setProperty("sun.jnu.encoding", "UTF-8");
        } catch (Exception e) {
            // 处理异常情况
            SpecUtil.WWSpecLogError("charset init error");
            e.printStackTrace();
            System.exit(1);
        }

        try {
            // Class.forName runs DataBaseUtils' static initializers now, so the process exits here
            // if that class is missing.
            Class.forName("mytype.mycom.mygroup.DataBaseUtils");
        } catch (ClassNotFoundException e) {
            SpecUtil.WWSpecLogError("load DataBaseUtils failed");
            e.printStackTrace();
            System.exit(1);
        }

        CommonUtils.displayJvmCharsetConfig();

    }

    /**
     * Option order matters: -b is read before -p, so the pool created under -p uses the given
     * size.
     */
    public static void main(String[] args) {
        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        Options options = new Options();
        // Each option takes one value; unknown options or a missing value raise ParseException.
        options.addOption("d", true, "debugToken 调试模式时必须传该参数");
        options.addOption("a", true, "accessToken 调试模式时必须传该参数");
        options.addOption("i", true, "io worker thread count NioEventLoop worker线程池大小，默认为256。若开启业务线程执行，io线程建议调小");
        options.addOption("b", true, "business worker thread count  自定义业务worker线程池大小，默认为256，仅当processInIoThread为0时生效");
        options.addOption("p", true, "processInIoThread 业务逻辑是否在io线程执行。1:使用io线程执行业务逻辑 0: 使用自定义业务线程执行业务逻辑，默认为1");
        options.addOption("m", true, "monitor interval 监控线程打日志时间间隔，默认为60s");


        try {
            CommandLine cmd = parser.parse(options, args);


            if (cmd.hasOption("i")) {
                // Integer.parseInt throws NumberFormatException on non-numeric input, which is not
                // a ParseException and is not caught below.
                SvrConfig.io_gorup_size = Integer.parseInt(cmd.getOptionValue("i"));
            }

            if (cmd.hasOption("b")) {
                SvrConfig.business_gorup_size = Integer.parseInt(cmd.getOptionValue("b"));
            }

            if (cmd.hasOption("p")) {
                // Any nonzero value selects I/O-thread processing, e.g. "-p 2" is the same as "-p
                // 1".
                SvrConfig.process_in_iothread = Integer.parseInt(cmd.getOptionValue("p")) != 0;
                if (!SvrConfig.process_in_iothread) {
                    // The pool exists only for "-p 0"; without -p, processing stays on the I/O
                    // thread and -b has no effect.
                    ThreadPoolSingleton.initialize(SvrConfig.business_gorup_size);
                }
            }

            if (cmd.hasOption("m")) {
                SvrConfig.monitor_interval = Integer.parseInt(cmd.getOptionValue("m"));
            }

            if (cmd.hasOption("d")) {
                // Debug mode needs both tokens; -d without -a exits, while -a alone is ignored.
                if (!cmd.hasOption("a")) {
                    SpecUtil.WWSpecLogError("cmdline miss -a access_token");
                    System.exit(1);
                }

                // The SDK is asked to open debug mode with both tokens, and a false result stops
                // the process.
                if (!SpecUtil.SpecOpenDebugMode(cmd.getOptionValue("d"), cmd.getOptionValue("a"))) {
                    SpecUtil.WWSpecLogError("open debug mode failed");
                    System.exit(1);
                }
            }



            try {
                // If the server fails to start, the error is logged, help is printed and the
                // process exits 1.
                NetworkService.startServer();
            } catch (Exception e) {
                SpecUtil.WWSpecLogError("start server failed: " + e);
                formatter.printHelp("Options", options);
                e.printStackTrace();
                System.exit(1);
            }

        } catch (ParseException e) {
            // A parse error prints the option help and exits with status 1.
            SpecUtil.WWSpecLogError("cmd options err");
            formatter.printHelp("Options", options);
            System.exit(1);
        }
    }
}
