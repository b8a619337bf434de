/*
 * Turns a pending Future into a Callable that waits at most 10 seconds. call returns the result
 * cast to List, throws TimeoutException when the wait runs out, and throws ExecutionException when
 * the task itself failed.
 */
package org.tmatesoft.translator.hook;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class TimedFutureCallable implements Callable {
    final DaemonHook hook;
    final Future future;

    TimedFutureCallable(DaemonHook hook, Future future) {
        this.hook = hook;
        this.future = future;
    }

    public List call() throws InterruptedException, ExecutionException, TimeoutException {
        return (List) future.get(10, TimeUnit.SECONDS);
    }
}
