package com.velnonex.ibis.utils;

import com.google.re2j.Pattern;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This class represents an iBIS version, and allows for easy comparison of
 * version numbers. This class is immutable.
 *
 */
public class IBISVersion implements Comparable<IBISVersion> {

  private static final String SUPPORTED_JAVA_VERSIONS_RESOURCE_VALUE = "value";
  public static final String SUPPORTED_JAVA_VERSIONS_RESOURCE = "com.velnonex.ibis.utils.SupportedJavaVersions";

  /** development snapshot. The reference version, always oldest. */
  static final IBISVersionType TYPE_DEV = new IBISVersionType() {

    // Type values set the sort order IBISVersionComparator uses when types differ: dev 0 < alpha 2
    // < beta 4 < rc 6 < release 8.
    @Override
    public Integer getValue() {
      return 0;
    }

    @Override
    public String toString() {
      return "dev";
    }
  };

  /** alpha version type */
  static final IBISVersionType TYPE_ALPHA = new IBISVersionType() {

    @Override
    public Integer getValue() {
      return 2;
    }

    @Override
    public String toString() {
      return "alpha";
    }
  };

  /** beta version type. */
  static final IBISVersionType TYPE_BETA = new IBISVersionType() {

    @Override
    public Integer getValue() {
      return 4;
    }

    @Override
    public String toString() {
      return "beta";
    }
  };

  /** release candidate. */
  static final IBISVersionType TYPE_RC = new IBISVersionType() {

    @Override
    public Integer getValue() {
      return 6;
    }

    @Override
    public String toString() {
      return "rc";
    }
  };

  /** release. */
  static IBISVersionType TYPE_RELEASE = new IBISVersionType() {

    // The name "ibis" is the prefix parse accepts for a release and the one given to Maven
    // versions without a suffix. getVersionString leaves it out.
    @Override
    public Integer getValue() {
      return 8;
    }

    @Override
    public String toString() {
      return "ibis";
    }
  };

  /**
   * Fallback used when the properties cannot be loaded or the git version cannot be parsed.
   */
  private static final String ACTUAL_VERSION_STRING = "dev-8.0.0";
  private static final String HEAD_IDENTIFIER = "head";
  /**
   * Set on the first successful load only. A failed load is not cached, so later calls try again.
   * Once set, the class loader passed in is no longer used.
   */
  private static IBISVersion ACTUAL_VERSION = null;
  private static final String VERSION_PROPERTIES = "com/velnonex/ibis/utils/ibis_version.properties";
  private static final String VERSION_PROPERTY = "version";
  private static final String GIT_VERSION_PROPERTY = "version_git";
  private static final Pattern MAVEN_VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?(\\.\\d+)?(-.*)?");

  private int myMajor;
  private int myMinor;
  private int myServicePack;
  private int myPatchLevel;
  /**
   * Only when this is true is a fourth number read; the third then becomes the service pack and
   * the fourth the patch level.
   */
  private final boolean isFourDigitVersion;
  /**
   * A version without a type prefix is a release.
   */
  private IBISVersionType type = IBISVersion.TYPE_RELEASE;

  /**
   * Creates a new version from the String. You may use the following notation
   * <code>[&lt;type&gt;-]&lt;major&gt;.&lt;minor&gt;[.&lt;patchlevel&gt;]</code>
   * where &lt;type&gt; is one of <code>dev, alpha, beta, rc</code>.
   *
   * @param pVersionString
   */
  protected IBISVersion(String pVersionString) {
    try {
      this.isFourDigitVersion = false;
      parse(pVersionString);
    } catch (Exception ex) {
      throw new IllegalArgumentException("Wrong Version String:" + pVersionString);
    }
  }

  protected IBISVersion(String pVersionString, boolean pIsFourDigitVersion) {
    try {
      this.isFourDigitVersion = pIsFourDigitVersion;
      parse(pVersionString);
    } catch (Exception ex) {
      throw new IllegalArgumentException("Wrong Version String:" + pVersionString);
    }
  }

