/*
 * Callback contract handed to external systems through setExternalSystemUtils, turning a password
 * string into bytes.
 */
package com.velnonex.ibis.external.systems;

/**
 * this interface is injected into the actual external (system/interface) instances via
 * {@link ExternalSystem#setExternalSystemUtils(ExternalSystemUtils)} and provides the password encoding
 *
 */
public interface ExternalSystemUtils {

    public byte[] encodePassword(String pwd);
}
