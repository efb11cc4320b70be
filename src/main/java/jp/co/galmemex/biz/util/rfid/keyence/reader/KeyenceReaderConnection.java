/*
 * Wraps one ReaderDevice for the RFID layer. The constructor opens it and reports each state to
 * the state listener; the tag-access, radio and device calls pass straight through to the device.
 * The device's callbacks, arriving on its own thread, are forwarded to the scan listener. Write,
 * lock and kill return a result code that check turns into a DeviceOperationException with a
 * localized message; the other calls return the device's answer unchecked. There is no reopen
 * after dispose, so a new instance is needed.
 */
package jp.co.galmemex.biz.util.rfid.keyence.reader;

import android.content.Context;

import jp.co.galmemex.biz.util.rfid.R;
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;
import jp.co.galmemex.biz.util.rfid.reader.OnReaderStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.OnScanStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.RFID_DEVICE_STATE;
import jp.co.galmemex.biz.util.rfid.reader.ReaderConnection;
import jp.co.galmemex.biz.util.rfid.tag.SGTIN96Tag;

import standin.reader.ReaderDevice;

/**
 * リーダーとの接続。
 * <p>
 * Opens the reader on construction (Finding, then Connected) and closes it on dispose
 * (Disconnected). Settings go to the reader and are read back from it; only the tag decode switch
 * is kept here. A refusal from the reader throws {@link DeviceOperationException}.
 * </p>
 */
public class KeyenceReaderConnection implements ReaderConnection, ReaderDevice.Listener {
    /**
     * Used only to look up the ERR strings for exception messages.
     */
    private final Context mContext;
    private final OnScanStateChangedListener mScanListener;
    private final OnReaderStateChangedListener mStateListener;
    private final ReaderDevice mDevice;
    /**
     * Written by setTagDecode on the caller's thread and read in onTagReported on the reader's
     * thread, hence volatile. It is false until set.
     */
    private volatile boolean mTagDecode = false;

    public KeyenceReaderConnection(Context context, OnScanStateChangedListener scanListener,
                                   OnReaderStateChangedListener stateListener) {
        mContext = context;
        mScanListener = scanListener;
        mStateListener = stateListener;

        // Finding is reported before open, so listeners see it even when open fails.
        mStateListener.onReaderStateChanged(RFID_DEVICE_STATE.Finding);
        mDevice = ReaderDevice.open(this);
        // On a null device the listener gets Disconnected before the throw, so Finding is never
        // left as the last state, and no object is created.
        if (mDevice == null) {
            // リーダーが見つからない
            mStateListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected);
            throw new DeviceOperationException(mContext.getString(R.string.ERR901));
        }
        // Reported only once the device is held, so every later call here has a device to use.
        mStateListener.onReaderStateChanged(RFID_DEVICE_STATE.Connected);
    }

    @Override
    public void dispose() {
        // Closing comes first, so the listener hears Disconnected only once the device is closed.
        mDevice.close();
        mStateListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected);
    }

    // overrides: ReaderDevice.Listener (the reader's own thread)
    @Override
    public void onTagReported(String epc, String data, float rssi) {
        // The decode switch is read for each tag, so toggling it affects the next report. The read
        // data goes out as the listener's tid argument, null for an inventory.
        mScanListener.onTagScanned(epc, mTagDecode ? SGTIN96Tag.parse(epc) : null, data, rssi);
    }

    @Override
    public void onTriggerChanged(boolean pressed) {
        mScanListener.onScanTriggerStateChanged(pressed);
    }

    // tag access
    public void setTagDecode(boolean isDecode) {
        mTagDecode = isDecode;
    }

    public void clearAccessTagList() {
        mDevice.clearAccessedTags();
    }

    /**
     * Tags then arrive through onTagReported; stopReadTag ends an inventory as well as a read.
     */
    public void startInventoryTag() {
        mDevice.startInventory();
    }

    public void startReadTag(int bank, int wordAddress, int words, String password) {
        mDevice.startRead(bank, wordAddress, words, password);
    }

    public void stopReadTag() {
        mDevice.stop();
    }

    /**
     * Despite the name, the result code is checked before returning, so a refusal throws here.
     */
    public void startWriteTag(int bank, int wordAddress, byte[] data, String password, String filter) {
        check(mDevice.write(bank, wordAddress, data, password, filter));
    }

    public void lockTag(int bank, int lockType, String password, String filter) {
        check(mDevice.lock(bank, lockType, password, filter));
    }

    public void killTag(String killPassword, String filter) {
        check(mDevice.kill(killPassword, filter));
    }

    /**
     * Unlike write, lock and kill, a refusal comes back as false rather than as an exception.
     */
    public boolean setTagAccessMask(int bank, int bitOffset, int bitLength, String mask) {
        return mDevice.setMask(bank, bitOffset, bitLength, mask);
    }

    public void clearTagAccessMask() {
        mDevice.clearMask();
    }

    public boolean isNoRepeat() {
        return mDevice.isNoRepeat();
    }

    public void setNoRepeat(boolean noRepeat) {
        mDevice.setNoRepeat(noRepeat);
    }

    public boolean isSingleRead() {
        return mDevice.isSingleRead();
    }

    public void setSingleRead(boolean singleRead) {
        mDevice.setSingleRead(singleRead);
    }

    // radio
    public int getRadioChannel() {
        return mDevice.getChannel();
    }

    public void setRadioChannel(int channel) {
        mDevice.setChannel(channel);
    }

    public double getRadioPower() {
        return mDevice.getPower();
    }

    public void setRadioPower(double dBm) {
        mDevice.setPower(dBm);
    }

    public int getQValue() {
        return mDevice.getQValue();
    }

    public void setQValue(int qValue) {
        mDevice.setQValue(qValue);
    }

    public int getSessionFlag() {
        return mDevice.getSessionFlag();
    }

    public void setSessionFlag(int session) {
        mDevice.setSessionFlag(session);
    }

    // device
    public int getBuzzerVolume() {
        return mDevice.getBuzzerVolume();
    }

    /**
     * isSave goes to the device unchanged; the result is the device's own answer.
     */
    public boolean setBuzzerVolume(int volume, boolean isSave) {
        return mDevice.setBuzzerVolume(volume, isSave);
    }

    public boolean isScanKeyOutput() {
        return mDevice.isScanKeyOutput();
    }

    public void setScanKeyOutput(boolean output) {
        mDevice.setScanKeyOutput(output);
    }

    public void setReadEventMode(int mode) {
        mDevice.setReadEventMode(mode);
    }

    public void setTriggerMode(int mode) {
        mDevice.setTriggerMode(mode);
    }

    public int getBatteryLevel() {
        return mDevice.getBatteryLevel();
    }

    /** リーダーの応答をエラーメッセージにする。 */
    private void check(int result) {
        // Each known refusal gets its own message; any other code becomes the generic ERR006
        // message.
        switch (result) {
            case ReaderDevice.OK:
                return;
            case ReaderDevice.NO_TAG:
                throw new DeviceOperationException(mContext.getString(R.string.ERR002));
            case ReaderDevice.WRONG_PASSWORD:
                throw new DeviceOperationException(mContext.getString(R.string.ERR003));
            case ReaderDevice.LOCKED:
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
            default:
                throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        }
    }
}