  /**
   * @return the actual iBIS Version of this build
   */
  public static IBISVersion getActualVersion() {
    return fetchActualVersion(IBISVersion.class.getClassLoader());
  }

  /**
   * @return the actual iBIS Version of this build
   */
  public static IBISVersion getActualVersion(ClassLoader cl) {
    return fetchActualVersion(cl);
  }

  /**
   * Reads the actual version from file.
   *
   * @param cl class loader used to load the version properties
   * @return the actual version
   */
  private static IBISVersion fetchActualVersion(ClassLoader cl) {
    Properties versionProps;

    if (IBISVersion.ACTUAL_VERSION == null) {

      try {
        versionProps = getVersionProperties(cl);
      } catch (IOException e) {
        System.out.println("[" + IBISVersion.class.getName() + "] Could not load version from file "
            + IBISVersion.VERSION_PROPERTIES);
        return new IBISVersion(IBISVersion.ACTUAL_VERSION_STRING);
      }

      if (isGitVersion(versionProps)) {
        ACTUAL_VERSION = getGitVersion(versionProps.getProperty(IBISVersion.GIT_VERSION_PROPERTY));
      } else {
        ACTUAL_VERSION = getMavenVersion(versionProps.getProperty(IBISVersion.VERSION_PROPERTY));
      }

      return ACTUAL_VERSION;
    }

    // The first call returns the cached instance itself. Later calls return a new instance parsed
    // from its string.
    return IBISVersion.valueOf(ACTUAL_VERSION.toString());
  }

  private static Properties getVersionProperties(ClassLoader cl) throws IOException {
    try (InputStream is = cl.getResourceAsStream(IBISVersion.VERSION_PROPERTIES)) {
      if (is == null) {
        throw new IOException("Resource not found: " + IBISVersion.VERSION_PROPERTIES);
      }
      Properties versionProps = new Properties();
      versionProps.load(is);
      return versionProps;
    }
  }

  private static boolean isGitVersion(Properties property) {
    return property.containsKey(IBISVersion.GIT_VERSION_PROPERTY);
  }

  static boolean isMavenVersion(String versionString) {
    return MAVEN_VERSION_PATTERN.matcher(versionString).matches();
  }

  private static IBISVersion getGitVersion(String gitVersion) {
    IBISVersion result;

    if ((gitVersion == null) || gitVersion.trim().equals("") || gitVersion.equals(IBISVersion.HEAD_IDENTIFIER)) {
      result = IBISVersion.valueOf(IBISVersion.ACTUAL_VERSION_STRING);
    } else {
      List<String> parts = StringUtil.explode("_", gitVersion);

      try {
        StringBuilder version = new StringBuilder(parts.get(0) + "-");
        version.append(parts.get(1)); // major
        version.append('.');
        version.append(parts.get(2)); // minor
        version.append('.');
        version.append(parts.get(3)); // patchlevel
        String lastPart = parts.get(4);

        if ("fixes".equals(lastPart) && "ibis".equals(parts.get(0))) {
          version.replace(0, parts.get(0).length(), "dev");
        } else {
          Integer.parseInt(lastPart);
          version.append('.');
          version.append(lastPart);
        }

        result = IBISVersion.valueOf(version.toString());
      } catch (Throwable ex) {
        System.out.println("Could not parse git version. " + ex.getMessage());
        result = IBISVersion.valueOf(IBISVersion.ACTUAL_VERSION_STRING);
      }
    }

    return result;
  }

  private static IBISVersion getMavenVersion(String version) {
    version = convertMavenVersionStringToIBISVersionString(version);
    return IBISVersion.valueOf(version);
  }

