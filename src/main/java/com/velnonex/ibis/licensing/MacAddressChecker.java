/*
 * Compares the MAC entries of a license with the hardware addresses of the local network
 * interfaces, and reads the interfaces again after a one-second pause until the attempts run out.
 * Licensed entries pass through normalize and local addresses are formatted by getLocalMacs, so
 * both sides are bare upper-case hex digits and a plain string comparison decides the match.
 */
package com.velnonex.ibis.licensing;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.VelnonexException;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This class checks if a MAC address from the license matches one of the local network
 * interfaces.
 */
public class MacAddressChecker {

  /**
   * Pause between two reads of the interfaces; there is no pause before the first read.
   */
  private static final long RETRY_WAIT_MILLIS = 1000;

  /**
   * @param attempts how often the interfaces are read before the check fails (interfaces may
   *          come up late while the machine starts)
   */
  public void checkMAC(int attempts, VelnonexLicense license) throws VelnonexException, InterruptedException {
    List<String> macs = license.getMac();
    // A license without MAC entries carries no MAC restriction.
    if (macs == null || macs.isEmpty()) {
      return;
    }
    List<String> licensed = new ArrayList<>();
    for (String mac : macs) {
      licensed.add(normalize(mac));
    }
    // Declared outside the loop so the exception can report the addresses of the last read; with
    // attempts of zero or less the loop never runs and the check fails with an empty local list.
    List<String> local = new ArrayList<>();
    for (int i = 0; i < attempts; i++) {
      if (i > 0) {
        Thread.sleep(RETRY_WAIT_MILLIS);
      }
      local = getLocalMacs();
      for (String mac : local) {
        // The first local address found among the licensed ones ends the check successfully.
        if (licensed.contains(mac)) {
          return;
        }
      }
    }
    throw new VelnonexException("MACDoNotMatch", StringUtil.implode(" ", macs.toArray()),
        StringUtil.implode(" ", local.toArray()));
  }

  private static List<String> getLocalMacs() {
    List<String> result = new ArrayList<>();
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        byte[] address = ni.getHardwareAddress();
        // Interfaces that report no hardware address add nothing to the list.
        if (address != null && address.length > 0) {
          StringBuilder sb = new StringBuilder();
          for (byte b : address) {
            // Formatting a Byte with %02X treats it as unsigned, so 0x1A gives "1A" and -1 gives
            // "FF"; bytes 00 1A 2B become "001A2B", the same form that normalize produces.
            sb.append(String.format("%02X", b));
          }
          result.add(sb.toString());
        }
      }
    } catch (SocketException ex) {
      // no interfaces readable now; the caller tries again
    }
    return result;
  }

  /** "00-1a-2B-..." and "00:1A:2B..." both give "001A2B..." */
  private static String normalize(String mac) {
    return mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
  }
}
