/*
 * Logs a periodic one-line snapshot of JVM resources: load average, thread counts, heap and
 * non-heap memory, per-collector GC totals and class loading counts. The constructor fetches the
 * platform management beans once and stores the interval. start() then schedules collectData at a
 * fixed rate on a single-thread scheduler, with the first run immediate. Busy I/O threads are
 * found by sampling the CPU time of threads whose names start with the event loop prefix twice,
 * 100 ms apart. The worker count comes from the business pool only when processing runs off the
 * I/O thread.
 */
package mytype.mycom.mygroup;

import com.tencent.wework.SpecUtil;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ResourceMonitor {
    // 内存、GC、线程、类加载、操作系统监控bean
    private final MemoryMXBean memoryMXBean;
    /**
     * One bean per collector, fetched once; each run appends one GC entry per bean.
     */
    private final List<GarbageCollectorMXBean> gcBeans;
    private final ThreadMXBean threadMXBean;
    private final ClassLoadingMXBean classLoadingMXBean;
    private final OperatingSystemMXBean osMXBean;

    // 定时任务初始延迟时间（秒）
    private static final int INITIAL_DELAY = 0;

    // 定时任务执行间隔时间（秒）
    private int OUTPUT_PERIOD = 10;

    // 内存单位转换为MB的常量
    private static final double MB_SIZE = 1024 * 1024;

    // 两次采样线程CPU时间之间的间隔（毫秒）
    private static final int WAIT_THREADS_TIME = 100;

    // 日志格式字符串
    private static final String MEMORY_LOG_FORMAT =
                "MEM(MB) Heap: Init: %.2f, Max: %.2f, Used: %.2f, Committed: %.2f " +
            "Non-Heap: Init: %.2f, Max: %.2fMB, Used: %.2f, Committed: %.2f ";
    private static final String GC_LOG_FORMAT = "GC : [%s], Cnt: %d, Time: %dms ";
    private static final String THREAD_LOG_FORMAT = "ThreadCnt: %d, busy IO: %d Worker: %d. ";
    private static final String CLASS_LOADING_LOG_FORMAT = "ClassCnt Total: %d, Loaded: %d, Unloaded: %d ";
    /**
     * This is the system load average, not a percentage; the JVM reports a negative value where it
     * is unavailable.
     */
    private static final String OS_LOG_FORMAT = "Cpu Load: %.2f ";

    // 构造函数，初始化监控bean
    public ResourceMonitor(int monitor_interval) {
        this.memoryMXBean = ManagementFactory.getMemoryMXBean();
        this.gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        this.threadMXBean = ManagementFactory.getThreadMXBean();
        this.classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
        this.osMXBean = ManagementFactory.getOperatingSystemMXBean();
        // The interval is read in seconds by start; a zero or negative value makes
        // scheduleAtFixedRate throw IllegalArgumentException.
        this.OUTPUT_PERIOD = monitor_interval;
    }

    // 启动监控定时任务
    public void start() {
        // 创建单线程调度执行器
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // 安排定时任务，定期执行收集数据和日志输出
        scheduler.scheduleAtFixedRate(() -> {
            // Catching inside the task matters, because an exception escaping a fixed-rate task
            // stops all its later runs.
            try {
                SpecUtil.WWSpecLogInfo(collectData());
            } catch (Exception e) {
                SpecUtil.WWSpecLogError("collect data fail", e.getMessage());
                e.printStackTrace();
            }
        }, INITIAL_DELAY, OUTPUT_PERIOD, TimeUnit.SECONDS);
    }

    // 收集各项监控数据并返回格式化后的字符串
    private String collectData() {
        // All sections go into one buffer, so each run produces a single log line.
        StringBuffer sb = new StringBuffer();

        // 操作系统信息
        sb.append(String.format(OS_LOG_FORMAT, osMXBean.getSystemLoadAverage()));

        // 线程信息
        sb.append(String.format(THREAD_LOG_FORMAT,
                threadMXBean.getThreadCount(),
                getActiveThreadCount("nioEventLoopGroup"),
                SvrConfig.process_in_iothread ? 0:ThreadPoolSingleton.getInstance().getActiveCount()));

        // 堆和非堆内存信息
        MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
        // A Max of -1 means undefined; bytesToMb turns it into a tiny negative value that prints
        // as "-0.00".
        MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
        sb.append(String.format(MEMORY_LOG_FORMAT,
                bytesToMb(heapMemoryUsage.getInit()),
                bytesToMb(heapMemoryUsage.getMax()),
                bytesToMb(heapMemoryUsage.getUsed()),
                bytesToMb(heapMemoryUsage.getCommitted()),
                bytesToMb(nonHeapMemoryUsage.getInit()),
                bytesToMb(nonHeapMemoryUsage.getMax()),
                bytesToMb(nonHeapMemoryUsage.getUsed()),
                bytesToMb(nonHeapMemoryUsage.getCommitted())));

        // 垃圾回收信息
        for (GarbageCollectorMXBean gcBean : gcBeans) {
            // Count and time are totals since JVM start, not per interval.
            sb.append(String.format(GC_LOG_FORMAT, gcBean.getName(), gcBean.getCollectionCount(), gcBean.getCollectionTime()));
        }

        // 类加载信息
        sb.append(String.format(CLASS_LOADING_LOG_FORMAT,
                classLoadingMXBean.getTotalLoadedClassCount(),
                classLoadingMXBean.getLoadedClassCount(),
                classLoadingMXBean.getUnloadedClassCount()));

        return sb.toString();
    }

    // 将字节转换为兆字节
    private static double bytesToMb(long bytes) {
        // Divides by 1048576, e.g. 268435456 bytes gives 256.00.
        return bytes / MB_SIZE;
    }

    // 获取活跃线程数的方法，使用两次采样法
    private int getActiveThreadCount(String threadNamePrefix) {
        // -1 is logged as the busy I/O count when per-thread CPU time can't be measured.
        if (!threadMXBean.isThreadCpuTimeSupported()) {
            return -1;
        }

        // First sample: the CPU time of each matching thread that has used some CPU, keyed by
        // thread id.
        Map<Long, Long> nettyThreadRunningTime = new HashMap<>(threadMXBean.getThreadCount());
        for (long id : threadMXBean.getAllThreadIds()) {
            ThreadInfo threadInfo = threadMXBean.getThreadInfo(id);
            // The info is null for a thread that ended after the id list was taken, so it is
            // skipped.
            if (threadInfo != null && threadInfo.getThreadName().startsWith(threadNamePrefix)
                    && threadMXBean.getThreadCpuTime(id) > 0) {
                nettyThreadRunningTime.put(id, threadMXBean.getThreadCpuTime(id));
            }
        }

        try {
            // This sleep blocks the scheduler's only thread, so each collection takes at least 100
            // ms.
            TimeUnit.MILLISECONDS.sleep(WAIT_THREADS_TIME);
        } catch (InterruptedException e) {
            SpecUtil.WWSpecLogError("Failed to sleep", e.getMessage());
            e.printStackTrace();
            // If interrupted, -1 is returned instead of counting from an incomplete wait.
            return -1;
        }

        int activeThreadCount = 0;
        for (long threadId : nettyThreadRunningTime.keySet()) {
            // A thread counts as busy if its CPU time grew, e.g. 5,000,000 ns then 5,200,000 ns; a
            // thread that ended reads -1 and is not counted.
            if (threadMXBean.getThreadCpuTime(threadId) > nettyThreadRunningTime.get(threadId)) {
                activeThreadCount++;
            }
        }

        return activeThreadCount;
    }
}
