package com.velnonex.ibis.configuration.utils.dialogs;

import com.velnonex.ibis.utils.StringUtil;

public final class FileSizeUtils {

    /**
     * Binary steps: 1 MB = 1024 KB, and 1 GB = 1024 MB.
     */
    private static final int FACTOR = 1024;

    /**
     * Returns the KByte value from a file size which is stored in kilo byte, mega byte or giga byte.
     */
    public static long getValueInKByte(int value, String unit) {
        if (StringUtil.isSet(unit)) {
            return switch (unit) {
                // The cast to long comes before multiplying. 65535 GB is 68,719,411,200 KB, which
                // does not fit in an int.
                case "MB" -> (long) value * FACTOR;
                case "GB" -> (long) value * FACTOR * FACTOR;
                // "KB" and any unknown unit return the value unchanged.
                default -> value;
            };
        }

        return value;
    }

    /**
     * Returns the MByte value from a file size which is stored in kilo byte, mega byte or giga byte.
     */
    public static int getValueInMByte(int value, String unit) {
        if (StringUtil.isSet(unit)) {
            if (unit.equals("KB")) {
                // Integer division truncates: 1500 KB gives 1 MB, and anything under 1024 KB gives
                // 0.
                return value / FACTOR;
            } else if (unit.equals("MB")) {
                return value;
            } else if (unit.equals("GB")) {
                // This is int arithmetic. For example, 3 GB gives 3072 MB.
                return value * FACTOR;
            }
        }
        return value;
    }

    /**
     * Returns the GByte value from a file size which is stored in kilo byte, mega byte or giga byte.
     */
    public static int getValueInGByte(int value, String unit) {
        if (StringUtil.isSet(unit)) {
            if (unit.equals("KB")) {
                // Divided twice, so anything under 1,048,576 KB gives 0 GB. For example, 2,097,152
                // KB gives 2.
                return value / FACTOR / FACTOR;
            } else if (unit.equals("MB")) {
                return value / FACTOR;
            } else if (unit.equals("GB")) {
                return value;
            }
        }
        return value;
    }
}
