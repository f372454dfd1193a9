// Stand-in for the host platform's kd.bos.threads.ThreadPools: pools over java.util.concurrent that carry the RequestContext to the task.
package kd.bos.threads;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    /**
     * Daemon threads named name-N; at most maxSize run at once, beyond that the caller runs the
     * task itself. Each task sees the RequestContext of the thread that submitted it.
     */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize),
                60L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
                    Thread t = new Thread(runnable, name + "-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }, new ThreadPoolExecutor.CallerRunsPolicy());
        return task -> {
            RequestContext ctx = RequestContext.get();
            executor.execute(() -> {
                RequestContext previous = RequestContext.get();
                RequestContext.set(ctx);
                try {
                    task.run();
                } finally {
                    RequestContext.set(previous);
                }
            });
        };
    }
}
