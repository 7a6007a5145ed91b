package com.velnonex.ibis.plugins.cryptographer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CryptographerServerPluginTest {
    private static final String KEY = "0123456789abcdef0123456789abcdef";

    private static String run(String type, String subtype, String key, String input) throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty("Type", type);
        module.setProperty("Subtype", subtype);
        module.setProperty("Password", key);
        module.setProperty("AESKeyLength", "AES-256");
        module.setProperty("AESIOType", "BASE64");
        module.setProperty("isAESMessageDigest", "false");
        return EngineRun.run(CryptographerServerPlugin.class, module, null, input.getBytes(StandardCharsets.UTF_8)).text();
    }

    @Test
    void aesEncryptsAndDecryptsWithTheSameKey() throws Exception {
        String cipher = run("AES", "ENCRYPT", KEY, "Order 4711 & more");
        assertTrue(cipher.matches("[A-Za-z0-9+/=]+"), cipher);
        assertEquals("Order 4711 & more", run("AES", "DECRYPT", KEY, cipher));

        assertThrows(VelnonexException.class, () -> run("AES", "ENCRYPT", "too short", "x"));
        VelnonexException unknown = assertThrows(VelnonexException.class, () -> run("ROT13", "ENCRYPT", KEY, "x"));
        assertTrue(unknown.getMessage().contains("CryptographerUnknownType"), unknown.getMessage());
    }
}
