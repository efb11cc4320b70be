package jp.co.galmemex.biz.util.rfid.tag;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GS1 SGTIN96 Tag
 * <br/>
 * HEADER(8bit), Filter(3bit), Partition(3bit), CompanyPrefix＋ItemReference(44bit), Serial(38bit)
 */
public class SGTIN96Tag extends Tag {
	
	/** SGTIN-96タグのTagString表記用正規表現 */
	private static final Pattern SGTIN96_TAG_STR_PATTERN = Pattern.compile("[0-9A-Fa-f]{24}+");
	
	/** 450～455、49で始まるJANコード(先頭7桁) の正規表現パターン */
	private static final Pattern SGTIN96_TAG_JAN_7DIGIT_PATTERN = Pattern.compile("(^(45[0-5]|49[0-9])).+$");
	
	/** 456～459で始まるJANコード(先頭9桁) の正規表現パターン */
	private static final Pattern SGTIN96_TAG_JAN_9DIGIT_PATTERN = Pattern.compile("^(45[6-9]).+$");
	
	/**
	 * EPCコード（String表記）からSGTIN96Tagオブジェクトを生成する<br/>
	 * <br/>
	 * SGTIN-96タグではない場合、またはnullの場合はnullを返す
	 * @param epcString EPCコード（String表記）
	 * @return SGTIN96Tagオブジェクト(SGTIN-96タグでない場合はnull)
	 */
	public static SGTIN96Tag parse(String epcString) {
		if(epcString == null) return null;

		// 96bitの16進表記なので長さ24
		Matcher matcher = SGTIN96_TAG_STR_PATTERN.matcher(epcString);
		// matches() needs the whole string to be exactly 24 hex characters in either case;
		// anything shorter, longer or spaced returns null.
		if(!matcher.matches()){
			return null;
		}

		byte bytes[] = new byte[12];	// 96bit＝12Byte(16進数24文字)になる
		for (int i = 0; i < bytes.length; i++) {
			// Each pair of hex characters becomes one byte, for example "F0" becomes (byte) 0xF0.
			bytes[i] = (byte) Integer.parseInt(epcString.substring(i * 2, (i + 1) * 2), 16);
		}

		return parse(bytes);
	}

	/**
	 * byte配列からJanコードタグ(SGTIN-96)を生成する<br/>
	 * <br/>
	 * SGTIN-96タグでない場合はnullを返す<br/>
	 * [0]:最初の8bit＝HEADER(0x30:SGTIN-96であること)<br/>
	 * [1]:次の3bit＝FILTER=000～111<br/>
	 * [1]:次の3bit＝PARTITION=000～110(111は不正)<br/>
	 * @param tagBody EPCコードの96bit分の配列
	 * @return SGTIN96Tagオブジェクト(SGTIN-96タグでない場合はnull)
	 */
	public static SGTIN96Tag parse(byte[] tagBody) {
		// [0]:最初の8bit＝HEADER=00000000～11111111
		final long HEADER = ParserUtil.getLongFromBytes(tagBody, 0, 8);
		// [0]:SGTIN-96(0b00110000)であること
		if(HEADER != 0x30) {	
			// Only header 0x30 is accepted; any other header returns null.
			return null;
		}
		// [1]:次の3bit＝FILTERVALUE=000～111
		ParserUtil.getLongFromBytes(tagBody, 8, 3);
			
		// [1]:次の3bit＝PARTITION=000～110
		final long PARTITION = ParserUtil.getLongFromBytes(tagBody, 11, 3);
		
		int PT_val, IR_val;
		int PT_index, IR_index;
		// The partition sets how the 44 bits after bit 14 are split. PT_val bits form the first
		// JAN part (PT_index digits) and IR_val bits form the second (IR_index digits). The bit
		// counts always add to 44 and the digit counts to 13; for example, partition 5 gives 24
		// bits/7 digits and 20 bits/6 digits. Partition 7 returns null.
		switch ((int) PARTITION) {
		case 0:
			PT_val = 40;
			IR_val = 4;
			PT_index = 12;
			IR_index = 1;
			break;
		case 1:
			PT_val = 37;
			IR_val = 7;
			PT_index = 11;
			IR_index = 2;
			break;
		case 2:
			PT_val = 34;
			IR_val = 10;
			PT_index = 10;
			IR_index = 3;
			break;
		case 3:
			PT_val = 30;
			IR_val = 14;
			PT_index = 9;
			IR_index = 4;
			break;
		case 4:
			PT_val = 27;
			IR_val = 17;
			PT_index = 8;
			IR_index = 5;
			break;
		case 5:
			PT_val = 24;
			IR_val = 20;
			PT_index = 7;
			IR_index = 6;
			break;
		case 6:
			PT_val = 20;
			IR_val = 24;
			PT_index = 6;
			IR_index = 7;
			break;
		default: //IGNORE
			return null;
		}

		// JANコード前半をバイト配列から数値にする
		long tmpJ = ParserUtil.getLongFromBytes(tagBody, 14, PT_val);
		// 数値をPT_index桁の文字列に変換する
		String j1 = String.format("%0" + Integer.toString(PT_index) + "d", tmpJ);
		// %0Nd pads to at least N digits but never truncates. A value needing more digits, such as
		// 24 bits holding 16777215 (8 digits) with N=7, makes the string too long, so the tag is
		// rejected.
		if (j1.length() > PT_index) {
			return null;
		}

		// ItemReference(※文字列の状態)を取得する The first digit is an Indicator digit
		// JANコード後半をバイト配列から10進数にする
		long tmpIR = ParserUtil.getLongFromBytes(tagBody, 14 + PT_val, IR_val);
		// 数値をIR_index桁の文字列に変換する
		String ir1 = String.format("%0" + Integer.toString(IR_index) + "d", tmpIR);
		// The same length rule applies to the second part, whose first digit becomes the
		// indicator.
		if (ir1.length() > IR_index) {
			return null;
		}
		// 先頭の一桁はインジケータ桁なので別途
		String indicator = ir1.substring(0, 1);
		// 残りの桁をJANコードに補う
		String janVal = j1 + ir1.substring(1);
		// janVal has PT_index + IR_index - 1 = 12 digits, and the check digit from
		// ParserUtil.modulus10weight3 brings it to 13.
		String janChkdigit = ParserUtil.modulus10weight3(janVal);

		// Serial（58bit目から38bit分）取得する
		final long SERIAL = ParserUtil.getLongFromBytes(tagBody, 58, 38);

		// The serial starts at bit 58 (14 + 44), so tagBody must cover all 96 bits (12 bytes). The
		// filter value read earlier is not kept.
		return new SGTIN96Tag(indicator, janVal + janChkdigit, SERIAL);
	}
	
