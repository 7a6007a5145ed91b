/*
 * Property names under which the wizard panel saves, and MACHandler reads, the HMAC settings.
 */
package com.velnonex.ibis.plugins.cryptographer.hmac;

class MACPropertyKeys {
    static final String HMAC_DIGEST = "HMAC.Digest";
    static final String HMAC_KEY = "HMAC.Key";
    static final String HMAC_KEY_ENCODING = "HMAC.Encoding";

    private MACPropertyKeys() {
    }
}
