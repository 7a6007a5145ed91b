package com.velnonex.ibis.configuration.utils.hex;

import com.velnonex.ibis.utils.StringUtil;

import java.net.URI;

public final class HexUtil {

    private static final String HEX_DELTA = "FFFFFF";

    public static final int HEX_RADIX = 16;

    /**
     * URL prefix for URLs to the repository
     */
    private static final String REPOSITORY_URL = "inubitrepository:";

    private HexUtil() {
        super();
    }

    /**
     * Converts given {@link String} to integer value.
     * 
     * @param hex
     *            {@link String} to convert
     * @return resulting integer value
     * @throws IllegalArgumentException
     *             if string to convert is not in correct format
     */
    public static int hexStringToInteger(String hex) throws IllegalArgumentException {
        if (StringUtil.isNotSet(hex)) {
            throw new IllegalArgumentException("Hex value is not set!");
        }

        // Non-hex text throws NumberFormatException, a subclass of IllegalArgumentException.
        return Integer.parseInt(hex, HEX_RADIX);
    }

    /**
     * Converts given integer value to hex {@link String}.
     * 
     * @param i
     *            integer value to convert
     * @return resulting {@link String} value
     */
    public static String integerToHexString(int i) {
        // Single digits are zero-padded, e.g. 10 becomes "0A".
        String hexString = Integer.toHexString(i).toUpperCase();
        if (hexString.length() == 1) {
            return "0" + hexString;
        }

        // Negative ints give eight digits; a leading FFFFFF is dropped, e.g. -2 gives "FFFFFFFE",
        // which becomes "FE". Values of 0x100 and above are unchanged, e.g. 0x20AC stays "20AC".
        if (hexString.length() == 8 && hexString.startsWith(HEX_DELTA)) {
            return hexString.substring(HEX_DELTA.length());
        }
        return hexString;
    }

    /**
     * Null and repository URIs (prefix matched ignoring case) give false; any other URI gives
     * true.
     */
    public static boolean isSetDataFromURI(URI locationURI) {
        if (locationURI != null) {
            final String s = locationURI.toString().toLowerCase();
            if (s.startsWith(REPOSITORY_URL)) {
                return false;
            }

            return true;
        }
        return false;
    }

}