	/**
	 * JANコードとフィルタ値からSGTIN-96のEPC(16進数文字列)を生成する
	 * 450～455、49で始まる場合はJANコード先頭7桁、456～459で始まる場合は先頭9桁を前半とする
	 */
	public static String toFilterEPC(String JAN, int Filter){
		// Bytes 8-11 and the low bits of byte 7 are never set, so the generated EPC always carries
		// serial 0.
		byte[] epc = { 0x30, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00 };
		// 数値であることを確認する
		Long.parseLong(JAN);
		
		// The JAN needs at least 12 digits, since substring(..., 12) throws on shorter input and
		// ignores a 13th check digit. Long.parseLong above throws NumberFormatException on
		// non-digits.
		Matcher jan9digitMatcher = SGTIN96_TAG_JAN_9DIGIT_PATTERN.matcher(JAN);

		Matcher jan7digitMatcher = SGTIN96_TAG_JAN_7DIGIT_PATTERN.matcher(JAN);

		// Byte 1 holds the filter in bits 7-5, partition 3 (0xC gives 011) in bits 4-2 and the top
		// two prefix bits in bits 1-0. Only the low 3 bits of Filter survive the byte cast, so
		// Filter 9 encodes as 1.
		if (jan9digitMatcher.matches()) {
			long janFirst = Long.parseLong(JAN.substring(0, 9)); // 04567890
			byte[] bjanFirst = ByteBuffer.allocate(8).putLong(janFirst).array();
			long janSecond = Long.parseLong(JAN.substring(9, 12)); // 123
			byte[] bjanSecond = ByteBuffer.allocate(8).putLong(janSecond).array();

			// ④フィルタを生成
			epc[1] = (byte) ((Filter & 0xff) << 5 | 0xC); // 9桁の場合は0xC

			// jan bit16Left Shift 各bitの位置を変える
			leftShift(bjanFirst, 4);
			// A 30-bit prefix ends at EPC bit 43, four bits short of a byte edge, hence the shift
			// by 4. Long bytes 3-7 then line up with epc[1]-epc[5].
			epc[1] |= bjanFirst[3];
			epc[2] |= bjanFirst[4];
			epc[3] |= bjanFirst[5];
			epc[4] |= bjanFirst[6];
			epc[5] |= bjanFirst[7];
			
			// jan後半 Left Shift
			leftShift(bjanSecond, 6);
			// The 14-bit item reference ends at bit 57, hence the shift by 6; it shares epc[5]
			// with the prefix's low nibble. The indicator digit is left 0.
			epc[5] |= bjanSecond[5];
			epc[6] |= bjanSecond[6];
			epc[7] |= bjanSecond[7];
		} else if (jan7digitMatcher.matches()) {
			// Partition 5 (0x14 gives 101) uses a 24-bit prefix ending at bit 37 (shift 2) and a
			// 20-bit, 5-digit item reference ending at bit 57 (shift 6). The indicator is again 0.
			long janFirst = Long.parseLong(JAN.substring(0, 7)); // 04567890
			byte[] bjanFirst = ByteBuffer.allocate(8).putLong(janFirst).array();
			long janSecond = Long.parseLong(JAN.substring(7, 12)); // 123
			byte[] bjanSecond = ByteBuffer.allocate(8).putLong(janSecond).array();

			//④ フィルタを生成
			epc[1] = (byte) ((Filter & 0xff) << 5 | 0x14); // 7桁の場合は0x14

			// jan bit16Left Shift 各bitの位置を変える
			leftShift(bjanFirst, 2);
			epc[1] |= bjanFirst[4];
			epc[2] |= bjanFirst[5];
			epc[3] |= bjanFirst[6];
			epc[4] |= bjanFirst[7];
			
			// jan後半 Left Shift
			leftShift(bjanSecond, 6);
			epc[4] |= bjanSecond[4];
			epc[5] |= bjanSecond[5];
			epc[6] |= bjanSecond[6];
			epc[7] |= bjanSecond[7];
		} else {
			// Any JAN not starting with 450-459 or 490-499 ends here.
			throw new IllegalArgumentException("不正なJANコードです");
		}
		
		// The result is 24 uppercase hex characters without separators, which parse(String)
		// accepts.
		return toHexString(epc);
	}
	/**
	 * バイト配列をHEX形式の文字列に変換
	 * @param bytes
	 * @return
	 */
	public static String toHexString(byte[] bytes) {
		final int len = bytes.length;
		String result;
		// Each byte becomes two uppercase hex digits with no separator, for example {0x30, 0x0A}
		// gives "300A"; an empty array gives an empty string.
		if (len == 0) {
			result = "";
		} else if (len == 1) {
			result = String.format("%02X", bytes[0]);
		} else {
			StringBuilder sb = new StringBuilder(len * 3 - 1);
			sb.append(String.format("%02X", bytes[0]));
			for (int i = 1; i < len; i++) {
				sb.append(String.format("%02X", bytes[i]));
			}
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * バイト配列全体を左にnビットシフトする(n < 8)
	 */
	public static void leftShift(byte[] value, int n) {
		// An n of 8 or more leaves the array unchanged.
		if (n < 8) {
			final int end = value.length - 1;
			for (int i = 0; i < end; i++) {
				// Ascending order matters because each byte pulls the top n bits of the next,
				// still unshifted byte. Bits leaving byte 0 are lost; for example, {0x01, 0x80}
				// with n=1 becomes {0x03, 0x00}.
				value[i] = (byte) ((((value[i] & 0xFF) << n) & 0xFF) | (((value[i + 1] & 0xFF) << n) >>> 8 & 0xFF));
			}

			// The last byte has no successor, so its low n bits fill with zeros.
			value[end] = (byte) (value[end] << n);
		}
		return;

	}
	
	/**
	 * バイト配列全体を右にnビットシフトする(n < 8)
	 */
	public static void rightShift(byte[] value, int n) {
		if (n < 8) {
			// Descending order keeps value[i-1] unshifted while its low n bits move into value[i].
			for (int i = value.length - 1; i > 0; i--) { // iをdecrementすることに注意
				final int v1 = (((value[i] & 0xFF)) >>> n);
				final int v2 = ((((value[i - 1] & 0xFF) << 8)) >>> n);
				value[i] = (byte) ((v1 & 0xFF) | (v2 & 0xFF));
			}

			value[0] = (byte) ((value[0] & 0xFF) >>> n);
		}
		return;
	}

	// 解析した各パラメータの値から生成する
	private SGTIN96Tag(String indicator, String jan, long serial) {
		this.epcHeader = 0x30;
		this.indicator = indicator;
		this.jan = jan;
		this.serial = serial;
	}

	@Override
	public void writeToJSON(JSONObject json) {
		// A null json makes this a no-op.
		if(json == null) return;
		// A JSONException is swallowed, leaving json without "detail". The serial is written as a
		// decimal number.
		try {
			JSONObject body = new JSONObject();
			body.put("header", epcHeader);//HEADER
			body.put("indicator", indicator.toUpperCase());//INDICATOR
			body.put("jan", jan.toUpperCase());//JANCODE
			body.put("serial", serial);//SERIAL(10進数)
			json.put("detail", body);
		} catch (JSONException ignore) { /* ignore */ }
	}

	/** GS1 Indicator digit */
	public final String indicator;

	/** JAN Code + check digit */
	public final String jan;

	/** Serial number */
	public final long serial;

}
