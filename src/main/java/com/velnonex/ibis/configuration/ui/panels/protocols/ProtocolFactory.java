package com.velnonex.ibis.configuration.ui.panels.protocols;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Factory class for creating protocol instances based on their name
 */
public class ProtocolFactory {

    /**
     * Map holding the protocol names and their corresponding classes
     */
    private static final Map<String, Class<? extends Protocol>> protocolMap = new HashMap<>();

    /**
     * Static blocks for initializing the protocol map with supported protocols
     */
    static {
        // Keys are taken from throwaway instances so they always match each class's name. Lookups
        // are case-sensitive: "ftp" and "FTP" are separate keys, and "Http" is not found.
        protocolMap.put(new HTTPProtocol().getName(), HTTPProtocol.class);
        protocolMap.put(new FTPProtocol().getName(), FTPProtocol.class);
        protocolMap.put(new FTPProtocol().getOldName(), FTPProtocol.class);
        protocolMap.put(new FTPSProtocol().getName(), FTPSProtocol.class);
        protocolMap.put(new FTPSProtocol().getOldName(), FTPSProtocol.class);
        protocolMap.put(new SFTPProtocol().getName(), SFTPProtocol.class);
        protocolMap.put(new SFTPProtocol().getOldName(), SFTPProtocol.class);
    }

    /**
     * Methode for getting an instance of a protocol based on its name
     *
     * @param protocolName the name of the protocol
     * @return the protocol matching the name
     * @throws VelnonexException if the protocol name is not supported
     */
    public static Protocol getInstance(String protocolName) throws VelnonexException {
        // Null or blank names fail here without reaching the map.
        if (StringUtils.isNotBlank(protocolName) && protocolMap.containsKey(protocolName)) {
            Class<? extends Protocol> protocolClass = protocolMap.get(protocolName);
            try {
                // Every call returns a new instance, so changing its default port does not affect
                // other callers.
                return protocolClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new VelnonexException("IError", e);
            }
        }
        // Reached for null, blank and unknown names alike; a null name shows as [null] in the
        // message.
        throw new VelnonexException("Unsupported protocol [" + protocolName + "]!");
    }

}
