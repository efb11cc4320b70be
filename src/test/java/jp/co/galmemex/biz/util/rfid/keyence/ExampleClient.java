/*
 * Drives MainService the way a client app would. It places a reader with three tags, binds through
 * the AIDL stub, and says hello with a callback that prints every event. It then makes a series of
 * invoke calls and unbinds. Each call prints its result, or the error's class and message.
 */
package jp.co.galmemex.biz.util.rfid.keyence;

import android.content.Intent;
import android.os.IBinder;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalService;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloRequest;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.reader.ReaderDevice;

/**
 * The start: a client app's use of MainService, with Robolectric as the host and the stand-in
 * reader. Run it with {@code mvn test -Dtest=ExampleClient}. It prints what happens; it is not a
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleClient {

    @Test
    public void run() throws Exception {
        // the reader, switched on, with three tags in range
        ReaderDevice reader = new ReaderDevice();
        // Each tag is an EPC, the data words a read returns, and an RSSI. The first and third EPCs
        // equal ReaderJobsTest's SGTIN and ASCII constants.
        reader.putTag("30352B25C837754000000000", "E2801100AABBCCDD", -41.5f);
        reader.putTag("3074257BF7194E4000001A85", "E2801101AABBCCDD", -55f);
        reader.putTag("48454C4C4F2D524649442121", "E2801102AABBCCDD", -63f);

        // bind
        ServiceController<MainService> host = Robolectric.buildService(MainService.class).create();
        IBinder binder = host.get().onBind(new Intent());
        IExternalService service = IExternalService.Stub.asInterface(binder);

        // hello
        HelloRequest request = new HelloRequest();
        request.clientName = "ExampleClient";
        request.minClientProtocolVersion = 1;
        request.maxClientProtocolVersion = 1;
        // Empty out parameter; the service fills it in during hello.
        HelloResult hello = new HelloResult();
        // The callback is handed over with hello, before any invoke, so the state and tag events
        // from connect and inventoryTag have a receiver.
        service.hello(new IExternalServiceClientCallback.Stub() {
            @Override
            public void postEvent(EventInfo event) {
                System.out.println("event  " + event.name + " " + event.json);
            }
        }, request, hello);
        // A protocol of 0 would mean no common version; both sides here allow only 1.
        System.out.println("hello  service=" + hello.serviceName + " protocol=" + hello.usingProtocolVersion);

        // invoke
        invoke(service, "connect", "[]");
        // Parameters are JSON array text in positional order; "[]" is used for functions that take
        // none.
        invoke(service, "setTagDecode", "[true]");
        invoke(service, "inventoryTag", "[]");
        // Leaves time for ReadTag events to arrive before the inventory is stopped.
        Thread.sleep(250);
        invoke(service, "stopAccessTag", "[]");
        invoke(service, "getRadioPower", "[]");
        invoke(service, "disconnect", "[]");

        // unbind
        host.unbind();
        host.destroy();
    }

    private static void invoke(IExternalService service, String name, String params) throws Exception {
        InvokeResult result = service.invoke(name, params);
        System.out.println("invoke " + name + params + " -> "
                + (result.isError() ? result.errorClassName + ": " + result.errorMessage : result.resultJSON));
    }
}
