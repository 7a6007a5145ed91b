/*
 * Turns a configured digest name into a new Bouncy Castle Digest. parseDigest maps the exact
 * constant name to DIGEST, and createDigestClass builds the matching implementation from it.
 */
package com.velnonex.ibis.plugins.cryptographer.hmac;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

class DigestFactory {
    enum DIGEST {MD5, SHA1, SHA224, SHA256, SHA384, SHA512, RIPEMD160}

    /**
     * Returns a fresh instance on every call, so no hash state is shared between HMAC runs. The
     * switch has no default, so a new DIGEST constant needs its own case here or this will not
     * compile.
     */
    static Digest createDigestClass(String digestName) {
        DIGEST digest = parseDigest(digestName);
        return switch (digest) {
            case MD5 -> new MD5Digest();
            case SHA1 -> new SHA1Digest();
            case SHA224 -> new SHA224Digest();
            case SHA256 -> new SHA256Digest();
            case SHA384 -> new SHA384Digest();
            case SHA512 -> new SHA512Digest();
            case RIPEMD160 -> new RIPEMD160Digest();
        };
    }

    /**
     * Matching is exact and case-sensitive: "SHA256" works, while "sha256" or "SHA-256" fail with
     * the rewrapped message. A null name makes valueOf throw NullPointerException, which is not
     * caught.
     */
    static DIGEST parseDigest(String digestName) {
        try {
            return DIGEST.valueOf(digestName);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unsupported digest " + digestName);
        }
    }
}
