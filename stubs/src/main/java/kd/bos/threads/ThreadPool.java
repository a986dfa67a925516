// Stand-in for the host platform: a pool that runs submitted tasks.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * 线程池。
 */
public interface ThreadPool {

    <T> Future<T> submit(Callable<T> task);
}
