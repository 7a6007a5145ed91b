package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xpath.FunctionInfoManager;
import com.thoughtworks.qdox.model.JavaClass;
import com.thoughtworks.qdox.model.JavaMethod;
import com.thoughtworks.qdox.model.JavaParameter;
import com.thoughtworks.qdox.model.Type;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.namespace.QName;

/**
 * Class for building a tree node structure based on an extension function class using reflection.
 *
 * Can use additional extension class method descriptions provided by qdox.
 */
public class XPathExtensionFunctionsTreeBuilder {

  private final static IBISTracer Tracer = IBISTracer.getTracer(XPathExtensionFunctionsTreeBuilder.class);

  private final MethodComparator methodComparator = new MethodComparator();
  private final Class<?> clazz;
  private final boolean xsltMode;
  private final JavaClass extraClassInfo;


  /**
   * Constructor without extra class info provided by qdox parsing.
   * @param clazz The extension function class
   * @param xsltMode true to show only static methods.
   */
  public XPathExtensionFunctionsTreeBuilder(final Class<?> clazz, final boolean xsltMode) {
    this(clazz, null, xsltMode);
  }

  /**
   * Constructor with extra class info provided by qdox parsing.
   * @param clazz The extension function class.
   * @param extraClassInfo extra class info provided by qdox parsing
   * @param xsltMode true to show only static methods.
   */
  public XPathExtensionFunctionsTreeBuilder(final Class<?> clazz,
                                            final JavaClass extraClassInfo,
                                            final boolean xsltMode) {
    this.clazz = clazz;
    this.extraClassInfo = extraClassInfo;
    this.xsltMode = xsltMode;
  }

  /**
   * Builds the tree node structure and adds it to the incoming root node.<p>
   * If <code>extraClassInfo != null</code>, the method-descriptions from this class will be used if possible.
   * @param root The root tree node.
   */
  public void buildTreeModel(final DefaultMutableTreeNode root) {
    // The group node is labelled with the simple class name, and its function nodes are filled in
    // before the group is attached to root.
    final DefaultMutableTreeNode extFunctions = new DefaultMutableTreeNode(clazz.getSimpleName());
    addXPathFunctionTreeNodes(extFunctions);
    root.add(extFunctions);
  }

  private void addXPathFunctionTreeNodes(final DefaultMutableTreeNode parentNode) {
    // Arrays.asList is backed by the array, so sorting it in place works; a list that must grow
    // would need copying.
    final List<Method> methodsList = Arrays.asList(clazz.getDeclaredMethods());
    //sort methods
    Collections.sort(methodsList, this.methodComparator);
    for (final Method method : methodsList) {
      // Only public, non-deprecated methods are listed; in XSLT mode they must also be static.
      if (Modifier.isPublic(method.getModifiers())
              && !method.isAnnotationPresent(Deprecated.class)
              && (!this.xsltMode || Modifier.isStatic(method.getModifiers()))) {
        if (this.extraClassInfo != null) {
          //search in extra class info
          final JavaMethod javaMethod = extraClassInfo.getMethodBySignature(method.getName(), getParameterTypes(method));
          if (javaMethod != null) {
            addXPathFunctionTreeNode(parentNode, method, javaMethod);
          } else {
            Tracer.warn("no matching method '" + method.getName() + "' found in extraClassInfo");
            addXPathFunctionTreeNode(parentNode, method);
          }
        } else {
          //no extra class info available
          addXPathFunctionTreeNode(parentNode, method);
        }
      }
    }
  }

