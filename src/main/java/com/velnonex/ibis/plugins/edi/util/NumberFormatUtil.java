package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.math.BigDecimal;

/**
 * Util class for formatting numbers
 *
 */
public final class NumberFormatUtil {


    private static final IBISTracer Tracer = IBISTracer.getTracer(NumberFormatUtil.class);

    /**
     * Removes leading zeros form the supplied String.
     * <br> If the String is empty an empty String is returned.
     * <br> If the String is {@code 0} a {@code 0} is returned.
     * <br> If the String is {@code 00} a {@code 0} is returned.
     *
     * @param numberToFormat String representation of a number
     * @return the String with the leading zeros removed
     */
    public static String removeLeadingZeros(final String numberToFormat) {
        if (StringUtil.isNotSet(numberToFormat)) {
            return "";
        }
        final StringBuffer buffer = new StringBuffer(numberToFormat.trim());
        final char firstChar = buffer.charAt(0);
        // Only leading zeros are stripped. "007.5" becomes "7.5", "000" becomes "0", and "00.5"
        // becomes "0.5". "0,5" becomes "0,5".
        if (firstChar == '0') {
            while (buffer.length() > 0 && buffer.charAt(0) == '0') {
                buffer.deleteCharAt(0);
            }
            if (buffer.length() == 0) {
                // append(int) adds the digit "0".
                buffer.append(0);
            }
            if (buffer.charAt(0) == '.') {
                buffer.insert(0, 0);
            }
            if (buffer.charAt(0) == ',') {
                buffer.insert(0, 0);
            }
        }
        return buffer.toString();
    }

    public static String removeLeadingZeros(final String numberToFormat,
                                             final int decimalPlaces) {
        if (StringUtil.isNotSet(numberToFormat)) {
            return "";
        }
        final StringBuffer buffer = new StringBuffer(numberToFormat.trim());
        final char firstChar = buffer.charAt(0);
        if (firstChar == '0') {
            while (buffer.length() > 0 && buffer.charAt(0) == '0') {
                buffer.deleteCharAt(0);
            }
            if (buffer.length() == 0) {
                buffer.append(0);
            }
            if (buffer.charAt(0) == '.') {
                buffer.insert(0, 0);
            }
            if (buffer.charAt(0) == ',') {
                buffer.insert(0, 0);
            }
        }
        String number = buffer.toString();
        // Left-pads so that at least one digit precedes the last decimalPlaces digits. For
        // example, "05" with 3 gives "5", then three zeros are added, giving "0005".
        if (decimalPlaces > 0 && number.length() <= decimalPlaces) {
            final int addPos = decimalPlaces - number.length() + 1;
            for (int i = 0; i < addPos; i++) {
                number = "0" + number;
            }
        }
        return number;
    }

