// Stand-in for Isode's X.400 API (com.isode.x400api), which no package registry serves; the X.400 message store is a
// host that is not rebuilt. The status codes the functions return (X400_E_*) and the attribute numbers the stand-in uses.
package com.isode.x400api;

public final class X400_att {
    public static final int X400_E_NOERROR = 0;
    /** the message store could not be reached: this is a stand-in without an X.400 system */
    public static final int X400_E_NOCONNECT = 2;
    public static final int X400_E_INVALID_ATTR = 21;
    public static final int X400_E_NO_VALUE = 24;
    public static final int X400_N_BODY_TYPE = 700;

    private X400_att() {
    }
}
