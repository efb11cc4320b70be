/*
 * Runs MainService in-process under Robolectric so tests can talk to it over its binder interface.
 * The constructor creates the service, binds it, wraps the returned binder as an IExternalService
 * and sends a hello whose callback puts every posted event on the shared queue. invoke sends
 * parameters as a JSON array string, and call fails the test on an error result and unwraps the
 * first result element. next takes events off that queue until one of the wanted name arrives or
 * the deadline passes. unbind ends the binding through the same controller.
 */
package jp.co.galmemex.biz.util.rfid.keyence;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalService;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloRequest;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** A client of MainService for the tests: binds it, says hello, invokes and collects events. */
final class ServiceClient {
    /**
     * create() runs the service's onCreate, so it is in place before the constructor calls onBind.
     */
    final ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
    final ExternalServiceStub stub;
    final IExternalService service;
    final HelloResult hello = new HelloResult();
    final BlockingQueue<EventInfo> events = new LinkedBlockingQueue<>();

    ServiceClient(int minVersion, int maxVersion, String extraJSON) throws RemoteException {
        // If onBind returns any other binder type, this cast throws ClassCastException.
        stub = (ExternalServiceStub) controller.get().onBind(new Intent());
        service = IExternalService.Stub.asInterface(stub);
        HelloRequest request = new HelloRequest();
        request.clientName = "test";
        request.minClientProtocolVersion = minVersion;
        request.maxClientProtocolVersion = maxVersion;
        request.extraJSON = extraJSON;
        // postEvent may be called from another thread; the blocking queue hands those events to
        // next safely.
        service.hello(new IExternalServiceClientCallback.Stub() {
            @Override
            public void postEvent(EventInfo event) {
                events.add(event);
            }
        }, request, hello);
    }

    ServiceClient() throws RemoteException {
        // By default the client accepts protocol version 1 only and sends no extra JSON.
        this(1, 1, null);
    }

    InvokeResult invoke(String name, Object... params) throws RemoteException {
        // For example, invoke("f", 1, "a") sends [1,"a"], and a call with no parameters sends [].
        return service.invoke(name, new JSONArray(Arrays.asList(params)).toString());
    }

    /** The function's result value, or null for a void function; fails on an error result. */
    Object call(String name, Object... params) throws Exception {
        InvokeResult result = invoke(name, params);
        assertFalse(name + ": " + result.errorMessage, result.isError());
        // For example, a resultJSON of [42] returns 42, and [] returns null.
        JSONArray array = new JSONArray(result.resultJSON);
        return array.length() == 0 ? null : array.get(0);
    }

    /** The data of the next event of that name, skipping others; null when none comes in time. */
    JSONObject next(String eventName, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The timeout is recomputed from the fixed end time on each pass, so skipped events do not
        // extend the wait. Once the end has passed, poll returns null at once if the queue is
        // empty. Events with other names are removed from the queue and lost.
        for (EventInfo event; (event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (event.name.equals(eventName)) {
                return new JSONObject(event.json);
            }
        }
        return null;
    }

    JSONObject next(String eventName) throws Exception {
        // The default wait is 5000 ms.
        return next(eventName, 5000);
    }

    void unbind() {
        controller.unbind();
    }
}
