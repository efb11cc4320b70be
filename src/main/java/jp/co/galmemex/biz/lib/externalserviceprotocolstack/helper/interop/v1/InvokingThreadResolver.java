/*
 * Maps an InvokingThread value to the Handler whose looper runs calls for it.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

import android.os.Handler;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.InvokingThread;

/**
 * 呼び出し先スレッドのハンドラを返す。
 */
public interface InvokingThreadResolver {
    /**
     * FunctionStore asks for Worker on every invoke.
     */
    Handler getInvokingThreadHandler(InvokingThread thread);
}
