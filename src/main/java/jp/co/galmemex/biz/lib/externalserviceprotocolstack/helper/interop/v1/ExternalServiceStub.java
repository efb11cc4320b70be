/*
 * Serves the binder side of an external service: clients call hello to agree on a protocol version
 * and register a callback, then call invoke with a function name and a JSON array of parameters,
 * while the host sends events back through postEvent. A Builder creates the instance, starts a
 * worker HandlerThread, and wires a resolver that maps InvokingThread values to a main-looper
 * handler or a worker handler. It also creates the FunctionStore that runs the functions.
 * postEvent delivers nothing until hello has recorded the client callback. dispose releases the
 * function store, stops the worker thread and clears the handshake state.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutionException;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalService;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.InvokingThread;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Caller;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloRequest;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 外部サービス Skeleton。
 */
public final class ExternalServiceStub
        extends IExternalService.Stub
        implements Disposable
{
    /**
     * 外部サービス実装用 : サポートする最大外部サービスプロトコルバージョン。
     */
    public static final int SUPPORTED_PROTOCOL_VERSION_MAX = 1;

    /**
     * 外部サービス実装用 : サポートする最小外部サービスプロトコルバージョン。
     */
    public static final int SUPPORTED_PROTOCOL_VERSION_MIN = 1;

    /**
     * デバッグログ用タグ。
     */
    public static final String TAG = "ExternalService.v" + SUPPORTED_PROTOCOL_VERSION_MAX;

    /**
     * Given by the Builder; its main looper backs the Main handler, and it is passed to the
     * FunctionStore.
     */
    private final Context mContext;

    /**
     * Created in build with the same thread resolver; both invoke and dispose go through it.
     */
    private FunctionStore mFunctionStore;

    /**
     * Sent to each client as HelloResult.serviceName; stays "ExternalService" unless the Builder
     * sets a name.
     */
    private String mServiceName = "ExternalService";

    /**
     * Called by hello after the handshake state is recorded; when the Builder sets none it stays
     * null and hello skips the call.
     */
    private OnHandshakingListener mOnHandshakingListener;

    /**
     * Chooses the handler for the handshake listener, and dispose uses it for the function store
     * as well; Worker unless the two-argument Builder setter changes it.
     */
    private InvokingThread mOnHandshakingListenerThread = InvokingThread.Worker;

    /**
     * Set in build; maps Main to a handler on the context's main looper and Worker to a handler on
     * mWorkerHandlerThread.
     */
    private InvokingThreadResolver mThreadResolver;

    /**
     * Started in build and ended with quitSafely in dispose; getWorkerThreadLooper exposes its
     * looper.
     */
    private HandlerThread mWorkerHandlerThread;

    // クライアントハンドシェイク時の取り決めバージョンを保持。
    // 0のときはハンドシェイクされていない状態。
    private int mUsingProtocolVersion = 0;

    // クライアントハンドシェイク時の helloパラメータ
    private JSONArray mHelloParams = new JSONArray();

    /**
     * Replaced by each hello and cleared by dispose; postEvent returns false while it is null.
     */
    private IExternalServiceClientCallback mClientCallback;

    // construct
    private ExternalServiceStub(Context context) {
        mContext = context;
    }

    @Override
    public void dispose() {
        Log.i(TAG, "disposing");
        try {
            // The store is disposed through the listener's handler before the worker thread is
            // quit below, so with the default Worker setting that thread is still running when the
            // work reaches it.
            Caller.call(this.mThreadResolver.getInvokingThreadHandler(mOnHandshakingListenerThread), () -> {
                Log.d(TAG, "disposing - functionStore");
                mFunctionStore.dispose();
                return null;
            });
        }
        catch (Exception e) {
            // 基本例外は発生しないはず
            Log.e(TAG, "disposing failed(functionStore)", e);
        }

        // Runs even when the store's disposal throws, because that exception is only logged;
        // quitSafely lets messages already due run and then ends the looper.
        mWorkerHandlerThread.quitSafely();

        // 再利用できないのでリセット
        mUsingProtocolVersion = 0;
        // Once the callback is cleared, postEvent returns false for every event.
        mClientCallback = null;

        Log.d(TAG, "Stub : disposing OK");
    }

    /**
     * コンテキスト取得。
     * @return コンテキスト。
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * 外部サービスメソッド保持オブジェクト取得。
     * @return 外部サービスメソッド保持オブジェクト。
     */
    public FunctionStore getFunctionStore() {
        return mFunctionStore;
    }

    /**
     * Worker ハンドラのLooper取得。
     * @return ハンドラのLooper。
     */
    public Looper getWorkerThreadLooper() {
        return mWorkerHandlerThread.getLooper();
    }

    /**
     * ハンドシェイク時に取り決めたバージョン取得。
     * @return バージョン。 0 の場合はハンドシェイクされていない状態。
     */
    public int getUsingProtocolVersion() {
        return mUsingProtocolVersion;
    }

    /**
     * ハンドシェイク時のパラメータ取得。
     * @return パラメータ配列。
     * @see HelloRequest#extraJSON
     */
    public JSONArray getHelloParams() {
        // An empty array until a hello carries a non-empty extraJSON; a later hello without one
        // keeps the array from before.
        return mHelloParams;
    }

    /**
     * イベント配信。
     *
     * @param event イベント情報。
     * @return true:配信に成功した, false:配信に失敗した。
     */
    public boolean postEvent(EventInfo event) {
        // The field is read once into a local, so the null check and the call use the same
        // reference even if dispose clears the field in between.
        IExternalServiceClientCallback clientCallback = mClientCallback;
        if (clientCallback == null) {
            return false;
        }
        try {
            // A RemoteException, for example when the client process has died, is logged and
            // reported as false instead of being thrown.
            clientCallback.postEvent(event);
        } catch (RemoteException e) {
            Log.i(TAG, "postEvent is failed : " + e.toString());
            return false;
        }
        return true;
    }

    @Override
    public void hello(IExternalServiceClientCallback clientCallback,
                      HelloRequest request, HelloResult result) throws RemoteException {
        Log.i(TAG, "ClientHello : Received from " + request.clientName);
        Log.d(TAG, String.format("- min=%d, max=%d",
                request.minClientProtocolVersion, request.maxClientProtocolVersion));

        // ネゴシエーション(共通するプロトコルバージョンの算出)
        final int negMax = Math.min(SUPPORTED_PROTOCOL_VERSION_MAX, request.maxClientProtocolVersion);
        final int negMin = Math.max(SUPPORTED_PROTOCOL_VERSION_MIN, request.minClientProtocolVersion);
        final int negVer = (negMin > negMax) ? 0 : negMax;

        Log.d(TAG, String.format("- using protocol version=%d", negVer));

        // ハンドシェイク結果の返答準備
        result.serviceName = mServiceName;
        // The result is filled, and the version and callback are stored, even when negVer is 0, so
        // a client with no overlapping version still gets an answer.
        result.minServiceProtocolVersion = SUPPORTED_PROTOCOL_VERSION_MIN;
        result.maxServiceProtocolVersion = SUPPORTED_PROTOCOL_VERSION_MAX;
        result.usingProtocolVersion = negVer;

        // ハンドシェイク採用バージョンのメンバ記録
        mUsingProtocolVersion = negVer;

        // ハンドシェイク時のコールバック情報を記録
        mClientCallback = clientCallback;

        // ハンドシェイク時に渡されたパラメータを記録
        if (request.extraJSON != null && !request.extraJSON.isEmpty()) {
            try {
                // Malformed extraJSON throws after the version and callback are already stored,
                // and mHelloParams keeps its previous value.
                mHelloParams = new JSONArray(request.extraJSON);
            } catch (JSONException e) {
                // JSON フォーマットが不正
                throw new RuntimeException("invalid hello request parameter JSON format.");
            }
        }

        // コールバック
        if (mOnHandshakingListener != null) {
            try {
                // The listener runs through the handler for mOnHandshakingListenerThread; any
                // failure there is logged and reaches the client as a RemoteException.
                Caller.call(mThreadResolver.getInvokingThreadHandler(mOnHandshakingListenerThread), () -> {
                    Log.d(TAG, "- onHandshaking");
                    mOnHandshakingListener.onHandshaking();
                    return null;
                });
            }
            catch (Exception e) {
                // 基本例外は発生しないはず
                Log.e(TAG, "- onHandshaking call failed", e);
                throw new RemoteException("onHandshaking call failed.");
            }
        }
    }

    @Override
    public InvokeResult invoke(String functionName, String parameterJSON) {
        // null check
        if (functionName == null) {
            // A null name is rejected before any parsing.
            throw new RuntimeException("invalid function name."); // 名前不正
        }

        Log.i(TAG, "invoke : " + functionName);
        Log.d(TAG, parameterJSON);

        // parameter（引数名と値の組み合わせ）
        JSONArray params;
        try {
            // Unless parameterJSON parses as a JSON array, a RuntimeException is thrown rather
            // than an error InvokeResult being returned.
            params = new JSONArray(parameterJSON);
        } catch (JSONException e) {
            // JSON フォーマットが不正
            throw new RuntimeException( "invalid parameter JSON format.");
        }

        // invoke
        FunctionStore functionStore = this.mFunctionStore;
        InvokeResult result;
        if ( functionStore != null) {
            try {
                // Failures become an InvokeResult instead of an exception. An ExecutionException
                // contributes its cause, and any other exception is wrapped as it is.
                String resultJson = functionStore.invoke(functionName, params);
                Log.d(TAG, "- invoke OK");
                result = new InvokeResult(resultJson);
            }
            catch (ExecutionException e) {
                // マッチするメソッドで例外発生
                Log.e(TAG, "- invoke failed", e);
                result = new InvokeResult(e.getCause());
            }
            catch (Exception e) {
                // 上記以外の例外はサーバエラー
                Log.e(TAG, "- invoke failed", e);
                result = new InvokeResult(e);
            }
        }
        else {
            Log.e(TAG, "- invoke failed : function is not defined");
            // With no store, the error result names the requested function.
            result = new InvokeResult(
                    new RuntimeException(String.format("function '%s' is not defined.", functionName)));
        }
        return result;
    }

    /**
     * 外部サービス生成ビルダー。
     */
    public static final class  Builder {
        /** 生成するインスタンス。 */
        private ExternalServiceStub instance;

        /**
         * コンストラクタ。
         * @param context 生成するインスタンスに与えるコンテキスト。
         */
        public Builder(Context context) {
            // Each Builder owns one instance; the setters write straight into its fields, and
            // build returns that same object.
            instance = new ExternalServiceStub(context);
        }

        /**
         * 外部サービス名設定。
         * @param serviceName 外部サービス名。
         * @return ビルダー。
         */
        public Builder setServiceName(String serviceName) {
            instance.mServiceName = serviceName;
            return this;
        }

        /**
         * ハンドシェイクリスナを設定。
         * <p>
         * デフォルトでは Worker スレッドでリスナが呼び出されます。
         * </p>
         *
         * @param listener ハンドシェイクリスナ。
         * @return ビルダー。
         */
        public Builder setOnHandshakingListener(OnHandshakingListener listener) {
            instance.mOnHandshakingListener = listener;
            return this;
        }

        /**
         * ハンドシェイクリスナを設定。
         *
         * @param listener ハンドシェイクリスナ。
         * @param thread リスナコール先スレッド。
         * @return ビルダー。
         */
        public Builder setOnHandshakingListener(OnHandshakingListener listener, InvokingThread thread) {
            instance.mOnHandshakingListener = listener;
            instance.mOnHandshakingListenerThread = thread;
            return this;
        }

        /**
         * 製造。
         * @return 生成した外部サービスインスタンス。
         */
        public ExternalServiceStub build() {
            // The thread must be started before its looper is read: HandlerThread.getLooper
            // returns null for a thread that is not alive.
            instance.mWorkerHandlerThread = new HandlerThread("FunctionStore : worker thread");
            instance.mWorkerHandlerThread.start();

            // Both handlers are created once here and captured by the lambda, so every lookup of
            // the same value returns the same handler.
            Handler mainHandler = new Handler(instance.mContext.getMainLooper());
            Handler workerHandler = new Handler(instance.mWorkerHandlerThread.getLooper());
            instance.mThreadResolver = (thread) -> {
                switch (thread) {
                    case Main:
                        return mainHandler;
                    case Worker:
                        return workerHandler;
                    default:
                        // Any InvokingThread value other than Main or Worker fails with
                        // IllegalArgumentException.
                        throw new IllegalArgumentException("不正なデフォルトスレッド指定です");
                }
            };

            // The store is created last so it receives the finished resolver.
            instance.mFunctionStore = new FunctionStore(instance.mContext, instance.mThreadResolver);
            return instance;
        }
    }
}
