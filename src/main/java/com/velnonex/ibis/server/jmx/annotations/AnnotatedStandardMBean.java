/*
 * Supplies JMX metadata text from annotations: StandardMBean calls these protected hooks while
 * building the MBeanInfo. Each override looks up the matching method of the bean interface by
 * reflection and returns the annotation value if one is present, otherwise the default text.
 * Attributes are matched by accessor name, operations and their parameters by name and parameter
 * types.
 */
package com.velnonex.ibis.server.jmx.annotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * A standard MBean whose descriptions and parameter names come from the {@link Description} and
 * {@link PName} annotations of its bean interface.
 */
public class AnnotatedStandardMBean extends StandardMBean {

	public <T> AnnotatedStandardMBean(T implementation, Class<T> mbeanInterface) throws NotCompliantMBeanException {
		super(implementation, mbeanInterface);
	}

	@Override
	protected String getDescription(MBeanInfo info) {
		// Only the interface's own annotation counts, not one on the implementation class.
		Description description = getMBeanInterface().getAnnotation(Description.class);
		return description != null ? description.value() : super.getDescription(info);
	}

	@Override
	protected String getDescription(MBeanAttributeInfo info) {
		String name = info.getName();
		// JMX names an attribute after its accessor without the prefix, e.g. attribute Enabled
		// from isEnabled or setEnabled; the prefixes are tried in this order and the first
		// annotated accessor wins, so a getter's text beats a setter's.
		for (String prefix : new String[] {"get", "is", "set"}) {
			// A null signature matches on name alone, so for an overloaded name the first method
			// that getMethods returns is taken.
			Method getter = findMethod(prefix + name, null);
			if (getter != null && getter.isAnnotationPresent(Description.class)) {
				return getter.getAnnotation(Description.class).value();
			}
		}
		return super.getDescription(info);
	}

	@Override
	protected String getDescription(MBeanOperationInfo info) {
		Method method = findMethod(info.getName(), info.getSignature());
		if (method != null && method.isAnnotationPresent(Description.class)) {
			return method.getAnnotation(Description.class).value();
		}
		return super.getDescription(info);
	}

	@Override
	protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
		Description description = getParameterAnnotation(op, sequence, Description.class);
		return description != null ? description.value() : super.getDescription(op, param, sequence);
	}

	@Override
	protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
		PName name = getParameterAnnotation(op, sequence, PName.class);
		return name != null ? name.value() : super.getParameterName(op, param, sequence);
	}

	private <A extends Annotation> A getParameterAnnotation(MBeanOperationInfo op, int sequence, Class<A> type) {
		Method method = findMethod(op.getName(), op.getSignature());
		if (method == null) {
			return null;
		}
		// sequence is the zero-based parameter position, which indexes the per-parameter
		// annotation arrays directly.
		for (Annotation annotation : method.getParameterAnnotations()[sequence]) {
			if (type.isInstance(annotation)) {
				return type.cast(annotation);
			}
		}
		return null;
	}

	/**
	 * Finds the interface method of that name; with a signature, also of those parameter types.
	 */
	private Method findMethod(String name, MBeanParameterInfo[] signature) {
		for (Method method : getMBeanInterface().getMethods()) {
			if (!method.getName().equals(name)) {
				continue;
			}
			if (signature == null) {
				return method;
			}
			Class<?>[] types = method.getParameterTypes();
			if (types.length != signature.length) {
				continue;
			}
			boolean same = true;
			for (int i = 0; i < types.length; i++) {
				// Compares Class names with the signature's type strings, e.g. int,
				// java.lang.String or [Ljava.lang.String; for a String array; every position must
				// match.
				same &= types[i].getName().equals(signature[i].getType());
			}
			if (same) {
				return method;
			}
		}
		return null;
	}
}
