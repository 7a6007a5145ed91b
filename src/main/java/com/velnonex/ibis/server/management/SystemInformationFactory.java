/*
 * Picks one SystemInformation subclass by matching substrings of the os.name system property and
 * caches it. Every later call returns that same instance, even if the property changes.
 */
package com.velnonex.ibis.server.management;

import com.velnonex.ibis.utils.IBISTracer;

/**
 * Create a SystemInformation class related to the current used
 * operation system. This SystemInformation class will used for
 * export system information for IBIS.
 * 
 *
 */
public class SystemInformationFactory {

  private static final IBISTracer Tracer = IBISTracer.getTracer(SystemInformationFactory.class);

  /**
   * Holds the cached instance; it stays null until the first getSystemInformation call and is
   * never reset here.
   */
  static SystemInformation info;

  public static SystemInformation getSystemInformation() {
    Tracer.debug("getSystemInformation: os.name " + System.getProperty("os.name"));
    if (info == null) {
      // Branches are tested in order, and the first substring found wins. For example, an os.name
      // of "SunOS" matches only the fourth test and yields the Solaris variant, while a name
      // matching none of them falls through to the default.
      if (System.getProperty("os.name").indexOf("Linux") != -1) {
        Tracer.debug("getSystemInformation: create SystemInformation for Linux");
        info = new LinuxSystemInformation();
      } else if (System.getProperty("os.name").indexOf("Windows") != -1) {
        Tracer.debug("getSystemInformation: create SystemInformation for MS Windows");
        info = new MSWindowsSystemInformation();
      } else if (System.getProperty("os.name").indexOf("HP-UX") != -1) {
        Tracer.debug("getSystemInformation: create SystemInformation for HP-UX");
        info = new HPUXSystemInformation();
      } else if (System.getProperty("os.name").indexOf("SunOS") != -1) {
        Tracer.debug("getSystemInformation: create SystemInformation for SunOS (Solaris)");
        info = new SolarisSystemInformation();
      } else if (System.getProperty("os.name").indexOf("AIX") != -1) {
        Tracer.debug("getSystemInformation: create SystemInformation for AIX");
        info = new AIXSystemInformation();
      } else {
        Tracer.debug("getSystemInformation: create DefaultSystemInformation");
        info = new DefaultSystemInformation();
      }
    }
    return info;
  }

}
