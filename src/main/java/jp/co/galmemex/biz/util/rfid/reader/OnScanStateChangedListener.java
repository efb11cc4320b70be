package jp.co.galmemex.biz.util.rfid.reader;

import jp.co.galmemex.biz.util.rfid.tag.Tag;

/**
 * リーダーからのスキャンイベントリスナ。
 */
public interface OnScanStateChangedListener {
    /**
     * @param epc the EPC in hex.
     * @param tagObject the decoded tag, or null.
     * @param tid the words read, in hex, or null for an inventory.
     * @param rssi the signal strength.
     */
    void onTagScanned(String epc, Tag tagObject, String tid, float rssi);

    void onScanTriggerStateChanged(boolean triggerPressed);

    void onScannerEvent(String eventName);

    void onReadBarcode(int len, byte[] barcode);
}
