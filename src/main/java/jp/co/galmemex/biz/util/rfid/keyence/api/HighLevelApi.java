/*
 * Exposes the public RFID operations as @Invocable methods. Each method passes its arguments
 * unchanged to the MidLevelApi given at construction and returns its result, adding no checks or
 * state of its own. MainService registers an instance with the stub's FunctionStore, which is the
 * object the stub's invoke hands each function name and JSON parameter array to.
 */
package jp.co.galmemex.biz.util.rfid.keyence.api;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.OptionalBoolean;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.OptionalString;

public class HighLevelApi {
    private final MidLevelApi mMidLevelApi;

    /**
     * There is no null check; a null argument fails with NullPointerException on the first
     * forwarded call.
     */
    public HighLevelApi(MidLevelApi midLevelApi) {
        this.mMidLevelApi = midLevelApi;
    }

    @Invocable
    public void connect() {
        this.mMidLevelApi.connect();
    }

    @Invocable
    public void disconnect() {
        this.mMidLevelApi.disconnect();
    }

    @Invocable
    public String getVersion() {
        return this.mMidLevelApi.getVersion();
    }

    /**
     * Takes a boolean, unlike setDecodeTagEPC below, which takes an int code; the two call
     * separate MidLevelApi methods.
     */
    @Invocable
    public void setTagDecode(boolean epcdecode) { this.mMidLevelApi.setTagDecode(epcdecode); }

    @Invocable
    public void clearAccessTagList() {
        this.mMidLevelApi.clearAccessTagList();
    }

    @Invocable
    public void inventoryTag() {
        this.mMidLevelApi.inventoryTag();
    }

    @Invocable
    public boolean isTagAccessOnce() {
        // Returns MidLevelApi's current value; nothing is cached in this class, and the same holds
        // for every getter here.
        return this.mMidLevelApi.isTagAccessOnce();
    }

    @Invocable
    public void setTagAccessOnce(boolean tagAccessOnce) {
        this.mMidLevelApi.setTagAccessOnce(tagAccessOnce);
    }

    @Invocable
    public void startReadTag(int memory,
                             int address,
                             int length,
                             @OptionalString("") String password) {
        // memory, address and length reach MidLevelApi as given, with no range check at this
        // layer; password is the only argument marked @OptionalString("").
        this.mMidLevelApi.startReadTag(memory, address, length, password);
    }

    @Invocable
    public void setDebugTagCount(int count) {
        this.mMidLevelApi.setDebugTagCount(count);
    }

    @Invocable
    public void stopAccessTag() {
        this.mMidLevelApi.stopAccessTag();
    }

    /**
     * Only filter carries the optional marker; the other four arguments are required in the call.
     */
    @Invocable
    public void writeSingleTag(int memory,
                               int address,
                               String writeData,
                               String accessPassword,
                               @OptionalString("") String filter) {
        // filter is optional with default "". writeData and accessPassword pass through unchanged.
        this.mMidLevelApi.writeSingleTag(memory, address, writeData, accessPassword, filter);
    }

    @Invocable
    public void lockSingleTag(int bank, int lockValue, String password, @OptionalString("") String target) {
        // password is passed as text. target is optional with default "".
        this.mMidLevelApi.lockSingleTag(bank, lockValue, password, target);
    }

    @Invocable
    public void killSingleTag(String killPassword, @OptionalString("") String target) {
        // Only target is optional, with default "". killPassword must always be given.
        this.mMidLevelApi.killSingleTag(killPassword, target);
    }

    @Invocable
    public boolean setMask(int memory,
                           int address,
                           int length,
                           String mask) {
        // The boolean from MidLevelApi.setMask is returned to the caller as it is.
        return this.mMidLevelApi.setMask(memory, address, length, mask);
    }

    @Invocable
    public void clearMask() {
        this.mMidLevelApi.clearMask();
    }

    @Invocable
    public void setRadioChannel(int channel) {
        this.mMidLevelApi.setRadioChannel(channel);
    }

    @Invocable
    public int getRadioChannel() {
        return this.mMidLevelApi.getRadioChannel();
    }

    @Invocable
    public void setRadioPower(double dBm) {
        // The double is passed on without rounding or bounds checking.
        this.mMidLevelApi.setRadioPower(dBm);
    }

    @Invocable
    public double getRadioPower() {
        return this.mMidLevelApi.getRadioPower();
    }

    @Invocable
    public void setQValue(int qValue) {
        this.mMidLevelApi.setQValue(qValue);
    }

    @Invocable
    public int getQValue() {
        return this.mMidLevelApi.getQValue();
    }

    @Invocable
    public void setBuzzerVolume(int volume, @OptionalBoolean(false) boolean legacy) {
        // legacy is the only optional argument and is marked @OptionalBoolean(false).
        this.mMidLevelApi.setBuzzerVolume(volume, legacy);
    }

    @Invocable
    public int getBuzzerVolume() {
        return this.mMidLevelApi.getBuzzerVolume();
    }

    @Invocable
    public void setSessionFlag(int sessionNum) {
        this.mMidLevelApi.setSessionFlag(sessionNum);
    }

    @Invocable
    public int getBatteryLevel() {
        return this.mMidLevelApi.getBatteryLevel();
    }

    @Invocable
    public void setDecodeTagEPC(int type) {
        // The int is forwarded unchanged; no value is validated here.
        this.mMidLevelApi.setDecodeTagEPC(type);
    }

    @Invocable
    public void setTriggerMode(int type) {
        // The type code is forwarded as given, and so is the one in setReadEventMode.
        this.mMidLevelApi.setTriggerMode(type);
    }

    @Invocable
    public int getSessionFlag() {
        return this.mMidLevelApi.getSessionFlag();
    }

    @Invocable
    public void setSingleRead(boolean singleRead) {
        // Paired with isSingleRead, which reads the value back from MidLevelApi rather than from
        // this class.
        this.mMidLevelApi.setSingleRead(singleRead);
    }

    @Invocable
    public boolean isSingleRead() {
        return this.mMidLevelApi.isSingleRead();
    }

    @Invocable
    public void setScanKeyOutput(boolean scanKeyOutput) {
        this.mMidLevelApi.setScanKeyOutput(scanKeyOutput);
    }

    @Invocable
    public boolean isScanKeyOutput() {
        return this.mMidLevelApi.isScanKeyOutput();
    }

    @Invocable
    public void setReadEventMode (int type) {
        this.mMidLevelApi.setReadEventMode(type);
    }
}
