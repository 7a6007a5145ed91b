package com.velnonex.ibis.licensing;

import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * This class checks if IP from the license is matching with local IP.
 */
public class IPAddressChecker {
	/**
	 * Checks whether, the machine's IP address is matching with configured IP
	 * address in License file.
	 * 
	 * @param license
	 * @throws VelnonexException
	 */
	public void checkIP(VelnonexLicense license)
			throws VelnonexException {
		List<String> ips = license.getIp();
		// A license without IP entries carries no IP restriction.
		if(ips == null || ips.isEmpty()) {
			return;
		}
		if(ips.contains("127.0.0.1")) {
			// A loopback entry is accepted only for a runtime license that also has the EASY
			// plugin.
			if (license.isRuntimeLicense() && license.isPluginAvailable("EASY")) {
				return;
			}
		}
		// This removes the entry from the list the license returns. Later reads of getIp,
		// including the isEmpty checks in validateIPAndMAC, see the list without it.
		ips.remove("127.0.0.1");
		InetAddress[] addresses = IBISUtilsHandler.getHostAddresses();
		for(InetAddress addr : addresses) {
			// One matching local interface address is enough.
			if(ips.contains(addr.getHostAddress())) {
				return;
			}
		}
		List<String> ipNumbers = new ArrayList<>();
		for(InetAddress addr : addresses) {
			ipNumbers.add(addr.getHostAddress());
		}
		// The message lists both the licensed and the local addresses, separated by spaces.
		throw new VelnonexException("IPDoNotMatch",
				StringUtil.implode(" ", ips.toArray()),
				StringUtil.implode(" ", ipNumbers.toArray()));
	}
}
