/*
 * STAND-IN, not the real thing: a plain stand-in for the RFID reader device and its driver, which
 * are not rebuilt here. KeyenceReaderConnection opens it as it would open the reader; the example
 * client and the tests switch one on, put tags in its range, press its trigger and set its battery.
 */
package standin.reader;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReaderDevice {
    /** Results of write, lock and kill. */
    public static final int OK = 0;
    public static final int NO_TAG = 1;
    public static final int WRONG_PASSWORD = 2;
    public static final int LOCKED = 3;
    public static final int OUT_OF_RANGE = 4;

    /** What the device reports to the driver's user, on the device's own thread. */
    public interface Listener {
        void onTagReported(String epc, String data, float rssi);

        void onTriggerChanged(boolean pressed);
    }

    /** A tag in range: banks 0 reserved (kill password, access password), 1 EPC, 2 TID, 3 user. */
    private static final class InRangeTag {
        final byte[][] banks;
        final boolean[] locked = new boolean[4];
        final float rssi;

        InRangeTag(String epc, String tid, float rssi) {
            this.banks = new byte[][] { new byte[8], bytes(epc), bytes(tid), new byte[16] };
            this.rssi = rssi;
        }

        String epc() {
            return hex(banks[1], 0, banks[1].length);
        }

        String accessPassword() {
            return hex(banks[0], 4, 4);
        }

        boolean opens(int bank, String password) {
            return !locked[bank] || accessPassword().equals(password);
        }
    }

    private static volatile ReaderDevice sSwitchedOn;

    private final List<InRangeTag> mTags = new CopyOnWriteArrayList<>();
    private final Set<InRangeTag> mAccessed = ConcurrentHashMap.newKeySet();
    private volatile Listener mListener;
    private volatile Thread mAccessThread;
    private volatile int mChannel, mQValue, mSessionFlag, mBuzzerVolume, mReadEventMode, mTriggerMode, mBattery;
    private volatile double mPower;
    private volatile boolean mBuzzerSaved, mSingleRead, mNoRepeat, mScanKeyOutput;
    private volatile byte[] mMask;
    private volatile int mMaskBank, mMaskOffset, mMaskLength;

    // the caller's side: the device switched on, in range of the tags put there

    public ReaderDevice() {
        sSwitchedOn = this;
    }

    public void putTag(String epc, String tid, float rssi) {
        mTags.add(new InRangeTag(epc, tid, rssi));
    }

    public void setTriggerPressed(boolean pressed) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onTriggerChanged(pressed);
        }
    }

    public void setBatteryLevel(int level) {
        mBattery = level;
    }

    // the driver's side

    /** @return the device switched on last, now reporting to the listener; null when there is none. */
    public static ReaderDevice open(Listener listener) {
        ReaderDevice device = sSwitchedOn;
        if (device != null) {
            device.mListener = listener;
        }
        return device;
    }

    public void close() {
        stop();
        mListener = null;
    }

    public void setChannel(int channel) { mChannel = channel; }
    public int getChannel() { return mChannel; }
    public void setPower(double dBm) { mPower = dBm; }
    public double getPower() { return mPower; }
    public void setQValue(int qValue) { mQValue = qValue; }
    public int getQValue() { return mQValue; }
    public void setSessionFlag(int session) { mSessionFlag = session; }
    public int getSessionFlag() { return mSessionFlag; }
    public boolean setBuzzerVolume(int volume, boolean save) { mBuzzerVolume = volume; mBuzzerSaved = save; return true; }
    public int getBuzzerVolume() { return mBuzzerVolume; }
    public void setSingleRead(boolean singleRead) { mSingleRead = singleRead; }
    public boolean isSingleRead() { return mSingleRead; }
    public void setNoRepeat(boolean noRepeat) { mNoRepeat = noRepeat; }
    public boolean isNoRepeat() { return mNoRepeat; }
    public void setScanKeyOutput(boolean output) { mScanKeyOutput = output; }
    public boolean isScanKeyOutput() { return mScanKeyOutput; }
    public void setReadEventMode(int mode) { mReadEventMode = mode; }
    public void setTriggerMode(int mode) { mTriggerMode = mode; }
    public int getBatteryLevel() { return mBattery; }

    public void clearAccessedTags() {
        mAccessed.clear();
    }

    /** Reports each tag in range, a round every 100 ms, until stopped. */
    public void startInventory() {
        startAccess(-1, 0, 0, "");
    }

    /** Reports the given words of the given bank of each tag in range as data, until stopped. */
    public void startRead(int bank, int wordAddress, int words, String password) {
        startAccess(bank, wordAddress, words, password);
    }

    public void stop() {
        Thread thread = mAccessThread;
        mAccessThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public int write(int bank, int wordAddress, byte[] data, String password, String filter) {
        InRangeTag tag = select(filter);
        if (tag == null) {
            return NO_TAG;
        }
        if (bank < 0 || bank > 3 || wordAddress * 2 + data.length > tag.banks[bank].length) {
            return OUT_OF_RANGE;
        }
        if (!tag.opens(bank, password(password))) {
            return LOCKED;
        }
        System.arraycopy(data, 0, tag.banks[bank], wordAddress * 2, data.length);
        return OK;
    }

    public int lock(int bank, int lockType, String password, String filter) {
        InRangeTag tag = select(filter);
        if (tag == null) {
            return NO_TAG;
        }
        if (!tag.accessPassword().equals(password(password))) {
            return WRONG_PASSWORD;
        }
        tag.locked[bank] = lockType != 0;
        return OK;
    }

    public int kill(String killPassword, String filter) {
        InRangeTag tag = select(filter);
        if (tag == null) {
            return NO_TAG;
        }
        if (!hex(tag.banks[0], 0, 4).equals(password(killPassword))) {
            return WRONG_PASSWORD;
        }
        mTags.remove(tag);
        return OK;
    }

    /** @return false when the mask holds fewer bits than bitLength; the mask is then not set. */
    public boolean setMask(int bank, int bitOffset, int bitLength, String mask) {
        String digits = mask.replaceAll("\\s", "");
        if (digits.length() * 4 < bitLength) {
            return false;
        }
        mMaskBank = bank;
        mMaskOffset = bitOffset;
        mMaskLength = bitLength;
        mMask = bytes(digits.length() % 2 == 0 ? digits : digits + "0");
        return true;
    }

    public void clearMask() {
        mMask = null;
    }

    private void startAccess(int bank, int wordAddress, int words, String password) {
        stop();
        Thread thread = new Thread(() -> runAccess(bank, wordAddress, words, password(password)), "reader");
        mAccessThread = thread;
        thread.start();
    }

    private void runAccess(int bank, int wordAddress, int words, String password) {
        Thread self = Thread.currentThread();
        while (mAccessThread == self) {
            for (InRangeTag tag : mTags) {
                if (mAccessThread != self) {
                    return;
                }
                if (!passesMask(tag) || (mNoRepeat && mAccessed.contains(tag))) {
                    continue;
                }
                String data = null;
                if (bank >= 0) {
                    byte[] memory = tag.banks[bank];
                    if ((wordAddress + words) * 2 > memory.length || !tag.opens(bank, password)) {
                        continue;
                    }
                    data = hex(memory, wordAddress * 2, words * 2);
                }
                mAccessed.add(tag);
                Listener listener = mListener;
                if (listener != null) {
                    listener.onTagReported(tag.epc(), data, tag.rssi);
                }
                if (mSingleRead) {
                    mAccessThread = null;
                    return;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean passesMask(InRangeTag tag) {
        byte[] mask = mMask;
        if (mask == null) {
            return true;
        }
        byte[] memory = tag.banks[mMaskBank];
        if (mMaskOffset + mMaskLength > memory.length * 8) {
            return false;
        }
        for (int i = 0; i < mMaskLength; i++) {
            if (bit(memory, mMaskOffset + i) != bit(mask, i)) {
                return false;
            }
        }
        return true;
    }

    private InRangeTag select(String filter) {
        for (InRangeTag tag : mTags) {
            if (filter == null || filter.isEmpty() || tag.epc().equalsIgnoreCase(filter)) {
                return tag;
            }
        }
        return null;
    }

    private static String password(String password) {
        return password == null || password.isEmpty() ? "00000000" : password.toUpperCase();
    }

    private static int bit(byte[] bytes, int index) {
        return (bytes[index / 8] >> (7 - index % 8)) & 1;
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes, int from, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }
}
