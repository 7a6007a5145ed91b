/*
 * Adapts a JavaBeans PropertyDescriptor to a property of the property sheet. Name, labels, type
 * and category come from the descriptor. readFromObject and writeToObject move the value between
 * the bean and the sheet by reflection.
 */
package com.velnonex.ibis.configuration.utils.property;

import com.l2fprod.common.propertysheet.AbstractProperty;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A bean property of the property sheet, read from and written to a bean through the read and
 * write methods of its {@link PropertyDescriptor}.
 */
class PropertyDescriptorAdapter extends AbstractProperty {

	private final PropertyDescriptor descriptor;

	PropertyDescriptorAdapter(PropertyDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public String getName() {
		return descriptor.getName();
	}

	@Override
	public String getDisplayName() {
		return descriptor.getDisplayName();
	}

	@Override
	public String getShortDescription() {
		return descriptor.getShortDescription();
	}

	@Override
	public Class getType() {
		return descriptor.getPropertyType();
	}

	@Override
	public boolean isEditable() {
		// A property without a setter is shown read-only.
		return descriptor.getWriteMethod() != null;
	}

	@Override
	public String getCategory() {
		// The category is a named attribute of the descriptor; without it the property has no
		// category.
		Object category = descriptor.getValue("category");
		return category == null ? null : category.toString();
	}

	@Override
	public void readFromObject(Object object) {
		Method method = descriptor.getReadMethod();
		if (method != null) {
			// For a property without a getter, the sheet keeps whatever value it holds.
			setValue(invoke(method, object));
		}
	}

	@Override
	public void writeToObject(Object object) {
		Method method = descriptor.getWriteMethod();
		if (method != null) {
			invoke(method, object, getValue());
		}
	}

	private static Object invoke(Method method, Object object, Object... args) {
		try {
			return method.invoke(object, args);
		} catch (IllegalAccessException | InvocationTargetException e) {
			// Reflection failures and exceptions thrown by the getter or setter become unchecked,
			// with the method name in the message.
			throw new IllegalStateException("Cannot call " + method.getName(), e);
		}
	}
}
