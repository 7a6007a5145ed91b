/*
 * Checks that AnnotatedStandardMBean builds JMX metadata whose descriptions and parameter names
 * come from the Description and PName annotations on the management interface, instead of the
 * names and texts JMX would otherwise derive.
 */
package com.velnonex.ibis.server.jmx.annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

import org.junit.jupiter.api.Test;

class AnnotatedStandardMBeanTest {

	/**
	 * Only this interface carries annotations and Sample has none, so every description found must
	 * have been read from the interface passed as the constructor's second argument.
	 */
	public interface SampleMBean {
		@Description("The number of things")
		int getCount();

		@Description("Sets the level of a logger")
		void setLevel(@Description("The logger name") @PName("LoggerName") String logger, @PName("Level") String level);
	}

	public static class Sample implements SampleMBean {
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public void setLevel(String logger, String level) {
		}
	}

	@Test
	void descriptionsAndParameterNamesComeFromTheAnnotations() throws Exception {
		MBeanInfo info = new AnnotatedStandardMBean(new Sample(), SampleMBean.class).getMBeanInfo();

		// setLevel takes two arguments, so standard MBean naming makes it an operation and not a
		// writable attribute; that leaves exactly one attribute and one operation, which is why
		// index 0 is used.
		MBeanAttributeInfo count = info.getAttributes()[0];
		assertEquals("Count", count.getName());
		assertEquals("The number of things", count.getDescription());

		MBeanOperationInfo setLevel = info.getOperations()[0];
		assertEquals("Sets the level of a logger", setLevel.getDescription());
		MBeanParameterInfo[] parameters = setLevel.getSignature();
		assertEquals("LoggerName", parameters[0].getName());
		assertEquals("The logger name", parameters[0].getDescription());
		// Level has a name but no Description, so only its name is checked.
		assertEquals("Level", parameters[1].getName());
	}
}
