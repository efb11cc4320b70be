package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util;

/**
 * バイナリ変換。
 */
public final class BinaryConverter {
    private BinaryConverter() {
    }

    /**
     * "12 34" (two hex digits a byte, spaces between) to bytes; empty text gives none.
     * @throws NumberFormatException on anything else.
     */
    public static byte[] toBytes(String hexString) {
        String trimmed = hexString.trim();
        if (trimmed.isEmpty()) {
            return new byte[0];
        }
        String[] digits = trimmed.split("\\s+");
        byte[] bytes = new byte[digits.length];
        for (int i = 0; i < digits.length; i++) {
            if (digits[i].length() != 2) {
                throw new NumberFormatException("not two hex digits: " + digits[i]);
            }
            bytes[i] = (byte) Integer.parseInt(digits[i], 16);
        }
        return bytes;
    }
}
