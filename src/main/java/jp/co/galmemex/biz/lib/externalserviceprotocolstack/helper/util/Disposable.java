/*
 * Release hook; FunctionStore implements it by clearing its registered functions.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util;

/**
 * 廃棄可能なオブジェクト。
 */
public interface Disposable {
    void dispose();
}
