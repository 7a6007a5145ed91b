package com.velnonex.ibis.utils;

import java.util.Comparator;

public class IBISVersionComparator implements Comparator<IBISVersion> {

  @Override
  public int compare(IBISVersion pOne, IBISVersion pTwo) {
    return compare(pOne, pTwo, false);
  }

  /**
   * The order is major, minor, then type value, then patch level; the service pack never counts.
   * So "beta-8.0.5" sorts before "8.0.0", because the type decides before the patch level. Types
   * are compared by reference, relying on the shared constants. With ignorePatchLevel set, the
   * type is ignored too.
   */
  public final int compare(IBISVersion pOne, IBISVersion pTwo, boolean ignorePatchLevel) {
    // test major level
    if (pOne.getMajor() > pTwo.getMajor()) {
      return +1;
    } else if (pOne.getMajor() < pTwo.getMajor()) {
      return -1;
    }

    // test minor level
    if (pOne.getMinor() > pTwo.getMinor()) {
      return +1;
    } else if (pOne.getMinor() < pTwo.getMinor()) {
      return -1;
    }

    if (!ignorePatchLevel) {
      if (pOne.getType() != pTwo.getType()) {
        return pOne.getType().getValue().compareTo(pTwo.getType().getValue());
      } else {
        return Integer.compare(pOne.getPatchLevel(), pTwo.getPatchLevel());
      }
    }

    return 0;
  }

  /**
   * Compares two given versions regarding their major version.
   *
   * @param pSourceVersion
   * @param pTargetVersion
   *
   * @return 0 if major version are equal, -1 if the major of the source parameter is smaller than the major
   *         version of the target parameter, 1 otherwise
   */
  public final int compareMajorVersion(final IBISVersion pSourceVersion, final IBISVersion pTargetVersion) {
    // Minor and later numbers are ignored, so 8.0 and 8.9 give 0.
    if (pSourceVersion.getMajor() > pTargetVersion.getMajor()) {
      return +1;
    }

    if (pSourceVersion.getMajor() < pTargetVersion.getMajor()) {
      return -1;
    }

    return 0;
  }
}
