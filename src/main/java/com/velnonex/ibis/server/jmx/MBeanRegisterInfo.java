package com.velnonex.ibis.server.jmx;

/**
 * Holds information about a bean that should be registered.<br>
 * All attributes need to be set and accessed by getter and setter methods.
 *
 * @param <T>
 *          the interface for the defined bean.
 */
public class MBeanRegisterInfo<T> {

	public static final String INTERFFACE_SUFFIX = "MBean";

	private String groupName;
	private T mBean;
	private Class<T> mBeanInterface;
	private String beanName;

	/**
	 * creates the register info with all properties set
	 *
	 * @param groupName      the group name used as type of the object name
	 * @param mBeanImplementation the bean implementation
	 * @param beanInterface  the interface of the bean
	 */
	public MBeanRegisterInfo(String groupName, T mBeanImplementation, Class<T> beanInterface) {
		// setImplementation derives the bean name, so a name set before it would be overwritten.
		this.setGroupName(groupName);
		this.setImplementation(mBeanImplementation);
		this.setBeanInterface(beanInterface);
	}

	public MBeanRegisterInfo() {}

	private String getDefaultBeanName()
	{
		// Throws NullPointerException if no implementation is set yet.
		return this.mBean.getClass().getSimpleName();
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Class<T> getBeanInterface() {
		return mBeanInterface;
	}

	public void setBeanInterface(Class<T> mBeanInterface) {
		this.mBeanInterface = mBeanInterface;
	}

	public T getImplementingBean() {
		return mBean;
	}

	public void setImplementation(T mBean) {
		this.mBean = mBean;

		//the bean name is reset to the simple class name of the implementation
		this.beanName = getDefaultBeanName();
	}

	/**
	 * This only holds if it is called after setImplementation, which resets the name.
	 */
	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public String getBeanName() {
		return beanName;
	}

	@Override
	public String toString() {
		// The bean name and interface are left out of this text.
		return "MBeanRegisterInfo{" +
				"groupName='" + groupName + '\'' +
				", mBean=" + mBean +
				'}';
	}
}