    /**
     * Formats a number with respect to the following restrictions:
     * <br>&nbsp;&nbsp;&nbsp; The number of decimals is reduced by truncating the surplus
     * post decimal positions, e.g. 0.567 to 0.56
     * <br>&nbsp;&nbsp;&nbsp; If there are no postDecimal positions, e.g. 12.00 with 0 as postDecimal, 12 will be returned.
     *
     * @param numberToFormat              the number to format
     * @param postDecimalPositionsNum     the number of numbers after the decimal sign
     * @param decimalSeparator            the current way to interpret frational numbers. If not set, the last
     *                                    postDecimalPositionsNum digits are taken as the fractional part.
     *                                    The supplied value is tested with {@link java.lang.String#contains(CharSequence)}.
     * @param decimalSeparatorOutput      the desired output.
     * @return the formatted number
     * @throws VelnonexException if the number cannot be parsed
     */
    public static String formatFractionalPortion(final String numberToFormat,
                                                  final int postDecimalPositionsNum,
                                                  final String decimalSeparator,
                                                  final String decimalSeparatorOutput) throws VelnonexException {
        if (StringUtil.isNotSet(numberToFormat)) {
            return "";
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("formatFractionalPortion(() number: |"
                    + numberToFormat + "| ppostPosNr: " + postDecimalPositionsNum + " decimalsep " + decimalSeparator
                    + " outSep: " + decimalSeparatorOutput);
        }
        BigDecimal decimalNumber = null;
        // With no input separator, the last postDecimalPositionsNum digits form the fraction.
        // "12345" with 2 gives "123.45". "5" with 2 gives "5.00".
        if (StringUtil.isNotSet(decimalSeparator)) {
            // Without an output separator, the input is returned untouched and not truncated.
            if (!StringUtil.isSet(decimalSeparatorOutput)) {
                return numberToFormat;
            }
            final StringBuffer buffer = new StringBuffer(numberToFormat);
            int index = postDecimalPositionsNum;
            if (buffer.length() > postDecimalPositionsNum) {
                final int pos = numberToFormat.length() - postDecimalPositionsNum;
                buffer.insert(pos, ".");
            } else {
                buffer.append(".");
                for (int i = 0; i < postDecimalPositionsNum; i++) {
                    buffer.append("0");
                }
                // The "." was appended after the input here, so the separator index passed on is
                // the input length.
                index = numberToFormat.length();
            }
            decimalNumber = getBigDecimal(buffer.toString(), index);

        } else {
            if (numberToFormat.contains(decimalSeparator)) {
                final int idx = numberToFormat.indexOf(decimalSeparator);
                // The character at the separator index is replaced by ".". "12,345" with "," and 2
                // gives "12.345", which then becomes "12.34".
                decimalNumber = getBigDecimal(numberToFormat, idx);
            } else {
                // An integer with zero decimals is returned unparsed.
                if (postDecimalPositionsNum == 0) {
                    return numberToFormat;
                }
                final StringBuffer buffer = new StringBuffer(numberToFormat);
                // Appending ".0" forces a fraction, so setScale pads zeros. "12" with 2 gives
                // "12.00".
                buffer.append(".0");
                try {
                    decimalNumber = new BigDecimal(buffer.toString());
                } catch (NumberFormatException e) {
                    throw new VelnonexException("Unable to parse decimal number!", e);
                }
            }
        }
        // ROUND_DOWN truncates toward zero, so "-1.239" becomes "-1.23". A larger scale pads with
        // zeros.
        decimalNumber = decimalNumber.setScale(postDecimalPositionsNum, BigDecimal.ROUND_DOWN);
        return replaceDecimalSeparator(decimalNumber.toString(), ".", decimalSeparatorOutput);
    }

    private static String replaceDecimalSeparator(final String number,
                                                  final String decimalSeparator,
                                                  final String decimalSeparatorOutput) {
        if (StringUtil.isNotSet(number)) {
            return "";
        }
        if (StringUtil.isNotSet(decimalSeparatorOutput)) {
            return number;
        }
        if (decimalSeparatorOutput.equals(decimalSeparator)) {
            return number;
        }
        if (!number.contains(decimalSeparator)) {
            return number;
        }
        final int idx = number.indexOf(decimalSeparator);
        // Only the first occurrence of the separator is replaced.
        return new StringBuffer(number).replace(idx, idx + 1, decimalSeparatorOutput).toString();
    }

    private static BigDecimal getBigDecimal(final String number,
                                            final int fractionSeparatorPosition) throws VelnonexException {
        if (StringUtil.isNotSet(number)) {
            throw new VelnonexException("Decimal number not set!");
        }
        // If the text already has "." followed by exactly fractionSeparatorPosition digits, it is
        // parsed as is. Otherwise the character at that index is taken as the separator.
        final int pos = number.indexOf(".");
        if (pos > -1) {
            final String decimalPart = number.substring(pos + 1);
            if (decimalPart.length() == fractionSeparatorPosition) {
                return new BigDecimal(number);
            }
        }
        final StringBuffer buffer = new StringBuffer(number);
        buffer.replace(fractionSeparatorPosition, fractionSeparatorPosition + 1, ".");
        return new BigDecimal(buffer.toString());
    }
}
