/*
 * Rejects a license whose release number is missing, cannot be parsed, or does not fit the running
 * IBIS version.
 */
package com.velnonex.ibis.licensing;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

public class VelnonexVersionChecker {
  private static final IBISTracer TRACER = IBISTracer.getTracer(VelnonexVersionChecker.class);

  public void validVelnonexVersion(VelnonexLicense licenseInfo) throws VelnonexException {
    IBISVersion licVersion;
    String velnonexVersion = licenseInfo.getVersion();
    if (StringUtil.isNotSet(velnonexVersion)) {
      TRACER.error("velnonex version not found in license file");
      throw new VelnonexException("NoRelNoInLicFile");
    }
    try {
      licVersion = IBISVersion.valueOf(velnonexVersion);
    } catch (Exception ex) {
      TRACER.error("Not right format of the release number in license file");
      throw new VelnonexException("WrongRelNoFormat");
    }

    IBISVersion cur = IBISVersion.getActualVersion();

    // A license for an older major version is refused. Without a service contract, the license
    // minor must also be at least the running minor. For example, license minor 2 against running
    // minor 3 is refused unless isServiceContract is true.
    if (cur.getMajor() > licVersion.getMajor() || (!licenseInfo.isServiceContract() && licVersion.getMinor() < cur.getMinor())) {
      TRACER.error("velnonex version mismatch");
      throw new VelnonexException("RelNoMisMatch", licVersion.toString(), cur.toString());
    }
  }
}
