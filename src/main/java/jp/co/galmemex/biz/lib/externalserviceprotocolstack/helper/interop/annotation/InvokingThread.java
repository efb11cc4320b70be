package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation;

/**
 * 呼び出し先スレッド: the context's main thread, or the stub's own worker thread.
 */
public enum InvokingThread {
    Main,
    Worker
}
