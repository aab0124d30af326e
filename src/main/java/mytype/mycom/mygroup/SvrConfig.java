package mytype.mycom.mygroup;

/**
配置文件

io线程池与业务worker线程池大小默认均为256
*/
public class SvrConfig {
    // Netty select线程池大小
    public static int boss_group_size = 1;

    // Netty worker线程池大小
    public static int io_gorup_size = 256;

    // 自定义业务worker线程池大小，仅当processInIoThread为0时生效
    public static int business_gorup_size = 256;

    // 业务逻辑是否在io线程执行。1:使用io线程执行业务逻辑 0: 使用自定义业务线程执行业务逻辑
    public static boolean process_in_iothread = true;

    // 监控线程打日志时间间隔，默认为60s
    public static int monitor_interval = 60;
}
