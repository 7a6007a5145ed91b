package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.xsltext.Formatter;
import com.velnonex.ibis.xsltext.Misc;
import com.velnonex.ibis.xsltext.Portal;
import com.thoughtworks.qdox.model.JavaClass;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manager for available <code>.methodsinfo</code> files of the standard XPath extension function classes
 */
public class XPathExtensionFunctionsInfoManager implements PropertyChangeListener {

	private static final IBISTracer Tracer = IBISTracer.getTracer(XPathExtensionFunctionsInfoManager.class);
	
	/**
	 * The builder generates info files for exactly these classes. A class added here shows up in
	 * getExtensionClasses only once its .methodsinfo file is generated and on the classpath.
	 */
	public static final Class<?>[] STANDARD_EXTENSION_CLASSES = new Class<?>[] {
		Formatter.class,
		Misc.class,
		Portal.class };
	

	private Map<Class<?>, JavaClass> extensionClasses = new HashMap<Class<?>, JavaClass>();

	
	private XPathExtensionFunctionsInfoManager() {
		initExtensionClassMap();
	}

	
	public static XPathExtensionFunctionsInfoManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	
	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialization makes that creation thread-safe.
	 */
	private static class SingletonHolder {

		static final XPathExtensionFunctionsInfoManager INSTANCE = new XPathExtensionFunctionsInfoManager();
	}

	
	/**
	 * initiate <code>extensionClasses</code> with all the standard extension function classes that have a <code>.methodsinfo</code> file
	 */
	private final void initExtensionClassMap() {
        for (Class<?> extFunctionClazz : STANDARD_EXTENSION_CLASSES) {
        	
        	// extension function classes are loaded from an info file when available:
        	// for each class an info file TestClass.methodsinfo is looked up as a resource next to TestClass
        	String methodsInfoFileName = extFunctionClazz.getSimpleName() + ".methodsinfo";
        	
        	// Resolved relative to the class's package, the same layout the builder writes.
        	InputStream inputStream = extFunctionClazz.getResourceAsStream(methodsInfoFileName);
        	JavaClass methodsInfo = null;
            try {
    			// Any failure while reading is logged, and the class is left out of the map.
    			methodsInfo = FileUtil.readObjectFromInputStream(inputStream, JavaClass.class);
    		} catch (Exception e) {
    			Tracer.error("initExtensionClassMap() error reading " + methodsInfoFileName);
    		}
            
            if (methodsInfo != null) {
            	extensionClasses.put(extFunctionClazz, methodsInfo);
            }
        }
	}
	

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// property changes are ignored
	}

	
	/**
	 * A view of the map keys, holding only classes whose info file loaded.
	 */
	public Set<Class<?>> getExtensionClasses() {
		return extensionClasses.keySet();
	}
	
	
	public JavaClass getExtensionClassInfo(Class<?> extensionClazz) {
		return extensionClasses.get(extensionClazz);
	}
	
}
