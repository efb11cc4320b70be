/*
 * Checks the service's protocol layer through ServiceClient. It covers the hello handshake and its
 * version choice, and function lookup with and without the "intrinsic." prefix. It also checks how
 * failures come back as InvokeResult errors, what unbinding ends, and that each Parcelable reads
 * back what it wrote.
 */
package jp.co.galmemex.biz.util.rfid.keyence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloRequest;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult;
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-3 and 5: bind, hello, invoke, unbind; and the protocol rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    @Test
    public void helloNegotiatesKeepsParamsAndRegistersFunctions() throws Exception {
        // Client range 1..3 with extra parameters [true]. The service's range tops out at 1, so 1
        // is the only common version.
        ServiceClient client = new ServiceClient(1, 3, "[true]");
        assertEquals(MainService.class.getName(), client.hello.serviceName);
        assertEquals(1, client.hello.usingProtocolVersion);
        assertEquals(1, client.stub.getUsingProtocolVersion());
        // The extra JSON array from hello is kept by the stub as given.
        assertTrue(client.stub.getHelloParams().getBoolean(0));
        assertEquals("1.1.2_r26010901", client.call("getVersion"));
        // The same version comes back under the prefixed name.
        assertEquals("1.1.2_r26010901", client.call("intrinsic.getVersion"));
    }

    @Test
    public void helloWithoutOverlapGivesVersionZero() throws Exception {
        // Client range 2..3 against a service maximum of 1: no overlap, so 0.
        ServiceClient client = new ServiceClient(2, 3, null);
        assertEquals(0, client.hello.usingProtocolVersion);
        assertEquals(1, client.hello.maxServiceProtocolVersion);
    }

    @Test
    public void invokeReturnsFailuresAsErrorResults() throws Exception {
        ServiceClient client = new ServiceClient();
        InvokeResult unknown = client.invoke("noSuchFunction");
        assertTrue(unknown.isError());
        // FunctionStore's not-defined message includes the name asked for.
        assertTrue(unknown.errorMessage.contains("noSuchFunction"));

        // A function that needs a parameter, called with none, fails with the
        // IllegalArgumentException that defaultOf throws.
        InvokeResult missing = client.invoke("setRadioChannel");
        assertEquals(IllegalArgumentException.class.getName(), missing.errorClassName);

        // the function's own exception, not the wrapper
        InvokeResult thrown = client.invoke("disconnect");
        assertEquals(DeviceOperationException.class.getName(), thrown.errorClassName);
        assertEquals("The reader is not connected.", thrown.errorMessage);
    }

    @Test
    public void unbindDisposesStubAndEndsWorkerThread() throws Exception {
        ServiceClient client = new ServiceClient();
        // A reader exists before connect, so connect can reach Connected.
        new standin.reader.ReaderDevice();
        client.call("connect");
        assertEquals("Finding", client.next("DeviceStateChanged").getString("state"));
        assertEquals("Connected", client.next("DeviceStateChanged").getString("state"));
        // Taken before unbind, since the stub's worker is the thread that must end.
        Thread worker = client.stub.getWorkerThreadLooper().getThread();

        client.unbind();
        // The wait is bounded; isAlive then tells whether unbinding ended the thread.
        worker.join(5000);
        assertFalse(worker.isAlive());
        // After unbinding, lookup fails and the negotiated version is back to 0.
        assertTrue(client.invoke("getVersion").isError());
        assertEquals(0, client.stub.getUsingProtocolVersion());
        // the controller is disposed without posting Disconnected
        assertNull(client.next("DeviceStateChanged", 0));
    }

    @Test
    public void parcelablesReadBackAsAnotherProcessReadsThem() {
        // One parcel holds all four objects back to back, so reading must follow the same order
        // from position 0.
        Parcel parcel = Parcel.obtain();
        HelloRequest request = new HelloRequest();
        request.clientName = "client";
        request.minClientProtocolVersion = 1;
        request.maxClientProtocolVersion = 2;
        request.extraJSON = "[1]";
        request.writeToParcel(parcel, 0);
        HelloResult result = new HelloResult();
        result.serviceName = "service";
        result.usingProtocolVersion = 1;
        result.writeToParcel(parcel, 0);
        new EventInfo("ReadTag", "{}").writeToParcel(parcel, 0);
        new InvokeResult(new IllegalStateException("broken")).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        HelloRequest request2 = HelloRequest.CREATOR.createFromParcel(parcel);
        assertEquals("client", request2.clientName);
        assertEquals(2, request2.maxClientProtocolVersion);
        assertEquals("[1]", request2.extraJSON);
        // Read through readFromParcel, the way an out parameter is filled in.
        HelloResult result2 = new HelloResult();
        result2.readFromParcel(parcel);
        assertEquals("service", result2.serviceName);
        assertEquals(1, result2.usingProtocolVersion);
        EventInfo event = EventInfo.CREATOR.createFromParcel(parcel);
        assertEquals("ReadTag", event.name);
        InvokeResult error = InvokeResult.CREATOR.createFromParcel(parcel);
        assertEquals(IllegalStateException.class.getName(), error.errorClassName);
        assertEquals("broken", error.errorMessage);
        // The error constructor leaves resultJSON null, and the parcel carries the null through.
        assertNull(error.resultJSON);
        parcel.recycle();
    }
}
