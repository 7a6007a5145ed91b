/*
 * Property names shared by the wizard panel, which writes them, and the handler, which reads the
 * password and subtype; the subtype holds either ENCRYPT or DECRYPT.
 */
package com.velnonex.ibis.plugins.cryptographer.websale3des;

/**
 * Simple property keys for the Websale 3DES cryptographer module
 *
 */
class Websale3DESPropertyKeys {

    static final String PASSWORD = "Password";
    static final String TYPE = "Type";
    static final String SUBTYPE = "Subtype";
    static final String SUBTYPE_ENCRYPT = "ENCRYPT";
    static final String SUBTYPE_DECRYPT = "DECRYPT";

    private Websale3DESPropertyKeys() {
        //hide constructor
    }
}
