/*
 * Exposes reader operations as @Invocable methods that the invocation layer can call by name. Most
 * methods follow one shape: they check mController.isConnected(), throw DeviceOperationException
 * with the ERR004 string resource when there is no connection, and then forward their arguments to
 * the object returned by getReaderConnection(). Values pass through unchanged except in
 * writeSingleTag, which turns hex text into bytes before the call. The controller is the only
 * state shared by the methods, so connect has to succeed before any checked method will reach the
 * device. getVersion is separate from the device and reads the app's own package info.
 */
package jp.co.galmemex.biz.util.rfid.keyence.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.OptionalBoolean;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.OptionalString;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.BinaryConverter;
import jp.co.galmemex.biz.util.rfid.R;
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;

/**
 * ミドルレベルAPI
 */
public class MidLevelApi {

	// プライベート変数 //
	/** コンテキスト */
	private final Context mContext;
	/** デバイスへの操作を司る */
	private final HardwareController mController;

	/** コンストラクタ */
	public MidLevelApi(Context context, HardwareController controller) {
		// The context is used only to look up the ERR004 message text and, in getVersion, the
		// package manager and package name.
		mContext = context;
		// Every device call below goes through this controller, both for the connection check and
		// for the reader connection, so it must be non-null before any API method runs.
		mController = controller;
        // Logs under the tag "keyences" at info level, the same tag used by connect.
        Log.i("keyences", "MidLevelApi init");
	}

	// API一覧
	//**********************************************************
	// Connection Operation API
	//**********************************************************

	/**
	 * <strong>DRS-200Gとの接続</strong><br/>
	 * <br/>
	 * DRS-200Gとの接続を行います。
	 */
	@Invocable
	public void connect() {
		Log.i("keyences", "connect");
		// No isConnected check comes first, so what happens on a second connect is decided by the
		// controller.
		mController.connect();
	}

	/**
	 * <strong>DRS-200Gとの接続解除</strong><br/>
	 *
	 * DRS-200Gとの接続を解除します。<br/>
	 * 未接続の場合は {@link DeviceOperationException}を投げます。<br/>
	 * @exception DeviceOperationException 未接続の場合
	 */
	@Invocable
	public void disconnect() {
		// Throws before the controller is touched when there is nothing to disconnect. The same
		// guard and message are repeated in most of the methods below.
		if (!mController.isConnected())
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		mController.disconnect();
	}

	/**
	 * <strong>タグデータのデコード実行、停止を行う</strong><br/>
	 * <br/>
	 * DRS-200G上で実行されているタグデータのデコードを行う、行わないを設定します。
	 */
	@Invocable
	public void setTagDecode(boolean isDecode) {
		if (!mController.isConnected())
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		// The decode flag is forwarded as given, and this method keeps no copy of it.
		mController.getReaderConnection().setTagDecode(isDecode);
	}

	// Access GUI APIs
	/**
	 * <strong>アクセスタグリストをクリアする</strong><br/>
	 * <br/>
	 * DRS-200Gキャッシュのアクセスタグリストをクリアします。
	 */
	@Invocable
	public void clearAccessTagList() {
		if (!mController.isConnected())
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		// Clears the list held by the reader connection. The tag-access settings in this class,
		// such as the mask, are a separate call and are not affected.
		mController.getReaderConnection().clearAccessTagList();
	}

	// Access GUI APIs
	/**
	 * <strong>タグの検出（スキャン実行）を開始する</strong><br/>
	 * <br/>
	 * DRS-200Gに対してタグの検出（スキャン実行）を開始させます。
	 */
	@Invocable
	public void inventoryTag() {
		if (!mController.isConnected())
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		// Returns nothing, so tags found by the inventory are not delivered through this method's
		// result.
		mController.getReaderConnection().startInventoryTag();
	}

	// Get APIs
	// ** Common APIs **

	/**
	 * <strong>タグアクセスを行っているときにタグからのレスポンスを1回のみ通知するかどうかを取得する</strong><br/>
	 * <br/>
	 * 「true」の場合はタグアクセス中のレスポンスイベントを1回だけ発生します。<br/>
	 * 「false」の場合は、アクセス中の各アクセスでレスポンスイベントを発生します。
	 *
	 * @return 1回だけ実行 {@code true}、そうではない場合{@code false}
	 */
	@Invocable
	public boolean isTagAccessOnce() {
		if (!mController.isConnected())
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		// The API name maps onto the connection's no-repeat flag, where true means one response
		// event per access.
		return mController.getReaderConnection().isNoRepeat();
	}

