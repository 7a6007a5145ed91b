/*
 * Static helpers for an X.400 plugin: a UTC timestamp formatter, a lookup of X.400 error code
 * names, translation of non-delivery codes through tables inherited from X400SEStatics, random
 * message ID creation, property normalization for input connectors, and splitting an int into its
 * set bit values. None of the helpers keeps state between calls except the shared tracer, so they
 * can be called in any order.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

final class X400SEUtils implements X400SEStatics
{
    private static final IBISTracer TRACER = IBISTracer.getTracer(X400SEUtils.class);
    
    private X400SEUtils(){};
    
    /**
     * Returns a new formatter on every call, so callers never share a SimpleDateFormat, which is
     * not thread-safe; the pattern uses a two-digit year.
     */
    static SimpleDateFormat getUTCDateTimeFomratter()
    {
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
        // The zone is fixed so formatted times are written at zero offset, independent of the
        // host's default zone.
        df.setTimeZone(TimeZone.getTimeZone("Z"));
        return df;
    }
    
    /**
     * translate a given x400-errorCode to the name of the matching X400_E constant
     * @param status errorCode
     */
    public static String getErrorMessage(int status)
    {
        try
        {
            // Loads the class by name and creates an instance so that each public field's value
            // can be read. A field matches when its name starts with "X400_E" and its value prints
            // as the decimal form of status; for example, status 5 matches a field whose value
            // prints "5". The first match in getFields order wins.
            Class<?> clazz = Class.forName("com.isode.x400api.X400_att");
            Field[] publicFields = clazz.getFields();
            Object obj = clazz.newInstance();
            for (Field publicField : publicFields)
            {
              String fieldName = publicField.getName();
              if (fieldName.startsWith("X400_E") && String.valueOf(status).equals(publicField.get(obj).toString()))
              {
                  return fieldName;
              }
            }
            // An empty string means no field matched; the catch also returns "" when the class
            // cannot be loaded or instantiated.
            return "";
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * Indexes the reason table inherited through X400SEStatics; codes below 0 or at or past the
     * table length, such as -1, return null.
     */
    public static String translateNonDeliveryReasonCode(int code)
    {
        if (code >= 0 && code < NonDeliveryReasonCodes.length)
        {
            return NonDeliveryReasonCodes[code];
        }
        else
        {
            return null;
        }
    }


    /**
     * Works the same way as the reason lookup, but uses the diagnostic table.
     */
    public static String translateNonDeliveryDiagnosticCode(int code)
    {
        if (code >= 0 && code < NonDeliveryDiagnosticCodes.length)
        {
            return NonDeliveryDiagnosticCodes[code];
        }
        else
        {
            return null;
        }
    }




    /**
     * Builds "a.b.c*orAddress" from three random numbers: a in 0..4999999, b in 0..499999 and c in
     * 0..999998. The result looks like "1234567.89012.345678*" followed by the address. On
     * SecureRandom, setSeed adds to the existing seed rather than replacing it.
     */
    public synchronized static String createIPMID(String orAddress)
    {
        StringBuilder id = new StringBuilder();
        SecureRandom rand = new SecureRandom();
        rand.setSeed(System.currentTimeMillis());
        id.append(Math.abs(rand.nextInt(5000000)));
        id.append('.');
        rand.setSeed(Math.abs(rand.nextInt(100000)));
        id.append(Math.abs(rand.nextInt(500000)));
        id.append('.');
        id.append(Math.abs(rand.nextInt(999999)));
        id.append('*');
        id.append(orAddress);
        return id.toString();
    }

    /**
     * Only input connectors are changed. A filter that is set but is not a MapProperty is cleared
     * so defaults apply. The style "INDEX" is rewritten to "XML". The "DATA" default is used only
     * for the comparison and is never stored.
     */
    public static void prepareProperties(IBISPluginPropertyHandler ph)
    {
        TRACER.debug("prepareProperties");
        if(ph.isInputConnector())
        {
            IBISProperty prop = ph.get("x400.output.filter");
            if (prop != null && !(prop instanceof MapProperty))
            {
                TRACER.debug("Invalid property (using defaults) "+prop);
                ph.setProperty("x400.output.filter", null);
            }
            String val = ph.getProperty("x400.output.style", "DATA");
            if("INDEX".equals(val))
            {
                ph.setProperty("x400.output.style", "XML");
            }
        }
    }

    /**
     * Returns the power-of-two value of each set bit, from low to high. For example, 13 (binary
     * 1101) gives [1, 4, 8] and 0 gives an empty list. For a negative value the sign bit yields a
     * negative result, fails the res > 0 check and is left out.
     */
    static List<Integer> getMask(int value)
    {
        String bin = Integer.toBinaryString(value);
        List<Integer> list = new ArrayList<Integer>(bin.length());
        int length = bin.length();
        int res = 0;
            for (int i = 0; i < length; i++)
            {
                res = (1 << i) & value;
                if(res > 0)
                {
                    list.add(res);
                }
            }
        return list;
    }
}
