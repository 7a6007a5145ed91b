package com.velnonex.ibis.utils.reflection;

import com.velnonex.ibis.utils.StringUtil;

import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;

/**
 * Splits one archive entry path into package and file parts: "com/foo/Bar.class" gives package
 * "com.foo", file "Bar.class", short name "Bar" and class name "com.foo.Bar". A null entry leaves
 * every part "".
 */
public class IBISPackageEntry implements Comparable<Object> {

  private static final String FILE_EXTENSION_CLASS = "class";

  private String fClassFileNameWithExtension = "";
  private String fClassFileNameWithoutExtension = "";
  private String fPackageName = "";
  private String fClassFileName = "";

  public IBISPackageEntry(JarEntry jarEntry) {
    setJarEntry(jarEntry);
  }

  public IBISPackageEntry(ZipEntry zipEntry) {
    setZipEntry(zipEntry);
  }

  @Override
  public int compareTo(Object o) {
    // It's used for sort the different package entries.
    String str1 = toString();
    // Entries are ordered by toString, which is the file name only, so "a/X.class" and "b/X.class"
    // compare as 0.
    String str2 = o.toString();

    if (str1.equals(str2)) {
      return 0;
    }

    String compList[] = new String[2];
    compList[0] = str1;
    compList[1] = str2;
    // Sorting the pair puts the lexicographically smaller string first, so the result has the same
    // sign as str1.compareTo(str2).
    Arrays.sort(compList);
    if (compList[0].equals(str1)) {
      return -1;
    } else {
      return 1;
    }

  }

  /**
   * Returns the class file name with the file extension.
   *
   * @return Returns the fClassFileNameWithExtension.
   */
  public String getClassFileNameWithExtension() {
    return fClassFileNameWithExtension;
  }

  /**
   * Returns the class file name without the file extension.
   *
   * @return Returns the fClassFileNameWithoutExtension.
   */
  public String getClassFileNameWithoutExtension() {
    return fClassFileNameWithoutExtension;
  }

  /**
   * Returns the class name (without '.class', but including the package
   * information).
   *
   * @return Returns the class Name.
   */
  public String getClassName() {
    return removeClassFileExtension(fClassFileName.replaceAll("/", "."));
  }

  /**
   * Returns the package name.
   *
   * @return Returns the fPackageName.
   */
  public String getPackageName() {
    return fPackageName;
  }

  /**
   * Checks, if the given package entry is a class file.
   *
   * @return true, if the entry is a class file.
   */
  public boolean isClassFile() {
    return getClassFileNameWithExtension().endsWith(FILE_EXTENSION_CLASS);
  }

  /**
   * Checks, if the given package entry is a package.
   *
   * @return Returns true, if the entry is a package.
   */
  public boolean isPackage() {
    // True only for directory entries such as "com/foo/", whose part after the last '/' is empty
    // while the package is "com.foo".
    if (getPackageName().equals("")) {
      return false;
    } else {
      if (getClassFileNameWithExtension().equals("")) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Removes the class file specification from a package.
   *
   * @param pkgClassFileName The package class specification.
   *
   * @return The package path without the class file name.
   */
  private String removeClassFile(String pkgClassFileName) {
    String classFileName = "";
    if ((pkgClassFileName == null) || pkgClassFileName.equals("")) {
      return "";
    } // if
    // A path without '/' lies in the default package, which is "".
    if (pkgClassFileName.contains("/")) {
      int idx = pkgClassFileName.lastIndexOf('/');
      classFileName = pkgClassFileName.substring(0, idx);
    } else {
      classFileName = "";
    } // if
    return classFileName;
  }

  /**
   * Removes the class extension from the given class file string.
   *
   * @param classFileName The class file name.
   *
   * @return The class file without extension.
   */
  private String removeClassFileExtension(String classFileName) {
    if ((classFileName == null) || classFileName.equals("")) {
      return classFileName;
    } // if
    if (classFileName.endsWith(FILE_EXTENSION_CLASS)) {
      // Also drops the dot before the extension: "Bar.class" has 9 characters, minus 6 leaves
      // "Bar".
      return classFileName.substring(0, classFileName.length() - (FILE_EXTENSION_CLASS.length() + 1));
    } // if
    return classFileName;
  }

  /**
   * Removes the package name from the specified package entry.
   *
   * @param pkgClassFileName The package class file name.
   *
   * @return The part after the last '/', i.e. the file name without the package name.
   */
  private String removePackageName(String pkgClassFileName) {
    if ((pkgClassFileName == null) || pkgClassFileName.equals("")) {
      return pkgClassFileName;
    } // if
    if (pkgClassFileName.contains("/")) {
      int idx = pkgClassFileName.lastIndexOf('/');
      // "com/foo/Bar.class" gives "Bar.class"; a trailing '/' gives "".
      pkgClassFileName = pkgClassFileName.substring(idx + 1);
    } // if
    return pkgClassFileName;
  }

  /**
   * Sets the JarFile information.
   *
   * @param jarEntry The jar entry.
   */
  private void setJarEntry(JarEntry jarEntry) {
    if (jarEntry == null) {
      return;
    } // if
    fClassFileName = jarEntry.getName();
    fClassFileNameWithExtension = removePackageName(fClassFileName);
    fClassFileNameWithoutExtension = removeClassFileExtension(fClassFileNameWithExtension);

    // set the package name
    String pkgName = removeClassFile(fClassFileName);
    if (StringUtil.isSet(pkgName)) {
      pkgName = pkgName.replace('/', '.');
      // A path starting with '/' yields a leading dot: "/com/Bar.class" gives ".com", trimmed to
      // "com".
      if (pkgName.startsWith(".")) {
        pkgName = pkgName.substring(1);
      } // if
    } // if
    fPackageName = pkgName;
  }

  /**
   * Sets the Zip Entry information.
   *
   * @param zipEntry The zip entry.
   */
  private void setZipEntry(ZipEntry zipEntry) {
    if (zipEntry == null) {
      return;
    } // if
    fClassFileName = zipEntry.getName();
    fClassFileNameWithExtension = removePackageName(fClassFileName);
    fClassFileNameWithoutExtension = removeClassFileExtension(fClassFileNameWithExtension);


    // set the package name
    String pkgName = removeClassFile(fClassFileName);
    // removeClassFile never returns null, so this needs no check before replacing.
    pkgName = pkgName.replace('/', '.');
    if (pkgName.startsWith(".")) {
      pkgName = pkgName.substring(1);
    } // if
    fPackageName = pkgName;

  }

  @Override
  public String toString() {
    // compareTo depends on this value, so changing it changes the sort order.
    return getClassFileNameWithExtension();
  }

  /**
   * Disposes the given package entry.
   */
  public void dispose() {
    // Afterwards the getters return null, and getClassName, isClassFile, isPackage and compareTo
    // throw NullPointerException.
    fClassFileName = null;
    fClassFileNameWithExtension = null;
    fClassFileNameWithoutExtension = null;
    fPackageName = null;
  }
}
