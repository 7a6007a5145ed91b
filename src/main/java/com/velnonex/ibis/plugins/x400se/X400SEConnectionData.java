/*
 * Immutable value holding everything needed to open a message-store session: PA address, OR
 * address, DN, password and keep-alive timeout. The constructor rejects incomplete input before
 * any field is set, and equals and hashCode compare all five values so equal data gives equal
 * connections.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.utils.StringUtil;

/**
 * Datatype to store connection data like the host-address to connect to, their DN, their PA-address, their OR-address
 * and the timeout-value for keep-alive if the server support this mechanism.
 */

class X400SEConnectionData {

    /**
     * Presentation (PA) Address of the MTA.
     */
    private final String pa;

    /**
     * Originator/Recipient (OR) Address of the MTA.
     */
    private final X400SEORAddress orAddress;

    /**
     * Directory Name (DN) of the MTA.
     */
    private final String dn;

    /**
     * Password of the MTA.
     */
    private final String password;

    /**
     * Timeout-value for keep-alive.
     */
    private final long keepAliveTimeout;

    public X400SEConnectionData(String pa, X400SEORAddress orAddress, String dn, String password,
                                long keepAliveTimeout) {
        // Strings are checked with StringUtil.isNotSet; a missing OR address raises
        // NullPointerException instead of IllegalArgumentException, so callers catching one kind
        // will not see the other.
        if (StringUtil.isNotSet(pa)) {
            throw new IllegalArgumentException("Presentation (PA) Address must be set.");
        }
        if (orAddress == null) {
            throw new NullPointerException("Originator/Recipient (OR) Address must be set.");
        }
        if (StringUtil.isNotSet(dn)) {
            throw new IllegalArgumentException("Directory name (DN) must be set.");
        }
        if (StringUtil.isNotSet(password)) {
            throw new IllegalArgumentException("Password must be set.");
        }
        // Zero is accepted; only negative timeouts are refused.
        if (keepAliveTimeout < 0) {
            throw new IllegalArgumentException("Keep-alive timout must not be smaller than 0.");
        }
        this.pa = pa;
        this.orAddress = orAddress;
        this.dn = dn;
        this.password = password;
        this.keepAliveTimeout = keepAliveTimeout;

    }

    public String getPA() {
        return pa;
    }

    public X400SEORAddress getORAddress() {
        return orAddress;
    }

    public String getDN() {
        return dn;
    }

    public String getPassword() {
        return password;
    }

    public long getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof X400SEConnectionData)) return false;

        X400SEConnectionData that = (X400SEConnectionData) o;

        if (keepAliveTimeout != that.keepAliveTimeout) return false;
        if (dn != null ? !dn.equals(that.dn) : that.dn != null) return false;
        if (orAddress != null ? !orAddress.equals(that.orAddress) : that.orAddress != null) return false;
        //noinspection SimplifiableIfStatement
        if (pa != null ? !pa.equals(that.pa) : that.pa != null) return false;

        // Returns true only when the passwords match too, after the other four fields matched.
        return !(password != null ? !password.equals(that.password) : that.password != null);

    }

    @Override
    public int hashCode() {
        int result = pa != null ? pa.hashCode() : 0;
        result = 31 * result + (orAddress != null ? orAddress.hashCode() : 0);
        result = 31 * result + (dn != null ? dn.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        // Folds the long into an int by XORing its upper and lower 32 bits; for 1800 the upper
        // half is 0, so it adds 1800.
        result = 31 * result + (int) (keepAliveTimeout ^ (keepAliveTimeout >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Lists every field except the password.
        return "X400SEConnectionData{" +
                "pa='" + pa + '\'' +
                ", orAddress=" + orAddress +
                ", dn='" + dn + '\'' +
                ", keepAliveTimeout=" + keepAliveTimeout +
                '}';
    }

}
