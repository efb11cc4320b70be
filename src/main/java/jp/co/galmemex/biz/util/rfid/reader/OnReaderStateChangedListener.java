/*
 * Receives the connection states that KeyenceReaderConnection reports on open and dispose.
 */
package jp.co.galmemex.biz.util.rfid.reader;

/**
 * リーダーの接続状態変化リスナ。
 */
public interface OnReaderStateChangedListener {
    void onReaderStateChanged(RFID_DEVICE_STATE state);
}
