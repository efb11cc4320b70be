/*
 * Connects the RFID reader to the external service. connect creates a KeyenceReaderConnection that
 * reports back to this object. Reader state changes, scanned tags and trigger presses are turned
 * into JSON events named DeviceStateChanged, ReadTag and TriggerChanged and posted through the
 * stub. Only onReaderStateChanged changes the connection flags, so it decides whether tag scans
 * are forwarded and whether connect is refused. toBytesDecode turns a hex EPC into printable ASCII
 * for the optional decoded field.
 */
package jp.co.galmemex.biz.util.rfid.keyence.api;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.util.rfid.R;
import jp.co.galmemex.biz.util.rfid.keyence.reader.KeyenceReaderConnection;
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;
import jp.co.galmemex.biz.util.rfid.reader.OnReaderStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.OnScanStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.RFID_DEVICE_STATE;
import jp.co.galmemex.biz.util.rfid.reader.ReaderConnection;
import jp.co.galmemex.biz.util.rfid.tag.Tag;

import org.json.JSONException;
import org.json.JSONObject;

public class HardwareController implements OnScanStateChangedListener, OnReaderStateChangedListener {
    private Context m_ctx;

    // プライベートメンバ
    private ReaderConnection mReaderConnection = null;
    /**
     * True only between a Connected state event and the next reported Disconnected; connect throws
     * while it is set.
     */
    private boolean mIsConnected = false;
    /**
     * Set while the reader reports Finding or any other state that is not Connected or
     * Disconnected; while it is set, connect keeps the existing connection object.
     */
    private boolean mIsFinding = false;
    private boolean mIsDisposing = false;
    /**
     * 0xF001 adds the decodedata field to ReadTag events; any other value, including the starting
     * 0, leaves it out.
     */
    private int mDecodeTagEPCType = 0x00;
    private final ExternalServiceStub mStub;

    public HardwareController(ExternalServiceStub stub) {
        m_ctx = stub.getContext();
        this.mStub = stub;
    }

    public boolean isConnected() {
        return this.mIsConnected;
    }

    public void dispose() {
        // Setting the flag first makes onReaderStateChanged drop the state events raised during
        // teardown, so no DeviceStateChanged is posted; connect clears the flag again.
        this.mIsDisposing = true;
        this.disconnect();
    }

    public void connect() {
        Log.i("keyences","connect init");
        // 二重接続を許容しない:
        //   接続済みの場合
        if (this.mIsConnected) {
            throw new DeviceOperationException(m_ctx.getString(R.string.ERR001));
        }

        // Cleared so that state events from the new connection are reported again after an earlier
        // dispose.
        this.mIsDisposing = false;

        // 未接続なのにオブジェクトが非null: オブジェクト廃棄されていない
        if (this.mReaderConnection != null) {
            // 接続待受中の場合は何もしない
            if (this.mIsFinding)
                return;

            // A leftover object that is not waiting for a connection is disposed before a new one
            // replaces it.
            this.mReaderConnection.dispose();
            this.mReaderConnection = null;
        }

        // This controller is passed for both listener arguments, so the reader's callbacks arrive
        // in the listener methods below.
        this.mReaderConnection = new KeyenceReaderConnection(m_ctx, this, this);

    }

    public void disconnect() {
        // mIsConnected and mIsFinding are left unchanged here; only onReaderStateChanged updates
        // them.
        if (this.mReaderConnection != null) {
            this.mReaderConnection.dispose();
        }
        this.mReaderConnection = null;
    }

    @Override
    public void onTagScanned(String epc, Tag tagObject, String tid, float rssi) {
        // 未接続の状態で來るイベントは無視する
        if (!this.mIsConnected) {
            return;
        }
        // イベントを配信
        JSONObject evData = new JSONObject();
        try {
            // EPC and TID are upper-cased; data is added only when a TID is present.
            evData.put("epc", epc.toUpperCase());
            evData.put("rssi", rssi);
            if (tid != null) {
                evData.put("data", tid.toUpperCase());
            }
            //EPCのコードをASCIIでデコード (0xF001: ASCIIデコード指定)
            if (this.mDecodeTagEPCType == 0xF001) {
                // A non-hex EPC makes toBytesDecode throw NumberFormatException, which this try
                // does not catch.
                byte[] asciiByteArray = toBytesDecode(epc.toUpperCase());    // ASCIIコードの文字データ
                String decode_str = new String(asciiByteArray);      // ByteArrayを文字列にする

                evData.put("decodedata",  decode_str);

            }
        }
        catch (JSONException ignore) {
        }

        if (tagObject != null) {
            tagObject.writeToJSON(evData);
        }

        EventInfo evInfo = new EventInfo("ReadTag", evData.toString());
        // postEvent returns false when no client callback is registered; the result is not
        // checked, so the event is dropped.
        this.mStub.postEvent(evInfo);
    }

