/*
 * Registers MBeanRegisterInfo records with an MBeanServer under names of the form
 * IBIS:type=<group>,name=<bean name>. For each record, registerBeans first wraps a non-dynamic
 * implementation in an AnnotatedStandardMBean, then registers it and remembers the record. A
 * failure for one bean is logged and the loop moves on. unregisterAllBeans rebuilds the same
 * object names from the remembered records, so group and bean name must stay unchanged in between.
 */
package com.velnonex.ibis.server.jmx;

import com.velnonex.ibis.server.jmx.annotations.AnnotatedStandardMBean;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Set;

import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class JMXRegistrationHelper {

	static final IBISTracer TRACER = IBISTracer.getTracer(JMXRegistrationHelper.class);

	public static final String JMX_DOMAIN_NAME = "IBIS";

	/**
	 * The server is fixed at construction through the overridable getMBeanServer.
	 */
	private final MBeanServer server;

	/**
	 * A record is added only after the server registration succeeds, so unregistering touches only
	 * beans this helper registered.
	 */
	private final Set<MBeanRegisterInfo> registeredBeans = new HashSet<MBeanRegisterInfo>();

	public JMXRegistrationHelper() {
		this.server = getMBeanServer();
	}

	/**
	 * @return the platform MBeanServer
	 */
	protected MBeanServer getMBeanServer(){
		return ManagementFactory.getPlatformMBeanServer();
	}

	public void registerBeans(Set<MBeanRegisterInfo> beanList)
	{
		printLogMessage();
		// The two calls must run in this order. Wrapping replaces the implementation but keeps the
		// bean name, and registerBean then registers the wrapper.
		for (MBeanRegisterInfo mBeanRegisterInfo : beanList) {
			try
			{
				wrapAnnotatedBean(mBeanRegisterInfo);
				registerBean(mBeanRegisterInfo);
			}
			catch (MBeanException e)
			{
				// Catching here lets the remaining beans still register, and the failed record is
				// not added to registeredBeans.
				TRACER.error(e);
			}
		}
	}

	private void printLogMessage() {
		if (TRACER.isDebugEnabled()) {
			// The port property is read only for the log message.
			String remoteJmxPort = System.getProperty("com.sun.management.jmxremote.port");
			String registrationMessage = "register all MBeans for domain " + JMX_DOMAIN_NAME;
			if (StringUtil.isSet(remoteJmxPort)) {
				registrationMessage += " at remote JMX port " + remoteJmxPort;
			}
			TRACER.debug(registrationMessage);
		}
	}

	private void unregisterBeans(Set<MBeanRegisterInfo> beans) throws VelnonexException
	{
		// The first failure ends the loop with a VelnonexException, leaving later beans in the set
		// registered.
		for (MBeanRegisterInfo registerInfo : beans) {
			final ObjectName mBeanObjectName = createObjectName(registerInfo.getGroupName(), registerInfo.getBeanName());
			try {
				server.unregisterMBean(mBeanObjectName);	
			} catch (InstanceNotFoundException | MBeanRegistrationException e) {
				throw new VelnonexException("Failed to unregister bean " + registerInfo, e);
			}
		}
		TRACER.debug("Unregistered all MBeans");
	}
	
	public void unregisterAllBeans() throws VelnonexException {
		unregisterBeans(registeredBeans);
	}

	/**
	 * For example, ("Workflows.Node", "NodeStatistics") gives
	 * IBIS:type=Workflows.Node,name=NodeStatistics. Values are not quoted, so a comma, equals sign
	 * or colon in either part makes the name malformed. That surfaces as an unchecked
	 * IllegalArgumentException, which registerBeans does not catch.
	 */
	public ObjectName createObjectName(String typeName, String beanName) {
		final String typeAttribute = ":type=" + typeName;
		final String nameAttribute = ",name=" + beanName;
		final String beanIdentifier = JMX_DOMAIN_NAME + typeAttribute + nameAttribute;
		try {
			return new ObjectName(beanIdentifier);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Malformed object name: " + beanIdentifier, e);
		}
	}

	/**
	 * Dynamic beans are registered as they are. Others are wrapped using the record's bean
	 * interface.
	 */
	protected void wrapAnnotatedBean(MBeanRegisterInfo registerInfo) throws MBeanException {
		if (!isDynamicBean(registerInfo))
		{
			try {
				final String mBeanName = registerInfo.getBeanName();
				final AnnotatedStandardMBean annotatedBean = new AnnotatedStandardMBean(registerInfo.getImplementingBean(), registerInfo.getBeanInterface());
				registerInfo.setImplementation(annotatedBean);
				//setImplementation resets the bean name to the wrapper's class name, so restore the original one
				registerInfo.setBeanName(mBeanName);
			} catch (NotCompliantMBeanException e) {
				throw new MBeanException("Failed to create AnnotatedStandardMBean for " + registerInfo, e);
			}
		}
	}

	protected boolean isDynamicBean(MBeanRegisterInfo registerInfo) {
		// This checks the runtime class, so a null implementation throws NullPointerException
		// here.
		return DynamicMBean.class.isAssignableFrom(registerInfo.getImplementingBean().getClass());
	}

	protected void registerBean(MBeanRegisterInfo registerInfo) throws MBeanException {
		final ObjectName mBeanObjectName = createObjectName(registerInfo.getGroupName(), registerInfo.getBeanName());
		registerBeanAtServer(registerInfo.getImplementingBean(), mBeanObjectName);
		// Reached only when registerBeanAtServer did not throw.
		registeredBeans.add(registerInfo);
		TRACER.debug("Registered new MBean with identifier " + mBeanObjectName);
	}

	/**
	 * Each checked JMX failure becomes MBeanException with its cause kept. Registering the same
	 * name twice ends in the InstanceAlreadyExistsException branch.
	 */
	public void registerBeanAtServer(Object mBean, ObjectName mBeanObjectName)
			throws MBeanException {
		try {
			server.registerMBean(mBean, mBeanObjectName);
		} catch (InstanceAlreadyExistsException e) {
			throw new MBeanException("Failed to register MBean  " + mBeanObjectName + ". Instance already exists! ", e);
		} catch (MBeanRegistrationException e) {
			throw new MBeanException("Failed to register MBean  " + mBeanObjectName + ". Registration exception! ", e);
		} catch (NotCompliantMBeanException e) {
			throw new MBeanException("Failed to register MBean " + mBeanObjectName + ". Bean is not compliant! ", e);
		}
	}
}
