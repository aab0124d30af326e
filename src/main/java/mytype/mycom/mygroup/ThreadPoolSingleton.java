package mytype.mycom.mygroup;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolSingleton {
    private ThreadPoolSingleton() {

    }

    // 静态内部类持有单例实例
    private static class Holder {

        private static ThreadPoolExecutor instance_; // 线程池实例

        private static void initialize(int poolSize) {
            // Only the first call creates the pool, and later sizes are ignored.
            if (instance_ == null) {
                // There are up to 32 core threads (never more than poolSize) and a queue of 16.
                // Threads beyond the core start only when the queue is full.
                instance_ =  new ThreadPoolExecutor(
                        Math.min(32, poolSize),
                        poolSize,
                        1000, TimeUnit.SECONDS,
                        new ArrayBlockingQueue<>(16));
            }

        }
    }

    // 显式初始化方法
    public static void initialize(int poolSize) {
        Holder.initialize(poolSize);
    }


    // 提供获取实例的方法
    public static ThreadPoolExecutor getInstance() {
        if (Holder.instance_ == null) {
            throw new IllegalStateException("ThreadPoolExecutor is not initialized. Call initialize() first.");
        }
        return Holder.instance_;
    }
}
