/*
 * Builds a commons-pool keyed pool whose factory makes a PDMSConnection from its PDMSConfig key.
 * It checks that a connection returned under one config is not reused for a config that differs
 * only in password.
 */
package com.velnonex.ibis.plugins.pdms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.junit.jupiter.api.Test;

class PDMSConnectorTest {

    /** The connection pool, keyed by config as PDMSConnectorManager keys it, hands a connection out only for its own password. */
    @Test
    void pooledConnectionIsNotHandedOutForAnotherPassword() throws Exception {
        GenericKeyedObjectPool pool = new GenericKeyedObjectPool(new BaseKeyedPoolableObjectFactory() {
            @Override
            public Object makeObject(Object key) {
                return new PDMSConnection((PDMSConfig) key);
            }
        });
        PDMSConfig valid = new PDMSConfig("dom", "archiver", "secret", "http", "dms.example", 8080);
        // Borrowing and returning at once leaves one idle connection under the first config's key.
        pool.returnObject(valid, pool.borrowObject(valid));
        PDMSConnection con = (PDMSConnection) pool.borrowObject(new PDMSConfig("dom", "archiver", "wrong", "http", "dms.example", 8080));
        // The pool reuses an idle object only for an equal key, so a new connection carrying the
        // second password shows that the two configs are told apart.
        assertEquals("wrong", con.getConfig().password);
    }
}
