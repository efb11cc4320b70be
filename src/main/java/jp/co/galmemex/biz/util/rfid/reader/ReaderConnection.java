package jp.co.galmemex.biz.util.rfid.reader;

/**
 * リーダーとの接続。dispose closes it, and the reader is reported Disconnected.
 */
public interface ReaderConnection {
    void dispose();
}