  /**
   * Splits at the first hyphen. "8.0.1" becomes "ibis-8.0.1", "8.0.0-SNAPSHOT" becomes "dev-8.0.0"
   * and "8.0.0-RC1" becomes "rc-8.0.0". SNAPSHOT is matched case-sensitively at the end; the other
   * types are matched case-insensitively at the start. Any other suffix leaves the string
   * unchanged, and parse then rejects it.
   */
  private static String convertMavenVersionStringToIBISVersionString(String pVersion) {
    String version = pVersion;
    String[] split = version.split("-", 2);

    if(split.length == 1) {
      /**
       * No SNAPSHOT, ALPHA, ... appended to version
       */
      version = "ibis-"+split[0];
    } else {
      String appendix = split[1];
      String appendixLowerCase = appendix.toLowerCase();

      // SNAPSHOT
      if(appendix.endsWith("SNAPSHOT")) {
        version = "dev-"+split[0];
      } else if (appendixLowerCase.startsWith("alpha")) {
        version = "alpha-"+split[0];
      } else if (appendixLowerCase.startsWith("beta")) {
        version = "beta-"+split[0];
      } else if (appendixLowerCase.startsWith("rc")) {
        version = "rc-"+split[0];
      } else {
        System.out.println("[" + IBISVersion.class.getName() + "] Could not parse version "+ version);
      }
    }

    return version;
  }

  /**
   * Release versions print without a prefix; others print like "beta-8.0.1". The service pack
   * appears only for four-digit versions. Since unset numbers are 0, valueOf("8.0") prints as
   * "8.0.0".
   */
  public String getVersionString(boolean withPatchlevel) {
    StringBuilder buf;

    if (IBISVersion.TYPE_RELEASE.equals(type)) {
      buf = new StringBuilder(String.valueOf(myMajor));
    } else {
      buf = new StringBuilder(type + "-" + myMajor);
    }

    buf.append('.');
    buf.append(myMinor);

    if (this.isFourDigitVersion && (myServicePack >= 0)) {
      buf.append('.').append(myServicePack);
    }

    if (withPatchlevel && (myPatchLevel >= 0)) {
      buf.append('.').append(myPatchLevel);
    }

    return buf.toString();
  }

  public static IBISVersion valueOf(String pVersion) {
    return new IBISVersion(pVersion);
  }

  /**
   * Maven strings are converted first. Text before the first hyphen is the type, matched
   * case-insensitively, and an unknown prefix becomes dev. A missing minor or patch level stays 0,
   * and numbers beyond those read are ignored.
   */
  private void parse(String pVersion) {
    String version = pVersion.trim();

    if (isMavenVersion(version)) {
      version = convertMavenVersionStringToIBISVersionString(version);
    }

    int typeIdx = version.indexOf('-');

    if (typeIdx != -1) {
      String typeId = version.substring(0, typeIdx).toLowerCase();

      if (IBISVersion.TYPE_RELEASE.toString().equalsIgnoreCase(typeId)) {
        this.type = IBISVersion.TYPE_RELEASE;
      } else if (IBISVersion.TYPE_ALPHA.toString().equalsIgnoreCase(typeId)) {
        this.type = IBISVersion.TYPE_ALPHA;
      } else if (IBISVersion.TYPE_BETA.toString().equalsIgnoreCase(typeId)) {
        this.type = IBISVersion.TYPE_BETA;
      } else if (IBISVersion.TYPE_RC.toString().equalsIgnoreCase(typeId)) {
        this.type = IBISVersion.TYPE_RC;
      } else {
        this.type = IBISVersion.TYPE_DEV;
      }

      version = version.substring(typeIdx + 1);
    }

    List<String> res = Arrays.asList(version.split("\\."));

    myMajor = Integer.parseInt(res.get(0));

    if (res.size() > 1) {
      myMinor = Integer.parseInt(res.get(1));
    }

    if (res.size() > 3 && this.isFourDigitVersion) {
      myServicePack = Integer.parseInt(res.get(2));
      myPatchLevel = Integer.parseInt(res.get(3));
    } else if (res.size() > 2) {
      myPatchLevel = Integer.parseInt(res.get(2));
    }
  }