	/**
	 * <strong>タグアクセスを行っているときにタグからのレスポンスを1回のみ通知するかどうかを設定する</strong><br/>
	 * <br/>
	 * 「true」を設定するとタグアクセス中のレスポンスイベントを1回だけ発生します。<br/>
	 * 「false」に設定すると、アクセス中の各アクセスでレスポンスイベントを発生します。
	 *
	 * @param isOnce
	 *            1回だけ実行 {@code true}、そうではない場合{@code false}
	 */
	@Invocable
	public void setTagAccessOnce(boolean isOnce) {
		if (!mController.isConnected())
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		// Writes the same no-repeat flag that isTagAccessOnce reads back.
		mController.getReaderConnection().setNoRepeat(isOnce);
	}

	/**
	 * <strong>タグのAccessを開始する</strong><br/>
	 * <br/>
	 * 単一にタグへのAccessを行う場合に本メソッドが使用できます。
	 *
	 * @param Bank
	 *            アクセスする領域
	 * @param PC
	 *            Bankがアクセス範囲が「EPC」ではないときのWORD単位で開始位置
	 * @param Words
	 *            アクセス範囲
	 * @param Password
	 *            タグのアクセスに必要なパスワード
	 */

	@Invocable
	public void startReadTag(int Bank, int PC, int Words, @OptionalString("") String Password) {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// Bank, PC and Words are forwarded without range checks. Callers may leave out Password,
		// as marked by the OptionalString annotation.
		mController.getReaderConnection().startReadTag(Bank, PC, Words, Password);
	}

	/**
	 * <strong>タグへのAccessを中断する</strong><br/>
	 * <br/>
	 * 実行中のタグアクセスを中断します。
	 */
	@Invocable
	public void stopAccessTag() {
		if (!mController.isConnected())
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		// The connection call used to stop access is stopReadTag.
		mController.getReaderConnection().stopReadTag();
	}

	/**
	 * <strong>タグの書き込みを開始する</strong><br/>
	 * <br/>
	 * 単一にタグへの書き込みを行う場合に本メソッドが使用できます。<br/>
	 *
	 * @param bank
	 *            アクセスする領域
	 * @param accCodePC
	 *            Bankがアクセス範囲が「EPC」ではないときのWORD単位で開始位置
	 * @param data
	 *            書き込むデータ。2桁の16進数文字列をスペースで区切って指定します。ワード単位（偶数バイト）で指定します。
	 * @param accessPassword
	 *            タグのアクセスに必要なパスワード
	 * @param filter
	 *            検索条件を記述します。書き込み先を指定します。
	 */
	@Invocable
	public void writeSingleTag(int bank, int accCodePC, String data, String accessPassword, @OptionalString("") String filter) {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// The word rule is checked on the converted byte count, not on the text. Three bytes are
		// rejected, and four bytes (two words) pass.
		byte[] bytes = BinaryConverter.toBytes(data);
		if (bytes.length % 2 != 0) {
			// This is thrown before any device call, so a tag is never written with an odd length.
			// The message names 'words', although the parameter is data.
			throw new IllegalArgumentException("'words' must be specified in words");
		}
		// filter selects the tag to write, and callers may leave it out per the OptionalString
		// annotation.
		mController.getReaderConnection().startWriteTag(bank, accCodePC, bytes, accessPassword, filter);
	}

	/**
	 * <strong>タグのロックを行う</strong><br/>
	 * <br/>
	 * 単一にタグのデータをロックを行う場合に本メソッドが使用できます。<br/>
	 *
	 * @param BankToLock
	 *            ロックする領域
	 * @param lockType
	 *            ロックタイプ
	 * @param LockPassword
	 *            タグアクセス用のパスワード
	 * @param target
	 *            ロックを行うタグを選択するための検索条件を記述します。
	 */
	@Invocable
	public void lockSingleTag(int BankToLock, int lockType, String LockPassword, @OptionalString("") String target) {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// BankToLock and lockType go to lockTag as raw ints with no range check here, so any
		// invalid value is left for the connection to reject.
		mController.getReaderConnection().lockTag(BankToLock, lockType, LockPassword, target);
	}

