// Stand-in for Isode's X.400 API (com.isode.x400api), which no package registry serves; the X.400 message store is a
// host that is not rebuilt. The message functions: body parts are built and read in memory; the parts of a received
// message cannot be had, since no message is ever received (X400_E_NOCONNECT).
package com.isode.x400api;

import static com.isode.x400api.X400_att.*;

public final class X400 {
    private X400() {
    }

    public static int x400_bodypartnew(int type, BodyPart bp) {
        bp.params.clear();
        bp.params.put(X400_N_BODY_TYPE, type);
        return X400_E_NOERROR;
    }

    public static int x400_bodypartaddstrparam(BodyPart bp, int attribute, String value, int length) {
        bp.params.put(attribute, length >= 0 && length < value.length() ? value.substring(0, length) : value);
        return X400_E_NOERROR;
    }

    public static int x400_bodypartaddbyteparam(BodyPart bp, int attribute, byte[] value, int length) {
        bp.params.put(attribute, java.util.Arrays.copyOf(value, Math.min(length, value.length)));
        return X400_E_NOERROR;
    }

    public static int x400_bodypartaddintparam(BodyPart bp, int attribute, int value) {
        bp.params.put(attribute, value);
        return X400_E_NOERROR;
    }

    public static int x400_bodypartgetintparam(BodyPart bp, int attribute) {
        Object v = bp.params.get(attribute);
        if (!(v instanceof Integer)) return v == null ? X400_E_NO_VALUE : X400_E_INVALID_ATTR;
        bp.intValue = (Integer) v;
        return X400_E_NOERROR;
    }

    /** Reads a text attribute into value, or a byte attribute into bytes (its length then in GetBpLen). */
    public static int x400_bodypartgetstrparam(BodyPart bp, int attribute, StringBuffer value, byte[] bytes) {
        Object v = bp.params.get(attribute);
        if (v == null) return X400_E_NO_VALUE;
        if (v instanceof byte[]) {
            byte[] data = (byte[]) v;
            if (bytes == null || bytes.length < data.length) return X400_E_INVALID_ATTR;
            System.arraycopy(data, 0, bytes, 0, data.length);
            bp.length = data.length;
        } else {
            value.setLength(0);
            value.append(v);
            bp.length = value.length();
        }
        return X400_E_NOERROR;
    }

    public static int x400_msggetstrparam(Message message, int attribute, StringBuffer value) { return X400_E_NOCONNECT; }
    public static int x400_msggetintparam(Message message, int attribute) { return X400_E_NOCONNECT; }
    public static int x400_msggetbodypart(Message message, int number, BodyPart bp) { return X400_E_NOCONNECT; }
    public static int x400_msggetmessagebody(Message message, int number, Message body) { return X400_E_NOCONNECT; }
}
