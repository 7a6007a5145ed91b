/*
 * Builds the MBeanRegisterInfo records that name each management bean and the JMX type group it
 * appears under. Each create method pairs a new implementation with a group name, and most also
 * set the bean interface. The two set methods collect these records into a public set and an
 * internal set, in the form JMXRegistrationHelper.registerBeans takes. A replaceable static
 * instance lets a subclass supply different beans.
 */
package com.velnonex.ibis.server.jmx;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISMultiScheduler;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.jmx.databasePool.DatabasePool;
import com.velnonex.ibis.server.jmx.databasePool.DatabasePoolMBean;
import com.velnonex.ibis.server.jmx.datastore.BinaryDataStoreStatistics;
import com.velnonex.ibis.server.jmx.datastore.BinaryDataStoreStatisticsMBean;
import com.velnonex.ibis.server.jmx.node.NodeInfo;
import com.velnonex.ibis.server.jmx.node.NodeInfoMBean;
import com.velnonex.ibis.server.jmx.tracing.TracingSettings;
import com.velnonex.ibis.server.jmx.tracing.TracingSettingsMBean;
import com.velnonex.ibis.server.jmx.workflows.ClusterStatistics;
import com.velnonex.ibis.server.jmx.workflows.ClusterStatisticsMBean;
import com.velnonex.ibis.server.jmx.workflows.NodeStatistics;
import com.velnonex.ibis.server.jmx.workflows.NodeStatisticsMBean;
import com.velnonex.ibis.server.jmx.workflows.multischeduler.ProcessBlockerInfo;

import java.util.HashSet;
import java.util.Set;

public class IbisMBeanFactory {

	/**
	 * This is the shared factory returned by getInstance, and setInstance can swap it, for example
	 * for a subclass that overrides some create methods.
	 */
	private static IbisMBeanFactory instance = new IbisMBeanFactory();

	/**
	 * The constructor is protected so outside code goes through getInstance, while subclasses can
	 * still be built and installed with setInstance.
	 */
	protected IbisMBeanFactory() {
	}

	/**
	 * Each call makes new implementation objects. MBeanRegisterInfo does not override equals or
	 * hashCode, so the HashSet keeps all four records by identity.
	 */
	public Set<MBeanRegisterInfo> createPublicBeans()
	{
		Set<MBeanRegisterInfo> beans = new HashSet<MBeanRegisterInfo>();
		beans.add(createNodeStatisticsBean());
		beans.add(createClusterStatisticsBean());
		beans.add(createTracingBean());
		beans.add(createDatabasePoolBean());
		return beans;
	}

	/**
	 * The process blocker bean reads the multi-scheduler from ServerComponentRegistry when this
	 * method runs, not when the factory is created.
	 */
	public Set<MBeanRegisterInfo> createInternalBeans()
	{
		Set<MBeanRegisterInfo> beans = new HashSet<MBeanRegisterInfo>();
		beans.add(createLocalBinaryDataStoreBean());
		beans.add(createNodeInfoBean());
		beans.add(createProcessBlockerBean());
		return beans;
	}

	/**
	 * No bean interface is set, so getBeanInterface stays null. Unless the implementation is a
	 * DynamicMBean, JMXRegistrationHelper hands that null to AnnotatedStandardMBean. The name
	 * defaults to the simple class name, giving
	 * IBIS:type=DataStore.Binary,name=BinaryDataStoreStatistics.
	 */
	public MBeanRegisterInfo createLocalBinaryDataStoreBean() {
		final MBeanRegisterInfo<BinaryDataStoreStatisticsMBean> registerInfo = new MBeanRegisterInfo<BinaryDataStoreStatisticsMBean>();
		registerInfo.setImplementation(new BinaryDataStoreStatistics());
		registerInfo.setGroupName("DataStore.Binary");
		return registerInfo;
	}

	/**
	 * Also has no bean interface. It shares the "Server" group with the tracing bean, and the
	 * different class names keep their object names apart.
	 */
	public MBeanRegisterInfo createNodeInfoBean() {
		final MBeanRegisterInfo<NodeInfoMBean> registerInfo = new MBeanRegisterInfo<NodeInfoMBean>();
		registerInfo.setImplementation(new NodeInfo());
		registerInfo.setGroupName("Server");
		return registerInfo;
	}

	/**
	 * The controller's logger is fetched at call time and given to the statistics object.
	 */
	public MBeanRegisterInfo createClusterStatisticsBean() {
		IBISController controller = IBISController.getInstance();
		ClusterStatisticsMBean bean = new ClusterStatistics(controller.getLoggerInstance());
		final MBeanRegisterInfo<ClusterStatisticsMBean> registerInfo = new MBeanRegisterInfo<ClusterStatisticsMBean>();
		registerInfo.setImplementation(bean);
		registerInfo.setBeanInterface(ClusterStatisticsMBean.class);
		registerInfo.setGroupName("Workflows.Cluster");
		return registerInfo;
	}

	/**
	 * Same pattern as the cluster bean. Its object name becomes
	 * IBIS:type=Workflows.Node,name=NodeStatistics.
	 */
	public MBeanRegisterInfo createNodeStatisticsBean() {
		IBISController controller = IBISController.getInstance();
		NodeStatisticsMBean bean = new NodeStatistics(controller.getLoggerInstance());
		final MBeanRegisterInfo<NodeStatisticsMBean> registerInfo = new MBeanRegisterInfo<NodeStatisticsMBean>();
		registerInfo.setImplementation(bean);
		registerInfo.setBeanInterface(NodeStatisticsMBean.class);
		registerInfo.setGroupName("Workflows.Node");
		return registerInfo;
	}
	
	public MBeanRegisterInfo createTracingBean() {
		final MBeanRegisterInfo<TracingSettingsMBean> registerInfo = new MBeanRegisterInfo<TracingSettingsMBean>();
		registerInfo.setImplementation(new TracingSettings());
		registerInfo.setBeanInterface(TracingSettingsMBean.class);
		registerInfo.setGroupName("Server");
		return registerInfo;
	}
	
	public MBeanRegisterInfo createDatabasePoolBean() {
		final MBeanRegisterInfo<DatabasePoolMBean> registerInfo = new MBeanRegisterInfo<DatabasePoolMBean>();
		registerInfo.setImplementation(new DatabasePool());
		registerInfo.setBeanInterface(DatabasePoolMBean.class);
		registerInfo.setGroupName("Database.Pool");
		return registerInfo;
	}

	/**
	 * The implementation class itself is passed as the bean interface. It shares the
	 * Workflows.Node group with NodeStatistics under its own class name.
	 */
	public MBeanRegisterInfo createProcessBlockerBean() {
		final MBeanRegisterInfo<ProcessBlockerInfo> registerInfo = new MBeanRegisterInfo<ProcessBlockerInfo>();
		final IBISMultiScheduler multiScheduler = ServerComponentRegistry.getInstance().getMultiScheduler();
		registerInfo.setImplementation(new ProcessBlockerInfo(multiScheduler));
		registerInfo.setBeanInterface(ProcessBlockerInfo.class);
		registerInfo.setGroupName("Workflows.Node");
		return registerInfo;
	}

	public static IbisMBeanFactory getInstance() {
		return instance;
	}

	/**
	 * Replaces the shared factory, so later getInstance calls return the new one.
	 */
	public static void setInstance(IbisMBeanFactory instance) {
		IbisMBeanFactory.instance = instance;
	}
}
