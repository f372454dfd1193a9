// Stand-in for the host platform's kd.bos.threads.ThreadPool: runs tasks on worker threads.
package kd.bos.threads;

public interface ThreadPool {

    void execute(Runnable task);
}
