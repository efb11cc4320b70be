/*
 * The states KeyenceReaderConnection reports: Finding while opening, then Connected or
 * Disconnected.
 */
package jp.co.galmemex.biz.util.rfid.reader;

/**
 * リーダーの接続状態。
 */
public enum RFID_DEVICE_STATE {
    Connected,
    Disconnected,
    Finding
}
