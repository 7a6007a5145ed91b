package com.velnonex.ibis.plugins.reflection.generator.utils;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.clapper.util.classutil.ClassFilter;
import org.clapper.util.classutil.ClassFinder;
import org.clapper.util.classutil.ClassInfo;

/**
 * The getServer* methods do the reflection themselves, with the class loader from
 * ServerComponentRegistry; the other public getters send a request through IBISClient for the
 * current user and decode the string reply. Both sides share the constants and delimiters below.
 */
public class ReflectionServerUtil {
  private final static IBISTracer Tracer = IBISTracer.getTracer(ReflectionServerUtil.class);

  public final static String OBJECT_TYPE_CLASS_LIST = "reflection_class_list";
  public final static String OBJECT_TYPE_CLASS_PATH = "reflection_class_path";
  public final static String OBJECT_TYPE_METHOD_LIST = "reflection_method_list";
  public final static String OBJECT_TYPE_CONSTRUCTOR_LIST = "reflection_constructor_list";
  public final static String OBJECT_TYPE_CLASS_INSTANCE = "reflection_class_instance";
  public final static String OBJECT_TYPE_INSTANCEOF = "reflection_instance_of";
  /**
   * This string, space included, is the object type sent with the request, so the sender and the
   * receiver must use exactly the same text.
   */
  public final static String OBJECT_TYPE_ISPRIMITIVECLASS = "reflection_ isprimitiveclass";
  public final static String OBJECT_TYPE_ISARRAY = "reflection_isarray";
  public final static String OBJECT_TYPE_ARRAYCOMPONENTTYPE = "reflection_array_component_type";
  public final static String OBJECT_TYPE_STATICFIELD_LIST = "reflection_static_field_list";
  /**
   * Separates and also terminates each list entry. Used as a split regex, where ";" is literal.
   */
  public final static String SPLITTER_LIST = ";";
  /**
   * Used with String.split as a regex; "#" has no special meaning there.
   */
  private final static String SPLITTER_MATCHINGINTERFACE = "###";
  public final static String DELIMITER_SIGNATURE = ":";
  public final static String DELIMITER_SIGNATURE_LIST = ",";

  /**
   * Get the names of the classes found in the passed class path.
   * See {@link #getClassFileList(String[], String[])}<br>
   *
   * @param classPath Only class files which can be loaded by one of these class paths will be returned<br>
   * @return the class names, an empty array if none were found<br>
   */
  public static String[] getClassFileList(String[] classPath) {
    // Null interfaces means no filter: every class found is returned.
    return getClassFileList(classPath, null);
  }

  /**
   * Test if the passed class implements all passed interfaces
   * @param clazz - the class.
   * @param matchingInterfaces - the interfaces to test.
   * @return true, if the class implements all interfaces.
   */
  protected static boolean checkMatchingAllInterfaces(Class<?> clazz, String[] matchingInterfaces) {
    if(clazz == null) {
      return false;
    }

    // An empty interface list gives false, not a vacuous true.
    if (matchingInterfaces == null || matchingInterfaces.length == 0) {
      return false;
    }

    // Only the interfaces declared directly by clazz are checked, not those of superclasses or
    // superinterfaces. Matching uses canonical names.
    final Class<?>[] ifList = clazz.getInterfaces();
    List<String> interfaceList = new Vector<String>(ifList.length);
    for (Class<?> interf : ifList) {
      interfaceList.add(interf.getCanonicalName());
    }

    boolean impl = true;
    for (String matchingInterface: matchingInterfaces) {
      // &= does not short-circuit, so every name is looked up; one miss makes the result false.
      impl &= interfaceList.contains(matchingInterface);
    }

    return impl;
  }