  private void addXPathFunctionTreeNode(final DefaultMutableTreeNode parentNode, final Method method) {
    // Without qdox info the namespace URI is the bare class name, with no "java:" prefix. For
    // example, class a.b.MathUtil gives URI "a.b.MathUtil" and prefix "mathutil".
    final QName functionQName = new QName(this.clazz.getName(), method.getName(), getDefaultPrefix());
    // A Java method has a fixed parameter count, so min and max arity are the same. A varargs
    // array counts as one parameter.
    final int functionArity = method.getParameterTypes().length; // minarity==maxarity
    final String functionDescription = "";
    final StringBuilder functionParamsText = new StringBuilder();
    final StringBuilder functionParamsDetailsText = new StringBuilder();
    boolean isFirst = true;
    for (final Class<?> parameterClazz : method.getParameterTypes()) {
      if (!isFirst) {
        functionParamsText.append(", ");
        functionParamsDetailsText.append(", ");
      }
      functionParamsText.append(parameterClazz.getSimpleName());
      functionParamsDetailsText.append(parameterClazz.getSimpleName());
      isFirst = false;
    }
    // Both parameter texts are the same list of simple class names, for example "String, int".
    parentNode.add(new XPathFunctionTreeNode(functionQName, functionArity, functionArity, functionParamsText.toString(), functionParamsDetailsText.toString(), functionDescription));
  }

  private void addXPathFunctionTreeNode(final DefaultMutableTreeNode parentNode, final Method method, final JavaMethod javaMethod) {
    // Here the namespace URI is "java:" plus the class name, and the function name comes from the
    // qdox method.
    final QName functionQName = new QName("java:" + this.clazz.getName(), javaMethod.getName(), getDefaultPrefix());
    final int functionArity = javaMethod.getParameters().length; // minarity==maxarity
    final String functionDescription = (javaMethod.getComment() != null) ? javaMethod.getComment() : "";
    final StringBuilder functionParamsText = new StringBuilder();
    final StringBuilder functionParamsDetailsText = new StringBuilder();
    boolean isFirst = true;
    for (int i=0;i<javaMethod.getParameters().length;i++) {
      final JavaParameter javaParameter = javaMethod.getParameters()[i];

      if (!isFirst) {
        functionParamsText.append(", ");
        functionParamsDetailsText.append(", ");
      }

      String parameterType = javaParameter.getType().toString();
      String simpleParameterType = javaParameter.getType().toString();
      
      // This guard keeps the index inside the reflected parameter array. Past its end, the qdox
      // type string is used for both texts.
      if (i < method.getParameterTypes().length) {
        final Class<?> parameterClazz = method.getParameterTypes()[i];
        parameterType = FunctionInfoManager.getInstance().javaClassTypeToItemType(parameterClazz).toString();
        // Example: item type "xs:string" shows as "string" in the display text and as "$name as
        // xs:string" in the details.
        simpleParameterType = parameterType.startsWith("xs:") ? parameterType.substring(3) : parameterType;
      }
      functionParamsText.append(simpleParameterType);
      functionParamsDetailsText.append("$" + javaParameter.getName() + " as " + parameterType);
      isFirst = false;
    }
    parentNode.add(new XPathFunctionTreeNode(functionQName, functionArity, functionArity, functionParamsText.toString(), functionParamsDetailsText.toString(), functionDescription));
  }

  private String getDefaultPrefix() {
    return this.clazz.getSimpleName().toLowerCase();
  }

  private static Type[] getParameterTypes(final Method method) {
    final Type[] types = new Type[method.getParameterTypes().length];
    final Class<?>[] parameterTypes = method.getParameterTypes();
    for (int i=0;i<parameterTypes.length;i++) {
      Class<?> parameterTypeClass = parameterTypes[i];
      // Class.getName() gives the binary name, for example "java.lang.String", which is used to
      // match qdox parameter types.
      types[i] = new Type(parameterTypeClass.getName());
    }
    return types;
  }

  /*===================================================================
  Static inner classes.
  ===================================================================*/
  
  /**
   * Utility class for sorting methods by name and number of params.
   */
  public static class MethodComparator implements Comparator<Method> {
    /**
     * Methods are ordered by name ignoring case, then by fewer parameters first. A result of 0 for
     * the same name and same count leaves their order to the stable sort.
     */
    @Override
    public int compare(final Method o1, final Method o2) {
      if (o1.getName().equalsIgnoreCase(o2.getName())) {
        final int o1ParamsLength = o1.getParameterTypes().length;
        final int o2ParamsLength = o2.getParameterTypes().length;
        if (o1ParamsLength == o2ParamsLength) {
          return 0;
        } else if (o1ParamsLength < o2ParamsLength) {
          return -1;
        } else {
          return 1;
        }
      } else {
        return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
      }
    }
  }

}