    @Override
    public void onScanTriggerStateChanged(boolean triggerPressed) {
        // イベントを配信
        JSONObject evData = new JSONObject();
        try {
            // pressed is sent as 1 or 0, not as a JSON boolean.
            evData.put("pressed", triggerPressed ? 1 : 0);
        }
        catch (JSONException ignore) {
        }

        EventInfo evInfo = new EventInfo("TriggerChanged", evData.toString());
        this.mStub.postEvent(evInfo);
    }

    @Override
    public void onScannerEvent(String eventName) {
        // 今のところイベントはないので何もしない
    }

    @Override
    public void onReadBarcode(int len, byte[] barcode) {
        // 今のところイベントはないので何もしない
    }

    @Override
    public void onReaderStateChanged(RFID_DEVICE_STATE state) {
        // 廃棄中の場合はイベントを無視する
        if (mIsDisposing) {
            return;
        }

        String eventMessage = "";

        // 状態変化の判定
        switch (state) {
            // 接続成功の場合
            case Connected:
                this.mIsConnected = true;
                this.mIsFinding = false;
                eventMessage = "Connected";
                break;

            // 接続切断の場合
            case Disconnected:
                // 接続中でも待受中でもない場合は無視
                if (!this.mIsConnected && !this.mIsFinding) {
                    // Repeated Disconnected reports therefore post only one event.
                    return;
                }
                this.mIsConnected = false;
                this.mIsFinding = false;
                eventMessage = "Disconnected";
                break;

            // 接続待受中
            case Finding:
                eventMessage = "Finding";
                this.mIsFinding = true;

                break;

            // その他状態の場合は待受中として扱う
            default:
                eventMessage = "Finding";
                this.mIsFinding = true;
                break;
        }

        // イベントを配信
        JSONObject evData = new JSONObject();
        try {
            evData.put("state", eventMessage);
        }
        catch (JSONException ignore) {
        }

        // Each state that is not dropped posts exactly one DeviceStateChanged event, whose state
        // is Connected, Disconnected or Finding.
        EventInfo evInfo = new EventInfo("DeviceStateChanged", evData.toString());
        this.mStub.postEvent(evInfo);
    }

    /// コントローラの取得
    public KeyenceReaderConnection getReaderConnection() {
        // Returns null before connect and after disconnect; the cast holds because connect only
        // ever stores a KeyenceReaderConnection.
        return (KeyenceReaderConnection)this.mReaderConnection;
    }

    /// TagDecodeの設定
    public void setDecodeTagEPC(int type){
        // Stored as given; only 0xF001 changes the tag events.
        mDecodeTagEPCType = type;
    }

    /// EPCを16進数文字列からByte配列に（ASCIIコード用のデコード用）
    public static byte[] toBytesDecode(String hexString) {
        // 16進数文字列から、バイト配列に変換する。

        // バイト配列の結果を保存する出力ストリーム
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // 上位ハーフバイト保存済みフラグ
        boolean odd = false;

        // 保存済みの値
        byte work = 0x00;

        // Digits are paired high then low, and whitespace is skipped, so "41 42" gives the bytes
        // 0x41 0x42, which read as "AB".
        for (int i = 0; i < hexString.length(); i ++) {
            // 一文字ずつ数値化する。
            final char hex = hexString.charAt(i);
            if (Character.isWhitespace(hex)) {
                // 空白は無視
                continue;
            }
            // 16進数 (Hex string)
            int c;
            if (hex >= '0' && hex <= '9') {
                c = hex - '0';
            } else if (hex >= 'A' && hex <= 'F') {
                c = hex - 'A' + 10;
            } else if (hex >= 'a' && hex <= 'f') {
                c = hex - 'a' + 10;
            } else {
                // 16進数以外は不正
                throw new NumberFormatException();
            }

            byte b = (byte)(0xff & c);
            // ハーフバイトをひとつのバイトにまとめる処理
            if (odd) {
                // 上位ハーフバイトがある場合は、今回読み込んだ値をマージ
                work |= b;
                // work is a signed byte, so pairs 80 to FF are negative and fail this test just
                // like 00 to 1F; "0041" therefore gives "XA".
                if(work >= 0x20 && work <= 0x7e){
                    out.write(work);
                }else {
                    // 印字可能なASCII以外は 'X' で出力する
                    out.write(0x58);
                }
            } else {
                // 上位ハーフバイトとして、ひとつ上の桁に格納
                work = (byte)(b << 4);
            }
            // フラグを反転
            odd = !odd;
        }

        // フラグが立っている場合は、途中終了した不正なデータということになる
        if (odd) {
            // An odd count of digits, such as "414", leaves a half byte and throws.
            throw new NumberFormatException();
        }


        return out.toByteArray();
    }
}
