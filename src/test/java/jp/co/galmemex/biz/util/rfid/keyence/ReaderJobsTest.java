/*
 * Exercises each reader function end to end through MainService. Before every test, two tags are
 * placed in a ReaderDevice, a ServiceClient is bound and the reader is connected. Each test then
 * calls functions by name and checks the results, the error texts and the events. readTags
 * collects ReadTag events by EPC and stops the access again.
 */
package jp.co.galmemex.biz.util.rfid.keyence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult;
import jp.co.galmemex.biz.util.rfid.keyence.api.HardwareController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.reader.ReaderDevice;

/** Jobs 4 and 6-18: the reader through MainService, with tags placed in the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    /** SGTIN-96: filter 1, company prefix 4901234, item reference 056789, serial 0. */
    static final String SGTIN = "30352B25C837754000000000";
    /** "HELLO-RFID!!" in ASCII. */
    static final String ASCII = "48454C4C4F2D524649442121";

    /**
     * Created before the client so that connect finds it; tests also drive its trigger and battery
     * directly.
     */
    ReaderDevice reader;
    ServiceClient client;

    @Before
    public void connect() throws Exception {
        reader = new ReaderDevice();
        reader.putTag(SGTIN, "E2801100AABBCCDD", -40.5f);
        reader.putTag(ASCII, "E2801101AABBCCDD", -60f);
        client = new ServiceClient();
        client.call("connect");
        // Each connect posts Finding, then Connected. Consuming both keeps later next calls from
        // seeing them.
        assertState("Finding");
        assertState("Connected");
    }

    @After
    public void unbind() {
        client.unbind();
    }

    private void assertState(String state) throws Exception {
        assertEquals(state, client.next("DeviceStateChanged").getString("state"));
    }

    /**
     * Asserts failure, with the function name as the assertion message, and returns the error
     * text.
     */
    private String error(String name, Object... params) throws Exception {
        InvokeResult result = client.invoke(name, params);
        assertTrue(name, result.isError());
        return result.errorMessage;
    }

    /** The ReadTag events by EPC, until no new tag comes for half a second; then stops. */
    private Map<String, JSONObject> readTags(String start, Object... params) throws Exception {
        client.call(start, params);
        Map<String, JSONObject> tags = new HashMap<>();
        // Ends on the first repeated EPC, which means the reader has cycled, or when nothing comes
        // within 500 ms.
        for (JSONObject tag; (tag = client.next("ReadTag", 500)) != null && !tags.containsKey(tag.getString("epc")); ) {
            tags.put(tag.getString("epc"), tag);
        }
        client.call("stopAccessTag");
        // Drops leftover events so that later next calls see only new ones.
        client.events.clear();
        return tags;
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        assertEquals("The reader is already connected.", error("connect"));
        client.call("disconnect");
        assertState("Disconnected");
        // After disconnect, every reader call fails until connect runs again.
        assertEquals("The reader is not connected.", error("getRadioPower"));
        assertEquals("The reader is not connected.", error("disconnect"));
        client.call("connect");
        assertState("Finding");
        assertState("Connected");
    }

    @Test
    public void tagEventsBeforeConnectedAreDropped() throws Exception {
        // A HardwareController built directly on the stub, not through connect, gets a scan; no
        // ReadTag event may come of it.
        new HardwareController(client.stub).onTagScanned(SGTIN, null, null, -40f);
        assertNull(client.next("ReadTag", 0));
    }

    @Test
    public void inventoryReportsTagsUntilStopped() throws Exception {
        Map<String, JSONObject> tags = readTags("inventoryTag");
        assertEquals(2, tags.size());
        // The RSSI given to putTag comes back unchanged; an inventory has no data field.
        assertEquals(-40.5, tags.get(SGTIN).getDouble("rssi"), 0.001);
        assertFalse(tags.get(SGTIN).has("data"));
        assertNull(client.next("ReadTag", 300));
    }

    @Test
    public void tagDecodeAddsSgtinDetailAndAsciiText() throws Exception {
        client.call("setTagDecode", true);
        client.call("setDecodeTagEPC", 0xF001);
        Map<String, JSONObject> tags = readTags("inventoryTag");
        JSONObject detail = tags.get(SGTIN).getJSONObject("detail");
        assertEquals("0", detail.getString("indicator"));
        // A GTIN-13 by GS1 rules: company prefix 4901234, then the item reference 056789 without
        // its leading 0, which is the indicator, then the check digit. ParserUtil.modulus10weight3
        // on "490123456789" sums to 126, so the check digit is 4.
        assertEquals("4901234567894", detail.getString("jan"));
        assertEquals(0, detail.getLong("serial"));
        assertEquals("HELLO-RFID!!", tags.get(ASCII).getString("decodedata"));
        assertFalse(tags.get(ASCII).has("detail"));

        client.call("setTagDecode", false);
        // With decoding off again, detail is gone on the next inventory.
        assertFalse(readTags("inventoryTag").get(SGTIN).has("detail"));
    }

    @Test
    public void tagAccessOnceReportsEachTagOnceUntilListCleared() throws Exception {
        client.call("setTagAccessOnce", true);
        assertEquals(true, client.call("isTagAccessOnce"));
        client.call("inventoryTag");
        // Each of the two tags arrives once, and then nothing comes for 400 ms.
        assertTrue(client.next("ReadTag") != null && client.next("ReadTag") != null);
        assertNull(client.next("ReadTag", 400));
        // Clearing the accessed list lets a tag be reported again while the inventory still runs.
        client.call("clearAccessTagList");
        assertTrue(client.next("ReadTag") != null);
        client.call("stopAccessTag");
    }

    @Test
    public void singleReadStopsAfterFirstTag() throws Exception {
        client.call("setSingleRead", true);
        assertEquals(true, client.call("isSingleRead"));
        client.call("inventoryTag");
        assertTrue(client.next("ReadTag") != null);
        // The inventory stops by itself after one tag.
        assertNull(client.next("ReadTag", 400));
    }

    @Test
    public void readTagReportsData() throws Exception {
        // Bank 2 from word 1, three words: "E2801100AABBCCDD" without its first word E280 gives
        // "1100AABBCCDD".
        Map<String, JSONObject> tags = readTags("startReadTag", 2, 1, 3);
        assertEquals("1100AABBCCDD", tags.get(SGTIN).getString("data"));
        assertEquals("1101AABBCCDD", tags.get(ASCII).getString("data"));
    }

    @Test
    public void writeWholeWordsToSelectedTag() throws Exception {
        // Without a filter, the write lands on the SGTIN tag only, as the final read-back shows.
        // The second write selects the ASCII tag by its EPC.
        client.call("writeSingleTag", 3, 1, "12 34", "");
        client.call("writeSingleTag", 3, 1, "AB CD", "", ASCII);
        // Three bytes do not make whole 16-bit words.
        assertTrue(error("writeSingleTag", 3, 1, "12 34 56", "").contains("words"));
        assertEquals("The address is outside the tag memory.", error("writeSingleTag", 3, 8, "12 34", ""));
        assertEquals("No tag was found.", error("writeSingleTag", 3, 0, "12 34", "", "3000"));
        Map<String, JSONObject> tags = readTags("startReadTag", 3, 0, 2);
        // Word 0 is untouched (0000) and word 1 holds the written value.
        assertEquals("00001234", tags.get(SGTIN).getString("data"));
        assertEquals("0000ABCD", tags.get(ASCII).getString("data"));
    }

    @Test
    public void lockedBankTakesWritesOnlyWithAccessPassword() throws Exception {
        // In EPC Gen2, bank 0 words 2 and 3 hold the access password, set here to 11223344.
        client.call("writeSingleTag", 0, 2, "11 22 33 44", "");
        assertEquals("The password is wrong.", error("lockSingleTag", 3, 1, "00000000"));
        client.call("lockSingleTag", 3, 1, "11223344");
        // Lock type 1 on bank 3 refuses writes without the password. Lock type 0 afterwards lets
        // an empty password write again.
        assertEquals("The tag memory is locked.", error("writeSingleTag", 3, 0, "12 34", ""));
        client.call("writeSingleTag", 3, 0, "12 34", "11223344");
        client.call("lockSingleTag", 3, 0, "11223344");
        client.call("writeSingleTag", 3, 0, "56 78", "");
    }

    @Test
    public void killTakesTagOutOfRange() throws Exception {
        // In EPC Gen2, bank 0 words 0 and 1 hold the kill password.
        client.call("writeSingleTag", 0, 0, "AA BB CC DD", "", ASCII);
        assertEquals("The password is wrong.", error("killSingleTag", "00000000", ASCII));
        client.call("killSingleTag", "AABBCCDD", ASCII);
        // A killed tag no longer answers; the inventory then sees only the SGTIN tag.
        assertEquals("No tag was found.", error("killSingleTag", "AABBCCDD", ASCII));
        assertEquals(1, readTags("inventoryTag").size());
    }

    @Test
    public void maskLetsOnlyMatchingTagsThrough() throws Exception {
        // "30" gives only 8 bits for a 16-bit mask and is refused. "3035" is the first 16 bits of
        // the SGTIN EPC, while the ASCII EPC starts 4845, so only one tag passes.
        assertEquals(false, client.call("setMask", 1, 0, 16, "30"));
        assertEquals(true, client.call("setMask", 1, 0, 16, "3035"));
        assertEquals(1, readTags("inventoryTag").size());
        client.call("clearMask");
        assertEquals(2, readTags("inventoryTag").size());
    }

    @Test
    public void radioSettingsGoToReaderAndBack() throws Exception {
        client.call("setRadioChannel", 5);
        client.call("setRadioPower", 27.5);
        client.call("setQValue", 4);
        // The prefixed name reaches the same reader setting as the plain names.
        client.call("intrinsic.setSessionFlag", 2);
        assertEquals(5, client.call("getRadioChannel"));
        // Cast through Number because the JSON result may come back boxed as either Integer or
        // Double.
        assertEquals(27.5, ((Number) client.call("getRadioPower")).doubleValue(), 0);
        assertEquals(4, client.call("getQValue"));
        assertEquals(2, client.call("intrinsic.getSessionFlag"));
    }

    @Test
    public void buzzerVolume() throws Exception {
        client.call("setBuzzerVolume", 3);
        assertEquals(3, client.call("getBuzzerVolume"));
        // The two-parameter variant also takes the save flag and returns the reader's boolean
        // answer.
        assertEquals(true, client.call("intrinsic.setBuzzerVolume", 2, true));
        assertEquals(2, client.call("getBuzzerVolume"));
    }

    @Test
    public void triggerEventsAndSettings() throws Exception {
        client.call("setTriggerMode", 1);
        client.call("setReadEventMode", 1);
        client.call("setScanKeyOutput", true);
        assertEquals(true, client.call("isScanKeyOutput"));
        reader.setTriggerPressed(true);
        // The pressed state arrives as 1 or 0, not as true or false.
        assertEquals(1, client.next("TriggerChanged").getInt("pressed"));
        reader.setTriggerPressed(false);
        assertEquals(0, client.next("TriggerChanged").getInt("pressed"));
    }

    @Test
    public void batteryLevel() throws Exception {
        reader.setBatteryLevel(80);
        assertEquals(80, client.call("getBatteryLevel"));
    }
}
