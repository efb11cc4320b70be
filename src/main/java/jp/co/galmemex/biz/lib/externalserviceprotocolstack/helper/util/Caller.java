package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * 指定ハンドラのスレッドで呼び出し、結果を待つ。
 */
public final class Caller {
    private Caller() {
    }

    /**
     * Runs the callable on the handler's thread and returns its result; at once when the caller
     * is already on that thread. What the callable throws is thrown as is.
     */
    public static <T> T call(Handler handler, Callable<T> callable) throws Exception {
        if (handler.getLooper().isCurrentThread()) {
            return callable.call();
        }
        FutureTask<T> task = new FutureTask<>(callable);
        if (!handler.post(task)) {
            throw new IllegalStateException("the thread of the handler has ended.");
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw (Exception) cause;
        }
    }
}
