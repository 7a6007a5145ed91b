// Stand-in for Isode's X.400 API (com.isode.x400api), which no package registry serves; the X.400 message store is a
// host that is not rebuilt. The message store functions: every one needs a session with a message store, and none
// can be opened, so each returns X400_E_NOCONNECT (the connector reports that name).
package com.isode.x400api;

import static com.isode.x400api.X400_att.X400_E_NOCONNECT;
import static com.isode.x400api.X400_att.X400_E_NOERROR;

/**
 * Offers the X.400 message store calls as static functions that return X400_att status codes.
 * Every call that needs a session returns X400_E_NOCONNECT and leaves its arguments as they were,
 * so no session, list or message ever gets values. Only two calls return X400_E_NOERROR:
 * x400_ms_setconfigrequest, which stores its flag, and x400_ms_listfree, which clears the list's
 * attributes.
 */
public final class X400ms {
    private static int configRequest;

    private X400ms() {
    }

    /** Whether the next open asks the store for its configuration. */
    public static int x400_ms_setconfigrequest(int request) {
        configRequest = request;
        return X400_E_NOERROR;
    }

    public static int x400_ms_open(int type, String orAddress, String dn, String password, String psap, Session session) {
        return X400_E_NOCONNECT;
    }

    public static int x400_ms_close(Session session) { return X400_E_NOCONNECT; }
    public static int x400_ms_checkconnection(Session session) { return X400_E_NOCONNECT; }
    public static int x400_ms_list(Session session, String since, MSListResult result) { return X400_E_NOCONNECT; }
    public static int x400_ms_listexaux(Session session, String since, int a, int b, MSListResult result) { return X400_E_NOCONNECT; }
    public static int x400_ms_listfree(MSListResult result) { result.params.clear(); return X400_E_NOERROR; }
    public static int x400_ms_listgetintparam(MSListResult result, int attribute, int index) { return X400_E_NOCONNECT; }
    public static int x400_ms_listgetstrparam(MSListResult result, int attribute, int index, StringBuffer value) { return X400_E_NOCONNECT; }
    public static int x400_ms_msgnew(Session session, int type, MSMessage message) { return X400_E_NOCONNECT; }
    public static int x400_ms_msgsend(MSMessage message) { return X400_E_NOCONNECT; }
    public static int x400_ms_msgdel(MSMessage message, int retain) { return X400_E_NOCONNECT; }
    public static int x400_ms_msgmakeIPN(MSMessage message, int nonReceipt, MSMessage ipn) { return X400_E_NOCONNECT; }
    public static int x400_ms_msggetstart(Session session, int number, MSMessage message) { return X400_E_NOCONNECT; }
    public static int x400_ms_msggetfinish(MSMessage message, int status, int problem) { return X400_E_NOCONNECT; }
    public static int x400_ms_msgaddstrparam(MSMessage message, int attribute, String value, int length) { return X400_E_NOCONNECT; }
    public static int x400_ms_msgaddintparam(MSMessage message, int attribute, int value) { return X400_E_NOCONNECT; }
    public static int x400_ms_msggetstrparam(MSMessage message, int attribute, StringBuffer value) { return X400_E_NOCONNECT; }
    public static int x400_ms_msggetintparam(MSMessage message, int attribute) { return X400_E_NOCONNECT; }
    public static int x400_ms_msgaddbodypart(MSMessage message, BodyPart bp) { return X400_E_NOCONNECT; }
    public static int x400_ms_msgaddattachment(MSMessage message, int type, String text, int length, byte[] data) { return X400_E_NOCONNECT; }
    public static int x400_ms_msggetbodypart(MSMessage message, int number, BodyPart bp) { return X400_E_NOCONNECT; }
    public static int x400_ms_msggetmessagebody(MSMessage message, int number, Message body) { return X400_E_NOCONNECT; }
    public static int x400_ms_recipnew(MSMessage message, int type, Recip recip) { return X400_E_NOCONNECT; }
    public static int x400_ms_recipaddstrparam(Recip recip, int attribute, String value, int length) { return X400_E_NOCONNECT; }
    public static int x400_ms_recipaddintparam(Recip recip, int attribute, int value) { return X400_E_NOCONNECT; }
    public static int x400_ms_recipget(MSMessage message, int type, int number, Recip recip) { return X400_E_NOCONNECT; }
    public static int x400_ms_recipgetstrparam(Recip recip, int attribute, StringBuffer value) { return X400_E_NOCONNECT; }
    public static int x400_ms_recipgetintparam(Recip recip, int attribute) { return X400_E_NOCONNECT; }
}
