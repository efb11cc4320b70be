/*
 * Hosts the RFID function service. Each bind builds a new stub whose handshake listener is this
 * service, run on the main thread. The handshake callback connects a HardwareController to the
 * stub, layers MidLevelApi and HighLevelApi on top of it, and registers both with the stub's
 * function store. Unbinding disposes the controller first and then the stub.
 */
package jp.co.galmemex.biz.util.rfid.keyence;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.InvokingThread;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.OnHandshakingListener;
import jp.co.galmemex.biz.util.rfid.keyence.api.HardwareController;
import jp.co.galmemex.biz.util.rfid.keyence.api.HighLevelApi;
import jp.co.galmemex.biz.util.rfid.keyence.api.MidLevelApi;

import org.json.JSONArray;
import org.json.JSONException;

public class MainService extends Service implements OnHandshakingListener {
    public static final String TAG = "RFID_POWERUPTOOL";

    // fields
    private ExternalServiceStub mStub;
    private HardwareController mController;

    // overrides: Service(Android ライフサイクル)
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // A new stub is built for each bind and named after this class's full name;
        // InvokingThread.Main makes onHandshaking run through the main-looper handler.
        this.mStub = new ExternalServiceStub.Builder(this)
                .setServiceName(MainService.class.getName())
                        .setOnHandshakingListener(this, InvokingThread.Main)
                .build();
        return this.mStub;
    }

    // overrides: OnHandshakingListener
    @Override
    public void onHandshaking() {
        // making objects
        this.mController = new HardwareController(this.mStub);
        MidLevelApi midLevelApi = new MidLevelApi(this, this.mController);   // middle level api
        HighLevelApi api = new HighLevelApi(midLevelApi);                   // high level api

        // 先頭の boolean パラメータを読む (値は使用しない)
        JSONArray params = this.mStub.getHelloParams();
        // A first element that is not a boolean throws JSONException, which is ignored so the
        // handshake still completes.
        try {
            if (params.length() > 0) {
                params.getBoolean(0);
            }
        }
        catch (JSONException e) {
        }

        // add functions
        this.mStub.getFunctionStore().add(api);                    // ☆社内専用 : 純正インターフェース (annotation)
        // HighLevelApi is added on its own, and MidLevelApi is added together with the string
        // "intrinsic.".
        this.mStub.getFunctionStore().add(midLevelApi, "intrinsic.");     // ☆社内専用 : 最下位インターフェース (annotation)
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        // The controller goes first, releasing the reader while the stub still exists; both fields
        // are nulled so the next bind starts afresh.
        if (mController != null) {
            Log.i(TAG, "onUnbind - dispose");
            mController.dispose();
            mController = null;
        }
        if (mStub != null) {
            mStub.dispose();
            mStub = null;
        }
        // Returning false means Android will not call onRebind for later binds.
        return false;
    }
}