  /**
   * Allows for comparison of two versions that ignores type and
   * patchlevel differences.
   *
   * @param pOtherVersion
   * @return {@link #compareTo(IBISVersion)} but ignoring type and patch level
   */
  public int compareToIgnorePatchlevel(IBISVersion pOtherVersion){
    // Compares major and minor only; type and patch level do not count.
    return new IBISVersionComparator().compare(this,pOtherVersion, true);
  }

  /**
   * @param pOtherVersion Version to compare against
   * @return true if this version is smaller than the other version
   */
  public boolean isSmallerThan(IBISVersion pOtherVersion) {
    return (new IBISVersionComparator().compare(this, pOtherVersion) < 0);
  }

  public int compareTo(IBISVersion pOtherVersion){
    return new IBISVersionComparator().compare(this, pOtherVersion);
  }

  /**
   * Equal when major, minor, type and patch level match; the service pack is not compared.
   */
  public boolean equals(Object pOther){
    return (pOther instanceof IBISVersion) && (new IBISVersionComparator().compare(this,(IBISVersion)pOther) == 0);
  }

  /**
   * Hashes exactly the fields equals compares, which keeps the two consistent.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((getType() == null) ? 0 : getType().hashCode());
    result = prime * result + getMajor();
    result = prime * result + getMinor();
    result = prime * result + getPatchLevel();
    return result;
  }

  /**
   * Allows for comparision of the two versions (i.e. x.y.z) that ignores
   * type and patchlevel differences
   *
   * @param pOtherVersion
   * @return {@link #compareTo(IBISVersion)} but with test for equality only and
   *         type and patchlevel are ignored
   */
  public boolean equalsIgnorePatchlevel(IBISVersion pOtherVersion){
    return (0 == new IBISVersionComparator().compare(this,pOtherVersion, true));
  }

  /**
   * Allows for comparision of <code>XX.*.*</code> the two versions
   *
   * @param pOtherVersion
   * @return {@link #compareTo(IBISVersion)} but with test for equality only and
   *         only the major version is compared
   */
  public boolean equalsIgnoreMinorlevel(IBISVersion pOtherVersion) {
    // Only the major number counts, so 8.0 and 8.5 are equal here.
    return (0 == new IBISVersionComparator().compareMajorVersion(this, pOtherVersion));
  }

  public String toString(){
    return this.getVersionString(true);
  }

  /** @return the type of this version */
  public IBISVersionType getType() {
    return type;
  }

  /** @return the major version of this version */
  public int getMajor() {
    return myMajor;
  }

  /** @return the minor version of this version */
  public int getMinor() {
    return myMinor;
  }

  /** @return the patchlevel of this version */
  public int getPatchLevel() {
    return myPatchLevel;
  }

  public static void main(String[] args){

    System.out.println(getActualVersion());
  }

  /**
   * Checks resource "com.velnonex.ibis.utils.SupportedJavaVersions" for the string containing
   * a regular expression which identifies the java versions which fit the requirements.
   *
   * @param jreVersion
   * @return true if the given version matches the supported versions pattern
   */
  public static boolean isJREVersionSupported(String jreVersion) {
    // The resource value is a Java regular expression that must match the whole JRE version
    // string. A missing bundle or key, or an empty pattern, means unsupported.
    try {
      // Load resource
      ResourceBundle bundle = ResourceBundle.getBundle(IBISVersion.SUPPORTED_JAVA_VERSIONS_RESOURCE, Locale.getDefault());
      String pattern = bundle.getString(IBISVersion.SUPPORTED_JAVA_VERSIONS_RESOURCE_VALUE);

      if (StringUtil.isNotSet(pattern)) {
        return false;
      }

      return jreVersion.matches(pattern);
    } catch (MissingResourceException mre) {
      System.out.println("No supported java version resource found at" + IBISVersion.SUPPORTED_JAVA_VERSIONS_RESOURCE + ". " + "Assuming incompatible.");
      return false;
    }
  }

  /**
   * getValue orders the types, and toString is the prefix used in version strings.
   */
  interface IBISVersionType {

    public Integer getValue();

    public String toString();
  }
}
