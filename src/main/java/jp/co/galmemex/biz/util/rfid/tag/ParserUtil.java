package jp.co.galmemex.biz.util.rfid.tag;

/**
 * タグ解析ユーティリティ。
 */
public final class ParserUtil {
	private ParserUtil() {
	}

	/**
	 * バイト配列のビット範囲を数値にする (big-endian; bit 0 is the top bit of bytes[0]).
	 */
	public static long getLongFromBytes(byte[] bytes, int bitOffset, int bitLength) {
		long value = 0;
		for (int bit = bitOffset; bit < bitOffset + bitLength; bit++) {
			value = (value << 1) | ((bytes[bit / 8] >> (7 - bit % 8)) & 1);
		}
		return value;
	}

	/**
	 * GS1 チェックデジット (モジュラス10 ウェイト3): weights 3 and 1 from the rightmost digit.
	 * @return the check digit as a one-digit String.
	 */
	public static String modulus10weight3(String digits) {
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int digit = digits.charAt(digits.length() - 1 - i) - '0';
			sum += (i % 2 == 0) ? digit * 3 : digit;
		}
		return Integer.toString((10 - sum % 10) % 10);
	}
}
