package util;

import org.apache.commons.codec.binary.StringUtils;

public class Base64 {
    private Base64() {
    }

    /**
     * Unlike the String overload, no null check is made here.
     */
    public static byte[] decode(byte[] encoded) throws Exception {
        return org.apache.commons.codec.binary.Base64.decodeBase64(encoded);
    }

    /**
     * Produces 76-character lines joined by LF with no trailing newline; empty input yields an
     * empty string, which the length check allows for.
     */
    public static String encode(byte[] data) throws Exception {
        String result = StringUtils.newStringUtf8(org.apache.commons.codec.binary.Base64.encodeBase64(data, true));
        //replace CRLF with LF
        result = result.replaceAll("\r\n", "\n");

        //remove the last LF added by the library
        if (result.length() > 0 && result.charAt(result.length() - 1) == '\n')
            result = result.substring(0, result.length() - 1);

        return result;
    }

    /**
     * This method provides a shortcut to decoding a Base64 encoded string directly into a byte array.
     *
     * @param encoded String The Base64-encoded data represented as a String
     * @return byte[] The decoded new byte array, or null if encoded is null
     */
    public static final byte[] decode(String encoded) throws Exception {
        if (encoded == null) {
            return null;
        }

        return org.apache.commons.codec.binary.Base64.decodeBase64(encoded);
    }
}
