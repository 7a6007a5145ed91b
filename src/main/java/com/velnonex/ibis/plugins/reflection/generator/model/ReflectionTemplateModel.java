/*
 * Turns an XML description tree into a reflection template. Each child of the tree's Constructor
 * element names a class to instantiate, and each child of its Methods element names a call; every
 * created instance is serialized with XStream into the output. initModel runs from the constructor
 * and appends object elements first, then method elements with their param children, then one
 * result element, so the template reads in that order. Class lookup and instantiation go through
 * protected hooks that delegate to ReflectionServerUtil and ReflectionUtil. objectReferenceTable
 * tracks the reference names handed out to constructed objects.
 */
package com.velnonex.ibis.plugins.reflection.generator.model;

import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionUtil;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ReflectionTemplateModel {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ReflectionTemplateModel.class);
	
	/**
	 * Names of the elements written to the template: object for constructed instances, param for
	 * method arguments and result for the closing value-of element.
	 */
	public static final String ELEMENT_ROOT = "reflection";
	public static final String ELEMENT_CLASS = "object";
	public static final String ELEMENT_PARAM = "param";
	public static final String ELEMENT_RESULT = "result";
	
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_OBJECT = "object";
	public static final String ATTRIBUTE_RESULT = "result";
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String ATTRIBUTE_VALUE_OF = "value-of";
	/**
	 * Marks an element whose text is a comma-separated list; it is read from the tree and copied
	 * onto the output param element.
	 */
	public static final String ATTRIBUTE_ARRAY = "array";
	
	public static final String TOKEN_SPLIT_ARRAY = ",";
	
	/**
	 * Maps a class name to the reference name last issued for it; a later instance of the same
	 * class replaces the entry, and name checks look only at the stored values.
	 */
	private final Hashtable<String, String> objectReferenceTable = new Hashtable<String, String>();
	/**
	 * Root element of the template under construction; initModel creates it fresh, and only
	 * getTemplateDocument wraps it into a Document.
	 */
	protected Element templateDocument = null;
	
	/**
	 * initModel runs inside this constructor, so any hook a subclass overrides is called before
	 * that subclass's own field initializers have run.
	 */
	public ReflectionTemplateModel (String treeDocument) throws VelnonexException{
		initModel(treeDocument);
	}
	
	protected void addConstructor(String className) throws VelnonexException{
		addConstructor(className, null, getUniqueReferenceName(className));
	}
	
	/**
	 * Looks the class up and builds it from the nested parameter elements, or with no arguments
	 * when the list is null. It then appends an object element named by referenceName and
	 * serializes the instance into it. Any VelnonexException along the way, including one from
	 * serialization, is rethrown under the class-not-found key with the class name.
	 */
	protected void addConstructor(String className, List<Element> constructorParameters, String referenceName) throws VelnonexException{
		try {
			
			Class<?> cClass = getClassInstance(className);
			Object cInstance = getClassInstance(cClass, constructorParameters);
			
			Element classElement = DocumentHelper.createElement(ELEMENT_CLASS);
			classElement.add(DocumentHelper.createAttribute(classElement, ATTRIBUTE_NAME, referenceName));
			
			templateDocument.add(classElement);
			setInstance(cInstance, classElement);
			
		} catch (VelnonexException e){
			Tracer.error("addConstructor()", e);
			throw new VelnonexException("JRCErrorClassNotFound", e, className);
		}
	}
	
	protected void addConstructor(String className, String referenceName) throws VelnonexException{
		addConstructor(className, null, referenceName);
	}
	
	/**
	 * The tree element's own name becomes the name of the generated method element, and its child
	 * elements become param elements beneath it.
	 */
	protected void addMethod(Element method, String objectName, String referenceName) throws VelnonexException{
		
		String methodName = method.getQName().getName();
		Element methodElement = addMethod(methodName, objectName, referenceName);
		createMethodParameters(method.elements(), methodElement);
	}
	
	/**
	 * Appends an element named after the method that records the target object and the reference
	 * for its result; callers add parameters to the returned element afterwards.
	 */
	protected Element addMethod(String methodName, String objectName, String referenceName){
		Element methodElement = DocumentHelper.createElement(methodName);
		methodElement.addAttribute(ATTRIBUTE_OBJECT, objectName);
		methodElement.addAttribute(ATTRIBUTE_RESULT, referenceName);
		
		templateDocument.add(methodElement);
		
		return methodElement;
	}
	
	protected void addResult(String referenceName){
		Element resultElement = DocumentHelper.createElement(ELEMENT_RESULT);
		resultElement.addAttribute(ATTRIBUTE_VALUE_OF, referenceName);
		
		templateDocument.add(resultElement);
	}
	
	private void createConstructorInstance(Document treeDoc) throws VelnonexException{
		if (treeDoc == null){
			throw new VelnonexException("JRCErrorOnNullDocument");
		}
		
		Element rootElement = treeDoc.getRootElement();
		// Each child of the Constructor element is named after the class to build, and that
		// child's own children are its constructor arguments.
		Element cElement = rootElement.element("Constructor");
		
		List<Element> constructorList = cElement.elements();
		if (constructorList == null){
			return;
		}
			
		for (Element constructor : constructorList){
			String cClassName = constructor.getQName().getName();
			
			// Each constructed object gets a fresh reference name; for example
			// java.lang.StringBuilder becomes sb, or sb1 if sb is already stored.
			addConstructor(cClassName, constructor.elements(), getUniqueReferenceName(cClassName));
		}
	}
	
	private void createMethodInstance(Document treeDoc) throws VelnonexException{
		if (treeDoc == null){
			throw new VelnonexException("JRCErrorOnNullDocument");
		}
		
		Element rootElement = treeDoc.getRootElement();
		Element mElement = rootElement.element("Methods");
		
		List<Element> methodList = mElement.elements();
		if (methodList == null){
			return;
		}
		// The root element's own trimmed text is the object every method is called on, and each
		// method's result reference is left empty.
		String objectName = rootElement.getText().trim();
		
		for (Element methodNode: methodList){
			addMethod(methodNode, objectName, "");
		}
	}
	
	/**
	 * Builds one param element per child of a method, keeping the children's order. The child's
	 * element name is the argument class, and its content decides how the value is made.
	 */
	protected void createMethodParameters(List<Element> methodParameterList, Element methodElement) throws VelnonexException{
		
		if (methodParameterList == null){
			throw new VelnonexException("Parameter is [NULL]!");
		}
		for (Element param: methodParameterList){
			String paramName = param.getQName().getName();
			Class<?> pClass = getClassInstance(paramName);
			
			if (Tracer.isDebugEnabled()){
				Tracer.debug("createMethodParameters(): method parameter=" + paramName);
			}
			Object pInstance = null;
			// For classes ReflectionUtil treats as primitive, the value comes from the element
			// text. With array="true" the text is split on commas, so 1,2,3 gives three tokens,
			// and empty text gives one empty token.
			if (ReflectionUtil.isPrimitiveClass(pClass)){
				if (Tracer.isDebugEnabled()){
					Tracer.debug("createMethodParameters(): parameter is of primitive class=" +pClass.getCanonicalName());
				}
				if (isArray(param)){
					if (Tracer.isDebugEnabled()){
						Tracer.debug("createMethodParameters(): parameter is an array");
					}
					pInstance = createNewArrayInstance(pClass, param);
				} else {
					pInstance = createNewInstance(pClass, param.getText());
				}
			} else {
				// A non-primitive argument with child elements is built through a constructor,
				// with the children supplying its arguments through parseParameters.
				int size = param.elements().size();
				//parameter needs to be instantiated
				if (size > 0){
					if (Tracer.isDebugEnabled()){
						Tracer.debug("createMethodParameters(): need an instance with [" +size +"] parameters");
					}
					Class<?>[] paramTypeList = new Class<?>[size];
					Object[] paramValueList = new Object[size];
					
					parseParameters(param.elements(), paramTypeList, paramValueList);
					
					pInstance = createNewInstance(pClass, paramTypeList, paramValueList);
				} else {
					try {
						if (Tracer.isDebugEnabled()){
							Tracer.debug("createMethodParameters(): try to create class instance from " +paramName);
						}
						// Without children, a no-argument instance is tried first. If that fails,
						// the trimmed text names a field of the class whose value is used, and
						// empty text leaves the value null.
						pInstance = createNewInstance(pClass);
						
					} catch (VelnonexException e){  							
						String pName = param.getTextTrim();
						if (Tracer.isDebugEnabled()){
							Tracer.debug("createMethodParameters(): search for field value " +pName);
						}
						if (StringUtil.isSet(pName)){
							pInstance = ReflectionUtil.getFieldValue(pClass, pName);
						}
					}
				}
			}
			// A null here means neither construction nor the field lookup produced a value, so
			// every emitted param element carries a serialized instance.
			if (pInstance == null){
				throw new VelnonexException("Cannot create instance for [" +pClass +"]!");
			}
			
			Element parameterElement = DocumentHelper.createElement(ELEMENT_PARAM);
			
			parameterElement.addAttribute(ATTRIBUTE_TYPE, paramName);
			parameterElement.addAttribute(ATTRIBUTE_NAME, "");
				
			// array="true" is copied whenever the tree set it, whatever the argument's class.
			if (isArray(param)){
				parameterElement.addAttribute(ATTRIBUTE_ARRAY, "true");
			}					
				
			setInstance(pInstance, parameterElement);
			
			methodElement.add(parameterElement);
		}
	}
	
	/**
	 * Every class name in the tree is resolved here, so overriding this changes which classes the
	 * tree can name.
	 */
	protected Class<?> getClassInstance(String className) throws VelnonexException{
		return ReflectionServerUtil.getServerClassInstance(className);
	}
	
	protected Object createNewInstance(Class<?> clazz) throws VelnonexException{
		return ReflectionUtil.createNewInstance(clazz);
	}
	
	protected Object createNewInstance(Class<?> pClass, String param) throws VelnonexException{
		return ReflectionUtil.createNewInstance(pClass, param);
	}
	
	protected Object createNewInstance(Class<?> clazz, Class<?>[] paramTypeList, Object[] paramValueList) throws VelnonexException{
		return ReflectionUtil.createNewInstance(clazz, paramTypeList, paramValueList);
	}
	
	/**
	 * Splits the trimmed text on commas and builds an array whose elements are of pClass; here
	 * pClass is the element type, unlike parseParameters, which looks up the array class.
	 */
	protected Object createNewArrayInstance(Class<?> pClass, Element param) throws VelnonexException{
		return ReflectionUtil.createNewArrayInstance(pClass, param.getTextTrim().split(TOKEN_SPLIT_ARRAY));
	}
	
	/**
	 * A null list means no-argument construction. Otherwise type and value arrays of the list's
	 * size are filled index by index and passed to the typed constructor call, so an empty list
	 * gives zero-length arrays.
	 */
	private Object getClassInstance(Class<?> clazz, List<Element> parameterElements) throws VelnonexException{
		
		if (parameterElements == null){
			return createNewInstance(clazz); 
		}
		
		int size = parameterElements.size();
		Class<?>[] paramTypeList = new Class<?>[size];
		Object[] paramValueList = new Object[size];		
		
		parseParameters(parameterElements, paramTypeList, paramValueList);
		
		return createNewInstance(clazz, paramTypeList, paramValueList);
	}
	
	private String getObjectReferenceName(String className){		
		String refName = objectReferenceTable.get(className);
		if (StringUtil.isNotSet(refName)){
			return "";
		}
		return refName;
	}

	public Document getTemplateDocument(){
		return DocumentHelper.createDocument(templateDocument);
	}
	
	/**
	 * Lowercases the derived candidate and retries with a number while the candidate is among the
	 * stored values. The counter starts at 0, so a clash re-tests the unnumbered name once and
	 * then tries 1, 2 and so on. The result is stored under the class name, replacing any earlier
	 * entry for that class.
	 */
	private String getUniqueReferenceName(String className){
		String classRefName = createUniqueReferenceName(className, 0).toLowerCase();
		
		int i = 0;
		
		while(objectReferenceTable.containsValue(classRefName)){
			classRefName = createUniqueReferenceName(className, i++).toLowerCase();			
		}
		
		objectReferenceTable.put(className, classRefName);
		
		return getObjectReferenceName(className);
	}

	/**
	 * Keeps only the runs of capital letters: HTTPServer gives HTTPS and java.lang.StringBuilder
	 * gives SB. A name with no capitals is used whole, and a nonzero number is appended at the
	 * end, so 2 gives SB2.
	 */
	protected String createUniqueReferenceName(String className, int prefixNumber) {		
		String pattern = "[A-Z]+";							
		Pattern p = Pattern.compile(pattern);		
		Matcher m = p.matcher(className);								
		
		StringBuilder builder = new StringBuilder();
		boolean match = false;
		
		if (m.find( 0 )) {
			match = true;
			builder.append(className.subSequence(m.start(), m.end())); 
			while (m.find()) {
				builder.append(className.subSequence(m.start(), m.end()));					
			}
		}
		if (!match){
			builder.append(className);
		}
		if (prefixNumber != 0){
			builder.append(prefixNumber);
		}
		return builder.toString();
	}
	
	/**
	 * The root is created before parsing so that later steps can append to it. Constructors come
	 * before methods, and the result element closes the template. A VelnonexException from any of
	 * these steps is rethrown under a single generation-error key.
	 */
	protected void initModel(String treeDocument) throws VelnonexException{
		
		if (StringUtil.isNotSet(treeDocument)){
			throw new VelnonexException("ErrorOnNullDocument");
		}	
		
		try {
			
			templateDocument = DocumentHelper.createElement(ELEMENT_ROOT);
			
			Document treeDoc = XmlUtil.getDocument(new StringReader(treeDocument));
			
			createConstructorInstance(treeDoc);
			
			createMethodInstance(treeDoc);
			
			addResult("");
			
		} catch (VelnonexException e) {					
			Tracer.error("initModel()", e);
			throw new VelnonexException("JRCErrorGeneratingReflectionDocument", e);
		}
	}
	
	/**
	 * Only the exact, case-sensitive value true counts; a missing attribute or any other value
	 * means not an array.
	 */
	private boolean isArray(Element element){
		Attribute attrType = element.attribute(ATTRIBUTE_ARRAY);
		if (attrType == null){
			return false;
		}
		
		return attrType.getValue().equals("true");
	}
	
	/**
	 * Fills the two caller-sized arrays in step with the parameter list, so paramTypeList[i] is
	 * the type used to select the constructor and paramValueList[i] is its argument.
	 */
	private void parseParameters(List<Element> parameterList, Class<?>[] paramTypeList, Object[] paramValueList) throws VelnonexException {
		for (int i = 0; i < parameterList.size(); i++){
			Element parameter = parameterList.get(i); 				
			String pClassName = parameter.getQName().getName();

			if (Tracer.isDebugEnabled()){
				Tracer.debug("parseParameters(): parameter=" +parameter);
			}

			Class<?> pClass = getClassInstance(pClassName);
			Object value = null;
			
			if (ReflectionUtil.isPrimitiveClass(pClass)){
				if (Tracer.isDebugEnabled()){
					Tracer.debug("parseParameters(): parameter class [" +pClass.getCanonicalName() +"] is primitive");
				}
				if (isArray(parameter)){
					if (Tracer.isDebugEnabled()){
						Tracer.debug("parseParameters(): parameter is an array");
					}
					String[] valueList = parameter.getTextTrim().split(TOKEN_SPLIT_ARRAY);
					// The type slot receives the class from getArrayClass so the constructor
					// lookup sees an array parameter, while the elements are built from its
					// component type.
					Class<?> aClass = ReflectionUtil.getArrayClass(pClassName);
					paramTypeList[i] = aClass;
					value = ReflectionUtil.createNewArrayInstance(aClass.getComponentType(), valueList);
				} else {
					paramTypeList[i] = pClass;
					value = ReflectionUtil.createNewInstance(pClass, parameter.getTextTrim());
				}				
			} else {
				paramTypeList[i] = pClass;
				
				try{
					// Non-primitive arguments recurse through getClassInstance, so constructor
					// arguments can nest to any depth. Unlike createMethodParameters, the field
					// fallback here is tried even when child elements exist.
					value = getClassInstance(pClass, parameter.elements());
				
				} catch (VelnonexException e){
					if (Tracer.isDebugEnabled()){
						Tracer.debug("parseParameters(): creating class instance failed");
					}					
					String fieldName = parameter.getTextTrim();
					
					try {
						value = ReflectionUtil.getFieldValue(pClass, fieldName);
					} catch (VelnonexException ex){
						// If the field lookup also fails, the original construction error is
						// thrown rather than the field error.
						throw e;							
					}	
				}
			}
			paramValueList[i] = value;
		}
	}
	
	/**
	 * Serializes the instance with XStream and attaches the resulting root element under the given
	 * element; a serialization failure is rethrown with the instance's class name.
	 */
	private void setInstance(Object instance, Element element) throws VelnonexException{
		if (instance == null){
			throw new VelnonexException("JRCErrorCreateInstanceOnNullParameter");
		}
		
		try {
			Document doc = XStreamUtil.getSerializedDocument(instance);
			
			element.add(doc.getRootElement());
		} catch (DocumentException e){
			Tracer.error("setInstance()", e);
			throw new VelnonexException("JRCErrorSerializeInstance", e, instance.getClass().getCanonicalName());
		}
	}
}
