/*
 * Ways the HMAC key string can be encoded; MACHandler decodes each one into key bytes.
 */
package com.velnonex.ibis.plugins.cryptographer.hmac;

enum DataEncodingType {
    PLAINTEXT, BASE64, HEX
}
