/*
 * Base EPC tag type that holds a header value. Its JSON writer writes nothing, and getEpcHeader
 * parses the first two hex characters of an EPC string.
 */
package jp.co.galmemex.biz.util.rfid.tag;

import org.json.JSONObject;

public class Tag {

	public Tag() {
		epcHeader = 0;
	}

	public static int getEpcHeader(String epcString) {
		byte bytes[] = new byte[2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(epcString.substring(i * 2, (i + 1) * 2), 16);
		}
		// 先頭8bit
		final long HEADER = ParserUtil.getLongFromBytes(bytes, 0, 8);
		return (int) HEADER;
	}

	/**
	 * Write to JSON
	 *
	 */
	public void writeToJSON(JSONObject json) { }
	
	public int epcHeader;

}
