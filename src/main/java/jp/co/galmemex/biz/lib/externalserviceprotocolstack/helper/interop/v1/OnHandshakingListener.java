package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

/**
 * ハンドシェイクリスナ: called on each hello, after the version is negotiated.
 */
public interface OnHandshakingListener {
    void onHandshaking();
}