	/**
	 * <strong>タグを殺す</strong><br/>
	 * <br/>
	 * 引数killPasswordで指定したパスワードを使用しtargetで指定したタグをKILLします。
	 *
	 * @param killPassword
	 *            タグのアクセスに必要なパスワード
	 * @param target
	 *            タグアクセスを行うタグを選択するための検索条件を記述します。
	 */
	@Invocable
	public void killSingleTag(String killPassword, @OptionalString("") String target) {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// Only the connection state is checked here. The password and target are forwarded without
		// validation.
		mController.getReaderConnection().killTag(killPassword, target);
	}

	/**
	 * <strong>タグアクセス時のAND検索のMaskを行う</strong><br/>
	 * <br/>
	 *
	 * @param mask
	 *            選択したBankの指定範囲と引数maskで指定した値をAND検索します。maskは、2桁の16進数文字列を1Byteとして記入します。
	 */
	@Invocable
	public boolean setMask(int bank, int offset, int length, String mask) {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// The connection's boolean is returned as is. A false result does not become an exception,
		// so callers have to test it.
		return mController.getReaderConnection().setTagAccessMask(bank, offset, length, mask);
	}

	/**
	 * <strong>タグアクセス時のAND検索のMask設定を解除する</strong><br/>
	 */
	@Invocable
	public void clearMask() {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// Removes the mask set by setMask.
		mController.getReaderConnection().clearTagAccessMask();
	}

	// Set APIs
	// ** Common APIs **
	/**
	 * <strong>無線チャンネルを設定する</strong><br/>
	 * <br/>
	 * DRS-200G対し、無線チャンネルを設定します。<br/>
	 *
	 * @param channel
	 *            無線チャンネル
	 */
	@Invocable
	public void setRadioChannel(int channel) {
		if (!mController.isConnected())
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		// The channel number is forwarded without a range check.
		mController.getReaderConnection().setRadioChannel(channel);
	}

	/**
	 * <strong>無線チャンネルを取得する</strong><br/>
	 * <br/>
	 *
	 * @return 設定された無線チャンネルを返します。
	 */
	@Invocable
	public int getRadioChannel() {
		if (!mController.isConnected())
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		// Reads the value from the connection each time, because this class caches no settings.
		return mController.getReaderConnection().getRadioChannel();
	}

	/**
	 * <strong>無線出力を設定する</strong><br/>
	 * <br/>
	 * DRS-200Gに対し、無線出力を設定します。
	 *
	 * @param power
	 *            アンテナレベル(dBm)
	 */
	@Invocable
	public void setRadioPower(double power) {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// power is a double in dBm, so fractional values reach the connection unchanged.
		mController.getReaderConnection().setRadioPower(power);
	}

	/**
	 * <strong>無線出力を取得する</strong><br/>
	 * <br/>
	 *
	 * @return 現在の無線出力値を返します
	 */
	@Invocable
	public double getRadioPower() {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		return mController.getReaderConnection().getRadioPower();
	}

	/**
	 * <strong>QValueを設定する</strong><br/>
	 * <br/>
	 * DRS-200Gに対し、QValueを設定します。
	 *
	 * @param qValue
	 *            Qvalue
	 */
	@Invocable
	public void setQValue(int qValue) {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// qValue is not validated here.
		mController.getReaderConnection().setQValue(qValue);
	}

	/**
	 * <strong>QValueを取得する</strong><br/>
	 * <br/>
	 *
	 * @return 現在のQValueを返します
	 */
	@Invocable
	public int getQValue() {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		return mController.getReaderConnection().getQValue();
	}

	/**
	 * <strong>ブザー音の音量を設定する</strong><br/>
	 */
	@Invocable
	public boolean setBuzzerVolume(int volume, @OptionalBoolean(false) boolean isSave) {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// isSave is false when the caller leaves it out, and the connection's boolean result is
		// returned unchanged.
		return mController.getReaderConnection().setBuzzerVolume(volume, isSave);
	}

	/**
	 * <strong>ブザー音の音量を取得する</strong><br/>
	 * <br/>
	 *
	 * @return 現在のブザー音の音量を返します
	 */
	@Invocable
	public int getBuzzerVolume() {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// The value is read live from the connection.
		return mController.getReaderConnection().getBuzzerVolume();
	}

