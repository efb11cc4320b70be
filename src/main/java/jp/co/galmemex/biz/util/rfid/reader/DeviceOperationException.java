package jp.co.galmemex.biz.util.rfid.reader;

/**
 * リーダー操作の失敗: the message is one of the ERR strings.
 */
public class DeviceOperationException extends RuntimeException {
    public DeviceOperationException(String message) {
        super(message);
    }
}