  /**
   *
   * @param className - the class name
   * @param matchingInterfaces - the interfaces to test.
   * @return true, if the class implements one of the interfaces.
   */
  private static boolean checkMatchingInterfaces(String className, String[] matchingInterfaces) {
    if(StringUtil.isNotSet(className)) {
      return false;
    }

    try {
      Class<?> clazz = getServerClassInstance(className);
      return checkMatchingOneInterface(clazz, matchingInterfaces);
    } catch (Throwable e) {
      Tracer.error("checkMatchingInterfaces()", e);
      return false;
    }
  }

  /**
   * Test if the passed class implements one of the passed interfaces
   * @param clazz - the class.
   * @param matchingInterfaces - the interfaces to test.
   * @return true, if the class implements one of the interfaces.
   */
  protected static boolean checkMatchingOneInterface(Class<?> clazz, String[] matchingInterfaces) {
    if(clazz == null) {
      return false;
    }

    if (matchingInterfaces == null || matchingInterfaces.length == 0) {
      return false;
    }

    // Only directly declared interfaces are compared, by canonical name; the first match returns
    // true.
    final Class<?>[] ifList = clazz.getInterfaces();
    // if here, matchingInterfaces is okay
    if(Tracer.isDebugEnabled()) Tracer.debug("checkMatchingOneInterface()");
    for (String matchingInterface: matchingInterfaces) {
      for (Class<?> interf : ifList) {
        if (interf.getCanonicalName().equals(matchingInterface)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Get an array's component type<br>
   *
   * @param className the array class name<br>
   * @return Array component type's canonical name. Maybe primitive or void type
   * <br>
   */
  public static String getArrayComponentType(String className) {
    try {
      final I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
      return client.getObject(CurrentUser.getName(), className, OBJECT_TYPE_ARRAYCOMPONENTTYPE);
    } catch (VelnonexException e) {
      Tracer.error("getArrayComponentType()", e);
      // A client error gives "", not null.
      return "";
    }
  }

  /**
   * Get the names of the classes found in the passed class path.<br>
   *
   * @param classPath Only class files which can be loaded by one of these class paths will be returned<br>
   * @param matchingInterfaces Only class files which implement one of those interfaces will be returned. Maybe null.<br>
   * @return the class names, an empty array if none were found<br>
   */
  public static String[] getClassFileList(String[] classPath, String[] matchingInterfaces) {
    if (classPath == null || classPath.length == 0) {
      return new String[0];
    }
    
    // The argument is only an initial capacity; the buffer grows as needed.
    StringBuffer buffer = new StringBuffer(classPath.length);
    for (String element : classPath) {
      buffer.append(element);
      buffer.append(SPLITTER_LIST);
    }

    if (matchingInterfaces != null && matchingInterfaces.length > 0) {
      // Request layout is "cp1;cp2;###if1;if2;". getServerClassFileList splits it back apart, so
      // neither part may contain "###".
      buffer.append(SPLITTER_MATCHINGINTERFACE);
      for (String matchingIf : matchingInterfaces) {
        buffer.append(matchingIf);
        buffer.append(SPLITTER_LIST);
      }
      
      if(Tracer.isDebugEnabled()) {
        int idx = buffer.indexOf(SPLITTER_MATCHINGINTERFACE);
        Tracer.debug("getClassFileList(): get class file list implementing interfaces [" + buffer.substring(idx, buffer.length()) + "]");
      }
    }
    
    try {
      final I_IBISClientInterface client = IBISClient.getInstance();
      final Vector<String> classFileList = client.getObjectList(CurrentUser.getName(), buffer.toString(), OBJECT_TYPE_CLASS_LIST);
      // A null reply is treated the same as no classes found.
      if(classFileList == null || classFileList.isEmpty()) {
        return new String[0];
      }
      
      return classFileList.toArray(new String[classFileList.size()]);
    } catch (VelnonexException e) {
      Tracer.error("getClassFileList()", e);
      return new String[0];
    }
  }

  /**
   *
   * @param className - the class name
   * @param interfaceName - the interface class name
   * @return true, if class implements the interface
   */
  public static boolean getClassImplementsInterface(String className, String interfaceName) {
    try {
      // Encoded as "class;interface" for getServerClassImplementsInterface, which needs exactly
      // two parts.
      final String objectName = className + SPLITTER_LIST + interfaceName;
      final I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
      final String result = client.getObject(CurrentUser.getName(), objectName, OBJECT_TYPE_INSTANCEOF);
      // Boolean.parseBoolean gives false for null or any reply other than "true" ignoring case.
      return Boolean.parseBoolean(result);
    }
    catch(VelnonexException e) {
      Tracer.error("getClassImplementsInterface()", e);
      return false;
    }
  }

  /**
   * Return the class loader which is responsible for loading dependencies.
   * @return the class loader.
   */
  public static ClassLoader getClassLoader() {
    return ServerComponentRegistry.getInstance().getClassPathManager().getMainClassLoader();
  }

  /**
   * Determine the reflection class path<br>
   *
   * @return Absolute class path<br>
   */
  public static String[] getClassPath() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getClassPath()");
    }

    try {
      final I_IBISClientInterface client = IBISClient.getInstance();
      // This request carries no object name; the reply is the list from getServerClassPath.
      final Vector<String> list = client.getObjectList(CurrentUser.getName(), "", OBJECT_TYPE_CLASS_PATH);
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getClassPath(): classpath list = " + list);
      }

      if(list != null) {
        return list.toArray(new String[list.size()]);
      }
    } catch (VelnonexException ex) {
      Tracer.error("getClassPath()", ex);
    }
    return new String[0];
  }

  /**
   * Get a class' constructors. Meta information like access type will not be provided!<br>
   *
   * @param className Unique class name including package name. e.g. java.lang.String<br>
   * @return Class constructor list<br>
   * <br>
   * <i>@throws</i> VelnonexException<br>
   */
  public static String[] getConstructorList(String className) throws VelnonexException {
    try {
      final I_IBISClientInterface client = IBISClient.getInstance();
      final String list = client.getObject(CurrentUser.getName(), className, OBJECT_TYPE_CONSTRUCTOR_LIST);
      if (list == null || list.equals("")) {
        return new String[0];
      }
      else {
        // Each list ends with its separator, so the last character is taken as the split literal;
        // String.split treats it as a regex and drops the trailing empty entry. For example
        // "a:;b:;" splits into "a:" and "b:".
        final String splitLiteral = list.substring(list.length() - 1);
        return list.split(splitLiteral);
      }
    } catch (VelnonexException e) {
      Tracer.error("getConstructorList()", e);
      throw e;
    } catch (Throwable t) {
      Tracer.error("getConstructorList()", t);
      throw new VelnonexException("Error", t);
    }
  }

  /**
   * Calculate a single constructor signature<br>
   *
   * @param constructor Constructor to be transformed<br>
   * @return Constructor signature<br>
   *         Format:
   *
   *         <pre> e.g. com.velnonex.ibis.MyClass:int,java.lang.String,:java.lang.RuntimeException,:com.velnonex.ibis.MyClass: </pre>
   *
   */
  private static String getConstructorSignature(Constructor<?> constructor) {
    final StringBuffer buffer = new StringBuffer();

    // Constructor.getName gives the binary name, so a nested class shows "$" here but "." in the
    // declaring-class field.
    buffer.append(constructor.getName());
    buffer.append(DELIMITER_SIGNATURE);

    // Parameters
    Class<?>[] mParams = constructor.getParameterTypes();
    for (Class<?> element : mParams) {
      buffer.append(element.getCanonicalName());
      // Each list item is followed by ",", the last one included. No parameters gives an empty
      // field, e.g. "MyClass:::MyClass:".
      buffer.append(DELIMITER_SIGNATURE_LIST);
    }
    buffer.append(DELIMITER_SIGNATURE);

    // Exeptions
    Class<?>[] mExeptions = constructor.getExceptionTypes();
    for (Class<?> element : mExeptions) {
      buffer.append(element.getCanonicalName());
      buffer.append(DELIMITER_SIGNATURE_LIST);
    }
    buffer.append(DELIMITER_SIGNATURE);

    // Declaring class
    buffer.append(constructor.getDeclaringClass().getCanonicalName());
    buffer.append(DELIMITER_SIGNATURE);

    return buffer.toString();
  }

  /**
   * @param field
   *    The field to transform
   * @return
   *    Field signature. Format see {@link #getMethodSignature(Method)}.
   */
  private static String getFieldSignature(Field field) {
    final StringBuffer buffer = new StringBuffer();

    // static
    buffer.append("static");
    buffer.append(DELIMITER_SIGNATURE);

    // Name
    buffer.append(field.getName());
    buffer.append(DELIMITER_SIGNATURE);

    // Type
    Class<?> type = field.getType();
    buffer.append(type.getCanonicalName());
    // The type is written as a one-item list ending in ",", in the parameter position. For
    // example, Integer.MAX_VALUE gives "static:MAX_VALUE:int,:java.lang.Integer:".
    buffer.append(DELIMITER_SIGNATURE_LIST);
    buffer.append(DELIMITER_SIGNATURE);

    // Declaring class
    buffer.append(field.getDeclaringClass().getCanonicalName());
    buffer.append(DELIMITER_SIGNATURE);

    return buffer.toString();
  }

  /**
   * Test if the passed class is a primitive class.
   * @param className - the class name to test.
   * @return true, if the class is a primitive class.
   */
  public static boolean getIsPrimitiveClass(String className) {
    try {
      final I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
      final String result = client.getObject(CurrentUser.getName(), className, OBJECT_TYPE_ISPRIMITIVECLASS);
      // A null or non-"true" reply parses to false.
      return Boolean.parseBoolean(result);
    } catch (VelnonexException e) {
      Tracer.error("getIsPrimitiveClass()", e);
      return false;
    }
  }

  /**
   * Find the classes in the passed class path entries which implement one of the passed interfaces.
   * If no interfaces are passed, all classes are returned.
   */
   public static Vector<String> getMatchingInterfaces(String[] classPathEntries, String[] matchingInterfaces) throws VelnonexException {
    try {
      final ClassFinder finder = new ClassFinder();
      for (String classPathEntry : classPathEntries) {
        finder.add(new File(classPathEntry));
      }

      final ClassFilter filter = new ClassFilter() {
        public boolean accept(ClassInfo classInfo, ClassFinder classFinder) {
          if (matchingInterfaces == null || matchingInterfaces.length == 0) {
            return true;
          }

          // Unlike checkMatchingOneInterface, ClassFinder.findAllInterfaces also collects
          // inherited interfaces, so indirect implementations match here.
          final HashMap<String, ClassInfo> interfaces = new HashMap<String, ClassInfo>();
          classFinder.findAllInterfaces(classInfo, interfaces);
          // If every requested interface name is blank, all classes are accepted; a blank entry
          // never matches on its own.
          boolean isEmpty = true;
          for (String matchingInterface : matchingInterfaces) {
            if(StringUtil.isSet(matchingInterface)) {
              isEmpty = false;
            }
            if (interfaces.containsKey(matchingInterface)) {
              // A class with a matching interface is accepted only if blockExecution is false for
              // it. Otherwise the remaining interfaces are still tried.
              if(!ReflectionUtil.blockExecution(classInfo.getClassName())) {
                return true;
              }
            }
          }
          return isEmpty;
        }
      };

      final ArrayList<ClassInfo> classes = new ArrayList<ClassInfo>();
      finder.findClasses(classes, filter);

      final Vector<String> classFileList = new Vector<String>(classes.size());
      for (ClassInfo classInfo : classes) {
        classFileList.add(classInfo.getClassName());
      }
      return classFileList;
    } catch (OutOfMemoryError e) {
      System.gc();
      throw new VelnonexException("ServerOutOfMemory", e);
    }
  }

  /**
   * Get a class' methods. Meta information like access type will not be provided!<br>
   *
   * @param className Unique class name including package name. e.g. java.lang.String<br>
   * @return Class method list<br>
   * <br>
   * <i>@throws</i> VelnonexException<br>
   */
  public static String[] getMethodList(String className) throws VelnonexException {
    try {
      final I_IBISClientInterface client = IBISClient.getInstance();
      final String list = client.getObject(CurrentUser.getName(), className, OBJECT_TYPE_METHOD_LIST);
      if (list == null || list.equals("")) {
        return new String[0];
      }
      else {
        // Same decoding as getConstructorList: the last character is the separator, and the
        // trailing empty entry is dropped by split.
        final String splitLiteral = list.substring(list.length() - 1);
        return list.split(splitLiteral);
      }
    } catch (VelnonexException e) {
      Tracer.error("getMethodList()", e);
      throw e;
    } catch (Throwable t) {
      Tracer.error("getMethodList()", t);
      throw new VelnonexException("Error", t);
    }
  }

  /**
   * Calculate a single method signature<br>
   *
   * @param method Method to be transformed<br>
   * @return Method signature<br>
   *         Format:
   *
   *         <pre> e.g. static:doTest:int,:java.lang.RuntimeException,:void:com.velnonex.ibis.MyClass: </pre>
   *
   */
  private static String getMethodSignature(Method method) {
    final StringBuffer buffer = new StringBuffer();

    // static
    if (isStaticMethod(method)) {
      buffer.append("static");
    }
    buffer.append(DELIMITER_SIGNATURE);

    // Name
    buffer.append(method.getName());
    buffer.append(DELIMITER_SIGNATURE);

    // Parameters
    Class<?>[] mParams = method.getParameterTypes();
    for (Class<?> element : mParams) {
      buffer.append(element.getCanonicalName());
      buffer.append(DELIMITER_SIGNATURE_LIST);
    }
    buffer.append(DELIMITER_SIGNATURE);

    // Exeptions
    Class<?>[] mExeptions = method.getExceptionTypes();
    for (Class<?> element : mExeptions) {
      buffer.append(element.getCanonicalName());
      buffer.append(DELIMITER_SIGNATURE_LIST);
    }
    buffer.append(DELIMITER_SIGNATURE);

    // return type
    buffer.append(method.getReturnType().getCanonicalName());
    buffer.append(DELIMITER_SIGNATURE);

    // Declaring class
    buffer.append(method.getDeclaringClass().getCanonicalName());
    buffer.append(DELIMITER_SIGNATURE);

    return buffer.toString();
  }

  /**
   * See {@link #getArrayComponentType(String)}
   * @param className - the array name
   * @return - the array component type. Maybe a primitive type or void.
   */
  public static String getServerArrayComponentType(String className) {
    try {
      final Class<?> arrayComponentType = ReflectionUtil.getArrayType(ReflectionUtil.getClass(className, getClassLoader()));
      // Errors while loading the class give "", the same as getArrayComponentType on a client
      // error.
      return arrayComponentType.getCanonicalName();
    }
    catch (VelnonexException e) {
      Tracer.error("getServerArrayComponentType()", e);
      return "";
    }
  }

  public static Vector<String> getServerClassFileList(String classPath) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getServerClassFileList: classPath=" + classPath);
    }
    if (StringUtil.isNotSet(classPath)) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getServerClassFileList(): class path not set!");
      }
      return new Vector<String>(0);
    }

    String classPathSplit = classPath;
    String[] matchingInterfaces = null;
    // Splitting on "###" drops a trailing empty part, so "a;###" gives one part. With three or
    // more parts, the whole string is used as the class path.
    if (classPath.contains(SPLITTER_MATCHINGINTERFACE)) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getServerClassFileList(): class path contains matching interfaces.");
      }
      final String[] split = classPath.split(SPLITTER_MATCHINGINTERFACE);
      if (split.length == 1) {
        classPathSplit = split[0];
      }
      if (split.length == 2) {
        classPathSplit = split[0];
        String matchingInterfaceSplit = split[1];
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("getServerClassFileList(): interfaces [" + matchingInterfaceSplit + "]");
        }
        if (StringUtil.isSet(matchingInterfaceSplit)) {
          // A trailing ";" yields no empty interface name, because split drops trailing empty
          // strings.
          matchingInterfaces = matchingInterfaceSplit.split(SPLITTER_LIST);
        }
      }
    }

    final String[] classPathEntries = classPathSplit.split(SPLITTER_LIST);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getServerClassFileList(): classPathSplit=[" + classPathSplit + "]");
      Tracer.debug("getServerClassFileList(): classPathEntries=" + classPathEntries.length);
      Tracer.debug("getServerClassFileList(): interfaces=[" + matchingInterfaces + "]");
    }

    return getMatchingInterfaces(classPathEntries, matchingInterfaces);
  }

  /**
   *
   * @param classInterfaceName the class name and interface name separated by ";"
   * @return true, if the class implements the interface.
   */
  public static boolean getServerClassImplementsInterface(String classInterfaceName) {
    // The argument must be exactly "class;interface", as built by getClassImplementsInterface. Any
    // other part count gives false.
    final String split[] = classInterfaceName.split(SPLITTER_LIST);
    if(split.length != 2) { // no class and interface found
      return false;
    }

    final String className = split[0];
    final String interfaceName = split[1];

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getServerClassImplementsInterface(): class name=" + className);
      Tracer.debug("getServerClassImplementsInterface(): interface=" + interfaceName);
    }

    // Direct interfaces only, see checkMatchingOneInterface.
    return checkMatchingInterfaces(className, new String[]{interfaceName});
  }

  /**
   * @param className - the class name
   * @return the class loaded by the server class loader.
   * @throws VelnonexException
   */
  public static Class<?> getServerClassInstance(String className) throws VelnonexException {
    return ReflectionUtil.getClass(className, getClassLoader());
  }

  /**
   * Determine absolute server class path<br>
   *
   * @return Absolute class path<br>
   */
  public static Vector<String> getServerClassPath() {
    final Vector<String> paths = new Vector<String>();

    ClassLoader cl = getClassLoader();
    // Walks up the parent chain and stops at the first loader that is not a URLClassLoader. The
    // child's URLs come before the parent's.
    while(cl != null && cl instanceof URLClassLoader) {
      final URLClassLoader urlCL = (URLClassLoader)cl;
      final URL[] urls = urlCL.getURLs();
      for (URL url : urls) {
        try {
          File f = new File(url.toURI());
          paths.add(f.getAbsolutePath());
        } catch (URISyntaxException e) {
          Tracer.error("getServerClassPath()", e);
        }
      }

      cl = urlCL.getParent();
      if(Tracer.isDebugEnabled()) Tracer.debug("getServerClassPath(): cl=" + cl);
    }

    // rt.jar exists only in runtimes laid out with lib/rt.jar. Where it is absent, nothing is
    // added.
    File rtFile = new File(System.getProperty("java.home"), "lib" + File.separator + "rt.jar");
    if(rtFile.exists()) {
      paths.add(rtFile.getAbsolutePath());
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getServerClassPath(): paths=" + paths);
    }
    return paths;
  }

  /**
   * See {@link #getConstructorList(String)}<br>
   * Determine all public class constructors<br>
   *
   * @param clazz the class to inspect
   * @return Public constructors list<br>
   *         For format see {@link #getConstructorSignature(Constructor)}
   */
  public static String getServerConstructorList(Class<?> clazz) {
    StringBuffer buffer = new StringBuffer();

    Constructor<?>[] constructors = clazz.getConstructors();
    for (Constructor<?> constructor : constructors) {
      if (isPublicConstructor(constructor)) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("getServerConstructorList(): found constructor");
        }

        buffer.append(getConstructorSignature(constructor));
        // Each signature is terminated with ";", which getConstructorList then uses as its split
        // literal.
        buffer.append(SPLITTER_LIST);
      }
    }
    return buffer.toString();
  }

  /**
   * See {@link #isArray(String)}
   * @param className - the class name
   * @return true, if the class is an array.
   */
  public static boolean getServerIsArray(String className) {
    try {
      final Class<?> clazz= ReflectionUtil.getClass(className, getClassLoader());
      boolean isArray = ReflectionUtil.isArray(clazz);
      if(Tracer.isDebugEnabled()) {
        Tracer.debug("Test that class [" + className + "] is an array: " + isArray);
      }
      return isArray;
    } catch (VelnonexException e) {
      Tracer.error("getServerIsArray()", e);
      return false;
    }
  }

  /**
   * Test if the passed class name is a primitive type.
   * @param className - the class name.
   * @return true, if the class name is a primitive type.
   */
  public static boolean getServerIsPrimitiveClass(String className) {
    try {
      final String arrayIndicator = "[]";
      final Class<?> clazz;
      // Only one "[]" is removed: "int[]" gives "int", and "int[][]" gives "int[]".
      if(className.endsWith(arrayIndicator)) { // we may have an array of primitives
        String rawClassName = className.substring(0, className.length() - arrayIndicator.length());
        clazz = ReflectionUtil.getArrayClass(rawClassName, getClassLoader());
      }
      else {
        clazz = ReflectionUtil.getClass(className, getClassLoader());
      }

      return ReflectionUtil.isPrimitiveClass(clazz);
    }
    catch (VelnonexException e) {
      Tracer.error("getServerIsPrimitiveClass()", e);
      return false;
    }
  }

  /**
   * See {@link #getMethodList(String)}<br>
   * Determine all public, non abstract class methods. Inherited methods are included!<br>
   *
   * @param className Unique class name including package name. e.g. java.lang.String
   * @return Public method list<br>
   *         For format see {@link #getMethodSignature(Method)} <br>
   * <br>
   * <i>@throws</i> VelnonexException<br>
   */
  public static String getServerMethodList(String className) throws VelnonexException {
    StringBuffer buffer = new StringBuffer();
    try {
      // load the class
      final Class<?> c = getServerClassInstance(className);
      // getMethods includes inherited public methods. Dropping abstract ones means an interface
      // lists only its default and static methods.
      final Method[] methodList = c.getMethods();
      for (Method method : methodList) {
        if (isPublicMethod(method)) {
          if (!isAbstractMethod(method)) {
            buffer.append(getMethodSignature(method));
            // Each signature is terminated with ";", which getMethodList then uses as its split
            // literal.
            buffer.append(SPLITTER_LIST);
          }
        }
      }
    } catch (VelnonexException e) {
      Tracer.error("getServerMethodList()", e);
      throw e;
    } catch (Throwable t) {
      Tracer.error("getServerMethodList()", t);
      throw new VelnonexException("Error", t);
    }
    return buffer.toString();
  }

  /**
   * Determine all public static class fields<br>
   *
   * @param clazz the class to inspect
   * @return Static public fields list<br>
   *         For format see {@link #getFieldSignature(Field)}
   */
  public static String getServerStaticFields(Class<?> clazz) {
    StringBuffer buffer = new StringBuffer();

    // getFields returns public fields including those inherited from superclasses and interfaces.
    Field[] fields = clazz.getFields();
    for (Field field : fields) {
      if(isPublicField(field) && isStaticField(field)) {
        if(Tracer.isDebugEnabled()) Tracer.debug("getServerStaticFields(): found field");
        buffer.append(getFieldSignature(field));
        // Each signature is terminated with ";", which getStaticFieldList then uses as its split
        // literal.
        buffer.append(SPLITTER_LIST);
      }
    }
    return buffer.toString();
  }

  /**
   * See {@link #getServerStaticFields(Class)}<br>
   * Get a class' static fields. Meta information like access type will not be provided!<br>
   *
   * @param className Unique class name including package name. e.g. java.lang.String<br>
   * @return Class static field list<br>
   * <br>
   * <i>@throws</i> VelnonexException<br>
   */
  public static String[] getStaticFieldList(String className) throws VelnonexException {
    try {
      final I_IBISClientInterface client = IBISClient.getInstance();
      final String list = client.getObject(CurrentUser.getName(), className, OBJECT_TYPE_STATICFIELD_LIST);

      if (list == null || list.equals("")) {
        return new String[0];
      }
      else {
        // Same decoding as getConstructorList: the last character is the separator, and the
        // trailing empty entry is dropped by split.
        final String splitLiteral = list.substring(list.length() - 1);
        return list.split(splitLiteral);
      }
    } catch (VelnonexException e) {
      // Unlike getMethodList and getConstructorList, a client error gives an empty array here;
      // only other throwables are rethrown.
      Tracer.error("getStaticFieldList()", e);
      return new String[0];
    } catch (Throwable t) {
      Tracer.error("getStaticFieldList()", t);
      throw new VelnonexException("Error", t);
    }
  }

  /**
   * Test if the passed method is abstract.
   * @param method - the method to test
   * @return - true, if the method is abstract.
   */
  private static boolean isAbstractMethod(Method method) {
    final int modifiers = method.getModifiers();
    return (modifiers & Modifier.ABSTRACT) != 0;
  }

  /**
   * See {@link ReflectionUtil#isArray(java.lang.Class)}
   * @param className - the class name
   * @return true, if the class is an array.
   */
  public static boolean isArray(String className) {
    try {
      final I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
      final String result = client.getObject(CurrentUser.getName(), className, OBJECT_TYPE_ISARRAY);

      // A null or non-"true" reply parses to false.
      return Boolean.parseBoolean(result);
    }
    catch(VelnonexException e) {
      Tracer.error("isArray()", e);
      return false;
    }
  }

  /**
   * Determine if the passed constructor is public.<br>
   *
   * @param constructor Constructor to test<br>
   * @return True if is public<br>
   */
  private static boolean isPublicConstructor(Constructor<?> constructor) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("isPublicConstructor(): check constructor=" + constructor);
    }
    final int modifiers = constructor.getModifiers();
    return (modifiers & Modifier.PUBLIC) != 0;
  }

  /**
   * Determine if the passed field is public <br>
   *
   * @param field Field to be tested<br>
   * @return True if is public <br>
   */
  private static boolean isPublicField(Field field) {
    final int modifiers = field.getModifiers();
    return (modifiers & Modifier.PUBLIC) != 0;
  }

  /**
   * Determine if the passed method is public.<br>
   *
   * @param method Method to test<br>
   * @return True if is public<br>
   */
  private static boolean isPublicMethod(Method method) {
    final int modifiers = method.getModifiers();
    return (modifiers & Modifier.PUBLIC) != 0;
  }

  /**
   * Determine if passed field is static<br>
   *
   * @param <b>field</b> Field to test<br>
   * @return True if is a class field<br>
   */
  private static boolean isStaticField(Field field) {
    final int modifiers = field.getModifiers();
    return (modifiers & Modifier.STATIC) != 0;
  }

  /**
   * Determine if passed method is static<br>
   *
   * @param method Method to test<br>
   * @return True if is a class method<br>
   */
  protected static boolean isStaticMethod(Method method) {
    final int modifiers = method.getModifiers();
    return (modifiers & Modifier.STATIC) != 0;
  }

  /**
   * Only static members; no instances.
   */
  private ReflectionServerUtil() {

  }

}