	/**
	 * <strong>セッション設定を行う</strong><br/>
	 * <br/>
	 * DRS-200Gに対し、セッションの設定を行います。
	 *
	 * @param session セッション
	 */
	@Invocable
	public void setSessionFlag(int session) {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// The session number is forwarded as a raw int.
		mController.getReaderConnection().setSessionFlag(session);
	}

	/**
	 * <strong>セッション設定値を取得する</strong><br/>
	 * <br/>
	 *
	 * @return 現在のセッション設定値を返します。
	 */
	@Invocable
	public int getSessionFlag() {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// Reads back the value set by setSessionFlag.
		return mController.getReaderConnection().getSessionFlag();
	}

	// 2-4) Tag Read APIs
	/**
	 * <strong>単一タグのみの読取りを行う</strong><br/>
	 * <br/>
	 * DRS-200Gに対し、単一タグのみの読取りを行うかを設定します。
	 *
	 * @param isForce
	 *            {@code true}を設定すると、最初に正常に読み込みに成功したタグに対し、 それ以降のイベント発生を抑止します。
	 *            全タグを読み込む場合は、{@code false}を設定してください。
	 */
	@Invocable
	public void setSingleRead(boolean isForce) {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// Pairs with isSingleRead, which reads the same setting back.
		mController.getReaderConnection().setSingleRead(isForce);
	}

	/**
	 * <strong>単一タグ読取りの設定を取得する</strong><br/>
	 * <br/>
	 *
	 * @return 単一タグのみ {@code true}、そうではない場合 {@code false}
	 */
	@Invocable
	public boolean isSingleRead() {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		return mController.getReaderConnection().isSingleRead();
	}

	/**
	 * <strong>直接入力に使用するキーのイベント通知を有効/無効にする</strong><br/>
	 * <br/>
	 * DRS-200Gに対し、直接入力にて使用するキーイベントの通知を有効にする時に実行します。
	 *
	 * @param isOutput
	 *            有効 {@code true}、無効 {@code false}
	 */
	@Invocable
	public void setScanKeyOutput(boolean isOutput) {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// Pairs with isScanKeyOutput, which reads the same setting back.
		mController.getReaderConnection().setScanKeyOutput(isOutput);
	}

	/**
	 * <strong>直接入力に使用するキーのイベント通知の設定を取得する</strong><br/>
	 * <br/>
	 *
	 * @return 有効 {@code true}、無効 {@code false}
	 */
	@Invocable
	public boolean isScanKeyOutput() {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		return mController.getReaderConnection().isScanKeyOutput();
	}

	// 2-7) Battery Information APIs
	/**
	 * <strong>電池残量を取得する</strong><br/>
	 * <br/>
	 *
	 * @return 電池残量を返します
	 */
	@Invocable
	public int getBatteryLevel() {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// The level is the connection's int, returned without scaling.
		return mController.getReaderConnection().getBatteryLevel();
	}

	// 2-8) For Collector
	@Invocable
	public void setReadEventMode(int mode) {
		if (!mController.isConnected()) {
			throw new DeviceOperationException(mContext.getString(R.string.ERR004));
		}
		// mode is forwarded as a raw int whose meaning is defined by the connection.
		mController.getReaderConnection().setReadEventMode(mode);
	}
	
	@Invocable
	public void setDecodeTagEPC(int decodeMode) {
		// This call goes to the controller itself, not to the reader connection. No isConnected
		// check runs first, so the call reaches the controller even when no reader is connected.
		mController.setDecodeTagEPC(decodeMode); 
	}
	
	@Invocable
	public void setDebugTagCount(int count) { 
	}
	
	@Invocable
	public void setTriggerMode(int mode) {
		mController.getReaderConnection().setTriggerMode(mode);
	}

	/**
	 * バージョン情報を返します。
	 * @return バージョン
	 */
	@Invocable
	public String getVersion() {
		// getVersion does not use the controller, so it works with or without a reader connection.
		PackageManager packageManager = mContext.getPackageManager();
		// This fallback is returned when the package lookup throws NameNotFoundException.
		String versionName = "(unknown)";
		try {
			// Flags of 0 request the basic PackageInfo for this app's own package.
			PackageInfo info = packageManager.getPackageInfo(mContext.getPackageName(), 0);
			versionName = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {/* ignore */
		}
		return versionName;
	}
}
