/*
 * Builds hex identifiers from three parts: the low 32 bits of the current time, a center part
 * fixed once per JVM, and the low 32 bits of a SecureRandom long. The single static instance
 * computes the center part in its constructor, in dashed and undashed forms, from the host address
 * and its own hash code. The createGUID variants pick one form and may append a postfix.
 */
package com.velnonex.ibis.utils.query;

import java.net.InetAddress;
import java.security.SecureRandom;

/**
 * A GUID generator class.
 */
public class GUIDGenerator
{
    private final SecureRandom seeder;
    private final String centerPart;
    private final String centerPartUnformatted;

    private static final GUIDGenerator generator = new GUIDGenerator();

    private GUIDGenerator()
    {
        StringBuilder formattedBuilder = new StringBuilder();
        StringBuilder unformattedBuilder = new StringBuilder();

        seeder = new SecureRandom();

        byte[] addressBytes;
        try {
            InetAddress address = InetAddress.getLocalHost();
            addressBytes = address.getAddress();
        } catch (Throwable ex) {
            // Any failure, including errors, falls back to a fixed address so construction still
            // succeeds.
            addressBytes = new byte[] { 127, 0, 0, 1 };
        }

        String addressHex = hexFormat(getInt(addressBytes), 8);
        // This is the instance's identity hash code, not a time.
        String timeHex = hexFormat(this.hashCode(), 8);

        // The dashed form yields 8-4-4-4-12, e.g. "0189abcd-c0a8-0001-1b2c-3d4e9f8e7d6c", since
        // the random part joins the last group; the undashed form gives 32 hex digits.
        formattedBuilder.append("-");
        unformattedBuilder.append(addressHex.substring(0, 4));
        formattedBuilder.append(addressHex.substring(0, 4));

        formattedBuilder.append("-");
        unformattedBuilder.append(addressHex.substring(4));
        formattedBuilder.append(addressHex.substring(4));

        formattedBuilder.append("-");
        unformattedBuilder.append(timeHex.substring(0, 4));
        formattedBuilder.append(timeHex.substring(0, 4));

        formattedBuilder.append("-");
        unformattedBuilder.append(timeHex.substring(4));
        formattedBuilder.append(timeHex.substring(4));

        centerPart = formattedBuilder.toString();
        centerPartUnformatted = unformattedBuilder.toString();

        // Draws once so seeding happens here, not on the first GUID.
        seeder.nextLong();
    }

    public static String createGUID()
    {
        return generator.createGUIDInternal(generator.centerPart);
    }

    public static String createGUID(String postfix)
    {
        return createGUID() + postfix;
    }

    public static String createGUIDUnformatted()
    {
        return generator.createGUIDInternal(generator.centerPartUnformatted);
    }

    public static String createGUIDUnformatted(String postfix)
    {
        return createGUIDUnformatted() + postfix;
    }

    private String createGUIDInternal(String centerPart)
    {
        return hexFormat(System.currentTimeMillis(), 8) +
                centerPart +
                hexFormat(seeder.nextLong(), 8);
    }

    /**
     * Packs the first four bytes big-endian, e.g. {192,168,0,1} gives 0xC0A80001; later bytes are
     * ignored.
     */
    private int getInt(byte[] bytes)
    {
        int i = 0;
        int j = 24;
        int k = 0;
        while (j >= 0)
        {
            int l = bytes[k];
            l &= 0xff;
            l <<= j;
            i |= l;
            j -= 8;
            k++;
        }
        return i;
    }

    /**
     * Setting a bit above the width keeps leading zeros, then substring drops it: 0x2A with 8
     * digits gives "0000002a".
     */
    private String hexFormat(long val, int digits)
    {
        long hi = 1L << (digits * 4);
        return Long.toHexString(hi | (val & (hi - 1))).substring(1);
    }
}
