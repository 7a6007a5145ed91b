package com.velnonex.ibis.server;
import com.google.gson.Gson;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.wsdl.factory.WSDLFactoryImpl;
import com.velnonex.ibis.configuration.versioning.Revision;
import com.velnonex.ibis.configuration.wizards.deployments.DeploymentUtils;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.PermissionSystemInterface;
import com.velnonex.ibis.external.systems.PortalAccessInterface;
import com.velnonex.ibis.external.systems.PortletArchiveDescription;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.systems.portalCapabilities.PortalCapabilities;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.licensing.VelnonexLicense;
import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.IBISRemoteConnector;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.bsias4.I_IBIS_Security_PluginInterface;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.plugins.execution.ExecutionConnector;
import com.velnonex.ibis.plugins.hsm.cache.HsmCertificateCache;
import com.velnonex.ibis.plugins.hsm.cache.HsmKeyStoreCache;
import com.velnonex.ibis.plugins.iguasu.IGUASUConnector;
import com.velnonex.ibis.plugins.iguasu.IGUASUConnectorException;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.inubitis.ISConnector;
import com.velnonex.ibis.plugins.jca.generator.model.JCATemplateModel;
import com.velnonex.ibis.plugins.openoffice.OOConnector;
import com.velnonex.ibis.plugins.reflection.generator.model.ReflectionTemplateModel;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.plugins.rest.listener.RESTConnectorsRegistry;
import com.velnonex.ibis.plugins.sap.SapConnector;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.vr.execution.dataobject.Rule;
import com.velnonex.ibis.plugins.vr.execution.rulequery.RuleQueryServerSide;
import com.velnonex.ibis.portal.PermissionSystemFactory;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.portal.PortletDeployment;
import com.velnonex.ibis.portal.bpc.BPCPortalUtil;
import com.velnonex.ibis.portal.bpc.PortalBPC;
import com.velnonex.ibis.portal.bpc.pojo.BPCAPIKeyPOJO;
import com.velnonex.ibis.portal.bpc.pojo.BPCDeployedInstancesPOJO;
import com.velnonex.ibis.portal.bpc.pojo.BPCIdentityProviderPOJO;
import com.velnonex.ibis.portal.bpc.service.BPCBackendConnectionPOJO;
import com.velnonex.ibis.processUser.LdapConfigurationVerifier;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.protocols.inubitrepository.Handler;
import com.velnonex.ibis.server.backup.IBISBackup;
import com.velnonex.ibis.server.bom.CycloneDXBomCombiner;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.ActiveNodeCoordinatorProvider;
import com.velnonex.ibis.server.cluster.ClusterService;
import com.velnonex.ibis.server.cluster.ClusterServiceFactory;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.comm.ibissoap.DefaultRequestHandlersFactory;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.RequestDispatcher;
import com.velnonex.ibis.server.compare.CompareDiagramHelper;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.connectionController.IBISConnectionController;
import com.velnonex.ibis.server.cronJob.MidnightTask;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EDIUserData;
import com.velnonex.ibis.server.data.EDIUserMetadata;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.GlobalVariableContainer;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.ModuleNameWithVersion;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.TestWorkflowStateData;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.data.WorkflowNameWithVersion;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.data.applicationprofiles.ApplicationProfilesUtil;
import com.velnonex.ibis.server.data.model.ModelChangeFacade;
import com.velnonex.ibis.server.database.DatabaseErrorHandleService;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.datafacade.cache.ConfigurationDataFileUtil;
import com.velnonex.ibis.server.diagrams.organigram.OrganigramConverter;
import com.velnonex.ibis.server.execution.WorkflowExecutor;
import com.velnonex.ibis.server.execution.results.MissingWorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.ServerShutdownExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.execution.results.WorkflowTestResult;
import com.velnonex.ibis.server.globalsearch.GlobalSearchHelper;
import com.velnonex.ibis.server.globalsearch.RepositorySearchForNamespace;
import com.velnonex.ibis.server.lifecyle.IBISServerLifeCycleEvent;
import com.velnonex.ibis.server.lifecyle.IBISServerLifeCycleEventType;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.server.log.IBISLogsDAOFactory;
import com.velnonex.ibis.server.log.IBISPortalQueueLogsDAO;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.server.messages.ISMessageHandler;
import com.velnonex.ibis.server.metadata.MetadataServiceFactory;
import com.velnonex.ibis.server.observation.ISMessageNotificator;
import com.velnonex.ibis.server.observation.LicenseObserver;
import com.velnonex.ibis.server.observation.ObservationEngine;
import com.velnonex.ibis.server.observation.UserObserver;
import com.velnonex.ibis.server.observation.events.WorkFlowErrorDataObserver;
import com.velnonex.ibis.server.observation.events.WorkflowErrorData;
import com.velnonex.ibis.server.repository.IBISRequestProcessor;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.ServerSideRepositoryURLHandler;
import com.velnonex.ibis.server.repository.TimeoutObserver;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.rest.DefaultRestletApplication;
import com.velnonex.ibis.server.rest.RESTComponent;
import com.velnonex.ibis.server.rest.diagram.DiagramRestletApplication;
import com.velnonex.ibis.server.rest.health.HealthRestletApplication;
import com.velnonex.ibis.server.rest.log.LogRestletApplication;
import com.velnonex.ibis.server.rest.metrics.MetricsRestletApplication;
import com.velnonex.ibis.server.rest.model.ModelRestletApplication;
import com.velnonex.ibis.server.rest.module.ModuleRestletApplication;
import com.velnonex.ibis.server.rest.partnermanagement.PartnerManagementRestletApplication;
import com.velnonex.ibis.server.rest.process.ProcessRestletApplication;
import com.velnonex.ibis.server.rest.readiness.ReadinessRestletApplication;
import com.velnonex.ibis.server.rest.report.ReportRestletApplication;
import com.velnonex.ibis.server.rest.repository.RepositoryRestletApplication;
import com.velnonex.ibis.server.rest.system.SystemRestletApplication;
import com.velnonex.ibis.server.rest.task.TaskRestletApplication;
import com.velnonex.ibis.server.rest.user.UserRestletApplication;
import com.velnonex.ibis.server.rest.webapp.WebAppRestletApplication;
import com.velnonex.ibis.server.rules.TaskDelegation;
import com.velnonex.ibis.server.unittest.TWFUnitTestExecutionConfiguration;
import com.velnonex.ibis.server.unittest.TWFUnitTestExecutor;
import com.velnonex.ibis.server.unittest.model.UnitTestStartFile;
import com.velnonex.ibis.server.unittest.model.UnitTestStartPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.model.UnittestTestCaseFactory;
import com.velnonex.ibis.server.user.LDAPHandler;
import com.velnonex.ibis.server.user.LDAPObserver;
import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.server.utils.CustomLogging;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.server.utils.IBISTaskAjaxHandler;
import com.velnonex.ibis.server.utils.IBISWorkflowXMLWriter;
import com.velnonex.ibis.server.utils.MaintenanceModeManager;
import com.velnonex.ibis.server.utils.PortalAccessServerHelper;
import com.velnonex.ibis.server.utils.ProcessModelReportGenerator;
import com.velnonex.ibis.server.utils.QueueManager;
import com.velnonex.ibis.server.utils.SchemaPool;
import com.velnonex.ibis.server.utils.ServerSideModuleURLHandler;
import com.velnonex.ibis.server.utils.VelnonexShutdownException;
import com.velnonex.ibis.server.utils.multilanguage.ReportLabelImportHandler;
import com.velnonex.ibis.server.utils.multilanguage.WorkflowLabelImportHandler;
import com.velnonex.ibis.server.utils.multilanguage.tasktexts.export.TaskTextExportHandler;
import com.velnonex.ibis.server.utils.multilanguage.tasktexts.importer.TaskTextImportHandler;
import com.velnonex.ibis.server.utils.queue.QueueManagerProcessFactory;
import com.velnonex.ibis.server.versioning.RevisionUtil;
import com.velnonex.ibis.server.websvc.CorrelationRegistry;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineBuilder;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.server.workflow.ModelDataImporter;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.NameChecker;
import com.velnonex.ibis.server.workflow.SystemConnectionsProvider;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.server.workflow.WorkflowUpdater;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileEntity;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.JAXBUtil;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.charts.ReportData;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.io.TmpFileFactory;
import com.velnonex.ibis.utils.keymanager.IBISKeyManager;
import com.velnonex.ibis.utils.keymanager.KeyManagerFacade;
import com.velnonex.ibis.utils.keymanager.KeyManagerImpl;
import com.velnonex.ibis.utils.keymanager.KeyManagerUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.AbstractEncryptedStringProperty;
import com.velnonex.ibis.utils.property.type.BPCAPIKeyProperty;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.PlaceHolderProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.scheduler.IBISScheduler;
import com.velnonex.ibis.utils.scheduler.aggregatemail.AggregateMailScheduler;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionFactory;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import javax.servlet.ServletContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.restlet.engine.Engine;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Central class to access most of the functionality for subcomponents.
 * This class is singleton, so the method getInstance should be called in order
 * to retrieve a working instance of this controller.
 *
 * Post-processes workflow runs. It writes the system log, records errors in the error table, and
 * sends or stores error mails. For non-test runs it rethrows the execution exception.
 *
 * The main control class for the IBIS server
 *
 * Server-side entry point that turns modify requests, keyed by an objectType string, into calls on
 * the matching engine, facade or queue operation.
 *
 * Central controller for IBIS.
 *
 * IBIS Controller
 *
 * Controller for the velnonex IBIS
 */
public class IBISController implements Serializable {

	private static final long serialVersionUID = 1L;

    /**
     * The tracer for this class.
     */
  /** logging */
   /**
    * Field Tracer
    */
  /** unique (private) tracer object for this class. */
	//tracer
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);

	//table definitions, constants
	public static final String myPluginBPDName = "BPD";
	public static final String myPluginOrganigramDesignerName = "Organigram Designer";
	public static final String myPluginResourceDiagramDesignerName = "Resource Diagram Designer";
  public static final String myPluginSystemDiagramDesignerName = "System Diagram Designer";

  public static final String myPluginTWFDesignerName = "Technical Workflows";
	public static final String myPluginProcessMapName = "Process Maps";

	//System connectors
	public static final String myPluginXSLTConverterName = "XSLT Converter";
	public static final String myPluginFOConverterName = "FO Converter";
	public static final String myPluginLookupTableName = "Lookup Table";
	public static final String myPluginComplexLookupTableName = "Complex Lookup Table";
	public static final String myPluginSplitterName = "Splitter";
  public static final String myPluginJoinerName = "Joiner";
  public static final String myPluginMultiplexerName = "Multiplexer";
  public static final String myPluginDemultiplexerName = "Demultiplexer";
	public static final String myPluginEncoderName = "Encoder";
	public static final String myPluginCompressorName = "Compressor";

	public static final String myPluginVelnonexISConnectorName = "velnonex IS Connector";
	public static final String myPluginWorkflowConnectorName = "Workflow Connector";
	public static final String myPluginTaskGeneratorName = "Task Generator";
	public static final String myPluginFormGeneratorName = "Form Generator";


  //Communication connectors
	public static final String myPluginFileConnectorName = "File Connector";
	public static final String myPluginMailConnectorName = "Mail Connector";
	public static final String myPluginCSVXMLAdapterName = "CSV-XML Adapter";
	public static final String myPluginXMLCSVAdapterName = "XML-CSV Adapter";
  public static final String myPluginXMLXLSAdapterName = "XML-XLS Adapter";
  public static final String myPluginXLSXMLAdapterName = "XLS-XML Adapter";
	public static final String myPluginEDIXMLAdapterName = "EDI-XML Adapter";
	public static final String myPluginXMLEDIAdapterName = "XML-EDI Adapter";
  public static final String myPluginFlatXMLAdapterName = "Flat-XML Adapter";
  public static final String myPluginXMLFlatAdapterName = "XML-Flat Adapter";
  public static final String myPluginXMLValidatorName = "XML Validator";
  public static final String myPluginXMLEnveloperName = "XML Enveloper";
  public static final String myPluginXMLFormatterName = "XML Formatter";
  public static final String myPluginXMLDiffName = "XML Diff";
	public static final String myPluginHTTPConnectorName = "HTTP Connector";
  public static final String myPluginFTPConnectorName = "FTP Connector";
	public static final String myPluginIGUASUConnectorName = "IGUASU Connector";
	public static final String myPluginBackupConnectorName = "Backup Connector";
	public static final String myPluginDBConnectorName = "Database Connector";
	public static final String myPluginLDAPConnectorName = "LDAP Connector";
	public static final String myPluginJMSConnectorName = "JMS Connector";
	public static final String myPluginWebServicesConnectorName = "Web Services Connector";
	public static final String myPluginAS2ConnectorName = "AS2 Connector";
  public static final String myPluginAS4ConnectorName = "AS4 Connector";
	public static final String myPluginRemoteConnectorName = "Remote Connector";
	public static final String myPluginRosettaNetConnectorName = "RosettaNet HTTPS Connector";
	public static final String myPluginSapConnectorName = "SAP Connector";
  public static final String myPluginExecutionConnector = "Execution Connector";

  public static final String myPluginSystemConnectorGroup = "System Connector";
	public static final String myPluginFormatAdapterGroup = "Format Adapter";

	public static final String myPluginDataConverterGroup = "Data Converter";
	public static final String myPluginWorkflowControlsGroup = "Workflow Controls";

	public static final String myPluginUtilitiesGroup = "Utilities";
	public static final String myPluginAdminToolsGroup = "Administration Tools";

	public static final String myPluginProcessDataLogger = "Process Data Logger";

	public static final String myPluginReportDataCollector = "Report Data Collector";

	//plugin constants
	public static final String myPluginSMIME = "S/MIME";
	public static final String myPluginReportGeneratorName = "Report Generator";
	public static final String myPluginVelnonexISConfigurationName = "velnonex IS Configuration";
	public static final String myPluginWorkflowStarterName = "Workflow Starter";
	public static final String myPluginTCPIPConnectorName = "TCP/IP Connector";
	public static final String myPluginJavaReflectionConnector = "Java Reflection Connector";
	public static final String myPluginJCAConnectorName = "JCA Connector";
  public static final String myPluginSTSConnectorName = "Security Token Service";

  public static final String PLUGIN_JSON_FORMATTER = "JSON Formatter";
  public static final String PLUGIN_M365 = "Microsoft 365 Connector";
  public static final String PLUGIN_BSI_AS4 = "BSI-AS4 Connector";


	public static final String myPluginBpmRulesName = "BPM Rules";

  public static final String myPluginUnitTestsName = "Unit Tests";
  public static final String myPluginRESTConnectorName = "REST Connector";

  public static final String myPluginBusinessObjectConnector = "Business Object Connector";
	public static final String myPluginOSCIConnector = "OSCI Connector";
	public static final String myPluginHL7TCPIPConnectorName = "HL7 TCP/IP Connector";
  public static final String myPluginVRExecutionConnectorName = "VR Execution Connector";
	public static final String myPluginRabbitMQConnectorName = "RabbitMQ Connector";
	public static final String myPluginUDPConnectorName = "UDP Connector";

	public static final String myPluginJSConnectorName = "JS Connector";


	public static final String myPluginAssign = "Assign";
	public static final String myPluginThrow = "Throw";
	public static final String myPluginRethrow = "Rethrow";
	public static final String myPluginCompensate = "Compensate";
	public static final String myPluginCompensateScope = "Compensate Scope";
	public static final String myPluginEmpty = "Empty";
	public static final String myPluginWait = "Wait";
	public static final String myPluginTerminate = "Terminate";
	public static final String myPluginExit = "Exit";
	public static final String myPluginReply = "Reply";
	public static final String myPluginValidate = "Validate";
	public static final String myPluginReceive = "Receive";
	public static final String myPluginOnMessage = "OnMessage";
	public static final String myPluginInvoke = "Invoke";
  public static final String myPluginMLU = "Message Logger Utility";
  public static final String myPluginWebApplicationConnector = "Web Application Connector";


  public static final String myPluginSwitchLoop = "SwitchLoop";
	public static final String myPluginWhileLoop = "WhileLoop";
	public static final String myPluginEndLoop = "endLoop";
	public static final String myPluginScope = "Scope";
	public static final String myPluginPartnerLoop = "PartnerManagement";
	public static final String myPluginRepeatUntilLoop = "RepeatUntilLoop";
	public static final String myPluginForEachLoop = "ForEachLoop";

	public static final String myPluginIf = "If";
	public static final String myPluginFlow = "Flow";
	public static final String myPluginPick = "Pick";

	public static final String myPluginProcess = "Process";
	public static final String myPluginTransaction = "TransactionScope";

	//license mode constants
	public static final String myRunTimeLicenseModeName = "Run Time License";

	public static final String CLUSTER_MANAGER = "ClusterManager";

	//file constants
	public static final String myControllerConfigFileName = "ibis_config.xml";
	public static final String myControllerIDFileName = "ibis_id.xml";
	public static final String myControllerSequenceIDFileName = "ibis_sequenceId.xml";

	public static final String myModuleConfigFileName = "module.xml";
	public static final String myWorkflowConfigFileName = "workflow.xml";
	public static final String myPluginConfigFileName = "plugin.xml";
	public static final String myProfileConfigFileName = "profile.xml";
	public static final String myPartnerManagementConfigFileName = "partnermanagement_config.xml";
  public static final String mySystemDiagramConfigFileName = "systemdiagram_config.xml";

  public static final String myLicenseFileName = "license.xml";
	public static final String myLogFileDescription = "ibis_log.xml";

	//workflow name constants
	public static final String mySystemStartWorkflowName = "System-Start";
	public static final String mySystemShutdownWorkflowName = "System-Shutdown";

  public static final String HIDDEN_ISUNIT_TEST_IS_ACTIVE = "_hidden.ISUnitTestIsActive";

	public static final String TAG_NAME_HEAD = "head";
	public static final String WORKFLOW_CONNECOTOR_PROPERTY_WORKFLOWNAME = "WorkflowName";

	public static final String ATATAT = "@@@";
	public static final String SWITCH_USER_GROUP = ATATAT+"SwitchUserGroup";


	public static final String ERROR_503 = "503";
	public static final String ERROR_401 = "401";

	private static final String LDAP = "ldap";

	public static final String PROCESS_ID = "Process_Id";
	private static final String JSCH = "JSCH_";
	private static final String SMTP_PROPERTIES = "SMTPProperties";

	private static final String IBIS_ROOT_DIRECTORY = "ibis.root.directory";
	private static final String IBIS_DATA = "ibis_data";
	private static final String CLASS_WAS_NOT_FOUND =  "ClassWasNotFound";

	private static final String TAG_NAME = "@TagName:";


	private String shared = "shared";

	private final String myHostAddress;

	/*
	* singleton reference of this controller class
	*/
	private static IBISController c_ibisController;

	/*
	 * ibis root directroy
	 */
	private static String myIbisRootDirectory = null;

	/* ibis root directory normalized */
	private static String myIbisRootDirectoryNormalized = null;

	/**
	 * Zero means the server has not started yet in this JVM. initialize() sets it once, so a later
	 * reinitialization keeps the first start time.
	 */
	private static Long myLastStartTime = 0L;
	/**
	 * volatile so that the unlocked check in getInstance sees writes made under the lock or in
	 * destroyInstance.
	 */
	private static volatile boolean initialized = false;
	/**
	 * Volatile so that a shutdown set on one thread is seen by workflow threads. While it is set,
	 * errors without an error file still get a table row, and no mail or exception follows.
	 */
  /* set once the controller is being stopped */
  /**
   * volatile so a shutdown flag set by one thread is seen by test threads.
   *
     * Volatile so a change made by another thread is seen by the check in testWorkflowInternal.
     *
	 * Read outside any lock by checkForShutdown and by the wait loops, so it is declared volatile.
	 *
	 * volatile because it is read without locking in postProcessWorkflow.
	 */
	private static volatile boolean myShutdownFlag = false;

	private static NodeConfiguration nodeConfiguration;

	public static final String myServerVersion = IBISVersion.getActualVersion().toString();

	/** The build branch of the server */
	public static String myServerBuildBranch = null;

	/** The build time stamp of the server */
	public static String myServerBuildTime = null;

	/**
	 * Last issued id per counter name, kept in memory. Every read and write happens inside
	 * synchronized (MY_ID_TABLES), so two callers never get the same id.
	 */
	private static final Map<String, String> MY_ID_TABLES = new HashMap<>();

  private boolean myFreeDiscSpaceIsOK = false;
  private long myFreeDiscSpaceLastReadTime = 0L;

  private long myMinimumFreeBytesOnDisk = 0;

    /**
     * registry of all server components
     */
  /* registry holding the server components */
  /** main ibis server component */
  /** server component registry reference */
  private ServerComponentRegistry registry;
  private RequestDispatcher requestDispatcher;

	private IBISController() {
		// Falls back to the loopback address when the host address cannot be determined.
		myHostAddress = IBISUtilsHandler.getHostAddressOrDefault("127.0.0.1");
		initialize();
		Tracer.log("New IBISController instance created");
	}

  /**
   * Is the server running run time / demo CPL.
   * Returns true if the license cannot be read.
   */
  public static boolean isServerRunTimeMode() {
    // Any failure to read the license, including an unset registry, counts as run time mode.
    try {
      return getLicenseReader().isRuntimeLicense();
    } catch (Exception ex) {
      // 	Exception ignored, run time license mode is not available
    }
    // Reached only when the license read threw.
    return true;
  }

  public static VelnonexLicense getLicenseReader() throws VelnonexException {
    return ServerComponentRegistry.getInstance()
        .getDataFacade().getConfigurationDataFacade().getLicense();
  }

  private static String getClientServerMode() {
    // Defaults to "true" when the license cannot be read.
    String returnValue = Boolean.TRUE.toString();
    try {
      returnValue = String.valueOf(getLicenseReader().isClientServerMode());
    } catch (Exception ex) {
      Tracer.error("Exception ignored in getClientServerMode ---> ", ex);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getClientServerMode: returnValue = " + returnValue);
    }
    return returnValue;
  }

  public static int getMaxLicensedConnectors() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getMaxLicensedConnectors");
    }
    // Defaults to 0 licensed connectors when the license cannot be read.
    int returnValue = 0;
    try {
      returnValue = getLicenseReader().getConnectorsCount();
    } catch (Exception ex) {
      Tracer.error("Exception ignored in getMaxLicensedConnectors ---> ", ex);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("returnValue = " + returnValue);
    }
    return returnValue;
  }

  /**
   * Returns the maximal allowed concurrent portal user (license). Returns 1
   * if the license cannot be read.
   */
  public static int getMaxConcurrentPortalUser() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getMaxConcurrentPortalUser");
    }
    // Defaults to 1 portal user when the license cannot be read.
    int returnValue = 1;
    try {
      returnValue = getLicenseReader().getConcurrentPortalUser();
    } catch (Exception ex) {
      Tracer.error("Exception ignored in getMaxConcurrentPortalUser ---> ", ex);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getMaxConcurrentPortalUser: returnValue = " + returnValue);
    }
    return returnValue;
  }

  public static boolean checkIfFeatureAvailable(String featureName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkIfFeatureAvailable(" + "featureName=" + featureName + ")");
    }
    // An unreadable license makes every feature unavailable.
    boolean checkOK = false;
    try {
      checkOK = getLicenseReader().isPluginAvailable(featureName);
    } catch (Exception ex) {
      Tracer.error("Exception ignored in checkIfFeatureAvailable ---> ", ex);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("return checkOK=" + checkOK);
    }
    return checkOK;
  }

  public static String getFeatureGroupValueFromLicense(String featureGroupName) {
    return "";
  }

  /**
   * Returns the IBIS_Controller instance.
   *
   * @return The IBIS_Controller
   */
  public static IBISController getInstance() {
		// Double-checked locking. The unlocked read is only sound because initialized is volatile
		// and is set after c_ibisController is assigned. Swapping the two assignments inside the
		// lock would let another thread see true and return null.
		if (!initialized) {
			// double-checked locking
			synchronized (myLastStartTime) {
				// Checked again under the lock so that two threads racing past the first check
				// build only one controller.
				if (!initialized) {
					// The constructor runs initialize() while the lock is held, so all other
					// callers of getInstance wait until it has finished.
					c_ibisController = new IBISController();
					// Must stay after the assignment above; see the note on the outer check.
					initialized = true;
				} else {
					return c_ibisController;
				}
			}
		}
		return c_ibisController;
	}

	private ThreadLocal<ThreadLocalData> threadLocalData;

	private ServletContext servletContext;

	public ServletContext getServletContext() {
		return servletContext;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public static boolean isControllerCreated() {
		return c_ibisController != null;
	}

	/**
	 * Clears the singleton so that the next getInstance builds a new controller, running the
	 * constructor and initialize() again. Static state such as the root directory, node
	 * configuration and temp file factory is kept.
	 */
	public static void destroyInstance() {
		Tracer.warn("destroyInstance:");
		c_ibisController = null;
		initialized = false;
	}

	public static String getIBISRootDirectory() {
		// The system property is read once and cached. Later changes to it are seen only through
		// setIBISRootDirectory or unsetIBISRootDirectory, which reset the cache.
		if (myIbisRootDirectory == null) {
			String ibisRootDirectory = System.getProperty(IBIS_ROOT_DIRECTORY);
			if (ibisRootDirectory == null) {
				// Everything built on the root directory (conf, log, data, temp, plugins) throws
				// this exception until the property is set.
				throw new IllegalStateException("System property " + IBIS_ROOT_DIRECTORY + " is not set.");
			} else {
				myIbisRootDirectory = ibisRootDirectory;
			}
		}
		return myIbisRootDirectory;
	}

	public static String getIBISRootDirectoryNormalized() {
		// Cached separately from the raw root; the setters reset it to null so that it is derived
		// again.
		if (myIbisRootDirectoryNormalized == null) {
			myIbisRootDirectoryNormalized = getIBISRootDirectory();
			if ((myIbisRootDirectoryNormalized != null) && (myIbisRootDirectoryNormalized.contains("\\"))) {
				// Backslashes become forward slashes, e.g. "C:\ibis\server" becomes
				// "C:/ibis/server".
				myIbisRootDirectoryNormalized = myIbisRootDirectoryNormalized.replace("\\", "/");
			}
		}
		return myIbisRootDirectoryNormalized;
	}

	public static void setIBISRootDirectory(String ibis_root_absolutePath) {
		System.setProperty(IBIS_ROOT_DIRECTORY, ibis_root_absolutePath);
		// The value is read back from the property, so the cache and the property agree.
		myIbisRootDirectory = System.getProperty(IBIS_ROOT_DIRECTORY);
		// Forces the normalized form to be derived again from the new root.
		myIbisRootDirectoryNormalized = null;
	}

	public static void unsetIBISRootDirectory() {
		System.clearProperty(IBIS_ROOT_DIRECTORY);
		myIbisRootDirectory = null;
		myIbisRootDirectoryNormalized = null;
	}

	public static String getIBISConfDirectory() {
		return getIBISRootDirectory() + File.separator + "conf";
	}

	public static String getIBISLogDirectory() {
		return getIBISRootDirectory() + File.separator + "log";
	}

	public static String getIBISPluginDirectory() {
		// The plugin directory is the "lib" next to the root's parent. For root "/opt/ibis/server"
		// the result is "/opt/ibis/server/../lib", which is not resolved.
		return getIBISRootDirectory() + File.separator + ".." + File.separator + "lib";
	}

	public static File getIBISDataDirectory() {
		return new File(getIBISRootDirectory(), "ibis_data");
	}

	public static String getIBISTempDirectory() {
		// The same path as getIBISDataDirectory plus "tmp", but built as a string with
		// File.separator.
		String path = getIBISRootDirectory() + File.separator + "ibis_data" + File.separator + "tmp";
		File checkDirs = new File(path);
		if (!checkDirs.exists()) {
			// Missing parent directories are created too. This is checked on every call.
			checkDirs.mkdirs();
		}
		return path;
	}

	/**
	 * The node configuration is set once. Setting null is always allowed, so it can be cleared,
	 * and a non-null value is accepted again after that. A second non-null value while one is set
	 * throws UnsupportedOperationException.
	 */
	public static synchronized void setNodeConfiguration(NodeConfiguration nodeConfig) {
		if (nodeConfiguration != null && nodeConfig != null) {
			throw new UnsupportedOperationException("NodeConfiguration already set");
		}
		nodeConfiguration = nodeConfig;
	}

	public static NodeConfiguration getNodeConfiguration() {
		return nodeConfiguration;
	}


	public static TmpFileFactory getTmpFileFactory() {
		return TmpFileFactorySingleton.getInstance();
	}

	/**
	 * Simple Singleton {@link TmpFileFactory}
	 */
	private static class TmpFileFactorySingleton {
		/**
		 * Lazy holder: the factory is built on the first getTmpFileFactory call, with the temp
		 * directory of that moment. The root directory must therefore be set before that call.
		 * Later calls to setIBISRootDirectory do not move an existing factory.
		 */
		private static final TmpFileFactory instance = new TmpFileFactory(new File(getIBISTempDirectory()), true);

		/**
		 * The one and only instance of the factory.
		 *
		 * @return an instance of the factory
		 */
		public static TmpFileFactory getInstance() {
			return instance;
		}

	}

	public void deleteProcess(String suParentUserName, String user,
			String workflowName, String processID, String moduleName,
			boolean onlyForOwner, long startTime, String node_name)
			throws VelnonexException {
		QueueManager.deleteProcess(suParentUserName,
        user, workflowName, processID, moduleName, onlyForOwner, startTime, node_name);
	}

	private String checkModuleDeactivation(String workflowName, String moduleName) {
		Tracer.log("checkModuleDeactivation: moduleName = " + moduleName);

		GlobalModuleData module = getInstance().getWorkflowEngine().getModuleData(moduleName);

		// Returns "input", "work" or "". An unknown module gives "".
		if (module != null) {
			// input-only connectors are reported as "input"; otherwise the workflow's
			// work directory is checked for files belonging to the module
			if (module.getIsInputConnector() && !module.getIsOutputConnector()) {
				return "input";
			} else {
				WorkflowData workflow = getInstance().getWorkflowEngine().getWorkflowData(workflowName);
				// For example, user directory "/u/alice" and workflow "Orders" give
				// "/u/alice/workflow/orders/work". The workflow name is lower-cased for the path.
				String dirName = workflow.getUserDirectory() + File.separator + "workflow" + File.separator + workflowName.toLowerCase() + File.separator
						 + "work";

				File dir = new File(dirName);
				if (dir.exists()) {
					String[] list = dir.list();
					for (String aList : list) {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("checkModuleDeactivation: fileName = " + aList);
						}
						// Module names are compared ignoring case. The first matching file ends
						// the search with "work".
						if (moduleName.equalsIgnoreCase(IBISFileHandler.getModuleNameFromFileName(aList))) {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("checkModuleDeactivation: return = work");
							}
							return "work";
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * Looks up the workflow data for the given workflow name and tag and post processes
	 * the workflow instance after the execution has finished.
	 * @param workflowName: the name of the executed workflow
	 * @param startModuleName: the module by which the workflow was executed. May be null.
	 * @param result: the result of the workflow execution
	 * @param tagName: the name of the tag of the workflow that was executed
	 * @param isAsynchronousProcess
	 * @throws VelnonexException
	 */
	public void postProcessWorkflow(String workflowName, String startModuleName, WorkflowExecutionResult result, String tagName, boolean isAsynchronousProcess)
			throws VelnonexException {
		if (Tracer.isDebugEnabled()) Tracer.debug("postProcessWorkflow(" + "workflowName=" + workflowName + ", startModuleName="
		+ startModuleName + ", tagName=" + tagName + ")");
		// During shutdown, finished workflows are not post processed.
		if (myShutdownFlag) {
			return;
		}

		WorkflowData workflowData = null;
		// A null tag or "head" (in any case) means the current version. Any other tag is looked up
		// first, and a tag with no data falls back to the current version below.
		if (tagName != null && !tagName.equalsIgnoreCase(TAG_NAME_HEAD)) {
			workflowData = getWorkflowEngine().getWorkflowDataForTag(workflowName, tagName);
		}
		if (workflowData == null) {
			// The current version is looked up by the lower-cased workflow name, while the tag
			// lookup above gets the name unchanged.
			workflowData = getWorkflowEngine().getWorkflowData(workflowName.toLowerCase());
		}
		// An unknown workflow is only logged as a warning; the caller gets no exception and no
		// post processing happens.
		if (workflowData == null) {
			Tracer.warn("postProcessWorkflow: workflow not found, return; workflowName=" + workflowName + ", tagName=" + tagName);
			return;
		}
		postProcessWorkflow(workflowData, startModuleName, result, tagName, isAsynchronousProcess, null);
	}

	/**
	 * called at the end of a workflow execution to handle any uncaught exceptions and logging
	 */
	public void postProcessWorkflow(WorkflowData workflowData, String startModuleName, WorkflowExecutionResult result, String tagName, boolean isAsynchronousProcess, IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
		//check if list of log results is empty
		LinkedList<LogData> logDataList = result.getLogDataList();
		// An empty log list ends processing before anything else, even for an error result.
		// Nothing is logged, recorded or thrown.
		if (logDataList.isEmpty()) {
			Tracer.debug("postProcessWorkflow: given logDataList is empty, return ...");
			return;
		}

		if (workflowData == null) {
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("postProcessWorkflow: given workflowData is null, return ...");
			}
			return;
		}

		// Only asynchronous runs are skipped on shutdown, so no rows or mails are produced for
		// them. Synchronous shutdown results go through the normal path.
		if (result instanceof ServerShutdownExecutionErrorResult && isAsynchronousProcess) {
			Tracer.debug("postProcessWorkflow: In case of hard server shutdown do nothing here - workflow execution may be resumed after restart or on another node");
			return;
		}

		Tracer.debug("postProcessWorkflow(workflowName=" + workflowData + ", startModuleName=" + startModuleName +
				", tagName=" + tagName + ", isAsynchronousProcess=" + isAsynchronousProcess +
				", workflowSystemProperties=" + workflowSystemProperties + ")");

		// In transient mode the system log is written only if transient monitoring of the system
		// log is switched on.
		boolean isSystemLogActive = !workflowData.getIsTransientMode() ||
				workflowData.getIsTransientModeMonitoringSystemLog();
		String originalWorkflowName = workflowData.getWorkflowName();
		boolean exThrown = (result instanceof WorkflowExecutionErrorResult);
		String processId = result.getProcessID();
		String globalProcessId = result.getGlobalProcessID();

		if(Tracer.isDebugEnabled()) {
			Tracer.debug("postProcessWorkflow: isSystemLogActive=" + isSystemLogActive + ", exThrown=" + exThrown +
					", logDataList.size()=" + logDataList.size() + ", processId=" + processId + ", globalProcessId=" + globalProcessId +
					", tagName=" + tagName);
		}

		//system log
		if (isSystemLogActive) {
			logMessageToSystemLog(logDataList, workflowData, startModuleName);
		}

		//fill error table
		try {
			// A null or non-numeric processId throws NumberFormatException, which is caught below.
			// The error table is then skipped, but mails and the rethrow still happen. Rows are
			// only written for error results whose first log entry has no error WFC stack flag.
			long processIdLong = Long.valueOf(processId);

			//in case of exception thrown: insert entry in error table
			if (exThrown && !hasErrorWFCStack(logDataList)) {
				int listCnt = 0;
				String workflowUser = workflowData.getUser();
				Object o = null;

				//insert error data
				Set<String> alreadyProcessedFiles = new HashSet<>();
				// Tracks bare file names so that each error file gets at most one row per call,
				// even if several entries point to it.
				for (listCnt = 0; listCnt < logDataList.size(); listCnt++) {
					o = logDataList.get(listCnt);
					if (o instanceof LogData) {
						LogData lD = (LogData) o;

						if (lD.getErrorSuppression() == false) {
							String errorModuleName = lD.getReceiverProtocol();
							String errorKeyFileName = lD.getErrorKeyFileName();

							if (Tracer.isDebugEnabled()) {
								Tracer.debug("postProcessWorkflow: " + listCnt + ".) LogData found: receiverProtocol=" +
										lD.getReceiverProtocol() + ", success=" + lD.getSuccess() + ", message=" + lD.getMessage());
								Tracer.debug("postProcessWorkflow: moduleName=" +
										errorModuleName + ", processIdLong=" + processIdLong + ", errorKeyFileName=" + errorKeyFileName);
							}

							long fileSize = lD.getInputFileSizeLong();
							long fileDate = lD.getTimeProcessEndLong();
							if (errorKeyFileName != null) {
								// Strips the directory part using only File.separator. On a system
								// where the separator is '/', "in/err/x.xml" becomes "x.xml". Two
								// paths with the same name therefore count as one file.
								String errorFileName = getFilenameFromErrorKey(errorKeyFileName);
								if (Tracer.isDebugEnabled()) {
									Tracer.debug("postProcessWorkflow: insertErrorDAO for processId=" +
											processIdLong + ", fileName=" + errorFileName);
								}

								// existError keeps a row already in the table from being inserted
								// again. The name is marked as processed in either case.
								if (!alreadyProcessedFiles.contains(errorFileName)) {
									if (!getInstance().getLoggerInstance().logsDAO.existError(globalProcessId, processIdLong, originalWorkflowName,
											errorModuleName, fileDate, errorFileName, fileSize, workflowUser)) {
										getInstance().getLoggerInstance().logsDAO.insertError(globalProcessId, processIdLong, originalWorkflowName,
												errorModuleName, tagName, fileDate, errorFileName, fileSize, workflowUser, lD.getUserDefinedForQueue());
									}
									alreadyProcessedFiles.add(errorFileName);
								} else if(Tracer.isDebugEnabled()) {
									Tracer.debug("postProcessWorkflow: errorFileName already processed");
								}
							} else {
								//without error file, an error entry is only written during server shutdown
								if (myShutdownFlag) {
									// The row is written with an empty file name, since there is
									// no error file.
									getInstance().getLoggerInstance().logsDAO.insertError(globalProcessId, processIdLong, originalWorkflowName,
											errorModuleName, tagName, fileDate, "", fileSize, workflowUser, lD.getUserDefinedForQueue());
								}
								if (Tracer.isDebugEnabled()) {
									Tracer.debug("postProcessWorkflow: errorKeyFileName == null");
								}
							}
						} else {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("postProcessWorkflow: errorSuppression active ...");
							}
						}
					} //end of getting LogData objects
				}  //end of for-loop over all data results
			}
		} catch (Exception ex) {
			// Any failure while writing rows is only traced, so that the mail and rethrow logic
			// below still runs.
			Tracer.error("postProcessWorkflow: exception during DAO error insert/delete ignored", ex);
		}

		// During shutdown no mails are sent and no exception is thrown.
		if (exThrown && !myShutdownFlag) {
			//exception was thrown
			boolean sendErrorMessage = true;
			boolean throwException = false;
			// Read before the error-key check so that check can clear it. For the listed keys, an
			// error WFC stack alone no longer causes a throw.
			boolean throwErrorWFCStackFound = hasErrorWFCStack(logDataList);
			// The cast holds because exThrown is true only for WorkflowExecutionErrorResult.
			VelnonexException tmpException = ((WorkflowExecutionErrorResult) result).getException();

			//for these error keys no email is sent and an error WFC stack does not cause a throw
			if ((tmpException != null) && (tmpException.getErrorKey().contains("WrongWFConfigurationMMInput") ||
					tmpException.getErrorKey().contains("WrongWFConfigurationMMInputRetry") ||
					tmpException.getErrorKey().contains("MissingOutputForSCWFTestStart") ||
					tmpException.getErrorKey().contains("WFProcessingCancelled"))) {
				if(Tracer.isDebugEnabled()) {
					Tracer.debug("postProcessWorkflow: ignore WrongWFConfigurationMMInput/Retry ... WFProcessingCancelled");
				}
				sendErrorMessage = false;
				throwErrorWFCStackFound = false;
			}

			// With an error WFC stack flagged on the first entry, no mails are sent here. Throwing
			// then depends only on throwErrorWFCStackFound.
			if (!hasErrorWFCStack(logDataList)) {
				LogData lD = null;
				for (int listCnt = 0; listCnt < logDataList.size(); listCnt++) {
					Object o = logDataList.get(listCnt);
					if (o instanceof LogData) {
						lD = (LogData) o;
						if(Tracer.isDebugEnabled()) {
							lD.debugLogData();
						}
						// Every failed, unsuppressed entry sets throwException, whether or not a
						// mail goes out.
						if (!lD.getSuccessBoolean() && lD.getErrorSuppression() == false) {
							//send message to root user, workflow user and workflow error email, or store it for aggregated mails
							if (ServerConfiguration.getMailMessagingIsActive() && sendErrorMessage) {
								// If mail messaging is off, or the error key is one of the ignored
								// ones, the entry falls through to the aggregated store when
								// aggregation is active.
								sendEmailToRootAndWorkflowOwner(workflowData, processId, lD, ServerConfiguration.getProperty(ServerConfiguration.SMTPPropertiesDefault), workflowSystemProperties);
							} else if (ServerConfiguration.getAggregateMailMessagingIsActive()) {
								insertWorkflowErrorData(workflowData, lD, ((WorkflowExecutionErrorResult) result).getException().getErrorKey(), workflowSystemProperties, processId);
							}
							throwException = true;
						}
					} else {
						if(Tracer.isDebugEnabled()) {
							Tracer.debug("postProcessWorkflow: errorData not instanceof LogData ...");
						}
					}
				}
			}

			//throw exception if no test was started on workflow or module
			if (workflowData.getStartPoints().isEmpty() && (throwException || throwErrorWFCStackFound)) {
				if(Tracer.isDebugEnabled()) {
					Tracer.debug("postProcessWorkflow: throw exception");
				}
				// Rethrows the original execution exception. Workflows with start points (test
				// runs) return normally instead.
				throw tmpException;
			}
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("postProcessWorkflow: throw no exception in testMode or if error suppression is active");
			}
		}

		if(Tracer.isDebugEnabled()) {
			Tracer.debug("postProcessWorkflow: normal return without exception");
		}
	}

	private void logMessageToSystemLog(LinkedList<LogData> logDataList, WorkflowData workflowData, String startModuleName) {
		if (logDataList.isEmpty()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("logMessageToSystemLog: logDataList is empty");
			}
			return;
		}
		// A flagged error WFC stack occupies the first entry, which is left out of the system log.
		int startingListEntry = 0;
		if (hasErrorWFCStack(logDataList)) {
			startingListEntry = 1;
		}

		LinkedList<LogData> finalLogDataList = new LinkedList<>();
		for (int i = startingListEntry; i < logDataList.size(); i++) {
			finalLogDataList.add(logDataList.get(i));
		}

		// The sender email is taken from the first entry of the full list, even when that entry
		// was skipped above.
		String email = logDataList.getFirst().getSenderEmail();
		getInstance().getLoggerInstance().logMessage(email, finalLogDataList, workflowData, startModuleName);
	}

	private boolean hasErrorWFCStack(LinkedList<LogData> list) {
		if (list.isEmpty()) {
			return false;
		}
		LogData firstEntry = list.getFirst();
		if (Tracer.isDebugEnabled()) {
			firstEntry.debugLogData();
		}
		return firstEntry.getErrorWFCStackFound();
	}

	private String getFilenameFromErrorKey(String errorKeyFilePath) {
		String errorFileName;
		int index = errorKeyFilePath.lastIndexOf(File.separator);
		if (index != -1) {
			errorFileName = errorKeyFilePath.substring(index + 1, errorKeyFilePath.length());
		} else {
			errorFileName = errorKeyFilePath;
		}
		return errorFileName;
	}

	public boolean logSystemProblemAndSendMessageToRootAndWorkflowOwner(String user, Throwable ex, String workflowName,
																		WorkflowData workflowData, String inputModuleName, WorkflowModuleData moduleData, String processId) {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("logSystemProblemAndSendMessageToRootAndWorkflowOwner(...)");
		}

		String logProcessId;
		// A null or empty processId is logged and mailed as "0".
		if(!(processId == null || processId.equals(""))) {
			logProcessId = processId;
		} else {
			logProcessId = "0";
		}

		boolean systemProblemLogged = getLoggerInstance().logSystemProblem(user, logProcessId, workflowData, inputModuleName, ex);

		if (systemProblemLogged) {
			// Mail goes out only if logSystemProblem reported success. moduleData must not be null
			// here.
			sendMessageToRootAndWorkflowOwner(workflowData, workflowName, logProcessId, moduleData.getModuleNameAndId(),
					IBISUtilsHandler.getCurrentDateAsStringPlusSeconds(), IBISLogging.getErrorStringFromException(ex),
					ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault));
		}

		return systemProblemLogged;
	}

	/**
	 * Adds nothing if the root user is unknown or has no email. Callers add root first to an empty
	 * list, so no duplicate check is needed.
	 */
	private static void addRootUserToEmailList(Vector<String> receiverEmailList) {
		IBISUserEntity rEntity = IBISUserEngine.getInstance().getUser("root");
		if(rEntity != null) {
			String rootUserEmail = rEntity.getEmail();
			if (rootUserEmail != null && !rootUserEmail.equals("")) {
				receiverEmailList.add(rootUserEmail);
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("addRootUserToEmailList: add " + rootUserEmail + " to receiverEmailList");
				}
			}
		}
	}

	/**
	 * The owner is looked up as a user first, then as a group. An email already in the list is not
	 * added again. A null workflowData adds nothing.
	 */
	private static void addWorkflowUserToEmailList(Vector<String> receiverEmailList, WorkflowData workflowData) {
		if (workflowData != null) {
			String workflowUser = workflowData.getUser();
			IBISUserEntity uEntity;
			if (IBISUserEngine.getInstance().isUser(workflowUser)) {
				uEntity = IBISUserEngine.getInstance().getUser(workflowUser);
			} else {
				uEntity = IBISUserEngine.getInstance().getUserGroup(workflowUser);
			}
			if (uEntity != null) {
				String workflowUserEmail = uEntity.getEmail();
				if (workflowUserEmail != null && !workflowUserEmail.equals("") &&
						!receiverEmailList.contains(workflowUserEmail)) {
					receiverEmailList.add(workflowUserEmail);
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("addWorkflowUserToEmailList: add " + workflowUserEmail + " to receiverEmailList");
					}
				}
			}
		} else if(Tracer.isDebugEnabled()) {
			Tracer.debug("addWorkflowUserToEmailList: workflowData==null");
		}
	}

	/**
	 * send messages to the users of all crashed workflows and to the root user
	 */
	public static void sendMessageForServerCrash(Hashtable<String, String> crashedWorkflowNames, String workflowName,
												 String processId, String moduleNameAndId, String errorTimeDate, String errorMessage) {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("sendMessageForServerCrash(...)");
		}
		// The root user is mailed only if MonitoringEmailRootUser is present and true.
		// smtpProperty may still be null when passed to sendMessage.
		MapProperty smtpProperty = ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault);
		Vector<String> receiverEmailList = new Vector<String>();

		//root user
		if ((smtpProperty != null) && (smtpProperty.get("MonitoringEmailRootUser") != null)) {
			if (((BooleanProperty)smtpProperty.get("MonitoringEmailRootUser")).getBoolean()) {
				addRootUserToEmailList(receiverEmailList);
			}
		}

		//all workflow users
		Enumeration<String> workflowNameKeys = crashedWorkflowNames.keys();
		String tmpWorkflowName;
		// Only the keys are used. Hashtable enumeration order is unspecified, so the receiver
		// order can vary between calls.
		while (workflowNameKeys.hasMoreElements()) {
			tmpWorkflowName = workflowNameKeys.nextElement();
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("sendMessageForServerCrash:tmpWorkflowName=" + tmpWorkflowName);
			}
			WorkflowData tmpWorkflowData = getInstance().getWorkflowEngine().getWorkflowData(tmpWorkflowName);
			addWorkflowUserToEmailList(receiverEmailList, tmpWorkflowData);
		}

		sendMessage(workflowName, processId, moduleNameAndId, receiverEmailList, errorTimeDate, errorMessage, smtpProperty, null);
	}

	/** 
	 * Hands an error record built from the received parameters to the WorkFlowErrorDataObserver,
	 * used for aggregated error notification mails.
	 * @param workflowData
	 * @param logData
	 * @param errorKey
	 */
	private void insertWorkflowErrorData(WorkflowData workflowData, LogData logData, String errorKey, IBISPropertyHandler workflowSystemProperties, String processId) {
		// A fresh observer is created for each record.
		WorkFlowErrorDataObserver workFlowErrorDataObserver = new WorkFlowErrorDataObserver();
		// the id of the new record is passed as 0
		WorkflowErrorData workflowErrorData = new WorkflowErrorData(0L, ServerConfiguration.getServerName(), ServerConfiguration.getServerID(),
				System.currentTimeMillis(), workflowData.getWorkflowNameObject().getName(), logData.getReceiverProtocol(),
				errorKey, logData.getMessage(), getErrorMailBody(logData.getTimeProcessEnd(), workflowSystemProperties), processId);
		workFlowErrorDataObserver.insertWorkflowErrorData(workflowErrorData);
	}

	/**
	 * Builds the error mail body from ErrorWorkFlowEmailContent, with ServerID and CurrentTime
	 * (taken from timeProcessEnd) set in the workflow system properties.
	 * Returns an empty string if there are no workflow system properties or no content.
	 * @param timeProcessEnd
	 */
	private String getErrorMailBody(String timeProcessEnd, IBISPropertyHandler workflowSystemProperties) {
		// When workflowSystemProperties is given, this property must not be null, since it is
		// dereferenced below.
		MapProperty smtpProperty = ServerConfiguration.getProperty(ServerConfiguration.SMTPPropertiesDefault);
		Optional<IBISPropertyHandler> wfSystemProperties = Optional.ofNullable(workflowSystemProperties);
		if (wfSystemProperties.isPresent()) {
			IBISPropertyHandler wfPropertyHandler = wfSystemProperties.get();
			// These values are written into the caller's handler and remain set after this method
			// returns.
			wfPropertyHandler.setProperty("ServerID", ServerConfiguration.getServerID());
			wfPropertyHandler.setProperty("CurrentTime", getETimeDate(timeProcessEnd));
			if (null != smtpProperty.get("ErrorWorkFlowEmailContent")) {
				return ((PlaceHolderProperty) smtpProperty.get("ErrorWorkFlowEmailContent")).getReplacedValue(wfPropertyHandler);
			}
		}
		return "";
	}

	/**
	 * Takes the text after the last "_" as epoch milliseconds. For example, "run_1000" gives the
	 * date one second after the epoch. A non-numeric suffix throws NumberFormatException. An unset
	 * value or one with no "_" gives null.
	 */
	private String getETimeDate(String timeProcessEnd){
		if (StringUtil.isSet(timeProcessEnd)) {
			int index = timeProcessEnd.lastIndexOf("_");
			if (-1 != index) {
				Date errorDate = new Date(Long.parseLong(timeProcessEnd.substring(index + 1)));
				return TimestampValidatorUtil.getDateFormatted(errorDate);
			}
		}
		return null;
	}

	private void sendEmailToRootAndWorkflowOwner(WorkflowData workflowData, String processId, LogData logData, MapProperty smtpProperty, IBISPropertyHandler workflowSystemProperties) {
		Tracer.debug("sendMessageToRootAndWorkflowOwner(...)");
		if (!workflowData.getIsEmailDisabled()) {
			sendMessage(workflowData.getWorkflowNameObject().getName(),processId , logData.getReceiverProtocol(),
					getReceiverEmailList(smtpProperty, workflowData), logData.getTimeProcessEnd(), logData.getMessage(), smtpProperty,  workflowSystemProperties);
		}
		else {
			Tracer.debug("sendMessageToRootAndWorkflowOwner: email messaging for WF disabled, nothing to do");
		}
	}

	public void sendMessageToRootAndWorkflowOwner(WorkflowData workflowData, String workflowName,
												  String processId, String moduleNameAndId, String errorTimeDate, String errorMessage, MapProperty smtpProperty) {
		Tracer.debug("sendMessageToRootAndWorkflowOwner(...)");
		if (workflowData.getIsEmailDisabled()) {
			Tracer.debug("sendMessageToRootAndWorkflowOwner: email messaging for WF disabled, nothing to do");
		} else {
			sendMessage(workflowName,processId , moduleNameAndId,
					getReceiverEmailList(smtpProperty, workflowData), errorTimeDate, errorMessage, smtpProperty, workflowData.getWFPropertyHandler());
		}
	}

	private Vector<String> getReceiverEmailList(MapProperty smtpProperty, WorkflowData workflowData) {
		//root user
		Vector<String> receiverEmailList = new Vector<>();
		// The property named "SMTPProperties" uses ErrorEmailRootUser. Any other name, such as the
		// monitoring properties, uses MonitoringEmailRootUser. A value that is not a
		// BooleanProperty leaves root out.
		if ("SMTPProperties".equals(smtpProperty.getName())) {
			if (smtpProperty.get("ErrorEmailRootUser") != null) {
				if (smtpProperty.get("ErrorEmailRootUser") instanceof BooleanProperty errorEmailRoot && errorEmailRoot.getBoolean()) {
					addRootUserToEmailList(receiverEmailList);
				}
			}
		} else {
			if (smtpProperty.get("MonitoringEmailRootUser") != null) {
				if (smtpProperty.get("MonitoringEmailRootUser") instanceof BooleanProperty monitoringEmailRoot && monitoringEmailRoot.getBoolean()) {
					addRootUserToEmailList(receiverEmailList);
				}
			}
		}

		//workflow user
		addWorkflowUserToEmailList(receiverEmailList, workflowData);

		//error email
		String errorEmail = workflowData.getEmail();
		// Splits on commas without trimming. "a@x,b@y" gives "a@x" and "b@y", while "a@x, b@y"
		// keeps the leading space on " b@y". workflowData must not be null here.
		if (errorEmail != null && !errorEmail.equals("")) {
			Tracer.debug("sendMessageToRootAndWorkflowOwner: errorEmail=" + errorEmail);
			try {
				int index = errorEmail.indexOf(",");
				if (index != -1) {
					//comma was found, multiple receivers
					receiverEmailList.add(errorEmail.substring(0, index));
					int lastIndex = index;
					while (index != -1) {
						index = errorEmail.indexOf(",", lastIndex + 1);
						if (index != -1) {
							receiverEmailList.add(errorEmail.substring(lastIndex + 1, index));
							lastIndex = index;
						} else {
							receiverEmailList.add(errorEmail.substring(lastIndex + 1, errorEmail.length()));
						}
					}
				} else {
					//no comma was found, single receiver
					receiverEmailList.add(errorEmail);
				}
			} catch (Exception ex) {
				Tracer.error("sendMessageToRootAndWorkflowOwner: ignore error during parsing errorEmail", ex);
			}
		}
		// Removes duplicates across root, owner and error addresses. The HashSet does not keep the
		// original order.
		return new Vector<String>(new HashSet<String>(receiverEmailList));
	}

	/**
	 * Sends an e-mail about a link change in a diagram.
	 * @param diagramName
	 * @param changedDiagramName
	 * @param diagramType
	 * @param objectName
	 * @param user
	 * @param reason
	 * @param time
	 * @param responsibleEmail
	 */
	public static void sendMessageLinkChange(WorkflowName diagramName, WorkflowName changedDiagramName, String diagramType, String objectName, String user, String reason, String time, String responsibleEmail) {
		// Unlike sendMessage, this sends synchronously on the calling thread, to the single
		// address responsibleEmail.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("sendMessageLinkChange(...)");
		}

		// create email
		final String subjectText = "velnonex-IS <" + ServerConfiguration.getServerName() + ">: Link change in diagram \"" + changedDiagramName.getName() + "\"";

		// The reason is looked up as "LinkChanges.Reason." + reason. diagramType is used directly
		// as a language key.
		final String messageText = "Server:        " +
				ServerConfiguration.getServerName() + "\n" +
				"Server-ID:     " +
				ServerConfiguration.getServerID() + "\n\n" +
				"Reason:        " +
				IBISUtilsHandler.getLangString("LinkChanges.Reason." + reason) + "\n" +
				"Diagram-Name:  " +
				diagramName.getName() + "\n" +
				"Diagram-Type:  " +
				IBISUtilsHandler.getLangString(diagramType) + "\n" +
				"Object-Name:   " +
				objectName + "\n" +
				"User:          " +
				user + "\n" +
				"Date:          " +
				time;

		final String protocolType = "email";

		final Vector<String> receiverEmailList = new Vector<String>();
		receiverEmailList.add(responsibleEmail);

		// send email
		IBISMsgInterfaceHandler.sendMessage(IBISUserEngine.getInstance().getAdminUserEmailAddress(),
											"root",
											protocolType,
											receiverEmailList,
											subjectText,
											messageText,
											ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault));
	}//sendMessageLinkChange

	/**
	 * Send a message to inform about the error situation
	 * @param workflowName
	 * @param processId
	 * @param moduleNameAndId
	 * @param receiverEmailList
	 * @param errorTimeDate
	 * @param errorMessage
	 * @param smtpProperty
	 * @param workflowSystemProperties
	 */
	public static void sendMessage(final String workflowName, final String processId, final String moduleNameAndId, final Vector<String> receiverEmailList, final String errorTimeDate, final String errorMessage, final MapProperty smtpProperty, final IBISPropertyHandler workflowSystemProperties) {

		Tracer.debug("sendMessage(...)");

		// start a new thread to send the email
		new Thread() {

			@Override
			public void run() {

				try {
					String eTimeDate = errorTimeDate;

					// The text after the last "_" is read as epoch milliseconds and reformatted,
					// e.g. "x_1700000000000" becomes a formatted date. If there is no "_", the
					// string is used unchanged. A non-numeric suffix throws NumberFormatException,
					// which the IllegalArgumentException handler logs, and no mail is sent.
					final int index = eTimeDate.lastIndexOf("_");
					if (index != -1) {
						final Date errorDate = new Date(Long.valueOf(eTimeDate.substring(index + 1, eTimeDate.length())).longValue());
						eTimeDate = TimestampValidatorUtil.getDateFormatted(errorDate);
					}

					final String serverName = ServerConfiguration.getServerName();

					final String subjectText = "velnonex-IS <" + serverName + ">: Error in Workflow \"" + workflowName + "\" [" + eTimeDate + "]";

					final String protocolType = "email";

					final String messageText = "Server:      " + serverName + "\n" + "Server-ID:   " + ServerConfiguration.getServerID() + "\n" + "Date:        " + eTimeDate + "\n" + "Workflow:    " + workflowName + "\n" + "Process-ID:  " + processId + "\n" + "Module:      " + moduleNameAndId + "\n" + "Error:       " + errorMessage;

					String emailTitle = "";
					String emailContent = "";

					final Optional<IBISPropertyHandler> workflowSystemPropertiesHolder = Optional.ofNullable(workflowSystemProperties);
					if(workflowSystemPropertiesHolder.isPresent()) {
						final IBISPropertyHandler workflowSystemPropertiesInternal = workflowSystemPropertiesHolder.get();

						// These two values are written into the caller's property handler, so the
						// title and content placeholders can refer to ServerID and CurrentTime.
						workflowSystemPropertiesInternal.setProperty("ServerID", ServerConfiguration.getServerID());
						workflowSystemPropertiesInternal.setProperty("CurrentTime", eTimeDate);
						
						// smtpProperty must be non-null here, and these entries must be
						// PlaceHolderProperty. Otherwise the general catch logs the error and
						// nothing is sent.
						if(smtpProperty.get("ErrorWorkFlowEmailTitle") != null) {
							emailTitle = ((PlaceHolderProperty) smtpProperty.get("ErrorWorkFlowEmailTitle")).getReplacedValue(workflowSystemPropertiesInternal);
						}
						if(smtpProperty.get("ErrorWorkFlowEmailContent") != null) {
							emailContent = ((PlaceHolderProperty) smtpProperty.get("ErrorWorkFlowEmailContent")).getReplacedValue(workflowSystemPropertiesInternal);
						}
					}

					// send email
					IBISMsgInterfaceHandler.sendMessage(IBISUserEngine.getInstance().getAdminUserEmailAddress(),
														"root",
														protocolType,
														receiverEmailList,
														StringUtil.isSet(emailTitle) ? emailTitle : subjectText,
														StringUtil.isSet(emailContent) ? emailContent : messageText,
														smtpProperty);
				}
				catch (IllegalArgumentException e) {
					Tracer.error("Cannot sent the email message.", e);
				}
				catch (Exception t) {
					Tracer.error("run: error in sendMessage thread: ", t);
				}
			}//run
		}.start();
	}//sendMessage

	public WorkflowExecutionResult executeWorkflow(boolean ignoreFirstModule, InputStream[] inputMessageStream, OutputStream outputMessageStream, OutputStream outputMessageStream2, String messageFileName, String email, String workflowName, WorkflowModuleData inputModuleData, String processId, boolean isInModuleTimeout, boolean isSynchronCall, IBISPropertyHandler workflowSystemProperties, boolean testWorkflowMode,
																																																																																														   String timeoutKey, ProcessingData d) {
		// Calls from here never carry a scheduler input directory. The starting exception comes
		// from d, so d must not be null.
		final String inputFileDirNameFromScheduler = null;
		Throwable parmErrorException = d.getExceptionToStartWith();

		return ServerComponentRegistry.getInstance().getIBISCore().executeWorkflow(ignoreFirstModule, inputMessageStream, outputMessageStream, outputMessageStream2, messageFileName, email, workflowName, inputModuleData, processId, isInModuleTimeout, isSynchronCall, workflowSystemProperties, testWorkflowMode, timeoutKey, inputFileDirNameFromScheduler, d,  parmErrorException);
	}//executeWorkflow

	public WorkflowExecutionResult processModuleTimeout(WorkflowData workflowData, WorkflowModuleData inputModuleData, String processId, String globalProcessId, InputStream[] inputMessageStream, IBISPropertyHandler workflowSystemProperties, String timeoutKey,
						ProcessingData d) {
		final WorkflowExecutionResult result = new WorkflowExecutionResult(processId,globalProcessId);

		// If either the module or the workflow is missing, the result holds only the two ids and
		// no workflow is run.
		if (inputModuleData == null) {

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("processModuleTimeout --> inputModuleData == null, return ...");
			}

			return result;
		}//if

		if (workflowData == null) {

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("processModuleTimeout --> workflowData == null, return ...");
			}

			return result;
		}//if

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processModuleTimeout(workflowName=" + workflowData.getWorkflowName() + ", moduleNameAndId=" + inputModuleData.getModuleNameAndId() + ", processId=" + processId + ", timeoutKey=" +
						 timeoutKey + ")");
		}

		// A timeout run has no output streams and an empty file name. It is marked as an in-module
		// timeout and runs asynchronously. The workflow user is passed in the email position.
		return executeWorkflow(false, inputMessageStream, null, null, "", workflowData.getUser(), workflowData.getWorkflowName(), inputModuleData, processId, true, false, workflowSystemProperties, false, timeoutKey,
							   d);
	}//processModuleTimeout

	/**
	 * add a module time out
	 * @param workflowName
	 * @param moduleName
	 * @param moduleId
	 * @param processId
	 * @param timeout
	 * @param globalProcessId
	 * @param timeoutKey
	 */
	public void addModuleTimeout(final String workflowName, final String moduleName, final String moduleId, final String processId, final long timeout, final String globalProcessId,
								 final String timeoutKey, final boolean createTransientTask, final String tagName) {
		// Fixed-timeout variant: the handler is null, so the timeout value is used.
		addModuleTimeout(workflowName, moduleName, moduleId, processId, timeout, null,
						 globalProcessId,
						 timeoutKey, createTransientTask, tagName);
	}

	/**
	 * add a module time out
	 * @param workflowName
	 * @param moduleName
	 * @param moduleId
	 * @param processId
	 * @param modulePropertyHandler
	 * @param globalProcessId
	 * @param timeoutKey
	 */
	public void addModuleTimeout(final String workflowName, final String moduleName, final String moduleId, final String processId,
								 final IBISPropertyHandler modulePropertyHandler, final String globalProcessId,
								 final String timeoutKey, final boolean createTransientTask, final String tagName) {
		// Handler variant: the timeout is 0L, and the handler takes precedence in the shared
		// method.
		addModuleTimeout(workflowName, moduleName, moduleId, processId, 0L, modulePropertyHandler,
						 globalProcessId,
						 timeoutKey, createTransientTask, tagName);
	}

	/**
	 * add a module time out
	 * @param workflowName
	 * @param moduleName
	 * @param moduleId
	 * @param processId
	 * @param timeout
	 * @param modulePropertyHandler
	 * @param globalProcessId
	 * @param timeoutKey
	 */
	private void addModuleTimeout(final String workflowName, final String moduleName, final String moduleId, final String processId,
								  final long timeout, final IBISPropertyHandler modulePropertyHandler, final String globalProcessId,
								  final String timeoutKey, final boolean createTransientTask, final String tagName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addModuleTimeout(workflowName=" + workflowName + ", moduleName=" + moduleName + ", moduleId=" + moduleId + ", processId=" + processId + ", timeout=" + timeout +
						 ", globalProcessId=" + globalProcessId + ", timeoutKey=" + timeoutKey + ", tagName="+tagName+")");
		}

		WorkflowData workflowData = null;
		// A tag other than "head" (compared case-insensitively) selects the tagged workflow
		// version. If that version is not found, the head version is used.
		if (tagName != null && !tagName.equalsIgnoreCase("head")){
			workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowDataForTag(workflowName, tagName);
		}

		if (workflowData == null){
			workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
		}
		// A missing workflow or module only logs a warning, and no timeout is scheduled.
		if (workflowData != null) {
			final WorkflowModuleData moduleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflow(workflowData, moduleName, moduleId);

			if (moduleData != null) {
				// A non-null modulePropertyHandler wins over the timeout value.
				if (modulePropertyHandler != null) {
					IBISController.getInstance().getCronJobInstance().startTimeOut(workflowData, moduleData, processId, modulePropertyHandler, globalProcessId,
																				  timeoutKey, createTransientTask, tagName);
				}//if
				else {
					IBISController.getInstance().getCronJobInstance().startTimeOut(workflowData, moduleData, processId, timeout, globalProcessId,
																				  timeoutKey, createTransientTask, tagName);
				}//else
			}//if
			else {
				Tracer.warnf("addModuleTimeout: moduleData == null; workflowName=%s, moduleName=%s", workflowName, moduleName);
			}//else
		}//if
		else {
			Tracer.warnf("addModuleTimeout: workflowData == null; workflowName=%s", workflowName);
		}//else
	}//addModuleTimeout

	/**
	 * remove a module time out
	 * @param moduleName
	 * @param moduleId
	 * @param processId
	 * @param timeoutKey
	 */
	public void removeModuleTimeout(final String moduleName, final String moduleId, final String processId,
									final String timeoutKey) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeModuleTimeout(...)");
		}

		IBISController.getInstance().getCronJobInstance().stopTimeOut(moduleName, moduleId, processId, timeoutKey);
	}//removeModuleTimeout

	/**
	 * @param pathToIbisRoot
	 * @return true if the lock on the velnonex-IS lock file could be acquired
	 */
	public static boolean acquireISLock(String pathToIbisRoot) {
		FileLock lock = null;
		try {
			// The lock file is <root>/ibis_data/velnonex.lock.
			RandomAccessFile f = new RandomAccessFile(pathToIbisRoot + File.separator + "ibis_data" + File.separator + "velnonex.lock", "rw");

			// try to get an exclusive file lock, returns null if an overlapping lock is held by another program
			// If the lock is already held by this program, an OverlappingFileLockException is thrown
			lock = f.getChannel().tryLock();
			if (lock == null) {
				Tracer.debug("acquireISLock - already locked by another program");
				return false;
			}
			Tracer.debug("acquireISLock - new lock");
			return true;
		}
		catch (Exception ex) {
			Tracer.debug("acquireISLock - already locked by this program");
			return false;
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------
	// "High Level Method" ----------------------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------------------------------------
	private void initialize() {

		final String ibisRootDirectory = IBISController.getIBISRootDirectory();

		// The returned lock state is not checked here, and initialization continues either way.
		acquireISLock(ibisRootDirectory);

		Tracer.debug("initialize ---> ibisRootDirectory = " + ibisRootDirectory);

		// set up the server component registry
		this.registry = ServerComponentRegistry.getInstance();

		registry.setSystemScheduler(new IBISScheduler());

		// initializing ClassPathManager - needed for plugins
		registry.getClassPathManager();

		Tracer.debug("myServerVersion=" + myServerVersion + ", myEncoding=" + ServerConfiguration.getServerEncoding());

		try {
			Tracer.log("myServerRunTimeMode=" + getLicenseReader().isRuntimeLicense());

			// The scheduler thread count is capped at the licensed thread count. If the license
			// cannot be read, the error is logged and the configured count stays as it is.
			if (ServerConfiguration.getSchedulerThreadsCount() > getLicenseReader().getThreadCount()) {
				ServerConfiguration.setSchedulerThreadsCount(getLicenseReader().getThreadCount());
			}//if

			Tracer.log("mySchedulerThreadsCount = " + ServerConfiguration.getSchedulerThreadsCount());
		}
		catch (Exception ex) {
			Tracer.log(ex);
		}//catch

		// register velnonex-URL Stream Handlers
		registerVelnonexURLHandlers();

		registry.setIBISCore(new IBISCore(ibisRootDirectory, this));

		registry.setFileManager(new IBISFileManager(this));


		requestDispatcher = new RequestDispatcher(DefaultRequestHandlersFactory.createDefaultRequestHandlers());

		// reinitializeEngines() calls initialize() again, so the build branch and time are read
		// and printed only once per JVM.
		if (IBISController.myLastStartTime.longValue() == 0) {
			// set correct Time and Date ONLY for the FIRST (java application) start
			IBISController.myLastStartTime = Long.valueOf(System.currentTimeMillis());
			initServerBuildBranchAndTime();
		}//if

		Tracer.log("Initialize finished");

	}//initialize

	/**
	 * 	init the server build branch and build time stamp and write it to syso and to logger.
	 */
	private void initServerBuildBranchAndTime() {
		// get current server build branch
		IBISController.myServerBuildBranch = IBISUtilsHandler.getLangString("BuildBranch");
		// A single space from the language lookup means no value was set.
		if (IBISController.myServerBuildBranch.equals(" ")) {
			IBISController.myServerBuildBranch = "Head";
		}//if

		IBISController.myServerBuildTime = IBISUtilsHandler.getLangString("BuildTimeStamp");
		if (IBISController.myServerBuildTime.equals(" ")) {
			IBISController.myServerBuildTime = "N.D.";
		}//if

		System.out.println("Build branch:     " + IBISController.myServerBuildBranch);
		System.out.println("Build time stamp: " + IBISController.myServerBuildTime);

		// write to logger
		Tracer.log("Build branch:     " + IBISController.myServerBuildBranch);
		Tracer.log("Build time stamp: " + IBISController.myServerBuildTime);
	}//initServerBuildBranchAndTime

	private void registerVelnonexURLHandlers() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("registering URL Handlers...");
		}//if

		// register "inubitrepository" URL Stream Handler
		Handler.setRepositoryURLHandler(ServerSideRepositoryURLHandler.getInstance());
		com.velnonex.ibis.protocols.inubitmodule.Handler.setModuleURLHandler(ServerSideModuleURLHandler.getInstance());

		// add handlers
		String handlerPkgs = System.getProperty("java.protocol.handler.pkgs");
		if (handlerPkgs == null) {
			handlerPkgs = "";
		}//if
		else if (!handlerPkgs.isEmpty()) {
			handlerPkgs += "|";
		}//else
		handlerPkgs += "com.velnonex.ibis.protocols";
		System.setProperty("java.protocol.handler.pkgs", handlerPkgs);
	}//registerVelnonexURLHandlers

	public static String generateNewProcessId() throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("generateNewProcessId:");
		}

		// Process ids come from the configuration data facade, not from MY_ID_TABLES.
		return Long.toString(ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNextProcessId());
	}//generateNewProcessId

	/**
	 * generate a new id and store it to the controller configuration file
	 * @param tagXMLName
	 * @return the generate id
	 * @throws VelnonexException
	 */
	private static String generateNewId(final String tagXMLName) throws VelnonexException {
		long lastId;
		String idString = "0";

		synchronized (MY_ID_TABLES) {
			try {
				// get the last used id
				String lastIdString = MY_ID_TABLES.get(tagXMLName);

				// Only "UserIdCounter" is seeded from the server configuration on first use. Any
				// other name, such as "WorkflowIdCounter", starts at "0", so its first id in each
				// JVM is "1".
				if (lastIdString == null) {
					if (tagXMLName.equalsIgnoreCase("UserIdCounter")) {
						lastIdString = String.valueOf(ServerConfiguration.getUserIdCounter());
					}//if

					if (lastIdString != null) {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("generateNewId: read xmlValue=" + lastIdString + " for tagXMLName=" + tagXMLName);
						}
					}
					else {
						lastIdString = "0";
					}
				}

				// An unparsable stored value is logged and treated as 0, so the next id becomes
				// "1". For example, a stored "41" yields "42".
				try {
					lastId = Long.parseLong(lastIdString);
				}
				catch (final Exception ex) {
					Tracer.error("Invalid number format ...", ex);
					lastId = 0;
				}//catch

				// increment by 1
				lastId++;

				// check overflow
				if (lastId == Long.MAX_VALUE) {
					lastId = 1;
				}

				idString = String.valueOf(lastId);

				// store the new max id in the configuration file
				MY_ID_TABLES.put(tagXMLName, idString);
				IBISLogging.updateCounterInConfigFile(tagXMLName, idString);
			}
			catch (final Exception ex) {
				Tracer.error("generateNewId: ", ex);
				throw new VelnonexException("MissingControllerConf", ex);
			}
		}// synchronized

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("generateNewId ---> generated id = " + idString);
		}

		return idString;
	}//generateNewId

	//-----------------------------------------------------------------------------------------------------------------------
	// Fassaden-Methoden (Delegates) ------------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------------------------------------
	public static String generateNewProcessIdOld() throws VelnonexException {
		// This uses the in-memory counter, which restarts at 1 in each JVM because
		// "WorkflowIdCounter" is not seeded from the configuration.
		return generateNewId("WorkflowIdCounter");
	}

	public static String generateNewUserId() throws VelnonexException {
		return generateNewId("UserIdCounter");
	}

	public static Long generateNewWorkflowSequenceId() {
		final Long newSectionId = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNextSequenceId();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("generateNewWorkflowSequenceId - id:" + newSectionId);
		}
		return newSectionId;
	}

	public void reinitializeEngines() {
		Tracer.debug("reinitializeEngines");
		// Initialize everything again in this specific order
		if (registry.getTaggingEngine() != null) {
			registry.getTaggingEngine().shutdown();
		}
		registry.destroyPluginEngine();
		registry.destroyProfileEngine();
		registry.destroyWorkflowEngine();
		registry.destroyTaggingEngine();
		this.initialize();
		registry.getPluginEngine();
		registry.getProfileEngine();

		registry.setTaggingEngine(new IBISTaggingEngine(registry.getDataFacade().getUserTagsFacade()));
		initAndRegisterWorkflowEngine();

	}

	private void initAndRegisterWorkflowEngine() {
		try {
			registry.setWorkflowEngine(IBISWorkflowEngineBuilder.getInstance().build());
		}
		catch (final Exception ex) {
			Tracer.error("WorkflowEngine init failed", ex);
			throw new RuntimeException(ex);
		}
	}

	public IBISWorkflowEngine getWorkflowEngine() {
		return registry.getWorkflowEngine();
	}

	public boolean isWorkflowEngineInitialized() {
		// This is false until initAndRegisterWorkflowEngine() succeeds, and again after
		// destroyWorkflowEngine().
		return registry.getWorkflowEngine() != null;
	}

	public IBISTaggingEngine getTaggingEngine() {
		return registry.getTaggingEngine();
	}

    public synchronized void startScheduler() {
        // The scheduler is set only after the repository, workflow engine and model facade are up,
        // so this guard treats startup as done from then on. A failure before that point leaves it
        // unset, so a later call runs the whole sequence again.
        if (registry.getMultiScheduler() != null) {
            Tracer.debug("startScheduler already invoked - return");
            return;
        }
        Tracer.log("startScheduler");

        // Logging is created first because the database access check, the scheduler and the key
        // manager all use its DAO.
        IBISLogging systemLog = getLoggerInstance();
        systemLog.logsDAO.checkDatabaseAccess();
        IBISUserEngine ibisUserEngine = IBISUserEngine.getInstance();

        registry.setTaggingEngine(new IBISTaggingEngine(registry.getDataFacade().getUserTagsFacade()));

        registry.setMetadataServiceFactory(new MetadataServiceFactory(this, ibisUserEngine, registry.getProfileEngine()));

        registry.setClusterServiceFactory(new ClusterServiceFactory(this, ibisUserEngine, registry.getProfileEngine()));

        // The cluster listener is installed only when the data facade is cache based.
        if (registry.getDataFacade() instanceof CacheDataFacade) {
            //install cluster listener that listens on changes in the cluster
            getCacheManager().addListener(new IBISClusterEventListener());
        }

        DatabaseErrorHandleService databaseErrorHandleService = new DatabaseErrorHandleService();
        registry.setDatabaseErrorHandleService(databaseErrorHandleService);
        databaseErrorHandleService.start();

        // repository startup
        try {
            // A repository failure is fatal and aborts startup. The failures that follow, such as
            // those for the task generator, REST or plugins, are only logged.
            RepositoryHandler repositoryHandler = new RepositoryHandler(getTmpFileFactory(), registry.getDataFacade(),
                    ibisUserEngine, getTaggingEngine(), registry.getProfileEngine());
            repositoryHandler.init();
            registry.setRepositoryHandler(repositoryHandler);
        }
        catch (Exception e) {
            Tracer.error("Repository startup failed", e);
            throw new RuntimeException("Repository startup failed", e);
        }

        initAndRegisterWorkflowEngine();

        registry.setModelChangeFacade(new ModelChangeFacade());

        IBISMultiScheduler scheduler = new IBISMultiScheduler(systemLog);
        scheduler.initializePersistentBlocker(registry.getDataFacade());

        // Once this is set, any further startScheduler or getSchedulerInstance call returns early,
        // even if a later step fails.
        registry.setMultiScheduler(scheduler);
        registry.setCronJobEngine(new IBISCronJobEngine());

        getListenerEngineInstance();
        // The key manager needs the workflow engine registered above and the logging DAO. It must
        // exist before initialize is called on it.
        createAndRegisterKeyManager();

        getWorkflowEngine().initializeActiveTags();
        getKeyManager().initialize();
        getWorkflowEngine().initializeCacheForBPDLinks();
        try {
            // Called for its side effect of creating the task generator. A failure here does not
            // stop startup.
            registry.getTaskGenerator();
        } catch (Exception e) {
            Tracer.error("TaskGenerator startup failed", e);
        }

        // An executor manager that already exists is kept rather than replaced.
        if (registry.getPluginExecutorManager() == null) {
            registry.setPluginExecutorManager(new IBISPluginExecutorManager());
        }
        registry.getWatchDogController();
        registry.getConnectionController().start();
        registry.getIguasuConnectionManager().start();

        registry.getMultiScheduler().initQueue();

        deleteOrRestartCrashedWorkflows();

        Tracer.debug("startScheduler Node Configuration : " + nodeConfiguration.getOperationMode());
        // Only in SINGLE mode are waiting entries for this node name removed. This happens after
        // crashed workflows are handled and before the pool is notified.
        if (nodeConfiguration.getOperationMode().equals(NodeConfiguration.NodeOperationMode.SINGLE)) {
            Tracer.debug("startScheduler : deleteWaitingWithNodeName");
            registry.getLogging().logsDAO.deleteWaitingWithNodeName(nodeConfiguration.getNodeName());    
        }

        registry.getMultiScheduler().notifyPool();
        registry.getCronJobEngine().init();

        registry.getFileManager().startDownloadScheduler();

        //read rest mapping
        RESTConnectorsRegistry.getInstance().deployDefaultApplication();

        //read observation mapping
        registry.getObservationEngine().startUp(registry.getDataFacade().getConfigurationDataFacade());

        registry.getObservationEngine().registerObserver(new LicenseObserver(ServerComponentRegistry.getInstance().getLogging()));
        registry.getObservationEngine().registerObserver(new TimeoutObserver(registry.getRepositoryHandler()));
        registry.getObservationEngine().registerObserver(new UserObserver(ibisUserEngine));
        registry.getObservationEngine().registerObserver(new LDAPObserver(ibisUserEngine));
        registry.getObservationEngine().addObservationEventListener(new ISMessageNotificator(registry.getRepositoryHandler()));

        try {
            // If one attachment throws, every later path is skipped as well, because they share a
            // single try block. Startup still continues.
            RESTComponent.getInstance().attachRestlet("/task", new TaskRestletApplication());
            RESTComponent.getInstance().attachRestlet("/report", new ReportRestletApplication());
            RESTComponent.getInstance().attachRestlet("/model", new ModelRestletApplication());
            RESTComponent.getInstance().attachRestlet("/process", new ProcessRestletApplication());
            RESTComponent.getInstance().attachRestlet("/user", new UserRestletApplication());
            RESTComponent.getInstance().attachRestlet("/system", new SystemRestletApplication());
            RESTComponent.getInstance().attachRestlet("/log", new LogRestletApplication());
            RESTComponent.getInstance().attachRestlet("/partnermanagement", new PartnerManagementRestletApplication());
            RESTComponent.getInstance().attachRestlet("/metrics", new MetricsRestletApplication());
            RESTComponent.getInstance().attachRestlet("/webapp", new WebAppRestletApplication());
            RESTComponent.getInstance().attachRestlet("/diagrams", new DiagramRestletApplication());
            RESTComponent.getInstance().attachRestlet("/", new DefaultRestletApplication());
            RESTComponent.getInstance().attachRestlet("/healthcheck", new HealthRestletApplication());
            RESTComponent.getInstance().attachRestlet("/health", new HealthRestletApplication());
            RESTComponent.getInstance().attachRestlet("/repository", new RepositoryRestletApplication());
            RESTComponent.getInstance().attachRestlet("/modules", new ModuleRestletApplication());
            RESTComponent.getInstance().attachRestlet("/ready", new ReadinessRestletApplication());

        }
        catch (Exception e) {
            Tracer.error("startScheduler: ExternalInterfaceRestletApplication startup failed", e);
        }


        // Sets a process-wide static flag for the configuration suite.
        IBISConfigurationSuite.ToolsetInServerMode = true;

        autoImportOnCoordinator();

        if (IBISCore.getAACJobDataFacade() != null) {
            IBISCore.getAACJobDataFacade().registerListeners();
        }

        startMaintenanceManager();
        
        registry.getMaintenanceModeManager().updateClusterMaintenanceModeOnStartup(getNodeConfiguration());

        startActiveNodeCoordinatorProvider();

        IBISGenericLogsDAO.installActiveNodeChangeListenerForEntriesLimiter();
        
        getListenerEngineInstance().initializeModules();
        getListenerEngineInstance().installListenerForActiveNodeChange();
        
        getCacheManager().startExecutorService();
        
        // Readiness is announced before the workflow threads are started.
        registry.getISClusterEventManager().fireServerReady();

        registry.getMultiScheduler().startWorkflowThreads();

        importDefaultReports();
        
        try {
			registerPluginsIfNotRegistered();
		} catch (VelnonexException e) {
			Tracer.debug("Unable to register Custom License plugin");
		}
                
        registry.getBSIAS4PluginObject();

        registry.getHsmKeyStoreCacheObject();
        registry.getHsmCertificateCacheObject();
		
		// Start the Quartz Scheduler
        quartzSchedulerStarter();
        Tracer.debug("startScheduler: end");
    }

    private void quartzSchedulerStarter() {
        try {
            SchedulerFactory schedulerFactory = new StdSchedulerFactory();
            Scheduler scheduler = schedulerFactory.getScheduler();

            JobDetail jobDetail = JobBuilder.newJob(AggregateMailScheduler.class)
                    .withIdentity("aggregateMailScheduler")
                    .build();

            Trigger cronTrigger = TriggerBuilder.newTrigger()
                    .withIdentity("myCronTrigger")
                    .withSchedule(CronScheduleBuilder.cronSchedule("0 * * ? * *"))
                    .build();

            // Schedule the job with the cron trigger
            scheduler.scheduleJob(jobDetail, cronTrigger);
            scheduler.start();
        }
        catch (Exception e) {
            Tracer.error("quartzSchedulerStarter: An error occurred while starting the Quartz Scheduler", e);
        }
    }

    private void deleteOrRestartCrashedWorkflows() {
        // If this node is listed for cleaning after a restore, its crashed transactions are
        // deleted rather than restarted. The node is then removed from the list so the next start
        // restarts them normally.
        StringListProperty restoreNodes = ServerConfiguration.getProperty(ServerConfiguration.CLEAN_NODES_AFTER_RESTORE);
        NodeName nodeName = getCacheManager().getNodeName();

        if (restoreNodes.contains(nodeName.getName())) {
            IBISTransactionManager.getInstance().deleteCrashedJobs(registry.getDataFacade().getExecutionDataFacade().getTransactionsForRestart());
            restoreNodes.remove(nodeName.getName());

            try {
                // If this write fails, the stored list still names this node, so the next start
                // deletes crashed jobs again.
                ServerConfiguration.setProperty(restoreNodes);
            } catch (VelnonexException e) {
                Tracer.error("deleteOrRestartCrashedWorkflows: An error occurred while setting a property to serverconfiguration", e);
            }
        }
        else {
            IBISTransactionManager.getInstance().restartCrashedJobs(registry.getDataFacade().getExecutionDataFacade().getTransactionsForRestart());
        }
    }

    private void autoImportOnCoordinator() {
        try {
            if (registry.getDataFacade().getConfigurationDataFacade().isCoordinator()) {
                // Runs synchronously on the calling thread, only on the coordinator. Errors are
                // logged and startup continues.
                new AutoImportTask(new File(getIBISConfDirectory(), "autoimport").getCanonicalFile(), this, IBISUserEngine.getInstance()).run();
            }
        } catch (Exception t) {
            Tracer.error("Error during auto import", t);
        }
    }

    private void registerPluginsIfNotRegistered() throws VelnonexException {
      for (PluginData customPlugin : (IBISPluginEngine.getCustomLicensePlugins())) {
          final PluginData pluginData = registry.getDataFacade().getConfigurationDataFacade().getPluginData(customPlugin.getPluginName());
          // Only plugins that have no stored entry and pass the license check are registered. The
          // first failed registration ends the loop and is reported to the caller.
          if (pluginData == null &&
              IBISPluginEngine.isCustomLicensePlugin(customPlugin)) {
              registerPlugin(customPlugin);
          }
          else if (pluginData != null){
              // An existing plugin with this name whose image still refers to mail_connector.svg
              // is overwritten with the custom license definition. Any other existing plugin is
              // left unchanged.
              if ("Microsoft 365 Connector".equals(pluginData.getPluginName()) && pluginData.getImageName().contains("mail_connector.svg")){
                  registry.getDataFacade().getConfigurationDataFacade().setPlugin(customPlugin);
              }             
          }
      }
    }

    private void registerPlugin(PluginData pluginData) throws VelnonexException {
        // After registration, profiles are written and the plugin class loader is rebuilt so the
        // new classes can be loaded.
        registry.getPluginEngine().registerPlugins(null, generatePluginXML(pluginData), pluginData.getLastUpdateUser());
        ServerComponentRegistry.getInstance().getProfileEngine().writeProfiles();
        ServerComponentRegistry.getInstance().getClassPathManager().updatePluginClassLoader();
    }

    private String generatePluginXML(PluginData pluginData) {
        StringBuilder pluginXML = new StringBuilder();
        pluginXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pluginXML.append("<IBISPlugin version=\"1.0\">");
        pluginXML.append("<Plugin>");
        pluginXML.append("<Name>").append(pluginData.getPluginName()).append("</Name>");
        pluginXML.append("<PluginGroup>").append(pluginData.getPluginGroup()).append("</PluginGroup>");
        pluginXML.append("<ClientJavaClass>").append(pluginData.getClientJavaClass()).append("</ClientJavaClass>");
        pluginXML.append("<ClientComment>").append(pluginData.getClientComment()).append("</ClientComment>");
        pluginXML.append("<ServerJavaClass>").append(pluginData.getServerJavaClass()).append("</ServerJavaClass>");
        pluginXML.append("<ServerComment>").append(pluginData.getServerComment()).append("</ServerComment>");
        pluginXML.append("<Image>").append(pluginData.getImageName()).append("</Image>");
        pluginXML.append("<PluginComment>").append(pluginData.getPluginComment()).append("</PluginComment>");
        pluginXML.append("<LastUpdateUser>").append(pluginData.getLastUpdateUser()).append("</LastUpdateUser>");
        pluginXML.append("<LastUpdateTime>").append(pluginData.getLastUpdateTime()).append("</LastUpdateTime>");
        pluginXML.append("</Plugin>");
        pluginXML.append("</IBISPlugin>");

        return pluginXML.toString();
    }

    private void importDefaultReports() {
        // Defaults are imported only on the coordinator, and only when no admin module has type
        // "report". An empty module set counts as having no reports.
        if (registry.getDataFacade().getConfigurationDataFacade().isCoordinator()) {
            Set<GlobalModuleData> modules = registry.getDataFacade().getModelDataFacade().getModulesForUser("admin");
            boolean hasReports = false;
            for (GlobalModuleData m : modules) {
                if ("report".equals(m.getModuleType2())) {
                    hasReports = true;
                    break;
                }
            }
            if (!hasReports) {
                IBISChartHandler.importDefaultReports("admin");
            }
        }
    }

    private void createAndRegisterKeyManager() {
        IBISKeyManager keyManager = new KeyManagerImpl(getInstance().getWorkflowEngine(), getInstance().getLoggerInstance().logsDAO);
        registry.setKeyManager(keyManager);
    }

    public CacheManager getCacheManager() {
        DataFacade dataFacade = registry.getDataFacade();
        // Returns null when the data facade is not cache based, so callers must check for null.
        return dataFacade instanceof CacheBasedDataFacade ? ((CacheBasedDataFacade) dataFacade).getCacheManager() : null;
    }

    private void stopCustomLogging() {
        CustomLogging customLogging = registry.getCustomLogging();
        try {
            customLogging.shutdown();
        } catch (Exception t) {
            Tracer.error("Error stopping custom logging", t);
        }
    }

    public void stopRepositoryHandler() {
        if (registry.getRepositoryHandler() != null) {
            // Shutdown runs on a separate thread so the caller does not wait for it. The thread
            // reads the handler from the registry again when it starts.
            new Thread() {
                @Override
                public void run() {
                    registry.getRepositoryHandler().shutdown();
                }
            }.start();
        }
    }

    private void stopExecutorService() {
        try {
            CacheManager cacheManager = getCacheManager();
            if (cacheManager != null) {
                cacheManager.stopExecutorService();
            }
        } catch (Exception t) {
            Tracer.error("Error stopping executor service", t);
        }
    }

    public void stopScheduler() {
        Tracer.warn("stopScheduler: ");
        // interrupt AWT threads and the first pool thread of the current thread group
        try {
            Thread[] group;
            // activeCount is only an estimate. enumerate leaves unused slots null and drops
            // threads that do not fit, so only the threads captured here are interrupted.
            group = new Thread[Thread.currentThread().getThreadGroup().activeCount()];
            Thread.currentThread().getThreadGroup().enumerate(group);

            for (int i = 0; i < group.length; i++) {
                Thread t = group[i];
                if (t != null) {
                    String tname = t.getName();
                    Tracer.warn("stopScheduler: ThreadName: " + tname);
                    if (tname.startsWith("AWT-")) {
                        Tracer.warn("stopScheduler: Thread will be interrupted " + tname);
                        t.interrupt();
                    } else if (tname.startsWith("pool-1-thread-1")) {
                        Tracer.debug("stopScheduler: interrupt thread " + t);
                        t.interrupt();
                        Tracer.debug("stopScheduler: afterInterrupt");
                    }
                }
            }
        } catch (Exception t) {
            Tracer.error("Error stopping scheduler AWT threads", t);
        }

        try {
            registry.getConnectionController().stop();
            IBISSchedulerThread.setEnd(true);
            ExecutionConnector.stopThreads();
            OOConnector.shutdown();
            // The pool is shut down before the plugin executor manager is destroyed. After that,
            // the scheduler threads are stopped.
            if (registry.getMultiScheduler() != null) {
                registry.getMultiScheduler().shutdownPool();
            }

            registry.destroyPluginExecutionManager();
            if (registry.getMultiScheduler() != null) {
                registry.getMultiScheduler().stopSchedulerThreads();
                // Clearing the scheduler makes a later startScheduler run the full startup
                // sequence again.
                registry.setMultiScheduler(null);
                Tracer.warn("Scheduler stopped");
            }

            if (registry.getDatabaseErrorHandleService() != null) {
                registry.getDatabaseErrorHandleService().stop();
            }
            destroyThreadLocalDataObject();
            RESTComponent.stopInstance();
            WSDLFactoryImpl.clearInstance();
            // No braces, so only the job executor shutdown depends on this check.
            if (registry.getDataFacade() != null)
                registry.getDataFacade().getJobDataFacade().shutdownExecutorService();

            registry.stopIGUASUConnectionManager();

            // clear thread local variables held by the restlet engine
            Engine.clearThreadLocalVariables();

        } catch (Exception t) {
            Tracer.error("Error stopping scheduler AWT threads", t);
        }
    }

    public IBISMultiScheduler getSchedulerInstance() {
        // Calls made after the shutdown flag is set get null here instead of starting the server
        // again as a side effect.
        if (registry.getMultiScheduler() == null && !myShutdownFlag) {
            Tracer.warn("getSchedulerInstance() called before startScheduler() was invoked!\n" + IBISTracer.getStackTrace());
            startScheduler();
        }
        return registry.getMultiScheduler();
    }

    public IBISLogging getLoggerInstance() {
        Tracer.debug("getLoggerInstance:");
        // Double-checked creation on this instance's monitor. startScheduler holds the same
        // monitor, so calling this from inside it re-enters and does not block.
        if (registry.getLogging() == null)
            synchronized (this) {
                if (registry.getLogging() == null) {
                    startLogger();
                    createObservationEngine();
                }
            }

        return registry.getLogging();
    }

    public IBISPortalQueueLogsDAO getPortalLoggerInstance() {
        if (registry.getPortalLogsDAO() == null) {
            IBISPortalQueueLogsDAO portalLogsDAO = new IBISPortalQueueLogsDAO();
            registry.setPortalLogsDAO(portalLogsDAO);
        }

        return registry.getPortalLogsDAO();
    }

    private void startLogger() {
        Tracer.debug("startLogger:");
        if (registry.getLogging() == null) {
            Tracer.debug("startLogger: synchronized");
            registry.setLogging(new IBISLogging(IBISLogsDAOFactory.getDAO()));
            // The logging thread runs at maximum priority.
            registry.getLogging().setPriority(Thread.MAX_PRIORITY);
            registry.getLogging().start();
        }
    }

  public void startMaintenanceManager()
  {
    Tracer.debug("startMaintenanceManager:");
    // Created only once. Later calls keep the existing manager.
    if (registry.getMaintenanceModeManager() == null)
    {
      Tracer.debug("create MaintenanceManager");
      registry.setMaintenanceModeManager(new MaintenanceModeManager(registry.getDataFacade().getConfigurationDataFacade()));
    }
  }

  public void startActiveNodeCoordinatorProvider()
  {
    Tracer.debug("startActiveNodeCoordinatorProvider:");
    if (registry.getActiveNodeCoordinatorProvider() == null)
    {
      Tracer.debug("create ActiveNodeCoordinatorProvider");
      // Requires the data facade to be a CacheDataFacade, otherwise the cast throws
      // ClassCastException.
      ActiveNodeCoordinatorProvider activeNodeCoordinatorProvider = new ActiveNodeCoordinatorProvider((((CacheDataFacade) registry.getDataFacade()).getCacheManager()));
      // The node change listener is initialised before the provider is registered.
      activeNodeCoordinatorProvider.initNodeChangeListener();
      registry.setActiveNodeCoordinatorProvider(activeNodeCoordinatorProvider);
    }
  }

  private void createObservationEngine()
  {
    Tracer.debug("createObservationEngine:");
    if (registry.getObservationEngine() == null)
    {
      Tracer.debug("createObservationEngine: synchronized");
      registry.setObservationEngine(new ObservationEngine(registry.getLogging(), registry.getSystemScheduler()));
    }
  }

  private void stopObservation()
  {
    Tracer.warn("stopObservation: ");
    try
    {
      registry.destroyObservationEngine();
    }
    catch (Exception t)
    {
      Tracer.error("Error stopping observation engine", t);
    }
  }

  public void stopCronJobEngine()
  {
    Tracer.warn("stopCronJobEngine");
    try
    {
      registry.destroyCronJobEngine();
    }
    catch (Exception t)
    {
      Tracer.error("Error stopping cron job engine", t);
    }
  }

  public IBISCronJobEngine getCronJobInstance()
  {
    if (registry.getCronJobEngine() == null)
    {
    }
    return registry.getCronJobEngine();
  }

  public void stopListenerEngine()
  {
    Tracer.warn("stopListenerEngine:");
    try
    {
      registry.destroyListenerEngine();
    }
    catch (Exception t)
    {
      Tracer.error("Error stopping listener engine", t);
    }
  }

  public IBISListenerEngine getListenerEngineInstance()
  {
    // The listener engine is created on the first call and then reused.
    if (registry.getListenerEngine() == null)
    {
      registry.setListenerEngine(new IBISListenerEngine());
    }
    return registry.getListenerEngine();
  }

  public boolean keyManagerExists()
  {
    return registry.keyManagerExists();
  }

  public IBISKeyManager getKeyManager()
  {
    return registry.getKeyManager();
  }

  private Vector<String> convertFileEntityToStringList(Vector<IBISFileEntity> fileList)
  {
    Vector<String> returnFileList = new Vector<String>();
    for (IBISFileEntity fileEntity : fileList)
    {
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("fileEntity = " + fileEntity.getFileName());
      }

      returnFileList.add(fileEntity.getFileName());
    }
    return returnFileList;
  }

  /**
   * Builds the path of a per-user or per-workflow directory and lists its plain files in ascending
   * order of modification time. A missing directory or any exception yields the files gathered so
   * far, possibly none.
   */
  private Vector<IBISFileEntity> getFileList(String email, String dirName, String workflowName)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("getFileList" + " ---> email = " + email + " --- dirName = " + dirName + " --- workflowName = " + workflowName);
    }

    Vector<IBISFileEntity> returnVector = new Vector<IBISFileEntity>();
    TreeMap<Long, IBISFileEntity> sortedFileList = new TreeMap<Long, IBISFileEntity>();

    try
    {
      String userDir = IBISUserEngine.getInstance().getUserDirectory(email);
      // The "log" directory sits directly under the user directory. Every other directory name
      // goes under workflow/<lowercased workflow name>, for example <dir>/workflow/myflow/error.
      if (!dirName.equals("log"))
      {
        WorkflowData wData = getInstance().getWorkflowEngine().getWorkflowData(workflowName);
        if (wData != null)
        {
          // The workflow's own user directory takes precedence over the user's, when the workflow
          // is known.
          userDir = wData.getUserDirectory();
        }
        userDir = userDir + File.separator + "workflow" + File.separator + workflowName.toLowerCase();
      }
      userDir = userDir + File.separator + dirName;

      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("userDir = " + userDir);
      }

      File fileDir = new File(userDir);
      // list() returns null when the path is missing or is not a directory. The result is then
      // empty.
      String[] allFiles = fileDir.list();

      if (allFiles != null)
      {
        for (String fileName : allFiles)
        {
          File tmpFile = new File(userDir + File.separator + fileName);

          if (tmpFile.isFile())
          {
            long fileLength = tmpFile.length();
            long lastModified = tmpFile.lastModified();
            // Exposed in seconds, so 1234567 ms becomes 1234.
            long lastModifiedSeconds = lastModified / 1000;

            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Found file = " + fileName + " --- lastModified = " + lastModified);
            }

            // user.log is never reported, whatever the case of its name.
            if (!fileName.equalsIgnoreCase("user.log"))
            {
              IBISFileEntity fileEntity = new IBISFileEntity(fileName, String.valueOf(fileLength), String.valueOf(lastModifiedSeconds));
              Long lastModifiedAsLong = lastModified;
              // Keys are modification times in milliseconds, and two files with equal times would
              // share one key. The second file is moved one millisecond later, for example 5000
              // and 5001, so that it still appears.
              if (sortedFileList.get(lastModifiedAsLong) != null)
              {
                lastModifiedAsLong = lastModified + 1;
              }
              sortedFileList.put(lastModifiedAsLong, fileEntity);
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      Tracer.log(ex);
    }

    // TreeMap iteration is in ascending key order, so the oldest file comes first.
    for (Long lastModified : sortedFileList.keySet())
    {
      IBISFileEntity fileEntity = sortedFileList.get(lastModified);
      returnVector.add(fileEntity);
    }
    return returnVector;
  }

  public Vector<IBISFileEntity> getErrorFileList(String email, String workflowName)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("getErrorFileList");
    }
    return getFileList(email, "error", workflowName);
  }

  public synchronized void stopController()
  {
    Tracer.warn("stopController: ");
    try
    {
      // Set before anything is stopped, so shutdownInProgress() already reports true while the
      // components shut down. Nothing shown resets it.
      myShutdownFlag = true;
      // stop interface handler threads
      IBISInterfaceHandler.stopThreads();
      stopCustomLogging();
      stopRepositoryHandler();
      registry.stopWatchDog();
      stopExecutorService();
      stopListenerEngine();
      stopCronJobEngine();
      stopScheduler();
      stopObservation();
      IBISEventWorkerThread.stopThread();
      // Listeners hear SHUT_DOWN only after every component above has been stopped.
      registry.getIBISServerLifeCycleInformer().fireServerEvent(new IBISServerLifeCycleEvent(IBISServerLifeCycleEventType.SHUT_DOWN));
      Tracer.warn("stopController: server stopped");
    }
    catch (Exception t)
    {
      Tracer.error("stopController: ", t);
    }
  }

  public static boolean shutdownInProgress()
  {
    return myShutdownFlag;
  }

  @Override
    protected void finalize() throws Throwable
    {
      Tracer.warn("finalizeIBISController: ");
      // Garbage collection of the controller shuts the server down and drops the instance.
      stopController();
      destroyInstance();
      super.finalize();
    }

  /**
   * @param propertiesAsXMLString contains plugin properties
   */
  public void testConnection(String email, String pluginName, String propertiesAsXMLString) throws VelnonexException
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("testConnection -> email = " + email + " --- pluginName =" + pluginName);
    }

    IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler(new StringReader(propertiesAsXMLString));

    // FTP tests with the Jsch module switched off get the server-wide JSCH_ settings added to
    // their properties.
    if (pluginName.equals("FTP Connector") 
        && Objects.nonNull(propertyHandler.getProperty("EnableModuleJsch")) 
        && propertyHandler.getProperty("EnableModuleJsch").equals("false"))
    {
      setPropertyHandlerWithJschConfiguration(propertyHandler);
    }

    if (pluginName.equals("Remote Connector"))
    {
      // URLs naming IBISSoapServlet are tested through the connection controller. All other URLs
      // go through a new remote connector.
      if (propertyHandler.getProperty("RemoteConnectorUrl").contains("IBISSoapServlet"))
      {
        registry.getConnectionController().testConnection(propertyHandler);
      }
      else
      {
        new IBISRemoteConnector().testConnection(propertyHandler);
      }
    }
    else if (!pluginName.equals("Remote Connector") && propertyHandler.getBoolProperty("RemoteConnector"))
    {
      new IBISRemoteConnector().testConnection(registry.getPluginEngine().getJavaServerClass(pluginName), propertyHandler);
    }
    else
    {

      try
      {
        String clName = registry.getPluginEngine().getJavaServerClass(pluginName);
        // Only the Mail Connector falls back to its hidden plugin class when its server class name
        // is empty.
        if (clName != null && clName.equals(""))
        {
          if (pluginName.equalsIgnoreCase("Mail Connector"))
          {
            clName = registry.getPluginEngine().getHiddenPluginJavaServerClass(pluginName);
          }
        }
        // The class is loaded and initialised through the main class loader. It must implement
        // I_IBIS_SC_PluginInterface.
        Class<?> clazz = Class.forName(clName, true, registry.getClassPathManager().getMainClassLoader());
        ((I_IBIS_SC_PluginInterface) clazz.newInstance()).testConnection(propertyHandler);
      }
      catch (ClassNotFoundException ex)
      {
        Tracer.error("testConnection: ", ex);
        // For JMS the missing-class error is wrapped in a JMS-specific error.
        if (pluginName.equals("JMS Connector"))
        {
          throw new VelnonexException("JMSClassWasNotFound", new VelnonexException("ClassWasNotFound", ex, pluginName));
        }
        else
          throw new VelnonexException("ClassWasNotFound", ex, pluginName);
      }
      catch (NoClassDefFoundError ex)
      {
        Tracer.error("testConnection: ", ex);
        if (pluginName.equals("JMS Connector"))
        {
          throw new VelnonexException("JMSClassWasNotFound", new VelnonexException("ClassWasNotFound", ex.getMessage()));
        }
        else
          throw new VelnonexException("ClassWasNotFound", ex.getMessage());
      }
      catch (Exception ex)
      {
        Tracer.error("testConnection: ", ex);
        throw new VelnonexException("IError", ex);
      }
    }
  }

  private void setPropertyHandlerWithJschConfiguration(IBISPluginPropertyHandler propertyHandler)
  {
    // Works on a copy of the configured map, so the setters below never touch the server
    // configuration.
    Map<String, Object> jschMap = (Map) ServerConfiguration.getProperty(ServerConfiguration.JschTypesMap).copy().getValue();
    if (jschMap != null)
    {
      for (Map.Entry<String, Object> entry : jschMap.entrySet())
      {
        if (entry.getValue() instanceof StringProperty)
        {
          // Each entry becomes a property named JSCH_ plus the map key.
          propertyHandler.setProperty("JSCH_" + entry.getKey(), String.valueOf(((StringProperty) entry.getValue()).getStringValue()));
        }
        else if (entry.getValue() instanceof IntegerProperty)
        {
          propertyHandler.setProperty("JSCH_" + entry.getKey(), String.valueOf(((IntegerProperty) entry.getValue()).integerValue()));
        }
        else if (entry.getValue() instanceof BooleanProperty)
        {
          String jschBooleanValue = "";
          // Booleans are written as "yes" or "no" instead of true and false.
          if (String.valueOf(((BooleanProperty) entry.getValue()).booleanValue()).equals("true"))
          {
            jschBooleanValue = "yes";
          }
          else
          {
            jschBooleanValue = "no";
          }
          propertyHandler.setProperty("JSCH_" + entry.getKey(), jschBooleanValue);
        }
        else if (entry.getValue() instanceof StringListProperty)
        {
          List<Object> jschValues = (List<Object>) entry.getValue();
          Iterator<Object> it = jschValues.iterator();
          Object jschValue = "";

          while (it.hasNext())
          {
            // Appends a comma after each element, so [a, b] builds "a,b," and is stored as "a,b".
            // An empty list stays "".
            jschValue = jschValue.toString() + it.next() + ",";
          }

          // drop the trailing comma, if any
          propertyHandler.setProperty("JSCH_" + entry.getKey(), jschValue.toString().isEmpty() ? "" : jschValue.toString().substring(0, jschValue.toString().length() - 1));
        }
      }
    }
  }

  private String prepareLocalWorkflowTestMode(String user, String workflowName, String zipInputAndLocalWFModuleMessage) {
    if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode(user="+user+", workflowName="+workflowName+")");
    String localTestModeRunIdentifier = null;
    //Running test mode cache structures
    Hashtable<String, WorkflowData> runningLocalTestWorkflows = new Hashtable<String, WorkflowData>();  //Tool's running local test workflows cache for server to check the currently to be executed and not yet versioned workflow
    Hashtable<String, GlobalModuleData> runningLocalTestModules = new Hashtable<String, GlobalModuleData>();  //Tool's running local test modules cache for server to check the currently to be executed and not yet versioned modules
    Set<String> runningLocalTestTmpFiles = new HashSet<String>();
    try {
      IBISWorkflowEngine wfEngine = getInstance().getWorkflowEngine();
      // The run identifier names the working directory and each module and workflow version of
      // this run. It is also the key of the three registry maps, so the lowercase form must be
      // used everywhere.
      localTestModeRunIdentifier = "test_"+IBISUtilsHandler.getCurrentDateAsString()+"_"+Thread.currentThread().getName();
      localTestModeRunIdentifier = localTestModeRunIdentifier.toLowerCase();  //concrete specific lower case identifiers
      String userDirName = IBISController.getIBISTempDirectory();  //tmp dir; this "tmp" is for all local tests
      if (!(new File(userDirName, user)).exists()) {
        CoreHelper.createWorkingDirectory(userDirName, user);  //create a top-level entry
      }
      if (!(new File(userDirName + File.separator + user, "tmp")).exists()) {
        CoreHelper.createWorkingDirectory(userDirName + File.separator + user, "tmp");  //create a top-level entry
      }
      userDirName = userDirName + File.separator + user;
      String workDirName = userDirName + File.separator + "tmp" + File.separator;
      CoreHelper.createWorkingDirectory(workDirName, localTestModeRunIdentifier);
      workDirName = workDirName + localTestModeRunIdentifier;
      // The return value counts unpacked files and directories. At zero, nothing is applied, but
      // empty tables are still registered under the identifier.
      int decompressedFilesAndDirs = IBISFileCompressor.decompressDirectory(workDirName, new ByteArrayInputStream(Encoder.decode(zipInputAndLocalWFModuleMessage)));
      
      if (decompressedFilesAndDirs > 0) {
        //Module(s) application
        IBISUserEntity uEntity = IBISUserEngine.getInstance().getUserWithCheck(user);
        String userDir = uEntity.getUserDirectory();
        String workflowDirName = userDirName + File.separator + "workflow";
        String moduleDirName = userDirName + File.separator + "module";
        String moduleTestFileName = workDirName + File.separator + "module" + File.separator + "module.xml";
        if ((new File(moduleTestFileName)).exists()) {
          FileInputStream moduleFis = new FileInputStream(moduleTestFileName);
          Hashtable<String, GlobalModuleData> testModuleTable = wfEngine.readModuleDataFromInputStream(user, moduleFis, false);
          moduleFis.close();
          // Table keys are lowercase module names, and they double as the final module names on
          // the server.
          for (String testModuleNameLC : testModuleTable.keySet()) {  //create module(s) directory structure on server
            GlobalModuleData testModuleData = testModuleTable.get(testModuleNameLC);
            if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: found testModuleName="+testModuleNameLC);
            //create a new module (version) to be executed
            GlobalModuleData globalTestModuleData = wfEngine.getModuleData(testModuleNameLC);  //test module name = final module name
            // A module unknown to the server gets a whole new top-level directory, and that
            // directory is recorded for removal. For a deployed module only this run's version
            // subdirectory is recorded, so its released content survives cleanup.
            if (globalTestModuleData == null) {  //temp module versions by start have to be removed on stop
              CoreHelper.createWorkingDirectory(moduleDirName, testModuleNameLC);  //create a top-level entry (equivalent to release)
              runningLocalTestTmpFiles.add(moduleDirName + File.separator + testModuleNameLC);
            }
            else {
              runningLocalTestTmpFiles.add(moduleDirName + File.separator + testModuleNameLC + File.separator + localTestModeRunIdentifier);
            }
            wfEngine.getVersionEngine().createNewModuleVersionForLocalTestMode(user, userDirName, localTestModeRunIdentifier, testModuleData, workDirName + File.separator + "module");
            runningLocalTestModules.put(testModuleNameLC, testModuleData);
          }
        }
        else {
          if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: invalid module zip test structure from toolset ...");
        }
        //Workflow(s) application
        Hashtable<String, WorkflowData> testWorkflowTable = new Hashtable<String, WorkflowData>();
        Hashtable<String, WorkflowGroupData> testWorkflowGroupTable = new Hashtable<String, WorkflowGroupData>();
        String wfTestFileName = workDirName + File.separator + "workflow" + File.separator + "workflow.xml";
        if ((new File(wfTestFileName)).exists()) {
          FileInputStream wfFis = new FileInputStream(wfTestFileName);
          try {
          Document updateDocument = wfEngine.parseWorkflowXMLStream(wfFis);
          wfEngine.readWorkflowDocument(user, userDir, updateDocument, testWorkflowTable, testWorkflowGroupTable, false);
          } finally {
            wfFis.close();        
          }
        }
        else {
          if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: invalid workflow zip test structure from toolset ...");
        }
        // Modules are applied before workflows because the module lookup below reads
        // runningLocalTestModules, which is filled only by the module loop above.
        for (String testWorkflowName : testWorkflowTable.keySet()) {  //create workflow(s) directory structure on server
          WorkflowData testWorkflowData = testWorkflowTable.get(testWorkflowName);
          if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: found testWorkflowName="+testWorkflowName
              +", testWorkflowData.getWorkflowGroupName()="+testWorkflowData.getWorkflowGroupName()
              +", testWorkflowData.getWorkflowType()="+testWorkflowData.getWorkflowType());
          String workflowNameLC = testWorkflowName.toLowerCase();
          WorkflowData globalTestWorkflowData = wfEngine.getWorkflowData(workflowNameLC);
          // Same rule as for modules: a new workflow records its whole directory for removal,
          // while an existing one records only this run's version subdirectory.
          if (globalTestWorkflowData == null) {  //temp workflow versions by start have to be removed on stop
            CoreHelper.createWorkingDirectory(workflowDirName, workflowNameLC);  //create a top-level entry (equivalent to release)
            runningLocalTestTmpFiles.add(workflowDirName + File.separator + workflowNameLC);
          }
          else {
            runningLocalTestTmpFiles.add(workflowDirName + File.separator + workflowNameLC + File.separator + localTestModeRunIdentifier);
            // The test version keeps the owner and user directory of the deployed workflow rather
            // than those of the testing user.
            testWorkflowData.setUser(globalTestWorkflowData.getUser());
            testWorkflowData.setUserDirectory(globalTestWorkflowData.getUserDirectory());
          }
          //prepare modules of the workflow (lookup by before created and or changed WorkflowModuleData's)
          for (WorkflowModuleData wfModuleData : testWorkflowData.getModuleList()) {
            String wfModuleNameLC = wfModuleData.getModuleName().toLowerCase();
            GlobalModuleData testModuleData = runningLocalTestModules.get(wfModuleNameLC);
            if (testModuleData == null) {
              testModuleData = wfEngine.getModuleData(wfModuleNameLC);  //(final) module has been deployed on server
              if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: use server moduleData for module="+wfModuleNameLC);
            }
            // A module from this test run takes precedence over the deployed one. Its plugin name
            // and input-connector flag are copied into the workflow's own module entry.
            if (testModuleData != null) {  //check: testModuleData > wfModuleData (wfModuleData is a local attribute per workflow specific copy)
              wfModuleData.setPluginName(testModuleData.getPluginName());
              wfModuleData.setIsInputConnector(testModuleData.getIsInputConnector());
            }
          }
          String wfGroupNameAndUserAndDiagramType = testWorkflowData.getWorkflowGroupName()+"@@@"+user+"@@@"+testWorkflowData.getWorkflowType();
          if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: found wfGroupNameAndUserAndDiagramType="+wfGroupNameAndUserAndDiagramType);
          // The lookup uses the lowercased key, so the group table must be keyed in lower case. A
          // null group is only traced and is still passed on to version creation.
          WorkflowGroupData testWorkflowGroupData = testWorkflowGroupTable.get(wfGroupNameAndUserAndDiagramType.toLowerCase());
          if ((testWorkflowGroupData == null)&&Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: testWorkflowGroupData==null");
          wfEngine.getVersionEngine().createNewWorkflowVersionForLocalTestMode(user, userDirName, localTestModeRunIdentifier, testWorkflowData, testWorkflowGroupData);
          runningLocalTestWorkflows.put(workflowNameLC, testWorkflowData);
        }
      }
      // The three tables are registered only if no exception was thrown earlier. On failure they
      // are dropped, the error is only traced, and the identifier is still returned. It is null
      // only if the failure came before it was built.
      ServerComponentRegistry.getInstance().getIBISCore().myRunningLocalTestWorkflows.put(localTestModeRunIdentifier, runningLocalTestWorkflows);
      ServerComponentRegistry.getInstance().getIBISCore().myRunningLocalTestModules.put(localTestModeRunIdentifier, runningLocalTestModules);
      ServerComponentRegistry.getInstance().getIBISCore().myRunningLocalTestTmpFiles.put(localTestModeRunIdentifier, runningLocalTestTmpFiles);
    }
    catch(Exception ex) {
      Tracer.error("prepareLocalWorkflowTestMode: exception ignored ... ", ex);
    }
    if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: return localTestModeRunIdentifier="+localTestModeRunIdentifier);
    return localTestModeRunIdentifier;
  }

  /**
   * Searches every running local test run. If several runs hold the same name, the first one found
   * in Hashtable iteration order wins. The name is compared in lower case.
   */
  public WorkflowData getWorkflowDataFromLocalTestWorkflows(String workflowName) {
    if (Tracer.isDebugEnabled()) Tracer.debug("getWorkflowDataFromLocalTestWorkflows(workflowName="+workflowName+")");
    String workflowNameLC = workflowName.toLowerCase();
    for (Hashtable<String, WorkflowData> runningLocalTestWorkflows : ServerComponentRegistry.getInstance().getIBISCore().myRunningLocalTestWorkflows.values()) {
      WorkflowData workflowData = runningLocalTestWorkflows.get(workflowNameLC);
      if (workflowData != null) {
        return workflowData;
      }
    }
    return null;
  }

  /**
   * Same lookup rule as for workflows: all runs are searched and the first lowercase match wins.
   */
  public GlobalModuleData getModuleDataFromLocalTestModules(String moduleName) {
    if (Tracer.isDebugEnabled()) Tracer.debug("getModuleDataFromLocalTestModules(moduleName="+moduleName+")");
    String moduleNameLC = moduleName.toLowerCase();
    for (Hashtable<String, GlobalModuleData> runningLocalTestModules : ServerComponentRegistry.getInstance().getIBISCore().myRunningLocalTestModules.values()) {
      GlobalModuleData moduleData = runningLocalTestModules.get(moduleNameLC);
      if (moduleData != null) {
        return moduleData;
      }
    }
    return null;
  }

  /**
   * Accepts a user or a user group and throws if neither exists. Each call creates a fresh
   * subdirectory under "unittest", named like the local test run identifier.
   */
  private String getUnitTestDir(String user) throws VelnonexException {
    IBISUserEntity uEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
    if (uEntity == null) {
      throw new VelnonexException("Cannot get unit test directory; user " + user + " does not exist");
    }
    String userDirName = uEntity.getUserDirectory();
    String unitTestDir = userDirName + File.separator +"unittest";
    if (!(new File(unitTestDir).exists())) {
      CoreHelper.createDirectory(unitTestDir);
    }
    unitTestDir = unitTestDir + File.separator + ("test_"+IBISUtilsHandler.getCurrentDateAsString()+"_"+
                                           Thread.currentThread().getName()).toLowerCase();
    CoreHelper.createDirectory(unitTestDir);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getUnitTestDir: return unitTestDir=" + unitTestDir);
    }
    return unitTestDir;
  }

  /**
   * Tests a workflow for a user. If the workflow name starts with "###IS_Unit_Test###", the input message is read
   * as a unit test case and the workflow is tested with its start file and variables in a temporary unit test
   * directory.
   * 
   * @param email - the user who started the test case.
   * @param workflowName - the name of the workflow which should be tested.
   * @param workflowAsXMLString - the workflow which should be executed as a XML-conform string.
   * @param inputMessage - the input message for the start module of the workflow to be started.
   * @param variablesAsString - variables as an XML encoded string.
   * @return - the result of the workflow test.
   * @throws VelnonexException
   */
  public Vector<String> testWorkflow(String email, String workflowName, String workflowAsXMLString, byte[] inputMessage, String variablesAsString) throws VelnonexException {
    if (Tracer.isDebugEnabled()) Tracer.debug("testWorkflow(email="+email+", workflowName="+workflowName+" ...)");
    String unittestDirTemp = null;
    Vector<String> returnVector;
    
    // The marker prefix selects unit-test mode. It is stripped before the workflow is run.
    if (workflowName.startsWith("###IS_Unit_Test###")) {
      try {
        byte[] inputFileMessage = "".getBytes();
        UnitTestTestCase testCase = (UnitTestTestCase) UnittestTestCaseFactory.getInstance(inputMessage);
        String variables = variablesAsString;
        if (testCase.hasStartPoint()) {
          UnitTestStartPoint startPoint = testCase.getStartPoint();
          // The start file bytes become the workflow input. The raw test case message is still
          // passed as the last argument.
          inputFileMessage = testWorkflowWithFile(email, workflowName,
              inputMessage, inputFileMessage, startPoint);
          // Variables from the start point replace variablesAsString.
          if (startPoint.hasVariables()) {
            // get string representation of variables 
            org.dom4j.Document varDoc = startPoint.getVariables().getDocument(); 
            variables = XmlUtil.serialize(varDoc);
          }
        }
        
        // prepare unit test dir
        String tmpWorkflowName = workflowName.substring("###IS_Unit_Test###".length(), workflowName.length());
        // The directory is also kept in unittestDirTemp so the finally block removes it. If an
        // earlier step throws, it is still null there.
        String unittestDir = unittestDirTemp = getUnitTestDir(email);
        
        returnVector = testWorkflowInternal(email, tmpWorkflowName, workflowAsXMLString, 
                        inputFileMessage, variables, true, unittestDir, inputMessage);
      }
      catch(IOException e) {
        Tracer.error("Error while executing Unit Test Case ", e);
        throw new VelnonexException("", e);
      }
      finally {
        CoreHelper.removeDirectory(unittestDirTemp);
      }
    }
    else {
      returnVector = testWorkflowInternal(email, workflowName, workflowAsXMLString, inputMessage, variablesAsString, false, null, null);
    }
    return returnVector;
  }

  private static byte[] testWorkflowWithFile(String email, String workflowName,
      byte[] inputMessage, byte[] inputFileMessage, UnitTestStartPoint startPoint)
      throws IOException, VelnonexException {
    // Without a start file, or with an empty UUID, the passed-in input file message is returned as
    // is.
    if (startPoint.hasStartFile()) {
      UnitTestStartFile utSF = startPoint.getStartFile();
      String startFileRepositoryUUID = utSF.getUUID();
      InputStream fis = null;
      if (StringUtil.isSet(startFileRepositoryUUID)) {
        try {
          String tagName = ""; 
          int tagIndex = workflowName.indexOf("||");
          tagName = getTagName(workflowName, tagName, tagIndex);
          
          // An empty tag is passed as null, so the repository is read without a tag. An
          // VelnonexException here, such as an unknown UUID, falls through to the catch below.
          RepositoryObject repObject = GenericRepositoryAccess.getInstance().getRepositoryObject(startFileRepositoryUUID,StringUtil.isSet(tagName)?tagName:null, true);
          fis = GenericRepositoryAccess.getInstance().getInputStream(repObject.getPath(),StringUtil.isSet(tagName)?tagName:null);
          
          String tempDir = IBISUserEngine.getInstance().getUserDirectory(email) + File.separator + "tmp";          
          String dirName = "WPF_" + IBISUtilsHandler.getCurrentDateAsString()+ "_" +Thread.currentThread().getName();
          dirName = dirName.toLowerCase();
          WatchPointFile wpf = null;
          try{
            File tempDirectory = new File(tempDir,dirName);
            // WatchPointFile consumes the repository stream. When its content is valid, the
            // extracted data file is read. Otherwise the repository is opened a second time.
            wpf = new WatchPointFile(fis, tempDirectory);
            fis = getInputStreamForInputFile(tagName, repObject, wpf);
            inputFileMessage = IBISUtilsHandler.readStream(fis).toByteArray();
          } finally {
            // wpf is closed in this inner finally, before the outer finally closes the stream.
            if (wpf != null) wpf.close();
          }
        } catch (VelnonexException e){
          // not found in the repository: the start file is sent along, compressed and encoded
          inputFileMessage = testWorkflowByDeCompress(inputMessage, startFileRepositoryUUID, e);
        } finally {
          if (fis != null) fis.close();
        }
      }
    }
    return inputFileMessage;
  }

  private static InputStream getInputStreamForInputFile(String tagName,
      RepositoryObject repObject, WatchPointFile wpf) throws VelnonexException,
      IOException {
    InputStream fis;
    if (wpf.isValidContent()) {
      fis = new FileInputStream(wpf.getDataStreamFile());
    } else {
      fis = GenericRepositoryAccess.getInstance().getInputStream(repObject.getPath(),StringUtil.isSet(tagName)?tagName:null);
    }
    return fis;
  }

  private static String getTagName(String workflowName, String tagName,
      int tagIndex) {
    if (tagIndex != -1){
      int indexWorkflowName = workflowName.indexOf("@@@");
      if (indexWorkflowName != -1){
        tagName = workflowName.substring(tagIndex +2 , indexWorkflowName);
        if (Tracer.isDebugEnabled()) Tracer.debug("unitTestWorkflow found tagName="+tagName);
      }
    }
    return tagName;
  }

  private static byte[] testWorkflowByDeCompress(byte[] inputMessage,
      String startFileRepositoryUUID, VelnonexException e)
      throws VelnonexException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream is = null;
    byte[] inputFileMessage;
    try{
      // In this path the UUID field itself carries the start file, encoded and compressed.
      IBISFileCompressor.decompress(new ByteArrayInputStream(Encoder.decode(startFileRepositoryUUID)), out);
      is = new ByteArrayInputStream(out.toByteArray());
      inputFileMessage = IBISUtilsHandler.readStream(is).toByteArray();
      // The trace shows at most the first 100 bytes of the input message, decoded with the
      // platform charset.
      if (Tracer.isDebugEnabled()) Tracer.debug("executeTestCase(): load start file from local file [" + new String(inputMessage, 0, Math.min(100, inputMessage.length)) + "].");
    }catch (IOException ioe){
      Tracer.error("Error executing Unit test case with decompressing file.. ", ioe);
      // The message key is thrown with the original repository exception as cause, not the
      // IOException.
      throw new VelnonexException("Unittest.MissingStartFile", e);
    }finally{
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(is);
    }
    return inputFileMessage;
  }

  /**
   * Test a workflow synchronously as a unit test.
   * @see #testWorkflow(String, String, String, byte[], String)
   */
  public WorkflowTestResult synchronousTestUnitWorkflow( String email, 
                                                          String workflowNameWithStartModuleNameAndId, 
                                                          String workflowAsXMLString, 
                                                          byte[] inputMessage, 
                                                          String variablesAsString, 
                                                          String unitTestResultDir) throws VelnonexException { 
    if ( Tracer.isDebugEnabled()) Tracer.debug("synchronousTestUnitWorkflow(...)");    
    // Memory is freed before each synchronous test unless explicit GC is disabled in the server
    // configuration.
    if( !ServerConfiguration.getDisableExplicitGC()) {
      IBISUtilsHandler.freeMemory(0L);
    }
    // Once shutdown is flagged, an empty result is returned and nothing is executed.
    if (myShutdownFlag) {
      return new WorkflowTestResult();
    }

    ClientUID clientUID = ClientUID.undefinedClientUID();
    boolean isUnitTestActive = true;
    boolean isSynchronousUnitTest = true;
    Vector<String> result = executeTestWorkflow(
        email, 
        workflowNameWithStartModuleNameAndId, 
        workflowAsXMLString, 
        inputMessage, 
        variablesAsString, 
        true, 
        unitTestResultDir, 
        true,
        null,
        clientUID
    );
    return WorkflowTestResult.buildFrom(result);    
  }

    /**
     * Internal function for executing a workflow in test mode (also used for unit test cases).
     * @param email
     * @param workflowNameWithClientUIDAndFlags
     * @param workflowAsXMLString
     * @param inputMessage
     * @param variablesAsString
     * @param isUnitTestActive
     * @param unitTestResultDir
     * @param testCaseMessage
     * @return
     * @throws VelnonexException
     */
    private Vector<String> testWorkflowInternal(String email, String workflowNameWithClientUIDAndFlags, String workflowAsXMLString, byte[] inputMessage, String variablesAsString, boolean isUnitTestActive, String unitTestResultDir, byte[] testCaseMessage) throws VelnonexException {
        if (Tracer.isDebugEnabled())
            Tracer.debug("testWorkflowInternal(email=" + email + ", workflowNameWithClientUIDAndFlags=" + workflowNameWithClientUIDAndFlags + ", isUnitTestActive=" + isUnitTestActive + " ... )"); 

        if (!ServerConfiguration.getDisableExplicitGC())
            IBISUtilsHandler.freeMemory(0L);

        // While shutting down, an empty result is returned instead of an exception.
        if (myShutdownFlag)
            return new WorkflowTestResult().toList();

        //Remove client UID in workflow name
        ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(workflowNameWithClientUIDAndFlags);
        // The client UID is kept apart and later passed to the running test registration and the
        // hidden ISTestClientUID property.
        String workflowNameWithFlags = ClientUID.removeToolsetClientUID(workflowNameWithClientUIDAndFlags);

        //Refuse the test run while the workflow is currently executed, unless a unit test is active
        if ((getSchedulerInstance().isExecuted(workflowNameWithFlags) && !isUnitTestActive)) {
            if (Tracer.isDebugEnabled())
                Tracer.debug("testWorkflow: workflow is currently executed, stop test mode execution");
            throw new VelnonexException("WorkflowExecutedNow");
        }

        // These names are compared case-insensitively and go to their own handlers; they never
        // reach the flag and module parsing.
        if (workflowNameWithFlags.equalsIgnoreCase("Diagrams@@@Validate")) {
            return validateDiagram(email, inputMessage);
        } else if (workflowNameWithFlags.equalsIgnoreCase("Tagging@@@GenerateTagName")) {
            return generateTagName(email, inputMessage);
        } else if (workflowNameWithFlags.equalsIgnoreCase("Simulation@@@ResourceInitialization")) {
            return simulateDiagram(email, inputMessage, variablesAsString);
        }

        // The test case document is always read from testCaseMessage on this path.
        boolean isSynchronousUnitTest = false;
        return executeTestWorkflow(email, workflowNameWithFlags, workflowAsXMLString, inputMessage, variablesAsString, isUnitTestActive, unitTestResultDir, isSynchronousUnitTest, testCaseMessage, clientUID);
    }

    /**
     * helper method for general workflow test routine
     * @param email
     * @param workflowNameWithFlags
     * @param workflowAsXMLString
     * @param inputMessage
     * @param variablesAsString
     * @param isUnitTestActive
     * @param unitTestResultDir
     * @param isSynchronousUnitTest
     * @param testCaseMessage
     * @param clientUID
     * @return
     * @throws VelnonexException
     */
    private Vector<String> executeTestWorkflow(String email, String workflowNameWithFlags,
            String workflowAsXMLString, byte[] inputMessage, String variablesAsString,
            boolean isUnitTestActive, String unitTestResultDir, boolean isSynchronousUnitTest,
            byte[] testCaseMessage, ClientUID clientUID) throws VelnonexException {
        boolean isLocalWorkflowTest = false;
        // The suffix is removed first so the "||" and "@@@" parsing below never sees it.
        if (workflowNameWithFlags.endsWith("@@@LocalTest")) {
            isLocalWorkflowTest = true;
            workflowNameWithFlags = workflowNameWithFlags.substring(0, workflowNameWithFlags.length() - "@@@LocalTest".length());
        }
        String testTagName = null;
        //Check for testTagName in workflow name
        int testTagIndex = workflowNameWithFlags.indexOf("||"); 
        // The test tag is written as "name||tag@@@module"; for example "Order||v2@@@Input(12)"
        // gives testTagName "v2" and "Order@@@Input(12)". The tag is only taken when "@@@" is
        // present as well.
        if (testTagIndex != -1) { 
            int indexWorkflowName = workflowNameWithFlags.indexOf("@@@");
            if (indexWorkflowName != -1) {
                testTagName = workflowNameWithFlags.substring(testTagIndex + 2, indexWorkflowName);
                workflowNameWithFlags = workflowNameWithFlags.substring(0, testTagIndex) + workflowNameWithFlags.substring(indexWorkflowName, workflowNameWithFlags.length());
                // "head" means no tag, so the untagged workflow data is looked up later.
                if (testTagName.equalsIgnoreCase("head")) 
                    testTagName = null;
                if (Tracer.isDebugEnabled()) 
                    Tracer.debug("executeTestWorkflow: testTagName=" + testTagName + ", workflowNameWithFlags=" + workflowNameWithFlags);
            }
        }

        //first check if this is a  test of a task module, determine its' workflow id, module id, workflowname, modulename
        String roleName = null;
        String taskFormName = null;
        boolean isTaskModuleTest = false;

        if (workflowNameWithFlags.startsWith("tasktest@@@")) {
            //decompose the string with @@@

            List<String> paramsArray = StringUtil.explode("@@@", workflowNameWithFlags);

            // The expected form is "tasktest@@@workflow@@@module@@@role@@@form" with one or two
            // extra parts. For example "tasktest@@@Order@@@Task(3)@@@Clerk@@@form.xml" gives
            // "Order@@@Task(3)", role "Clerk" and form "form.xml". Any other size is only logged,
            // and the name keeps its "tasktest" prefix.
            if (paramsArray.size() != 5 && paramsArray.size() != 6 && paramsArray.size() != 7) {
                if (Tracer.isDebugEnabled()) 
                    Tracer.debug("paramsArray has invalid format size()=" + paramsArray.size());
            } else {
                workflowNameWithFlags = paramsArray.get(1) + "@@@" + paramsArray.get(2);
                roleName = paramsArray.get(3);
                taskFormName = paramsArray.get(4);
                if (paramsArray.size() == 6) 
                    taskFormName += "@@@" + paramsArray.get(5);
                if (paramsArray.size() == 7) 
                    taskFormName += "@@@" + paramsArray.get(6);
                isTaskModuleTest = true;
                if (Tracer.isDebugEnabled()) 
                    Tracer.debug("Start test for task module: workflowNameWithFlags=" + workflowNameWithFlags + ", roleName=" + roleName + ", taskFormName=" + taskFormName);
            }

        }

        String tmpModuleName = "";
        String moduleId = null;
        int index = workflowNameWithFlags.indexOf("@@@");
        IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();

        // For example, "Order@@@Input(12)" gives workflow "Order", module text "Input(12)" and
        // moduleId "12". Without ")" the moduleId stays null and the text is used as the module
        // name.
        if (index != -1) {
            tmpModuleName = workflowNameWithFlags.substring(index + 3, workflowNameWithFlags.length());
            workflowNameWithFlags = workflowNameWithFlags.substring(0, index);

            if (tmpModuleName.contains(")")) {
                moduleId = tmpModuleName.substring(tmpModuleName.indexOf("(") + 1, tmpModuleName.indexOf(")"));
                // A stored workflow gives the real module name, from the tagged version if a tag
                // is set; the parsed text is kept if no module is found. In a local test only the
                // "(id)" part is cut off.
                if (!isLocalWorkflowTest) {
                    // get the correct moduleName
                    WorkflowModuleData tModuleData;
                    if (StringUtil.isSet(testTagName)) {
                        WorkflowData workflowData = workflowEngine.getWorkflowDataForTag(workflowNameWithFlags, testTagName);
                        tModuleData = workflowEngine.getModuleDataForWorkflowDataAndModuleId(workflowNameWithFlags, workflowData, moduleId, null);
                    } else {
                        tModuleData = workflowEngine.getModuleDataForWorkflowAndModuleId(workflowNameWithFlags, moduleId, false, null);
                    }
                    if (tModuleData != null) {
                        tmpModuleName = tModuleData.getModuleName();
                    }
                } else {
                    tmpModuleName = tmpModuleName.substring(0, tmpModuleName.indexOf("("));
                }
            }

            if (Tracer.isDebugEnabled()) 
                Tracer.debug("Parsed workflowName=" + workflowNameWithFlags + ", moduleName=" + tmpModuleName + ", moduleId=" + moduleId);
        }

        String moduleName = tmpModuleName;
        String workflowName = workflowNameWithFlags;

        //task modules are special, isTaskModuleTest = true when 
        //workflowName.startsWith("tasktest@@@")
        //indicates a test of a waiting task module
        if (isTaskModuleTest) {
            //get queueData by the task form file name
            Vector<QueueData> queueDataList = IBISController.getInstance().getLoggerInstance().logsDAO.getQueueLogDataByFileName(taskFormName);

            // Every matching entry overwrites the values, so the last one with status -10 and type
            // "Task Generator" wins. With no match, the parsed workflow and module stay in use.
            for (QueueData queueData : queueDataList) {
                if (queueData.getStatus() != -10) {
                    continue;
                }
                if (!queueData.getModuleType().equalsIgnoreCase("Task Generator"))
                    continue;

                //overwrite workflowName
                workflowName = queueData.getWorkflowName();
                String queueDataModuleNameAndId = queueData.getModuleNameAndId();
                moduleName = IBISFileHandler.getModuleNameFromFileName(queueDataModuleNameAndId);
                moduleId = IBISFileHandler.getModuleIdFromFileName(queueDataModuleNameAndId);
                Tracer.debugf("executeTestWorkflow: found task in QueueManager; queueDataModuleNameAndId=%s, moduleName=%s, moduleId=%s", queueDataModuleNameAndId, moduleName, moduleId);
            }
        }
        // Both the local test table and allGivenWorkflowDataTable are keyed by the lowercase name.
        String workflowNameLC = workflowName.toLowerCase();


        String localTestModeRunIdentifier = null;
        WorkflowData localTestWorkflowData = null;
        if (isLocalWorkflowTest) {
            // The returned identifier selects the local test workflows and is later passed on as a
            // hidden property or inside the task object type.
            localTestModeRunIdentifier = prepareLocalWorkflowTestMode(email, workflowName, workflowAsXMLString);
            Hashtable<String, WorkflowData> runningLocalTestWorkflows = ServerComponentRegistry.getInstance().getIBISCore().myRunningLocalTestWorkflows.get(localTestModeRunIdentifier);
            if (runningLocalTestWorkflows != null) {
                localTestWorkflowData = runningLocalTestWorkflows.get(workflowNameLC);
                if (localTestWorkflowData != null) { 
                    if (Tracer.isDebugEnabled()) 
                        Tracer.debug("executeTestWorkflow: localTestWorkflow found ...");
                }
            } else if (Tracer.isDebugEnabled()) 
                Tracer.debug("executeDiagram(localTestWorkflow) runningLocalTestWorkflows==null ...");
        }


        // May be null; the workflow user then falls back to the caller's email.
        WorkflowData workflowData = workflowEngine.getWorkflowDataForTag(workflowName, testTagName);

        //Get user
        String wfUser;
        if (isLocalWorkflowTest || workflowData == null) {
            wfUser = email;
        } else {
            wfUser = workflowData.getUser();
        }

        if (Tracer.isDebugEnabled()) 
            Tracer.debug("WF User = " + wfUser);

        // The deactivation check is only made for stored workflows with an explicit module id.
        if (!isLocalWorkflowTest) {
            if (moduleId != null) {
                //Check if module has been deactivated (due to connector errors) etc...
                IBISController.checkIfWorkflowAndConnectorExists(email, workflowName, moduleName, moduleId, true, false);
            }
        }


        WorkflowModuleData inputModuleData;
        if (localTestWorkflowData != null) { //isLocalWorkflowTest
            inputModuleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflowWithFirstModuleFallback(localTestWorkflowData, moduleName, moduleId);
        } else {
            inputModuleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData, moduleName, moduleId);
        }

        // Raised when neither the named module nor a fallback exists in the chosen workflow data.
        if (inputModuleData == null) {
            throw new VelnonexException("WrongWorkflowConfigurationMSP");
        }
        // Captured before the try so that the finally block clears processed files for the
        // original input module, even if the multiplexer handling below replaces inputModuleData.
        String inputModuleName = inputModuleData.getModuleName();
        String inputModulePluginName = inputModuleData.getPluginName();

        //A hashtable storing the workflowNames and the workflows
        Hashtable<String, WorkflowData> allGivenWorkflowDataTable = new Hashtable<String, WorkflowData>();

        // The workflow to run comes from the local test data, from the stored data for a task
        // test, or otherwise from the XML sent with the request. This includes a local test whose
        // data was not found.
        if (isLocalWorkflowTest && localTestWorkflowData != null) {
            allGivenWorkflowDataTable.put(workflowNameLC, localTestWorkflowData);
        } else if (isTaskModuleTest && workflowData != null) {
            if (Tracer.isDebugEnabled()) 
                Tracer.debug("executeTestWorkflow: isTaskModuleTest, use oldWorkflowData");
            allGivenWorkflowDataTable.put(workflowNameLC, workflowData);
        } else {
            if (Tracer.isDebugEnabled()) { 
                Tracer.debug("executeTestWorkflow: !isLocalWorkflowTest || localTestWorkflowData == null");
                Tracer.debug("executeTestWorkflow: workflow xml to execute\n[" + workflowAsXMLString + "]");
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(StringUtil.getBytesUTF8(workflowAsXMLString));

            //Parse the workflow XML string
            Document updateDocument = workflowEngine.parseWorkflowXMLStream(byteArrayInputStream);
            Hashtable<String, WorkflowGroupData> tmpWorkflowGroupTable = new Hashtable<String, WorkflowGroupData>();

            boolean isUpdateOperation = false;
            workflowEngine.readWorkflowDocument(wfUser, wfUser, 
                    updateDocument, allGivenWorkflowDataTable, 
                    tmpWorkflowGroupTable, isUpdateOperation);
        }

        // Fails if the chosen source holds no workflow under this name, such as when the XML
        // describes a different one.
        WorkflowData testWorkflowData = allGivenWorkflowDataTable.get(workflowNameLC);
        if (testWorkflowData == null) {
            throw new VelnonexException("MissingWorkflowWithName", workflowName);
        }

        WorkflowTestResult result = new WorkflowTestResult();

        try {
            // Registered inside the try so the finally block still runs if registration or
            // execution fails.
            addTestWorkflowToRunningTestWorkflows(email, clientUID, testWorkflowData, allGivenWorkflowDataTable);

            if (inputModulePluginName.equals("Multiplexer")) {
                Tracer.log("Special handling for multiplexer input ...");
                String startPointInputModuleId = null;
                // Only the last key the enumeration yields is kept, and Hashtable gives no fixed
                // order. The plugin name stays "Multiplexer", so the system connector check below
                // does not apply to the replacement module.
                Enumeration<Integer> startPointKeys = testWorkflowData.getStartPoints().keys();
                while (startPointKeys.hasMoreElements()) {
                    startPointInputModuleId = startPointKeys.nextElement().toString();
                    Tracer.log("Found startPoints = " + startPointInputModuleId);
                }
                if (startPointInputModuleId != null) {
                    WorkflowModuleData newInputConnector = workflowEngine.getModuleDataForWorkflowAndModuleId(workflowName, startPointInputModuleId, false, null);
                    if (newInputConnector != null) {
                        inputModuleData = newInputConnector;
                        moduleName = newInputConnector.getModuleName();
                        Tracer.log("Set new inputModuleName to " + moduleName);
                    }
                }
            }
            String systemUser = null;

            // A login user is only kept for an active connector without a ServerURL; in every
            // other case the run uses the caller and the test workflow data.
            if (inputModulePluginName.equals("velnonex IS Connector")) {
                // System connector: determine its login user
                IBISPropertyHandler pHandler = registry.getDataFacade().getModelDataFacade().getModuleProperties(inputModuleData.getModuleNameObject());
                if (pHandler != null) {
                    systemUser = pHandler.getProperty("Login");
                    if (Tracer.isDebugEnabled()) 
                        Tracer.debug("Found systemUser = " + systemUser);
                    if (pHandler.getProperty("ServerURL") != null) {
                        if (Tracer.isDebugEnabled()) 
                            Tracer.debug("Active connector, no system login is necessary");
                        systemUser = null; //Active connector, no system login is necessary
                    }
                    if (!inputModuleData.getIsActive()) {
                        if (Tracer.isDebugEnabled()) 
                            Tracer.debug("System connector is not active, login is necessary");
                        systemUser = null;
                    }
                }
            }

            if (Tracer.isDebugEnabled()) 
                Tracer.debug("executeDiagram before convertMessage ---> moduleName=" + moduleName + ", systemUser=" + systemUser);

            // A task test uploads the form instead of calling convertMessage, so no process id is
            // set in the result. The object type is "form@@@role", plus
            // "###id###ISStartLocalTestMode" in local test mode.
            if (isTaskModuleTest) {
                String tmpObjectType = "form" + "@@@" + roleName;

                if (isTaskModuleTest && localTestModeRunIdentifier != null) {
                    tmpObjectType += "###" + localTestModeRunIdentifier + "###" + "ISStartLocalTestMode";
                }

                //upload File
                uploadFile(email, null, null, taskFormName, tmpObjectType, inputMessage);
            } else {
                ByteArrayInputStream[] inputStreamArray = new ByteArrayInputStream[1];
                inputStreamArray[0] = new ByteArrayInputStream(inputMessage);

                //Parse Property handler
                IBISPropertyHandler ph = null;
                // After this the bytes are reachable only through the stream, so the memory
                // release can reclaim the request copy.
                inputMessage = null;
                if (!ServerConfiguration.getDisableExplicitGC()) IBISUtilsHandler.freeMemory(0L);

                ph = new IBISPropertyHandler();
                // Variables are decoded with the server encoding, while the workflow XML above is
                // encoded as UTF-8.
                if (StringUtil.isSet(variablesAsString)) {
                    ph = new IBISPropertyHandler(new ByteArrayInputStream(variablesAsString.getBytes(ServerConfiguration.getServerEncoding())));
                }

                //filter out all Hidden Properties that may be set from the editor.
                for (String propName : ph.getPropertyNames()) {
                    if (propName.startsWith("_hidden.IS")) {
                        ph.removeProperty(propName);
                    }
                }

                //add defined variables with default values to property handler
                for (VariableDefinition variableDefinition : testWorkflowData.getVariableDefinitions().getVariableDefinitionsList()) {
                    IBISProperty defaultValueProperty = ((WorkflowVariableDefinition)variableDefinition).getDefaultValue();
                    // Defaults fill only variables the caller left unset.
                    if (defaultValueProperty != null && !ph.containsProperty(variableDefinition.getName())) {
                        if (Tracer.isDebugEnabled()) 
                            Tracer.debug("executeDiagram adding variable '" + variableDefinition.getName() + "' with default value");
                        ph.setProperty(defaultValueProperty.copy(variableDefinition.getName()));
                    }
                }

                if (localTestModeRunIdentifier != null) {
                    ph.setProperty("_hidden.ISStartLocalTestMode", localTestModeRunIdentifier);
                }
                if (clientUID != null) { 
                    ph.setProperty("_hidden.ISTestClientUID", clientUID.getUID());
                }
                ph.setProperty("ISStartTestMode", "true");
                if (testTagName != null) { 
                    //Add tagName
                    ph.setProperty("ISTagName", testTagName);
                }

                //Set parsed unit test properties
                boolean isSynchronousMode = false;
                if (isUnitTestActive) {
                    ph.setProperty("_hidden.ISUnitTestIsActive", unitTestResultDir);
                    // Always true on the path from testWorkflowInternal, so there the test case
                    // document is read.
                    if (!isSynchronousUnitTest) {
                        /* Read test cases document and place it into the _hidden.ISUnitTestCaseDocument property */
                        try {
                            org.dom4j.Document unitTestDocument = XmlUtil.getDocument(testCaseMessage);
                            if (unitTestDocument != null) {
                                ph.setProperty(new XMLDocumentProperty("_hidden.ISUnitTestCaseDocument", unitTestDocument));
                            }
                        } catch (Exception ex) {
                            if (Tracer.isDebugEnabled()) 
                                Tracer.debug("Exception caught in ISUnitTestCaseDocument handling ...", ex);
                        }
                    } else {
                        if (Tracer.isDebugEnabled()) 
                            Tracer.debug("UnitTest in synchronous mode ...");
                        isSynchronousMode = true;
                    }
                }

                String processId = generateNewProcessId();
                result.setProcessId(processId);

                boolean testMode = false;

                /** Start Execution of workflow **/
                if (systemUser != null) {
                    // Runs as the connector login user without the test workflow data; the other
                    // branch first sets the user directory from the workflow owner.
                    convertMessage(systemUser, workflowName, inputModuleData, isSynchronousMode, inputStreamArray, null, processId, false, ph, false,"", true, null, "");
                } else {
                    if (testWorkflowData != null) { 
                        IBISUserEntity user = IBISUserEngine.getInstance().getUserOrUserGroup(testWorkflowData.getUser());
                        if (user != null) { 
                            testWorkflowData.setUserDirectory(user.getUserDirectory());
                        }
                    }
                    convertMessage(email, workflowName, inputModuleData, isSynchronousMode, inputStreamArray, null, processId, false, ph, false,"", testWorkflowData, true, null, "");
                }
                /** End Execution of workflow **/
            }
        } catch (Exception ex) {
            if (Tracer.isDebugEnabled()) 
                Tracer.debug("Exception caught in testWorkflow ...", ex);
            // Every failure is rethrown as an VelnonexException with an empty key and the cause
            // attached.
            throw new VelnonexException("", ex);
        } finally {
            IBISBaseConnector.removeLastProcessedFilesForModule(inputModuleName, inputModulePluginName);
        }
        return result.toList();  
    }

  private void addTestWorkflowToRunningTestWorkflows(
      String testUser, ClientUID clientUID, WorkflowData testWorkflowData,
      Hashtable<String,WorkflowData> allWorkflowDataTable) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addTestWorkflowToRunningTestWorkflows: ... before synchronized myRunningTestWorkflows");
    }
    String workflowNameLC = testWorkflowData.getWorkflowName().toLowerCase();
    // All entries of one test run are put while holding the shared map's monitor. Other code
    // locking the same map sees either none or all of them.
    synchronized (ServerComponentRegistry.getInstance().getIBISCore().myRunningTestWorkflows) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("addTestWorkflowToRunningTestWorkflows: ... synchronized OK");
      }
      // A null client gives the literal suffix "null", e.g. "order@@@null", so all clientless runs
      // share keys.
      String clientUIDString = clientUID != null ? clientUID.getUID() : null;
      Vector<String> runningTestWorkflowList = new Vector<String>();
      for (String otherWorkflowNameLC : allWorkflowDataTable.keySet()) {
        if (!otherWorkflowNameLC.equalsIgnoreCase(workflowNameLC)) {
          WorkflowData otherTestWorkflowData = allWorkflowDataTable.get(otherWorkflowNameLC);
          if (otherTestWorkflowData.getBreakPoints().isEmpty() && otherTestWorkflowData.getWatchPoints().isEmpty()) {
            continue;
          }
          TestWorkflowStateData otherTestData = new TestWorkflowStateData(otherTestWorkflowData, testUser);
          // The table key is used as it stands, so it is lowercase only if the caller stored it
          // that way.
          String runningTestWorkflowsKey = otherWorkflowNameLC + "@@@" + clientUIDString;
          ServerComponentRegistry.getInstance().getIBISCore().myRunningTestWorkflows.put(runningTestWorkflowsKey, otherTestData);
          runningTestWorkflowList.add(runningTestWorkflowsKey);
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("addTestWorkflowToRunningTestWorkflows: add " + runningTestWorkflowsKey);
          }
        }
      }
      TestWorkflowStateData testData = new TestWorkflowStateData(testWorkflowData, testUser);
      // The tested workflow's own key is always the last element of the list.
      runningTestWorkflowList.add(workflowNameLC + "@@@" + clientUIDString);
      testData.setContainedTestWorkflowList(runningTestWorkflowList);
      // An earlier entry for the same workflow and client is replaced.
      ServerComponentRegistry.getInstance().getIBISCore().myRunningTestWorkflows.put(workflowNameLC + "@@@" + clientUIDString,
          testData);
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("addTestWorkflowToRunningTestWorkflows: add " + workflowNameLC + "@@@" + clientUIDString);
      }
    }
  }

  /**
   * Parses the variables string as properties in the server encoding and runs the workflow
   * selected under "PNSimulation.resourceInitialization". Only an encoding failure is turned into
   * VelnonexException. A property of another type fails the cast.
   */
  private Vector<String> simulateDiagram(String email, byte[] inputMessage, String variablesAsString)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("simulateDiagram: initialize simulation resources");
    }
    WorkflowTestResult result = new WorkflowTestResult();
    FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
    InputStream[] isa = new InputStream[1];
    isa[0] = new ByteArrayInputStream(inputMessage);
    WorkflowSelectProperty initWorkflowProperty;
    try {
      IBISPropertyHandler props = new IBISPropertyHandler(new ByteArrayInputStream(
          variablesAsString.getBytes(ServerConfiguration.getServerEncoding())));
      initWorkflowProperty = (WorkflowSelectProperty) props.get("PNSimulation.resourceInitialization");
    } catch (UnsupportedEncodingException e) {
      Tracer.error("simulateDiagram: initialization simulation resources: Unable to extract workflow select property.", e);
      throw new VelnonexException("simulateDiagram: initialization simulation resources: Unable to extract workflow select property.", e);
    }
    return executeAndGetResults(email, result, baos, isa, initWorkflowProperty);
  }

  /**
   * executes the selected workflow (if set) and returns the result
   */
  private Vector<String> executeAndGetResults(String email, WorkflowTestResult result, FastByteArrayOutputStream baos,
      InputStream[] isa, WorkflowSelectProperty initWorkflowProperty) throws VelnonexException {
    // With no property, or an unset one, nothing is executed and the result is returned without
    // message or process id.
    if (initWorkflowProperty != null && initWorkflowProperty.isSet()) {
      String checkWorkflowName = initWorkflowProperty.getWorkflowName();
      String checkModuleNameAndId = initWorkflowProperty.getModuleNameAndId();
      String checkModuleName = IBISFileHandler.getModuleNameFromFileName(checkModuleNameAndId);
      String checkModuleId = IBISFileHandler.getModuleIdFromFileName(checkModuleNameAndId);
      WorkflowModuleData checkModuleData = getInstance().getWorkflowEngine()
          .getCompleteModuleDataForWorkflowFromCache(checkWorkflowName, checkModuleName, checkModuleId);
      // Each execution gets a fresh process id, which is stored in the result.
      String processId = generateNewProcessId();
      IBISCore ibisCore = ServerComponentRegistry.getInstance().getIBISCore();
      WorkflowExecutionResult workflowExecutionResult = ibisCore.executeWorkflow(false, isa, baos, null, null, email,
          checkWorkflowName, checkModuleData, processId, false, true, null, true, "", new ProcessingData());
      // Keep this test ahead of the general error test. If the missing-workflow result is a
      // subtype, swapping them would report it as a generic failure.
      if (workflowExecutionResult instanceof MissingWorkflowExecutionErrorResult) {
        VelnonexException ex = ((MissingWorkflowExecutionErrorResult) workflowExecutionResult).getException();
        Tracer.error("executeAndGetResults()", ex);
        throw new VelnonexException("Validation workflow missing", ex);
      } else if (workflowExecutionResult instanceof WorkflowExecutionErrorResult) {
        VelnonexException ex = ((WorkflowExecutionErrorResult) workflowExecutionResult).getException();
        Tracer.error("The execution of validation workflow has failed", ex);
        throw new VelnonexException("ValidationWorkflowFail", ex);
      }
      try {
        // The output is decoded with the server encoding. Any failure here becomes an
        // VelnonexException with an empty message, logged only at debug level.
        result.setResultMessage(baos.toString(ServerConfiguration.getServerEncoding()));
        result.setProcessId(processId);
      } catch (Exception ex) {
        Tracer.debug("executeAndGetResults()", ex);
        throw new VelnonexException("", ex);
      }
    }
    return result.toList();
  }

  /**
   * executes the tag name generator workflow and returns the result
   */
  private Vector<String> generateTagName(String email, byte[] inputMessage) throws VelnonexException {
    WorkflowSelectProperty workflowSelectProperty = ServerConfiguration
        .getProperty(ServerConfiguration.TagNameGeneratorWorkflow);
    return getWorkflowTestResult(email, inputMessage, workflowSelectProperty);
  }

  /**
   * executes the validate workflow and returns the result
   */
  private Vector<String> validateDiagram(String email, byte[] inputMessage) throws VelnonexException {
    WorkflowSelectProperty workflowSelectProperty = ServerConfiguration
        .getProperty(ServerConfiguration.ValidationWorkflow);
    return getWorkflowTestResult(email, inputMessage, workflowSelectProperty);
  }

  /**
   * Wraps the message bytes into a one-element stream array, as the engine expects an array of
   * inputs.
   */
  private Vector<String> getWorkflowTestResult(String email, byte[] inputMessage,
      WorkflowSelectProperty workflowSelectProperty) throws VelnonexException {
    WorkflowTestResult result = new WorkflowTestResult();
    FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
    InputStream[] isa = new InputStream[1];
    isa[0] = new ByteArrayInputStream(inputMessage);
    return executeAndGetResults(email, result, baos, isa, workflowSelectProperty);
  }

  /**
   * get workflow data for the workflow existing in the tag corresponding to the user. If no tag is set or the
   * workflow is not contained in it, then get workflow from NON-TAG area
   * 
   * @param userName
   * @param workflowName
   * @param moduleName
   * @param moduleId
   * @param checkUser
   * @param checkIfActive
   * @throws VelnonexException
   *           if user not exists or user exists and the workflow not exists in his tag or NON-TAG area or the connector does not
   *           exist in workflow
   */
  public static void checkIfWorkflowAndConnectorExists(String userName, String workflowName,
      String moduleName, String moduleId, boolean checkUser, boolean checkIfActive) throws VelnonexException {
    // With checkUser false, unregistered names are not rejected and still go through the tag
    // lookup.
    if (checkUser && !IBISUserEngine.getInstance().isUserOrUserGroup(userName)) {
      throw new VelnonexException("UserIsNotRegistered", userName);
    }
    // The user's active tag takes precedence. The non-tag area is used when there is no tag or the
    // tag lacks the workflow.
    String tagName = getInstance().getTaggingEngine().getActiveTagForUserOrUserGroup(userName);
    WorkflowData wData = null;
    if (tagName != null) {
      wData = getInstance().getWorkflowEngine().getWorkflowDataForTag(workflowName, tagName);
    }
    if (wData == null) {
      // in case the tagName is set, but the workflow is not contained in it,
      // try to get it from NON-TAG area
      wData = getInstance().getWorkflowEngine().getWorkflowData(workflowName);
    }
    if (wData == null) {
      throw new VelnonexException("MissingWorkflowWithName", workflowName);
    }
    WorkflowModuleData inputConnector = IBISWorkflowEngine
        .getCompleteModuleDataForWorkflowWithFirstModuleFallback(wData, moduleName, moduleId);
    if (inputConnector == null) {
      throw new VelnonexException("MissingConnectorInWF", moduleName, workflowName);
    }
    // A deactivated workflow is always rejected. A deactivated connector is rejected only when its
    // plugin belongs to the "System Connector" group.
    if (checkIfActive) {
      if (wData.getIsActive() != true) {
        throw new VelnonexException("LoginErrorDeactivatedWorkflow", workflowName);
      } else if (ServerComponentRegistry.getInstance().getPluginEngine()
          .getPluginGroup(inputConnector.getPluginName()).equals("System Connector")
          && inputConnector.getIsActive() == false) {
        throw new VelnonexException("LoginErrorDeactivatedConnector", moduleName);
      }
    }
  }

  /**
   * returns result of workflow execution
   */
  public byte[] processMessageAsynchron(String userName, String workflowName, String connectorName,
      byte[] inputMessageStrings, IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
    // Asynchronous variant: no output stream, and isSynchronousMode is false.
    return processMessage(userName, workflowName, connectorName, inputMessageStrings, null, false,
        workflowSystemProperties);
  }

  /**
   * returns result of workflow execution
   */
  public byte[] processMessage(String email, String workflowName, String connectorName,
      byte[] inputMessageStrings, OutputStream outputStream2) throws VelnonexException {
    return processMessage(email, workflowName, connectorName, inputMessageStrings, outputStream2, true, null);
  }

  /**
   * returns result of workflow execution
   */
  public byte[] processMessage(String email, String workflowName, String connectorName,
      byte[] inputMessageStrings, OutputStream outputStream2, String variablesAsString) throws VelnonexException {
    IBISPropertyHandler workflowSystemProperties = null;
    // A null or empty variables string passes no property handler at all, not an empty one.
    if (variablesAsString != null && !variablesAsString.equals("")) {
      workflowSystemProperties = new IBISPropertyHandler(new StringReader(variablesAsString));
    }
    return processMessage(email, workflowName, connectorName, inputMessageStrings, outputStream2, true,
        workflowSystemProperties);
  }

  /**
   * returns result of workflow execution
   */
  public byte[] processMessage(String email, String workflowName, String connectorName,
      byte[] inputMessageStrings, IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
    return processMessage(email, workflowName, connectorName, inputMessageStrings, null, true, workflowSystemProperties);
  }

  public byte[] processMessage(String email, String workflowName, String connectorName,
      InputStream inputMessageStream, boolean isSynchronousMode, IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("processMessage with inputMessageStream (email=" + email + ", workflowName=" + workflowName
        + ", connectorName=" + connectorName + ", isSynchronousMode=" + isSynchronousMode + "...)");
    }
    // The connector is looked up by name only (id null), and activity is checked.
    checkIfWorkflowAndConnectorExists(email, workflowName, connectorName, null, false, true);
    return convertMessage(email, workflowName, connectorName, isSynchronousMode, inputMessageStream,
        workflowSystemProperties);
  }

  public byte[] processMessage(String email, String workflowName, String connectorName,
      byte[] inputMessageStrings, OutputStream outputStream2, boolean isSynchronousMode, IBISPropertyHandler workflowSystemProperties)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("processMessage(email=" + email + ", workflowName=" + workflowName + ", connectorName="
          + connectorName + ", inputMessageStrings.length=" + inputMessageStrings.length + ", isSynchronousMode="
          + isSynchronousMode + "...)");
    }
    // Login start: both names must be the marker. The real workflow and connector are then taken
    // from the system-user mappings instead of the request. This branch skips the existence and
    // activity check used in the default branch.
    if (workflowName.equalsIgnoreCase("@@@ISStartTaskLoginProcess@@@")
        && connectorName.equalsIgnoreCase("@@@ISStartTaskLoginProcess@@@")) {
      // do this only on first login call
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("processMessage: first login call for web application start");
      }
      // The login path always runs with a property handler, even when the caller passed none.
      if (workflowSystemProperties == null) {
        workflowSystemProperties = new IBISPropertyHandler();
      }
      if (isMaintenanceMode()) {
        throw new VelnonexException("MaintenanceMode");
      }
      // A user with no mapped workflow gets "MissingWorkflow" rather than a lookup failure later.
      workflowName = getWorkflowEngine().getSystemUserToWorkflowMap().getWorkflowForSystemUser(email);
      if (workflowName == null) {
        throw new VelnonexException("MissingWorkflow");
      }
      // A null email yields an empty connector name.
      connectorName = ((email != null) ? getWorkflowEngine().getSystemUserToModuleMap().getModuleForSystemUser(
          email) : "");
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("processMessage: found workflowName=" + workflowName + ", connectorName=" + connectorName);
      }
      return convertMessage(email, workflowName, connectorName, isSynchronousMode, inputMessageStrings, outputStream2,
          workflowSystemProperties);
    } else if (workflowName.equalsIgnoreCase("@@@ISAjaxCall@@@")) {
      // JavaScript call for update value (ajax)
      // connectorName has the format or name of current form or has the format: TaskId@@@Variable(Id)
      int index = connectorName.indexOf("(");
      IBISPropertyHandler propertyHandler = null;
      String moduleName = null;
      // The module name is cut from the connector name up to the first "(", so a name without "("
      // fails here. A "form" name skips five characters: for "form@Order(3)" the "(" is at 10,
      // giving "Order".
      if (connectorName.startsWith("form")) {
        // normal form-connector name
        moduleName = connectorName.substring(5, index);
      } else if (connectorName.startsWith("webform@@@")) {
        // webform-connector
        int index2 = connectorName.indexOf(File.separator);
        if(index2 == -1) {
          throw new VelnonexException("Internal Error in AjaxRequest-1:" + connectorName);
        }
        // The module name starts six characters past the first File.separator, which is "/" or "\"
        // depending on the platform. With the separator at 14 and "(" at 25, the name spans 20 to
        // 25.
        moduleName = connectorName.substring(index2+6,index);
      } else {
        // For any other name, the task id is the text before the first "@@@". The module name
        // comes from that task's "ISModuleName" property and stays null if the task has no
        // property handler.
        String taskId = null;
        int index2 = 0;
        index2 = connectorName.indexOf("@@@");
        if (index2 == -1) {
          throw new VelnonexException("Internal Error in AjaxRequest-2:" + connectorName);
        }
        taskId = connectorName.substring(0, index2);
        propertyHandler = registry.getTaskGenerator().getPropertyHandlerForModule(taskId);
        if (propertyHandler != null) {
          moduleName = propertyHandler.getProperty("ISModuleName");
        }
      }
      String tagName = null;
      if (workflowSystemProperties != null) {
        tagName = workflowSystemProperties.getProperty("ISTagName");
      }
      // A task's own property handler wins. Otherwise the module's properties are looked up by
      // name and by the "ISTagName" tag, if one was passed.
      if (propertyHandler == null) {
        propertyHandler = getPropertyHandlerForModule(moduleName, null, tagName);
      }
      try {
        // The ajax response text is returned encoded in the server encoding.
        return (new IBISTaskAjaxHandler().getResponse(propertyHandler, inputMessageStrings, null, connectorName))
            .getBytes(ServerConfiguration.getServerEncoding());
      } catch (UnsupportedEncodingException ex) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("UnsupportedEncodingException caught", ex);
        }
        throw new VelnonexException("", ex);
      }
    } else if (connectorName.startsWith("form@@@")) {
      return (registry.getTaskGenerator().executeTaskResponse(email, workflowName, connectorName, inputMessageStrings,
          outputStream2, null, true, false, null));
    } else if (connectorName.startsWith("webform@@@")) {
      String tmpConnectorName = "";
      String tmpWorkflowName = "";
      // Splits at the first File.separator into connector and workflow. Without a separator, both
      // stay empty strings.
      int index = connectorName.indexOf(File.separator);
      if (index != -1) {
        tmpConnectorName = connectorName.substring(0, index);
        tmpWorkflowName = connectorName.substring(index + 1, connectorName.length());
      }
      return (registry.getTaskGenerator().executeTaskResponse(email, tmpWorkflowName, tmpConnectorName,
          inputMessageStrings, outputStream2, null, true, false, null));
    } else {
      // Only this branch checks that the workflow and connector exist and are active before
      // converting.
      checkIfWorkflowAndConnectorExists(email, workflowName, connectorName, null, false, true);
      return convertMessage(email, workflowName, connectorName, isSynchronousMode, inputMessageStrings, outputStream2,
          workflowSystemProperties);
    }
  }

  public byte[] convertMessage(String userName, byte[] inputMessageBytes) throws VelnonexException {
    Tracer.log("convertMessage -> email=" + userName + ", inputMessageStrings.length=" + inputMessageBytes.length);
    // The registration check comes before the maintenance check, so unknown users get
    // "UserIsNotRegistered" even during maintenance.
    if (!(IBISUserEngine.getInstance().isUserOrUserGroup(userName) == true)) {
      throw new VelnonexException("UserIsNotRegistered", userName);
    }
    if (isMaintenanceMode() == true) {
      throw new VelnonexException("MaintenanceMode");
    }
    String workflowName = getWorkflowEngine().getSystemUserToWorkflowMap().getWorkflowForSystemUser(userName);
    if (workflowName == null) {
      throw new VelnonexException("MissingWorkflow");
    }
    String moduleName = ((userName != null) ? getWorkflowEngine().getSystemUserToModuleMap().getModuleForSystemUser(
        userName) : "");
    Tracer.log("Found moduleName = " + moduleName);
    // Runs synchronously with no output stream and no workflow properties.
    return convertMessage(userName, workflowName, moduleName, true, inputMessageBytes);
  }

  /**
   * Method convertMessage.
   * 
   * @param userName
   * @param inputMessageBytes
   * @param variablesAsString
   * @throws VelnonexException
   */
  public byte[] convertMessage(String userName, byte[] inputMessageBytes, String variablesAsString)
      throws VelnonexException {
    // Same lookup as the two-argument variant, but the variables string is parsed into workflow
    // properties when non-empty.
    Tracer.log("convertMessage -> email=" + userName + ", inputMessageBytes.length=" + inputMessageBytes.length
        + ", variablesAsString=" + variablesAsString);
    if (!(IBISUserEngine.getInstance().isUserOrUserGroup(userName) == true)) {
      throw new VelnonexException("UserIsNotRegistered", userName);
    }
    if (isMaintenanceMode() == true) {
      throw new VelnonexException("MaintenanceMode");
    }
    String workflowName = getWorkflowEngine().getSystemUserToWorkflowMap().getWorkflowForSystemUser(userName);
    if (workflowName == null) {
      throw new VelnonexException("MissingWorkflow");
    }
    String moduleName = ((userName != null) ? getWorkflowEngine().getSystemUserToModuleMap().getModuleForSystemUser(
        userName) : "");
    Tracer.log("Found moduleName = " + moduleName);
    IBISPropertyHandler workflowSystemProperties = null;
    if (variablesAsString != null && !variablesAsString.equals("")) {
      workflowSystemProperties = new IBISPropertyHandler(new StringReader(variablesAsString));
    }
    return convertMessage(userName, workflowName, moduleName, true, inputMessageBytes, null, workflowSystemProperties);
  }

  /**
   * Method convertMessage.
   * 
   * @param email
   * @param workflowName
   * @param moduleData
   * @param isSynchronousMode
   * @param inputStreamArray
   * @param processId
   * @param workflowSystemProperties
   * @throws VelnonexException
   * @return byte[]
   */
  public byte[] convertMessage(String email, String workflowName, WorkflowModuleData moduleData,
      boolean isSynchronousMode, InputStream[] inputStreamArray, String processId,
      IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
    return convertMessage(email, workflowName, moduleData, isSynchronousMode, inputStreamArray, null, processId, false,
        workflowSystemProperties, false, "", "");
  }

  public byte[] convertMessage(String email, String workflowName, WorkflowModuleData moduleData,
      boolean isSynchronousMode, InputStream[] inputStreamArray, String processId,
      IBISPropertyHandler workflowSystemProperties, String fileName) throws VelnonexException {
    return convertMessage(email, workflowName, moduleData, isSynchronousMode, inputStreamArray, null, processId, false,
        workflowSystemProperties, false, fileName, "");
  }

  /**
   * Method convertMessage.
   * 
   * @param email
   * @param workflowName
   * @param moduleName
   * @param isSynchronousMode
   * @param inputMessageBytes
   * @throws VelnonexException
   * @return byte[]
   */
  public byte[] convertMessage(String email, String workflowName, String moduleName,
      boolean isSynchronousMode, byte[] inputMessageBytes) throws VelnonexException {
    return convertMessage(email, workflowName, moduleName, isSynchronousMode, inputMessageBytes, null, null);
  }

  private byte[] convertMessage(String email, String workflowName, String moduleName,
      boolean isSynchronousMode, byte[] inputMessageBytes, OutputStream outputStream2, IBISPropertyHandler workflowSystemProperties)
      throws VelnonexException {
    // The module is resolved from the cache for the tag given in the workflow properties, with no
    // module id.
    WorkflowModuleData moduleData = getInstance().getWorkflowEngine().getCompleteModuleDataForWorkflowFromCacheForTag(
        workflowName, moduleName, null, workflowSystemProperties);
    ByteArrayInputStream[] inputStreamArray = new ByteArrayInputStream[1];
    inputStreamArray[0] = new ByteArrayInputStream(inputMessageBytes);
    // Every conversion started here gets a new process id.
    return convertMessage(email, workflowName, moduleData, isSynchronousMode, inputStreamArray, outputStream2,
        generateNewProcessId(), false, workflowSystemProperties, false, "", "");
  }

	/**
	 * Entry for a single stream. It resolves the start module for the tag, creates a new process
	 * id, passes no second output stream, and runs neither in test mode nor in the same thread.
	 * Timeout key and run id are empty.
	 */
	private byte[] convertMessage(String email, String anUseInIDName, String aModuleName, boolean isSynchronousMode,
			InputStream aMessagePara, IBISPropertyHandler anIBISSystemPropertiesPara) throws VelnonexException {
		WorkflowModuleData wmd = 
			IBISController.getInstance().getWorkflowEngine().getCompleteModuleDataForWorkflowFromCacheForTag(anUseInIDName, aModuleName, null,anIBISSystemPropertiesPara);
		InputStream[] in = new InputStream[1];
        in[0] = aMessagePara;
        return convertMessage(email, anUseInIDName, wmd, isSynchronousMode, in, null,
        		generateNewProcessId(), false, anIBISSystemPropertiesPara,
        		false, "", "");

	}

    /**
	 * Converts a message with streamed input and output possibilities.
	 *
	 * @param anEmail  String, identifies a legitim IBIS Server user
	 * @param aWorkflowName Name of the workflow
	 * @param anInputMessageStream Message, which is to be converted
	 * @param isTestMode    true, if a test is to be run
	 * @param aModuleData data of the module the conversion starts with
	 * @return byte[], converted message
	 * @throws VelnonexException if the conversion fails
	 */
	public byte[] convertMessage(String anEmail, String aWorkflowName, WorkflowModuleData aModuleData,
			boolean isSynchronous, InputStream[] anInputMessageStream,
			OutputStream out2, String aProcessId, boolean isTestMode,
			IBISPropertyHandler anIBISSystemProperties, boolean runInTheSameThread, String timeoutKey, String moduleRunId)
			throws VelnonexException {
		// Overloads narrow down in steps. This one disables watch mode and passes no start
		// exception.
		return convertMessage(anEmail, aWorkflowName, aModuleData, isSynchronous,
				anInputMessageStream, out2, aProcessId, isTestMode,
				anIBISSystemProperties, runInTheSameThread, timeoutKey, false, null, moduleRunId);
	}

	/**
	 * Converts a message with streamed input and output possibilities.
	 * 
	 * @param anEmail
	 *            String, identifies a legitim IBIS Server user
	 * @param aWorkflowName
	 *            Name of the workflow
	 * @param anInputMessageStream
	 *            Message, which is to be converted
	 * @param isTestMode
	 *            true, if a test is to be run
	 * @param aModuleData
	 *            data of the module the conversion starts with
	 * @return byte[], converted message
	 * @throws VelnonexException
	 *             if the conversion fails
	 */
	public byte[] convertMessage(String anEmail, String aWorkflowName,
			WorkflowModuleData aModuleData, boolean isSynchronous,
			InputStream[] anInputMessageStream, OutputStream out2,
			String aProcessId, boolean isTestMode,
			IBISPropertyHandler anIBISSystemProperties, boolean runInTheSameThread, 
			String timeoutKey, boolean isWatchMode, Throwable exceptionToStartWith, String moduleRunId)
			throws VelnonexException {

		// The workflow data is chosen by ISTagName when that property is present.
		WorkflowData workflowData = getWorkflowDataUsingTagNameVariable(aWorkflowName, anIBISSystemProperties);
		return convertMessage(anEmail, aWorkflowName, aModuleData, isSynchronous, anInputMessageStream,
				out2, aProcessId, isTestMode, anIBISSystemProperties,
				runInTheSameThread, timeoutKey, workflowData, isWatchMode, exceptionToStartWith, moduleRunId);
	}

	/**
	 * The tagged version is tried first. Workflow "Orders" with ISTagName "v2" uses the "v2" data
	 * if it exists, and the untagged "Orders" otherwise. A null result means neither was found.
	 */
	private static WorkflowData getWorkflowDataUsingTagNameVariable(String aWorkflowName, IBISPropertyHandler anIBISSystemProperties) {
		WorkflowData wfd = null;

		if (anIBISSystemProperties != null) {
			String tagName = anIBISSystemProperties.getProperty("ISTagName");
			if (tagName != null) {
				wfd = IBISController.getInstance().getWorkflowEngine().getWorkflowDataForTag(aWorkflowName, tagName);
			}
		}
		if (wfd == null) {
			wfd = IBISController.getInstance().getWorkflowEngine().getWorkflowData(aWorkflowName);
		}
		return wfd;
	}

	public byte[] convertMessage(String anEmail, String aWorkflowName, WorkflowModuleData aModuleData,
			boolean isSynchronous, InputStream[] anInputMessageStream,
			OutputStream out2, String aProcessId, boolean isTestMode,
			IBISPropertyHandler anIBISSystemProperties, boolean runInTheSameThread, String timeoutKey,
			WorkflowData aWorkflowData) throws VelnonexException {
		// Uses the workflow data supplied by the caller. Watch mode is off, there is no start
		// exception, and the run id is empty.
		return convertMessage(anEmail, aWorkflowName, aModuleData, isSynchronous, anInputMessageStream,
				out2, aProcessId, isTestMode, anIBISSystemProperties,
				runInTheSameThread, timeoutKey, aWorkflowData, false, null, "");
	}

    /**
	 * Converts a message with streamed input and output possibilities.
	 *
	 * @param anEmail  String, identifies a legitim IBIS Server user
	 * @param aWorkflowName Name of the workflow
	 * @param anInputMessageStream Message, which is to be converted
	 * @param isTestMode    true, if a test is to be run
	 * @param aModuleData data of the module the conversion starts with
	 * @return byte[], converted message
	 * @throws VelnonexException if the conversion fails
	 */
	private byte[] convertMessage(String anEmail, String aWorkflowName, WorkflowModuleData aModuleData,
                                 boolean isSynchronous, InputStream[] anInputMessageStream,
                                 OutputStream out2, String aProcessId, boolean isTestMode,
                                 IBISPropertyHandler anIBISSystemProperties, boolean runInTheSameThread, String timeoutKey,
                                 WorkflowData aWorkflowData, boolean isWatchMode, Throwable exceptionToStartWith, String moduleRunId)
            throws VelnonexException {
        // Checked in this order: missing start module, missing workflow, then empty module id.
        // Each raises its own error key.
        if (aModuleData == null) {
            throw new VelnonexException("MissingInputConnector");
        } else if (aWorkflowData == null) {
            throw new VelnonexException("MissingWorkflowWithName", aWorkflowName);
        } else {
            String moduleId = aModuleData.getModuleId();
            if (moduleId.equals("")){
                throw new VelnonexException("IErrorMMId");
            } else {
                String moduleName = aModuleData.getModuleName();

                boolean debug = Tracer.isDebugEnabled();
                if (debug){
                        Tracer.debug("convertMessage(email="+anEmail+", workflowName="+aWorkflowName+", moduleName="+moduleName+", moduleId="+moduleId+", processId="+aProcessId+", isSynchronousMode="+isSynchronous+", isTestMode="+isTestMode+", runInTheSameThread="+runInTheSameThread+", timeoutKey="+timeoutKey+")");
                    if (anInputMessageStream != null){
                        Tracer.debug("convertMessage: inputStreamArray.length="+anInputMessageStream.length);
                    }
                }

                // Collects the workflow output. It is read only for synchronous runs that end
                // without a thrown error.
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                ProcessingData processingData = null;
                try {

                    boolean isUnitTestActive = anIBISSystemProperties.containsProperty("_hidden.ISUnitTestIsActive");
                    // Workflow "Orders" gives "Orders_".
                    String aName2 = aWorkflowName + "_";
                    // When no ISTagName is given, this may set ISUseActiveTag=true on the caller's
                    // property handler. The returned tag stays null in that case.
                    String tagName = getTagNameAndSetActiveTagNameIfNecessary(anIBISSystemProperties, aWorkflowName);
                    if (debug) {
                    	Tracer.debug("convertMessage: found tagName=" + tagName);
                    }
                    // ISGlobalProcessId wins when set. Without it, or without properties, the
                    // run's own process id is also its global id.
                    String globalProcessId = getGlobalProcessId(anIBISSystemProperties, aProcessId);
                    processingData = new ProcessingData(aWorkflowName,
                			aWorkflowData, anInputMessageStream, ba, aName2,
                    		anEmail, aModuleData, aProcessId, anIBISSystemProperties,
                    		runInTheSameThread, globalProcessId, timeoutKey,
                    		isTestMode, isSynchronous, tagName);
                    processingData.setExceptionToStartWith(exceptionToStartWith);
                    processingData.setOutputStreams2(out2);
                    processingData.setWatchMode(isWatchMode);
                    processingData.setModuleRunId(moduleRunId);

                    // The invoking workflow's priority is written to this run and also into
                    // aWorkflowData itself. That change stays on the passed object after this call
                    // returns.
                    if (anIBISSystemProperties.getBoolProperty("ISOverwriteSubWorkflowPriority")){
                        Tracer.debugf("Setting the priority to: %s", anIBISSystemProperties.getProperty("ISInvokingWorkflowPriority"));
                        processingData.setPriority(anIBISSystemProperties.getProperty("ISInvokingWorkflowPriority"));
                        aWorkflowData.setConfiguredPriority(anIBISSystemProperties.getProperty("ISInvokingWorkflowPriority"));
                    }

                    // The shutdown check comes after the processing data is built and before
                    // anything is registered or queued. A shutdown therefore leaves no async entry
                    // behind.
                    checkForShutdown();

                    // Asynchronous runs outside ISStartTestMode are registered with the AAC job
                    // data facade before the scheduler receives them. Keep this order when moving
                    // startConversion.
                    if (isSynchronous == false
                            && anIBISSystemProperties.get("ISStartTestMode") == null) {
                            if (aWorkflowData.getIsTransientMode() == false) {
                            }
                            IBISCore.getAACJobDataFacade().addAsync(processingData);

                    }
                    startConversion(processingData);
                    if (isSynchronous) {
                        // With runInTheSameThread the wait methods return at once without checking
                        // any state.
                        waitForEndOfConversion(processingData, runInTheSameThread);
                        // Unit test runs also wait for data cleanup, so the next step sees a
                        // cleaned-up state.
                        if (isUnitTestActive) {
                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug("wait for clean up finish...");
                            }
                            waitForCleanupFinish(processingData, runInTheSameThread);
                        }
                        if (debug){
                        	Tracer.debug("convertMessage:#### conversion finished ### processingData = "+processingData+", exception = "+processingData.isException());
                        }
                    }
                } catch (InterruptedException ex) {
					// Both handlers wrap the cause in an VelnonexException with an empty error key.
					Tracer.error("convertMessage: InterruptedException occurred, conversion has not been done", ex);
					throw new VelnonexException("", ex);
                } catch (Exception ex) {
					Tracer.error("convertMessage: Exception occurred, conversion has not been done", ex);
					throw new VelnonexException("", ex);
                }
                byte[] back = null;
                if (isSynchronous) {

                	// Only an exception that did not come from exceptionToStartWith is turned into
                	// a thrown error. An exception traced back to the start module falls through
                	// to the output branch, so the caller still gets whatever was written.
                	if (processingData.isException() &&
                			!isProcessingDataExceptionComingFromExceptionToStartWith(processingData.getException(), exceptionToStartWith, aModuleData)) {
                		if (debug) {
                			Tracer.debug("convertMessage: found exception");
                		}
               		    // A processing exception without an error key throws nothing. back stays
               		    // null, and the caller receives an empty array as if the run had succeeded
               		    // with no output.
               		    String errorKey = processingData.getException().getErrorKey();
               		    if (StringUtil.isSet(errorKey)) {
	                		if (debug) {
	                	    	String errorMessage = processingData.getException().getMessage();
	                			Tracer.debug("convertMessage: found errorKey="+errorKey+", errorMessage="+errorMessage);
	                		}
	                    	// The process id is appended to a fixed label, so process "4711" gives
	                    	// the argument "Process_Id4711".
	                    	throw new VelnonexException(errorKey, "Process_Id"+processingData.getProcessId());
               		    }
                    } else {
                        try {
                			back = getOutputMessage(anIBISSystemProperties, ba);
                        } catch (Exception ex) {
        					Tracer.error("convertMessage: Exception occurred in getOutputMessage", ex);
        					throw new VelnonexException("", ex);
                        }
                    }
                }
                // Asynchronous calls never read ba, so they always return an empty array, never
                // null.
                if (back == null) {
                	if (debug) {
                		Tracer.debug("convertMessage: outputMessageBytes == null");
                	}
                	back = new byte[0];
                }
                return back;
            }
        }
    }

	/**
	 * Returns true only when a start exception was supplied and the error key begins with the
	 * prefix built from the start module's name and id. A null error key gives false.
	 */
	private boolean isProcessingDataExceptionComingFromExceptionToStartWith(
			VelnonexException exception, Throwable exceptionToStartWith, WorkflowModuleData start) {
		if (exceptionToStartWith == null) {
			return false;
		} else {
			String key = WorkflowExecutor.getErrorKeyPrefixForErrorFromLastModule(start.getModuleNameAndId());
			return exception.getErrorKey() != null && exception.getErrorKey().startsWith(key);
		}
	}

	/**
	 * Precedence: an ISAjaxGroupForm document wins over ISWidgetDataForm. Either one replaces the
	 * bytes the workflow wrote to the stream entirely.
	 */
	private byte[] getOutputMessage(
            IBISPropertyHandler anIBISSystemProperties, ByteArrayOutputStream anInputStream)
            throws IOException {
		if (isAjaxGroupForm(anIBISSystemProperties)) {
			return getAjaxGroupFormOutput(anIBISSystemProperties);
		} else if (isWidgetDataForm(anIBISSystemProperties)) {
			return getWidgetDataFormOutput(anIBISSystemProperties);
		} else {
			return anInputStream.toByteArray();
		}
	}

	private byte[] getWidgetDataFormOutput(IBISPropertyHandler anIBISSystemProperties) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWidgetDataFormOutput: use ISWidgetDataForm document for outputStream");
		}
		// The value stored under this key must be an InternalDocumentProperty, or the cast throws
		// ClassCastException.
		InternalDocumentProperty doc = (InternalDocumentProperty) anIBISSystemProperties.get("ISWidgetDataForm");
		return IBISUtilsHandler.readStream(doc.getInputStream()).toByteArray();
	}

	private byte[] getAjaxGroupFormOutput(IBISPropertyHandler anIBISSystemProperties) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getAjaxGroupFormOutput: use ISAjaxGroupForm document for outputStream");
		}
		InternalDocumentProperty doc = (InternalDocumentProperty) anIBISSystemProperties.get("ISAjaxGroupForm");
		return IBISUtilsHandler.readStream(doc.getInputStream()).toByteArray();
	}

	private boolean isWidgetDataForm(IBISPropertyHandler anIBISSystemProperties) {
		return anIBISSystemProperties != null && anIBISSystemProperties.containsProperty("ISWidgetDataForm");
	}

	private boolean isAjaxGroupForm(IBISPropertyHandler anIBISSystemProperties) {
		return anIBISSystemProperties != null && anIBISSystemProperties.containsProperty("ISAjaxGroupForm");
	}

	private String getTagNameAndSetActiveTagNameIfNecessary(
			IBISPropertyHandler anIBISSystemProperties, String aWorkflowName) {
		String tagName = getTagName(anIBISSystemProperties);
		// The active tag is only looked up when no explicit tag was given.
		if (tagName == null && anIBISSystemProperties != null) {
			setActiveTagName(anIBISSystemProperties, aWorkflowName);
		}
		return tagName;
	}

	private void setActiveTagName(
			IBISPropertyHandler anIBISSystemProperties, String aWorkflowName) {
		String activeTagName = getActiveWorkflowTag(aWorkflowName);
		if (activeTagName != null) {
			anIBISSystemProperties.setProperty("ISUseActiveTag", "true");
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("setActiveTagName: set ISUseActiveTag to true");
			}
		}
	}

	private String getActiveWorkflowTag(String anWorkflowName) {
		String activeWorkflowTag = null;
		WorkflowData wfd = IBISController.getInstance().getWorkflowEngine().getWorkflowData(anWorkflowName);
		if (wfd != null) {
			// The active tag is looked up by the stored workflow name, not by the name that was
			// passed in.
			activeWorkflowTag = IBISController.getInstance().getWorkflowEngine().getActiveWorkflowTag(wfd.getWorkflowName());
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getActiveWorkflowTag: getActiveWorkflowTag(...) == "+activeWorkflowTag);
			}
		} else if (Tracer.isDebugEnabled()) {
			Tracer.debug("getActiveWorkflowTag: workflowData == null");
		}
		return activeWorkflowTag;
	}

	private String getGlobalProcessId(IBISPropertyHandler anIBISSystemProperties, String aProcessId) {
		if (anIBISSystemProperties != null) {
			// The process id is the default when ISGlobalProcessId is absent.
			return anIBISSystemProperties.getProperty("ISGlobalProcessId", aProcessId);
		} else {
			return aProcessId;
		}
	}

	private String getTagName(IBISPropertyHandler anIBISSystemProperties) {
		if (anIBISSystemProperties != null) {
			return anIBISSystemProperties.getProperty("ISTagName");
		} else {
			return null;
		}
	}

	private void checkForShutdown() throws VelnonexShutdownException{
        if (myShutdownFlag == true) {
            throw new VelnonexShutdownException();
        }
    }

    private void startConversion(ProcessingData aProcessingData) throws InterruptedException {
        getSchedulerInstance().addConversion(aProcessingData);
    }

    /**
     * Wait until the cleanup is finished for <code>aProcessingData</code>.
     * @param aProcessingData
     * @param runInTheSameThread
     * @throws InterruptedException
     */
    private void waitForCleanupFinish(
            ProcessingData aProcessingData, boolean runInTheSameThread)
            throws InterruptedException {
        // The same-thread mode returns without waiting.
        if (runInTheSameThread == false) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("waitForCleanupFinish: data.isDataCleanupFinished = " + aProcessingData.isDataCleanupFinished()+", myShutdownFlag = "+myShutdownFlag);
            }
            // wait() needs the monitor of aProcessingData, so whoever marks the cleanup as
            // finished must notify on that same object. The condition is checked again after every
            // wakeup, so a notify meant for the other wait loop does not end this one.
            synchronized (aProcessingData) {
                while (aProcessingData.isDataCleanupFinished() == false
                        && myShutdownFlag == false) {
                    aProcessingData.wait();
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("waitForCleanupFinish: interrupted, data.isDataCleanupFinished = " + aProcessingData.isDataCleanupFinished()+", myShutdownFlag = "+myShutdownFlag);
                    }
                }
            }
        }   	
    }

    /**
     * Wait until conversion has finished <code>aProcessingData</code>.
     * @param aProcessingData 
     * @param runInTheSameThread
     * @throws InterruptedException
     */
	private void waitForEndOfConversion(
			ProcessingData aProcessingData, boolean runInTheSameThread)
			throws InterruptedException {
        if (runInTheSameThread == false) {
            // The loop ends when the data is processed or the shutdown flag is seen. The flag is
            // only re-read after a wakeup, so a shutdown releases this thread only together with a
            // notify on aProcessingData. After a shutdown exit, the code below reads the data as
            // it stands, processed or not.
            synchronized (aProcessingData) {
                while (aProcessingData.isProcessed() == false
                		&& myShutdownFlag == false) {
                    aProcessingData.wait();
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("waitForEndOfConversion: interrupted, data.isProcessed = " + aProcessingData.isProcessed()+", myShutdownFlag = "+myShutdownFlag);
                    }
                }
            }
        }
	}

	/**
	 * Return a list of message type specifier, which are acceptable for the source system.
	 * 
	 * @param anEmail
	 *            not used
	 * @param aFilter
	 *            filter for the message types
	 * @return String[], list of log available message types
	 * @throws VelnonexException
	 *             if an unexpected error occurs
	 */
    public String[] getInputMessageTypes(String anEmail, String aFilter)
    throws VelnonexException {
        // anEmail is not used. Only the filter reaches the workflow engine.
        return IBISController.getInstance().getWorkflowEngine().getInputMessageTypes(aFilter);
    }

    /**
     * Return a list of message type specifier, which can be generated by the target system.
     *
     * @param anEmail  not used
     * @param aFilter   filter for the message types
     * @return String[], list of possible message types
     * @throws VelnonexException if an unexpected error occurs
     */
    public String[] getOutputMessageTypes(String anEmail, String aFilter)
    throws VelnonexException {
        return IBISController.getInstance().getWorkflowEngine().getOutputMessageTypes(aFilter);
    }

    //API for file access

    /**
     * Upload a file for use with a specific connector.
     *
     * @param anEmail email identifies a legitim IBIS Server user
     * @param aMetaModule name of the workflow the connector is located in
     * @param aConnector name of the connector
     * @param aProperty name of the file
     * @param aFileType fileType String to identify the file used within the specific connector
     * @param aMessage file to upload
     * @throws VelnonexException
     */
    public void uploadFile(String suParentUserName, String anEmail, String aMetaModule, String aConnector, String aProperty, String aFileType, byte[] aMessage)
    throws VelnonexException {
		registry.getFileManager().uploadFile(suParentUserName, anEmail, aMetaModule, aConnector, aProperty, aFileType, aMessage);
    }

    /**
     * Upload a file for use with a specific connector.
     *
     * @param anEmail email identifies a legitim IBIS Server user
     * @param aMetaModule name of the workflow the connector is located in
     * @param aConnector name of the connector
     * @param aProperty name of the file
     * @param aFileType fileType String to identify the file used within the specific connector
     * @param aMessage file to upload
     * @throws VelnonexException
     */
    public void uploadFile(String anEmail, String aMetaModule, String aConnector, String aProperty, String aFileType, byte[] aMessage)
    throws VelnonexException {
		registry.getFileManager().uploadFile(anEmail, aMetaModule, aConnector, aProperty, aFileType, aMessage);
    }

    /**
     * Rolls back the license file by uploading the license data read from the file system again.
     * 
     * @param anEmail email identifies a legitim IBIS Server user
     * @param aProperty name of the license file
     * @param aFileType fileType String to identify the file
     * @throws VelnonexException
     */
    public void rollbackLicenseFile(String anEmail, String aProperty, String aFileType)
    throws VelnonexException {
    	// The license data is re-read from the file system and sent through the general upload
    	// path, with no workflow and no connector. An IOException while reading is rethrown as an
    	// VelnonexException.
    	InputStream is = ConfigurationDataFileUtil.readLicenseDataFromFilesystem(aProperty);
    	try {
    		getInstance().uploadFile(anEmail, null, null, aProperty, aFileType, IBISUtilsHandler.readStream(is).toByteArray());
    	} catch (IOException ioe) {
    		throw new VelnonexException("Rollback License error ",ioe);
    	}
    }

    /**
     * Download a file used in a specific connector.
     *
     * @param anEmail Email identifies a legitim IBIS Server user
     * @param aMetaModule name of the workflow the connector is located in
     * @param aConnector name of the connector
     * @param aProperty name of the file
     * @param aFileType fileType String to identify the file used within the specific connector
     * @return byte[] containing the file content
     * @throws VelnonexException
     */
    public byte[] downloadFile(String suParentUserName, String anEmail, String aMetaModule, String aConnector, String aProperty, String aFileType)
    throws VelnonexException {
		return registry.getFileManager().downloadFile(suParentUserName, anEmail, aMetaModule, aConnector, aProperty, aFileType);
	}

    /**
     * Download a file used in a specific connector.
     *
     * @param anEmail Email identifies a legitim IBIS Server user
     * @param aMetaModule name of the workflow the connector is located in
     * @param aConnector name of the connector
     * @param aProperty name of the file
     * @param aFileType fileType String to identify the file used within the specific connector
     * @return byte[] containing the file content
     * @throws VelnonexException
     */
    public byte[] downloadFile(String anEmail, String aMetaModule, String aConnector, String aProperty, String aFileType)
    throws VelnonexException {
		return registry.getFileManager().downloadFile(anEmail, aMetaModule, aConnector, aProperty, aFileType);
    }

    public Vector<String> getWorkflowsAndConnectorsPerUser(String anEmail) throws VelnonexException{
    	Tracer.log("getWorkflowsAndConnectorsPerUser: email="+anEmail);
        return IBISController.getInstance().getWorkflowEngine().getWorkflowsAndConnectorsPerUser(anEmail);
    }

    public void setIBISProperty(String suParentUserName, String anEmail, String aPropertyName, String aPropertyXml) throws VelnonexException{
    	setIBISPropertyInternal(suParentUserName, anEmail, aPropertyName, aPropertyXml, true);
    }

    /**
     * The client UID is read from the full name before the suffix is stripped. Stripping first
     * would lose the UID that the event below is published with.
     */
    private void setIBISPropertyInternal(String suParentUserName, String anEmail, String aPropertyName, String aPropertyXml, boolean logAudit) throws VelnonexException{
    	String displayValue = null;
        if (Tracer.isDebugEnabled()){
            Tracer.debug("setIBISPropertyInternal(email="+anEmail+", propertyNameWithClientUID="+aPropertyName+", logAuditEvent="+logAudit+")");
        }
        ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(aPropertyName);
        if(Tracer.isDebugEnabled()){
        	Tracer.debug("clientUID: " + clientUID);
        }
    	// strip the attached client UID from the property name
    	aPropertyName = ClientUID.removeToolsetClientUID(aPropertyName);
    	if(aPropertyName.equals("setClusterSlaveIP")){
    		Tracer.debug("not yet implemented: " + aPropertyXml);
    	} 
    	else if("IBISProperty".equals(aPropertyName)){
    		IBISProperty property = null;
	        try{
	            org.dom4j.Document domDoc = XmlUtil.getDocument(new StringReader(aPropertyXml));
	            property = PropertyHelper.fromElement(domDoc.getRootElement());
	        }
	        catch (Exception de){
	            throw new VelnonexException("setIBISProperty XML error", de);
	        }
	        // The stored property is fetched before setProperty replaces it. The audit text
	        // compares the old value with the new one. Mapping and validation run before anything
	        // is stored, so anything they throw leaves the configuration unchanged.
	        IBISProperty existingProperty = ServerConfiguration.getProperty(property);
	        mapIBISProperty(property, existingProperty);
	        validateEmptyEncryptedProperty(property, existingProperty);
	        ServerConfiguration.setProperty(property);
	        // From here on, audit and event use the parsed property's own name instead of the
	        // literal "IBISProperty".
	        aPropertyName = property.getName();
	        postProcessPropertyChange(aPropertyName);
	        displayValue = getTheChangedValuesForAuditLog(existingProperty, property);
	        updateConnectionManager(aPropertyName, property);
    	} else {
    		// An unknown name returns early, with no audit entry and no event.
    		Tracer.error("Unknown propertyName: " + aPropertyName);
    		return;
    	}
    	// The public setIBISProperty always passes true here.
    	if (logAudit) {
           	IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogModifyConfiguration", aPropertyName, System.currentTimeMillis(), true, displayValue, anEmail, suParentUserName);
        }
        // The event carries the client UID taken from the name before stripping.
        registry.getEventManager().publishEvent(clientUID, new EventData("ConfigurationEvent", "ObjectModification", aPropertyName, "-1", anEmail, null, clientUID));
    }

   /**
    * whenever map properties are edited, there is a possibility of 
    * a map key being deleted. In this case this method will fill up the new property with the key-value pairs 
    * of the old property
    * 
    * @param prop
    * @param oldProp
    */

   private void mapIBISProperty(IBISProperty prop, IBISProperty oldProp) {
      if(prop.getName().equals("UserPasswordLimitPattern")) {
         IBISRegExp.match(prop.getValue().toString(), "velnonex");
      }
      if(prop.getName().equals("PortalServer") || prop.getName().equals("ProcessUserServer")) {
         // Keys present in the old map but dropped from the edited one are copied back, so
         // deleting a key while editing PortalServer or ProcessUserServer keeps the old entry.
         Iterator it = ((Map)oldProp.getValue()).keySet().iterator();        
         while (it.hasNext()) {
            String oldPropName = it.next().toString();
            if(!((Map)prop.getValue()).keySet().contains(oldPropName)) {
               ((MapProperty)prop).setProperty(((MapProperty)oldProp).get(oldPropName));
            }                         
         }
      }
   }

   /**
    * whenever map properties are edited, encrypted values like passwords that 
    * were left empty need to be retained from the old property.
    * 
    * @param prop
    * @param oldProp
    */
   private void validateEmptyEncryptedProperty(IBISProperty prop, IBISProperty oldProp) {
      // When prop is a MapProperty, oldProp is cast the same way. Each entry is then checked with
      // its old counterpart, which may be null.
      if (prop instanceof MapProperty) {
         IBISProperty[] propertyArray = ((MapProperty) prop).getPropertyArray();
         for (IBISProperty p : propertyArray) {
            retainOldValue(p, ((MapProperty) oldProp).get(p.getName()));
         }
      }
      retainOldValue(prop, oldProp);
   }

   /**
    * method to retain old value of encrypted property
    * 
    * @param prop
    * @param oldProp
    */
   private void retainOldValue(IBISProperty prop, IBISProperty oldProp) {
      if (prop instanceof PasswordProperty) {
         String newValue = ((AbstractEncryptedStringProperty) prop).getStringValue();
         // An empty new password is replaced by the stored one, so leaving the field blank never
         // clears a password. Only PasswordProperty is handled here.
         if (oldProp != null && oldProp.getStringValue() != null && StringUtil.isNotSet(newValue)) {
            ((AbstractEncryptedStringProperty) prop).setValue(oldProp.getStringValue());
         }
      }
   }

   /**
    * This method describes the changed values when admin modifies the server
    * properties, to store in audit log. Password and API key values are masked.
    * 
    * @param oldProp
    * @param newProp
    */
   private String getTheChangedValuesForAuditLog(IBISProperty oldProp, IBISProperty newProp) {
      if(Tracer.isDebugEnabled()) {
         Tracer.debug("getTheChangedValuesForAuditLog");
      }
      String oldDisplayValue = null;
      String newDisplayValue = null;
      String propertyName = newProp.getName();
      if(oldProp instanceof MapProperty) {
          LinkedHashMap<String, IBISProperty> oldValueMap = (LinkedHashMap<String, IBISProperty>) oldProp.getValue();
          LinkedHashMap<String, IBISProperty> newValueMap = (LinkedHashMap<String, IBISProperty>)newProp.getValue();
          StringBuilder builder = new StringBuilder();
          for (Map.Entry<String, IBISProperty> entrySet : newValueMap.entrySet()) {
             String newkey = entrySet.getKey();
             String newValue = entrySet.getValue().getStringValue();
             newDisplayValue = StringUtil.isSet(newValue) ? newValue : "";
             for (Map.Entry<String, IBISProperty> oldSet : oldValueMap.entrySet()) {
                // Keys are matched ignoring case. Keys that exist only in the old map are never
                // reported, because the loop runs over the new map.
                if (!newkey.equalsIgnoreCase(oldSet.getKey())) {
                   continue;
                }
                String oldValue = oldSet.getValue().getStringValue();
                oldDisplayValue = StringUtil.isSet(oldValue) ? oldValue : "";
                // Values are also compared ignoring case, so a change only in letter case produces
                // no audit line.
                if (!newDisplayValue.equalsIgnoreCase(oldDisplayValue)) {
                   // Both sides are masked, so secret values never reach the audit text. The
                   // masking only happens for entries that actually differ.
                   if (entrySet.getValue().getType() != null && (entrySet.getValue().getType().equals(PasswordProperty.class)
                            || entrySet.getValue().getType().equals(BPCAPIKeyProperty.class))) {
                      newDisplayValue = "******";
                      oldDisplayValue = "******";
                   }
                   builder.append(newkey).append(" Value:- ").append(oldDisplayValue).append(" changed to :- ").append(newDisplayValue).append("\n ");
                }

             }
          }
          if(StringUtil.isNotSet(builder.toString())) {
             return "";
          } else {
             // For example "PortalServer :- \n host Value:- a changed to :- b\n ". An empty result
             // means no entry differed.
             return new StringBuilder(propertyName).append(" :- \n ").append(builder).toString();
          }
       }
      // Non-map values are compared as strings, so a null value shows as "null". When oldProp is a
      // map, newProp is cast as a map too.
      oldDisplayValue = String.valueOf(oldProp.getValue());
      newDisplayValue = String.valueOf(newProp.getValue());
      if (!newDisplayValue.equalsIgnoreCase(oldDisplayValue)) {
         return propertyName + " Value:- " + oldDisplayValue + " changed to :-" + newDisplayValue;
      }
       
      return  "";
   }

   /**
    * method to post process the properties
    *
    * @param propertyName
    */
   private void postProcessPropertyChange(String propertyName) {
      // ProcessUserServer and ServerTasksMultitenancy reset the process user and permission
      // systems. CRLExpiryTime reconfigures the CRL cache. PortalServer resets the portal and
      // permission systems. Any other name does nothing.
      if (!"ProcessUserServer".equals(propertyName)
               && !ServerConfiguration.ServerTasksMultitenancy.getName().equals(propertyName)) {
         if (ServerConfiguration.CRLExpiryTime.getName().equals(propertyName)) {
            try {
               Optional<I_IBIS_Security_PluginInterface> bsiPluginObject =
 ServerComponentRegistry.getInstance().getBSIAS4PluginObject();
               // Without the security plugin, a CRL expiry change has no cache to refresh.
               if (bsiPluginObject.isPresent()) {
                  try {
                     bsiPluginObject.get().configureCache(I_IBIS_Security_PluginInterface.CacheType.CRL);
                  } catch (VelnonexException e) {
                     Tracer.error("Exception during CRL cache initialization.",e);
                  }
               }
            } catch (Exception e) {
               Tracer.error("Exception during cache refresh");
            }
         } else if ("PortalServer".equals(propertyName)) {
            PortalFactory.getInstance().setPortalSystemInitialized(false);
            PermissionSystemFactory.setPermissionSystemInitialized(false);
         }
      } else {
         ProcessUserSystemFactory.getInstance().setProcessUserSystemInitialized(false);
         PermissionSystemFactory.setPermissionSystemInitialized(false);
      }
   }

   /**
    * Returns stored properties. 
    * If a key is defined which is in the ServerConfiguration, the value will be returned. 
    * Otherwise special values will be returned or an empty string, if unknown key.
    *  
    * @param email email address of the user
    * @param propertyName name of the property to get
    * @return String representation of the property requested or an empty string, if unknown property
    * @throws VelnonexException 
    */
   public String getIBISProperty(String email, String propertyName) throws VelnonexException {
      Tracer.log("getIBISProperty(email="+email+", propertyName="+propertyName+")");
      IBISWorkflowEngine wfEngine = getInstance().getWorkflowEngine();
      String property = "";
      if(propertyName.equals("CurrentUsedSystemConnectors")) {
         
         return (new SystemConnectionsProvider(wfEngine,registry)).getSystemConnectorsForUser(email);
         
      } else if (propertyName.equals("ClusterSlaveIP")) {
         property = "0.0.0.0 1.2.3.4";
      } else if (propertyName.equals("BackupInfo")) {
         property = IBISBackup.getBackupInfo(IBISUserEngine.getInstance(),email);
      } else if (propertyName.indexOf("CronJobEngine.isSchedulerActive@") == 0) {
         boolean retVal = IBISController.getInstance().getCronJobInstance().isSchedulerActive(propertyName.substring("CronJobEngine.isSchedulerActive@".length()));
         return String.valueOf(retVal);

      } else if (propertyName.indexOf("RestoreUserTree@") == 0) {
         property = IBISBackup.getBackupInfoFile(propertyName.substring("RestoreUserTree@".length()));
      } else if (propertyName.equals("ServerConfiguration")) {
         property = ServerConfiguration.asXML();
      } else {
         // Unknown property names, and properties that fail to serialize, both yield an empty
         // string.
         IBISProperty prop = ServerConfiguration.getProperty(propertyName);
         if(prop != null) {
            try {
               property = PropertyHelper.toDocumentString(prop);
            } catch (Exception ex) {
               Tracer.error("Property cannot be serialized into xml:"+prop);
            }
         }
      }
      

      return property;
   }

   public IBISProperty getIBISConfigProperty(String name) {
      return ServerConfiguration.getProperty(name);
   }

   /**
    * Creates an object
    * 
    * @param suParentUserName - logged in interface user
    * @param user
    * @param objectName
    * @param objectType
    * @param dataXMLString
    * @throws VelnonexException 
    */
   public void createObject(String suParentUserName, String user, String objectName, String objectType, String dataXMLString)
                                                                                                             throws VelnonexException {

      Tracer.log("createObject(user=" + user + ", objectName="
                                   + objectName + ", objectType="
                                   + objectType + ", dataXMLString="
                                   + dataXMLString);
      // Free disk space is checked before any object is created.
      checkFreeDiscSpace();

      ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(objectType);
      ModelChangeContext ctx = new ModelChangeContext(user, clientUID);
      // The switch user group is only passed on in the Repository branch.
      String switchUserGroup = extractAndCheckSwitchUserGroup(user, objectName);

      if (objectType.startsWith("user") || objectType.startsWith("user_group")) {

         boolean createUser = true;
         // startsWith("user") also matches "user_group", so this test decides between creating a
         // user and creating a group.
         if (objectType.startsWith("user_group")) {
            createUser = false;
         }
           
         registry.getModelChangeFacade().createUserOrUserGroup(suParentUserName, ctx, objectName, dataXMLString, createUser);

      } else if (objectType.startsWith("ISMessage")) {

         IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(dataXMLString));
         ISMessage msg = new ISMessage(ph.toMapProperty());
         msg.setSender(user);
         IBISWorkspaceHandler wsh = null;
         try {
            // Messages are sent under a root login. logoff runs only if that login succeeded.
            wsh = registry.getRepositoryHandler().loginIBIS("root");
            (new ISMessageHandler(wsh)).sendMessage(msg);
         } finally {
            if (wsh != null)
               wsh.logoff();
         }

      } else if (objectType.startsWith("Repository")) {
         IBISWorkspaceHandler wsh = null;
         try {
            Element requestElement = XmlUtil.getDocument(new StringReader(dataXMLString)).getRootElement();
            wsh = registry.getRepositoryHandler().loginIBIS(user, suParentUserName, clientUID, switchUserGroup);
            IBISRequestProcessor rp = new IBISRequestProcessor(wsh);
            rp.processRequest(requestElement);
         } catch (VelnonexException ex) {
            throw ex;
         } catch (Exception ex) {
            Tracer.log(ex);
            throw new VelnonexException("Repository request error.", ex);
         } finally {
            if (wsh != null)
               wsh.logoff();
         }
      } else if (objectType.startsWith("copy_workflow")) {
         WorkflowName oldWorkflowName = new WorkflowName(NameChecker.check(objectName));
         
         registry.getModelChangeFacade().copyWorkflow(suParentUserName, ctx, oldWorkflowName, dataXMLString);
         
      } else if (objectType.startsWith("copy_module")) {
         
         ModuleName oldModuleName = new ModuleName(NameChecker.check(objectName));
         // For copy_module, dataXMLString carries the target module name, and it is checked like
         // the source name.
         ModuleName copyModuleName = new ModuleName(NameChecker.check(dataXMLString));
         registry.getModelChangeFacade().copyModule(suParentUserName, ctx, oldModuleName, copyModuleName);
         
      } else if (objectType.startsWith("alias")) {
         registry.getModelChangeFacade().createAlias(suParentUserName, ctx, objectName, dataXMLString, true);
      } else
         throw new VelnonexException("FunctionNotYetImplemented", "createObject");

   }

   /**
    * @param suParentUserName
    * @param user
    * @param objectName
    * @param objectType
    * @throws VelnonexException
    */
   public void deleteObject(String suParentUserName, String user, String objectName, String objectType) throws VelnonexException {
      Tracer.log("deleteObject(user=" + user + ", objectName=" + objectName + ", objectType=" + objectType + ")");
      ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(objectType);
      ModelChangeContext ctx = new ModelChangeContext(user, clientUID);
      // This exact match must stay ahead of the startsWith("user") branch, because
      // "userORuser_group" also starts with "user". It only deletes when the name resolves to a
      // user or group, and it uses a context without a client UID.
      if (objectType.equals("userORuser_group")) {
         if (IBISUserEngine.getInstance().isUserOrUserGroup(objectName)) {
            IBISUserEntity userOrGroupToBeDeleted = IBISUserEngine.getInstance().getUserOrUserGroup(objectName);
            registry.getModelChangeFacade().deleteUserOrUserGroup(suParentUserName, userOrGroupToBeDeleted, new ModelChangeContext(user));
         }
      } else if (objectType.startsWith("ISMessage")) {
         // Only ISMessageUser deletes a message. Other ISMessage types are ignored.
         if ("ISMessageUser".equals(objectType)) {
            IBISWorkspaceHandler wsh = null;
            try {
               wsh = registry.getRepositoryHandler().loginIBIS(user, suParentUserName, ClientUID.undefinedClientUID());
               (new ISMessageHandler(wsh)).deleteMessage(user, objectName);
            } finally {
               if (wsh != null)
                  wsh.logoff();
            }
         }
      } else if (objectType.startsWith("Repository")) {
         IBISWorkspaceHandler wsh = null;
         try {
            Element requestElement = XmlUtil.getDocument(new StringReader(objectName)).getRootElement();
            wsh = registry.getRepositoryHandler().loginIBIS(user, suParentUserName, clientUID);
            IBISRequestProcessor rp = new IBISRequestProcessor(wsh);
            rp.processRequest(requestElement);
         } catch (VelnonexException ex) {
            throw ex;
         } catch (Exception ex) {
            Tracer.debug(ex);
            throw new VelnonexException("Repository request error.", ex);
         } finally {
            if (wsh != null)
               wsh.logoff();
         }
      } else if (objectType.startsWith("user") || objectType.startsWith("user_group")) {
         IBISUserEntity userOrGroupToBeDeleted = IBISUserEngine.getInstance().getUserOrUserGroup(objectName);
         boolean deleteReferences = deleteReference(objectType);
         boolean deleteRepFile = deleteRepFiles(objectType);
         registry.getModelChangeFacade().deleteUserOrUserGroup(suParentUserName, userOrGroupToBeDeleted, ctx, deleteReferences, deleteRepFile);
      } else if (objectType.equals("export") || objectType.equals("import") || (objectType.equals("error")) || objectType.equals("log")) {
         // objectName must have the form "workflow@@@file", e.g. "Order@@@in.xml" gives "Order"
         // and "in.xml". Without "@@@", indexOf returns -1 and substring throws.
         String workflowName = objectName.substring(0, objectName.indexOf("@@@"));
         Tracer.debug("deleteObject: workflowName = " + workflowName);
         String fileName = objectName.substring(objectName.indexOf("@@@") + 3);
         Tracer.debug("deleteObject: fileName = " + fileName);
         WorkflowData workflow = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
         String baseDir;
         if (objectType.equals("log")) {
            baseDir = workflow.getUserDirectory() + File.separator + objectType;
         } else {
            // Workflow folders use the lower-cased workflow name. Logs sit directly under the user
            // directory instead.
            baseDir = workflow.getUserDirectory() + File.separator + "workflow" + File.separator + workflowName.toLowerCase() + File.separator + objectType;
         }
         String dir = baseDir + File.separator + fileName;

         File file = new File(dir);
         Tracer.info("deleteObject: fileName = " + file.toString());
         Path basePath = Paths.get(baseDir).toAbsolutePath().normalize();
         Path filePath = file.toPath().toAbsolutePath().normalize();
         // Normalizing resolves "..", so a fileName that climbs out of baseDir fails the prefix
         // test and nothing is deleted. The equality test stops an empty fileName from deleting
         // the base directory itself.
         if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
            Tracer.log("... file is not located in directory " + baseDir + " ...");
         } else {
            boolean fileDeleted = file.delete();
            if (!fileDeleted) {
               Tracer.log("... error during file deletion ...");
            }
         }
      } else if (objectType.equals("application_profile")) {
         ApplicationProfilesUtil.deleteApplicationProfile(objectName);
      }
      
      else if (objectType.equals("deleteAllFromQueueManager")) {
         this.getLoggerInstance().logsDAO.deleteRowsFromQueueManager(suParentUserName, user, objectName);
         
      }
      else if (objectType.equals("retry")) {
         IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(objectName));
         IBISController.getInstance().getCronJobInstance().removeRetry(ph.getProperty("fileName"));
      }
      
      else if (objectType.equals("queued")) {
         IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(objectName));
         // Only "selectedEntry" passes the entry's start time, which defaults to 0 when absent.
         // Every other typeName passes 0.
         if (ph.getProperty("typeName").equalsIgnoreCase("selectedEntry")) {
            this.getSchedulerInstance().deleteQueued(ph.getProperty("workflowName"), ph.getProperty("WFID"), ph.getLongProperty("startTimeLong", 0L));
         }
         else
            this.getSchedulerInstance().deleteQueued(ph.getProperty("workflowName"), ph.getProperty("WFID"), 0L);
      }
      
      else if (objectType.equals("errorwaiting")) {
         IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(objectName));
         // Only "selectedEntry" passes module, node and start time. Every other typeName passes
         // null, null and 0.
         if (ph.getProperty("typeName").equalsIgnoreCase("selectedEntry")) {
            deleteProcess(suParentUserName, user, ph.getProperty("workflowName"), ph.getProperty("WFID"), ph.getProperty("moduleName"), false, ph.getLongProperty("startTimeLong", 0L), ph.getProperty("nodeName"));
         }
         else
            deleteProcess(suParentUserName, user, ph.getProperty("workflowName"), ph.getProperty("WFID"), null, false, 0L, null);
      }
      
      else if (objectType.equalsIgnoreCase("deleteProcessById")) {
         
         // objectName must be a decimal process id, otherwise parseLong throws
         // NumberFormatException.
         QueueManager.deleteProcessById(suParentUserName, user, Long.parseLong(objectName));
      }

      else if (objectType.equalsIgnoreCase("deleteTask")) {
         // objectName must be "processId@@@fileName". Without the separator nothing is deleted and
         // only a debug trace is written.
         int index = objectName.indexOf("@@@");
         if (index != -1) {
            String tmpProcessId = objectName.substring(0, index);
        String tmpFileName = objectName.substring(index + 3, objectName.length());
        registry.getTaskGenerator().deleteOneTaskForFileName(tmpProcessId, tmpFileName);
         } else if (Tracer.isDebugEnabled()) {
            Tracer.debug("deleteObject: objectName must contain   processId@@@fileName");
         }
      } else if (objectType.startsWith("deleteTag")) {

         String userOrUserGroupName = user;
         // The target user or group comes from objectType between "@@@" and "###", or runs to the
         // end. For example "deleteTag@@@sales###x" gives "sales". Without "@@@", the caller's own
         // name is used.
         int index = objectType.indexOf("@@@");

         if (index != -1) {
            int index2 = objectType.indexOf("###");
        if (index2 != -1) {
           userOrUserGroupName = objectType.substring(index + 3, index2);
        } else {
           userOrUserGroupName = objectType.substring(index + 3, objectType.length());
        }
         }

         // The versioning permission is checked for the target user or group before any tag is
         // removed.
         registry.getProfileEngine().checkVersioningPermission(IBISUserEngine.getInstance(), user, "tag_delete", userOrUserGroupName);

         registry.getModelChangeFacade().deleteTags(suParentUserName, ctx, userOrUserGroupName, objectName);
         
      }
      
      else if( objectType.equals("deleteProcessByStatus")) {

       
              this.getLoggerInstance().logsDAO.deleteRowsFromQueueManagerWithStatus(suParentUserName, user, objectName);
   }
      else if (objectType.startsWith("alias")) {
         registry.getModelChangeFacade().deleteAlias(ctx, objectName);
      }
      else if(objectType.equals("deleteObsoleteDataMidnightTask")) {
         MidnightTask midnightTask = new MidnightTask((IBISGenericLogsDAO)
               ServerComponentRegistry.getInstance().getLogging().logsDAO);
         try {
            // Runs the midnight cleanup on demand. Failures are logged as warnings and not passed
            // to the caller.
            midnightTask.executeMidnightTask();
         } catch (Exception t) {
            Tracer.warn("delete objects in Midnight task threw error ",t);
         }
      } else if(objectType.equals("deleteGlobalVariables")) {
         registry.getModelChangeFacade().deleteGlobalVariables(suParentUserName, objectName, ctx);

         // The audit log entry and the event follow the deletion, so neither is written if the
         // deletion throws.
         getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogDeleteGlobalVariable", objectName, System.currentTimeMillis(), true, "", ctx.getLoginUser(), null);
         ServerComponentRegistry.getInstance().getEventManager().publishEvent(ctx.getClientUID(), new EventData(
		"GlobalVariableEvent", "ObjectModification", objectName,
		"-1", user, "", ctx.getClientUID()));
      } else {
         //IBISResourceRequest
         IbisResourceRequest ibisResourceRequest =
             new IbisResourceRequest(suParentUserName, user, objectType, objectName);
         // Every object type not matched above is handed to the resource request dispatcher.
         requestDispatcher.dispatchDelete(ibisResourceRequest);
      }
   }

   // reads the clear-repository flag placed between "shouldClearRepo" and "###shallDeleteUserReferences"
   private boolean deleteRepFiles(String objectType) {
    if (!objectType.isEmpty()) {
       int index = objectType.indexOf("shouldClearRepo");
       // The test is index > 0, so a marker at the very start of objectType reads as false, just
       // like a missing marker.
       if (index > 0) {
      if (objectType.contains("###shallDeleteUserReferences")) {
        // Takes the text between "shouldClearRepo" and "###shallDeleteUserReferences", e.g.
        // "usershouldClearRepotrue###shallDeleteUserReferencesfalse" gives "true". The flag marker
        // must come before the references marker. Any text other than "true" in any case parses to
        // false.
        String clearRepositoryFlag = objectType.substring(index, objectType.indexOf("###shallDeleteUserReferences")).replace("shouldClearRepo", "");
        return Boolean.parseBoolean(clearRepositoryFlag);
      }
       }
    }
    return false;
 }

  /**
   * Returns the boolean that follows the marker "shallDeleteUserReferences" in objectType. For
   * example, "x_shallDeleteUserReferencestrue" yields true. It is false when the marker is absent
   * or sits at index 0, and for any text other than "true" (ignoring case). A null objectType
   * throws NullPointerException.
   */
  private boolean deleteReference(String objectType)
  {
    boolean result = false;
    if (!objectType.isEmpty())
    {
      int index = objectType.indexOf("shallDeleteUserReferences");
      if (index > 0)
      {
        // Everything after the marker is parsed, so any text appended after "true" makes the
        // result false.
        result = Boolean.parseBoolean(objectType.substring(index).replace("shallDeleteUserReferences" , ""));
      }
    }

    return result;
  }

  /**
   * Modifies an item based on the parameters below
   * objectType wich is the datatype
   * objectName wich is the previous objectname (e.g. renaming an object)
   * dataXMLString wich which is used to pass arbitrary data
   * 
   * @param objectType
   * @param objectName
   * @param dataXMLString
   * @param user
   * @param newObjectName
   * @throws VelnonexException
   */
  public void modifyObject(String suParentUserName, String user, String objectName,
                           String objectType, String newObjectName, String dataXMLString)
  throws VelnonexException
  {
    Tracer.log("modifyObject(user=" + user + ", objectName=" + objectName +
               ", objectType=" + objectType + ", newObjectName=" + newObjectName + ", dataXMLString=" + dataXMLString);

    /* Check, if disc space is low ... */
    if (objectType.equals("suspend") || objectType.equals("delete") || objectType.equals("deleteMany")
        || objectType.equals("stopProcess") || objectType.equals("stopProcessImmediately")
        || objectType.equals("suspendProcess") || objectType.equals("suspendProcessImmediately")
        || objectType.equals("startAllFiltered") || objectType.equals("suspendAllFilteredProcessImmediately")
        || objectType.equals("suspendAllFilteredProcess"))
    {
      // This check runs outside the try block, so anything it throws is not logged or wrapped into
      // "IError" like failures from the branches below.
      checkFreeDiscSpace();
    }

    try
    {
      // The client id is derived from objectType, not from objectName.
      ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(objectType);
      ModelChangeContext context = new ModelChangeContext(user, clientUID);
      // Branches are tried top to bottom, and most match by prefix. Any objectType beginning with
      // an earlier prefix, such as "user", "tag_" or "Repository", is taken by that branch even if
      // a later exact match exists. A new type must be placed or named so no earlier prefix
      // captures it.
      if (objectType.startsWith("user") || objectType.startsWith("user_group"))
      {
        IBISUserEntity userEntity = IBISUserEntity.createFromXMLString(dataXMLString);
        ServerComponentRegistry.getInstance().getModelChangeFacade()
            .renameUserOrUserGroup(suParentUserName, context, objectName, newObjectName, userEntity);
      }
      else if(objectType.equals("plugin") || objectType.equals("plugin_group"))
      {
        registry.getPluginEngine().renamePluginOrPluginGroup(objectName, newObjectName, objectType);
      }
      else if (objectType.startsWith("module_name"))
      {
        registry.getModelChangeFacade().renameModule(suParentUserName, objectName, newObjectName, context);
      }
      else if (objectType.startsWith("favourite_module"))
      {
        registry.getModelChangeFacade().favouriteModule(suParentUserName, objectName, context, dataXMLString);
      }
      else if (objectType.startsWith("workflow_name"))
      {
        registry.getModelChangeFacade().renameWorkflow(suParentUserName, objectName, newObjectName, context, dataXMLString);
      }
      else if (objectType.startsWith("adapt_wf_saxon10"))
      {
        registry.getModelChangeFacade().migrateWorkflowAdaptSaxon10(suParentUserName, user, context, dataXMLString);
      }
      else if (objectType.startsWith("adapt_module_saxon10"))
      {
        registry.getModelChangeFacade().migrateModuleAdaptSaxon10(suParentUserName, user, context, dataXMLString);
      }
      else if (objectType.startsWith("workflow_group_name"))
      {
        registry.getModelChangeFacade().renameWorkflowGroup(suParentUserName, objectName, newObjectName, context, dataXMLString);
      }
      else if (objectType.startsWith("workflows_move") || objectType.startsWith("workflowgroups_move"))
      {
        registry.getModelChangeFacade().moveWorkflows(suParentUserName, dataXMLString, newObjectName, context);
      }
      else if (objectType.startsWith("module_move"))
      {
        registry.getModelChangeFacade().moveModules(suParentUserName, dataXMLString, newObjectName, context);
      }
      else if (objectType.startsWith("Release_Module"))
      {
        registry.getModelChangeFacade().releaseModule(suParentUserName, context, objectName);
      }
      else if (objectType.startsWith("Unlock_Module"))
      {
        registry.getModelChangeFacade().forcedUnlockModule(suParentUserName, context, objectName);
      }
      else if (objectType.startsWith("Release_Workflow"))
      {
        registry.getModelChangeFacade().releaseWorkflow(suParentUserName, context, objectName);
      }
      else if (objectType.startsWith("updateworkflowCache"))
      {
        registry.getDataFacade().getModelDataFacade().updateWorkflowCache(newObjectName);
      }
      /** Global Variables **/
      else if (objectType.startsWith("updateGlobalVariableCache"))
      {
        GlobalVariableDefinition gvData = new GlobalVariableDefinition();
        gvData.populateGlobalVariableData(WorkflowVariableDefinitionFactory.newInstance(
                XmlUtil.getDocument(new StringReader(dataXMLString)).getRootElement(), null));
        registry.getDataFacade().getModelDataFacade().setGlobalVariableData(gvData);

        // The event carries the variable name read from the parsed XML, so the cache must be
        // updated first.
        ServerComponentRegistry.getInstance().getEventManager().publishEvent(
            context.getClientUID(), new EventData("GlobalVariableEvent",
                "ObjectModification", gvData.getGlobalVariableName().getName(),
                "-1", user, "", context.getClientUID()));
        /** Audit Log Entry for create **/
        if(objectName != null && objectName.equals("New"))
        {
          getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogCreateGlobalVariable",
              gvData.getGlobalVariableName().getName(), System.currentTimeMillis(), true, "",
              context.getLoginUser(), null);
        }
        /** Audit Log Entry for modify **/
        else if (objectName != null && objectName.equals("Update"))
        {
          getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogModifyGlobalVariable",
              gvData.getGlobalVariableName().getName(), System.currentTimeMillis(), true, "",
              context.getLoginUser(), null);
        }
      }
      else if (objectType.startsWith("Unlock_Workflow"))
      {
        registry.getModelChangeFacade().forcedUnlockWorkflow(suParentUserName, context, objectName);
      }
      else if (objectType.startsWith("set_active_tag"))
      {
        // The versioning permission is checked before the active tag is changed.
        registry.getProfileEngine().checkVersioningPermission(IBISUserEngine.getInstance(),
            user, "tag_setasactive",
            objectName);
        registry.getModelChangeFacade().setActiveTag(suParentUserName, context, newObjectName, objectName, 
            new HashSet<>(), new HashSet<>());
      }
      else if (objectType.startsWith("renameTags###"))
      {
        String userOrUserGroupName = user;
        // For tag renaming, the permission is checked against the requesting user's own name.
        registry.getProfileEngine().checkVersioningPermission(IBISUserEngine.getInstance(),
            user, "tag_rename",
            userOrUserGroupName);
        registry.getModelChangeFacade().renameTags(suParentUserName, context, objectName, newObjectName);
      }
      else if (objectType.startsWith("tag_"))
      {
        registry.getModelChangeFacade().createTag(suParentUserName, user, objectName, objectType,
            newObjectName, dataXMLString);
      }
      else if (objectType.startsWith("removeTagFrom"))
      {
        // Only "removeTagFromDiagram..." removes tags from a workflow. Every other
        // "removeTagFrom..." type removes them from a module.
        if(objectType.startsWith("removeTagFromDiagram"))
        {
          registry.getModelChangeFacade().removeTagsFromWorkflow(suParentUserName, context, newObjectName, objectName);
        }
        else
        {
          registry.getModelChangeFacade().removeTagsFromModule(suParentUserName, context, newObjectName, objectName);

        }
      }
      else if (objectType.equalsIgnoreCase("task_logout"))
      {
        registry.getTaskGenerator().logoutPortalUser(objectName, newObjectName, dataXMLString);
      }
      else if (objectType.equalsIgnoreCase("task_lock") || objectType.equalsIgnoreCase("task_unlock"))
      {
        // This branch differs from the next one only in its final flag, which is true here and
        // false for the "_without_license_check" variants. Matching ignores case.
        registry.getTaskGenerator().setTaskLockState(user, objectName, objectType, dataXMLString,
            newObjectName, true);
      }
      else if (objectType.equalsIgnoreCase("task_lock_without_license_check") || objectType.equalsIgnoreCase("task_unlock_without_license_check"))
      {
        registry.getTaskGenerator().setTaskLockState(user, objectName, objectType, dataXMLString,
            newObjectName, false);
      }
      /** TASK_CANCEL_BEGIN **/
      else if (objectType.equalsIgnoreCase("task_cancel"))
      {
        // The last two flags select the cancel variant: both false here, (false, true) for
        // task_cancel_form, and (true, false) for task_cancel_owner.
        registry.getTaskGenerator().executeTaskCancel(suParentUserName, user, objectName, objectType, dataXMLString, newObjectName, null, false, false);
      }
      /** TASK_CANCEL_BEGIN_FORM **/
      else if (objectType.equalsIgnoreCase("task_cancel_form"))
      {
        registry.getTaskGenerator().executeTaskCancel(suParentUserName, user, objectName, objectType, dataXMLString, newObjectName, null, false, true);
      }
      /** TASK_CANCEL_BEGIN_OWNER **/
      else if (objectType.equalsIgnoreCase("task_cancel_owner"))
      {
        registry.getTaskGenerator().executeTaskCancel(suParentUserName, user, objectName, objectType, dataXMLString, newObjectName, null, true, false);
      }
      else if (objectType.equals("delegateToUnits"))
      {
        new TaskDelegation().delegateToUnits(objectName, XmlUtil.parseTextAsDocument(dataXMLString));
      }
      else if (objectType.equals("suspend"))
      {
        IBISPropertyHandler moduleProperties = IBISCore.getAACModelDataFacade().getModuleProperties(new ModuleName(objectName));
        moduleProperties.setProperty("IsSchedulerSuspended" ,true);
        IBISCore.getAACModelDataFacade().setModuleProperties(new ModuleName(objectName), moduleProperties);
        // The suspended flag is written both to the current module properties and to the last
        // version in the module's version history. The scheduler job is suspended only after both
        // writes.
        IBISCore.getAACModelDataFacade().setModulePropertiesForVersion(new ModuleName(objectName), moduleProperties, IBISCore.getAACModelDataFacade().getModuleVersionHistory(new ModuleName(objectName), false).getLastVersion());
        getInstance().getCronJobInstance().suspendJob(objectName,suParentUserName, user );
      }
      else if (objectType.equals("unsuspend"))
      {
        IBISPropertyHandler moduleProperties = IBISCore.getAACModelDataFacade().getModuleProperties(new ModuleName(objectName));
        moduleProperties.setProperty("IsSchedulerSuspended" ,false);
        IBISCore.getAACModelDataFacade().setModuleProperties(new ModuleName(objectName), moduleProperties);
        IBISCore.getAACModelDataFacade().setModulePropertiesForVersion(new ModuleName(objectName), moduleProperties, IBISCore.getAACModelDataFacade().getModuleVersionHistory(new ModuleName(objectName), false).getLastVersion());
        getInstance().getCronJobInstance().unsuspendJob(objectName,suParentUserName, user);
      }
      else if (objectType.equals("delete"))
      {
        IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(newObjectName));

        // An empty dataXMLString, or one starting with "@@@@@", deletes one workflow instance
        // whose id is read from the "WFID" property of newObjectName. Any other value is passed to
        // removeRetry instead. A null dataXMLString fails here and is wrapped as "IError".
        if (dataXMLString.equals("") || dataXMLString.indexOf("@@@@@") == 0)
        {
          //delete a specific workflow instance
          this.deleteProcess(suParentUserName, user, objectName, ph.getProperty("WFID"), dataXMLString,
              false, 0, null);
        }
        else
        {
          //cancel a scheduled workflow (e.g. a retry of a failed wf)!
          getInstance().getCronJobInstance().removeRetry(dataXMLString);
        }
      }
      else if (objectType.equals("forceTagChange"))
      {
        // objectName holds process ids separated by whitespace. For example, "12 34" updates the
        // tags of processes 12 and 34. Each id must parse as a long. A non-numeric token throws at
        // that point, and ids before it have already been updated.
        StringTokenizer st = new StringTokenizer(objectName);

        while(st.hasMoreTokens())
        {
          String processId = st.nextToken();

          //update the screen monitoring logs
          this.getLoggerInstance().logsDAO.updateTags(Long.parseLong(processId), newObjectName);

          //update the process data tracking model
          IBISCore.getAACJobDataFacade().updateTimeoutTagName(processId, newObjectName);
        }
      }
      else if (objectType.equals("deleteMany"))
      {

        QueueManager.deleteFromQueue(suParentUserName, user, XmlUtil.getDocument(new StringReader(dataXMLString)));
      }
      else if (objectType.equals("startMany"))
      {
        //start some queue entries
        QueueManager.startFromQueue(QueueManagerProcessFactory.getInstance(XmlUtil.getDocument(new StringReader(dataXMLString))));
      }
      else if (objectType.equals("stopProcess"))
      {
        //stop the running workflow instance
        QueueManager.stopProcess(suParentUserName, user, objectName, newObjectName);
      }
      else if (objectType.equals("stopProcessById"))
      {
        //stop the running workflow instance
        QueueManager.stopProcessById(suParentUserName, user, objectName);
      }
      else if (objectType.equals("startErrorProcessById"))
      {
        QueueManager.startErrorProcessById(user, objectName);
      }
      else if (objectType.equals("stopProcessImmediately"))
      {
        // The arguments here are in the opposite order to the stopProcess branch: dataXMLString
        // comes before objectName, and objectName is the last argument.
        QueueManager.stopProcess(suParentUserName, user, dataXMLString, objectName);

        // A value containing "(" is parsed as a module name with an id, and only the module name
        // is kept. Any other value is used unchanged as the module name.
        String moduleName = newObjectName.contains("(") ?
                WorkflowModuleNameAndId.createFromModuleNameAndIdString(newObjectName).getModuleName() : newObjectName;
        //stop the process execution
        IBISCore.getAACJobDataFacade().stopExecution(objectName, moduleName, "");
        //remove waiting processes from queue immediately
        getSchedulerInstance().deleteQueued(null, objectName, 0);
        /** WS Correlation **/
        CorrelationRegistry.getInstance().unregisterWorkflowInstance(objectName, dataXMLString);
        
      }
      else if (objectType.equals("suspendProcess"))
      {
        QueueManager.suspendProcess(dataXMLString, false);
      }
      else if (objectType.equals("suspendProcessImmediately"))
      {
        QueueManager.suspendProcessImmediately(dataXMLString);
      }
      else if (objectType.equals("suspendProcessById"))
      {
        QueueManager.suspendProcessById(user, objectName);
      }
      else if (objectType.equals("resumeProcess"))
      {
        //resume a workflow process
        QueueManager.resumeProcess(dataXMLString);

      }
      else if (objectType.equals("resumeProcessById"))
      {
        QueueManager.resumeProcessById(user, objectName);
      }
      else if (objectType.equals("retryErrorProcessById"))
      {
        QueueManager.retryErrorProcessById(user, objectName);
      }
      else if (objectType.equals("startProcessForInputOutputLog"))
      {
        QueueManager.startProcessWorkflowNowForInputOutputMessageLog(user, objectName);
      }
      else if (objectType.equals("startSchedulerNow"))
      {
        //start a process immediately
        QueueManager.startProcess(dataXMLString, newObjectName);

      }
      else if (objectType.equals("ActivateWatchTestMode"))
      {

        registry.getEventManager().subscribeWatchWorkflow(objectName, newObjectName, dataXMLString);
      }
      else if (objectType.equals("DeactivateWatchTestMode"))
      {
        registry.getEventManager().unsubscribeWatchWorkflow(objectName, newObjectName);
      }
      else if (objectType.equals("deleteConnection"))
      {
        registry.getConnectionController().removeRemoteConnector(objectName, false);
      }
      else if (objectType.equals("restartRemoteConnection"))
      {
        registry.getConnectionController().callRemoteConnector(objectName, "restart");
      }
      else if (objectType.equals("stopRemoteConnection"))
      {
        registry.getConnectionController().stopRemoteConnector(objectName);
      }
      else if (objectType.equals("addConnection"))
      {
        registry.getConnectionController().addRemote(dataXMLString);
      }
      else if (objectType.equals("modifyConnection"))
      {
        registry.getConnectionController().modifyConnection(objectName, dataXMLString);
      }
      else if (objectType.equals("cancelReportCalculation"))
      {
        IBISChartHandler.cancelCalculation(objectName);
      }
      else if (objectType.equals("cancelReportGeneration"))
      {
        ProcessModelReportGenerator.cancelGeneration(objectName);
      }
      else if (objectType.equals("modifyKeyManager"))
      {
        KeyManagerFacade.changeKey(suParentUserName,user, objectName,
            new IBISPropertyHandler(new StringReader(dataXMLString)));
      }
      else if (objectType.equals("modifyKeyManagerTime"))
      {
        KeyManagerFacade.addUpdateTask( suParentUserName,user, objectName, dataXMLString);
      }
      else if (objectType.equals("modifyKeyManagerTimeDelete"))
      {
        KeyManagerFacade.deleteUpdateTask( suParentUserName,user, objectName, newObjectName);
      }
      else if (objectType.equals("synchronizeSystemJars"))
      {
        registry.getConnectionController().synchronizeSystemJars(user, dataXMLString);
      }
      else if (objectType.equals("uploadJar"))
      {
        registry.getConnectionController().uploadJars(user, objectName, dataXMLString);
      }
      else if (objectType.equalsIgnoreCase("portletDeployment"))
      {
        PortletDeployment.getInstance().deploy(suParentUserName, user);
      }
      else if (objectType.equalsIgnoreCase("portletDeploymentExternalWar"))
      {
        // The portal uploads the WAR from its modules folder (portal/bpc_modules), where newObjectName is its path.
        PortalBPC portal = (PortalBPC) PortalFactory.getInstance().newPortal();
        portal.deployBPCJarAndWar(portal.getBpcPortalServerPOJO().getUuid(), user, Collections.singleton(newObjectName));
      }
      else if (objectType.equalsIgnoreCase("changeWorkflowMemoryUsage"))
      {
        // newObjectName must be a decimal int. Anything else throws NumberFormatException, which
        // is wrapped as "IError".
        this.getSchedulerInstance().changeWorkflowMemoryUsage(objectName, Integer.parseInt(newObjectName));
      }
      else if (objectType.startsWith("Repository"))
      {
        IBISWorkspaceHandler wsh = null;

        // The workspace handler exists only after a successful login. If parsing dataXMLString
        // fails first, wsh stays null and no logoff is attempted.
        try
        {
          Element requestElement = XmlUtil.getDocument(new StringReader(dataXMLString)).getRootElement();
          // Login
          wsh = registry.getRepositoryHandler().loginIBIS(user, suParentUserName,clientUID);
          new IBISRequestProcessor(wsh).processRequest(requestElement);
        }
        catch (VelnonexException ex)
        {
          // VelnonexException is rethrown here without logging. Only other exceptions are traced and
          // wrapped. Both are wrapped again by the outer catch.
          throw ex;
        }
        catch (Exception ex)
        {
          IBISTracer.getTracer(IBISController.class).log(ex);
          throw new VelnonexException("Repository request error.", ex);
        }
        finally
        {
          // Logoff runs whether or not the request succeeded, so each successful login is paired
          // with a logoff.
          if(wsh != null){
            wsh.logoff();
          }
        }
      }
      else if (objectType.startsWith("cancelUpload"))
      {
        registry.getConnectionController().cancelUploaderOnCluster(dataXMLString);
      }
      else if (objectType.startsWith("update_log_tables_inCache"))
      {
        getInstance().getLoggerInstance().logsDAO.updateLogsTableNameInDBCache();
        Tracer.debug("update_log_tables_inCache ");
      }
      else if(objectType.startsWith("alias"))
      {
        registry.getModelChangeFacade().updateAlias(context, dataXMLString);
      }
      else if(objectType.equals("retryFaultyWebservice"))
      {
        retryFaultyWebservice(objectName);
      }
      else if(objectType.equals("renameGlobalVariable"))
      {
        registry.getModelChangeFacade().renameGlobalVariable(objectName, newObjectName, context);
        ServerComponentRegistry.getInstance().getEventManager().publishEvent(
            context.getClientUID(), new EventData("GlobalVariableEvent",
                "ObjectModification", objectName,
                "-1", user, "", context.getClientUID()));
      }


      //******BEGIN Scheduled Jobs/Queue*****
      else if(objectType.equals("startAllFiltered"))
      {
        QueueManager.startAllFilteredFromQueue(user,objectName);
      }
      else if(objectType.equals("suspendAllFilteredProcessImmediately"))
      {
        QueueManager.suspendAllFilteredProcesses(objectName, true);
      }
      else if(objectType.equals("suspendAllFilteredProcess"))
      {
        QueueManager.suspendAllFilteredProcesses(objectName, false);
      }
      else if (objectType.equals("RenameEDIRule"))
      {
        // The rename happens first. The change event and the audit entry then refer to the new
        // rule name.
        ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().renameRule(objectName, newObjectName);
        // EventBus change event
        EDIUtils.updateEDIRuleMetaDataEvent( newObjectName, user );
        String auditLogIdentifier = "AuditLogRenameEDIRules";
        // Audit Log entry for modify EDI-Rules
        getInstance().getLoggerInstance().logsDAO.insertAuditLog(auditLogIdentifier, newObjectName, true, "", user, null);
      }
      else
      {
        // All other requests are dispatched via a dedicated dispatcher
        IbisResourceRequest ibisResourceRequest = new IbisResourceRequest(suParentUserName, user,
                objectType, objectName);
        // Reached only when no branch above matched objectType.
        requestDispatcher.dispatchModify(ibisResourceRequest);
      }
    }
    catch (Exception ex)
    {
      Tracer.error("modifyObject(): exception caught ...", ex);

      // Every failure leaves this method as an VelnonexException with the message "IError" and the
      // original cause. That includes VelnonexExceptions thrown or rethrown by the branches above,
      // so callers never see them unwrapped.
      throw new VelnonexException("IError", ex);
    }
  }

  /**
   * Generic method for getting values from the server.
   * 
   * @param sUParentUserName
   * @param userName
   * @param objectName
   *          unique object identifier
   * @param objectType
   *          a type definition for objectName
   * @throws VelnonexException
   */
  public String getObject(String sUParentUserName, String userName, String objectName, String objectType)
      throws VelnonexException
  {
    if (Tracer.isDebugEnabled())
    {
      // the master password is passed as object name and must not be logged
      String loggedObjectName = "validateMasterPassword".equals(objectType) ? "***" : objectName;
      Tracer.debug("getObject(user=" + userName + ", objectName=" + loggedObjectName + ", objectType=" + objectType + ")");
    }
    String returnString = null;

    ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(objectName);

    ModelChangeContext context = new ModelChangeContext(userName, clientUID);

    final String objectNameWithoutClientUID = ClientUID.removeToolsetClientUID(objectName);
    final String switchUserGroup = extractAndCheckSwitchUserGroup(userName, objectName);
    
    try
    {
      //Definition of all methods for the WatchDog  
      if (userName.equals("watchdog"))
      {
        Tracer.debug("modifyObject: watchdog");
        if (objectName.isEmpty() && objectType.isEmpty())
        {
          Tracer.debug("getObject: we are on watched iS, call from master to testConnection, return emptyString");
          return "";
        } else if (!objectName.isEmpty())
        {
          Tracer.debug("getObject: we are on master iS, call from WatchDogController.Ping from watched iS url = "
              + objectName
              + ", licenseInformation = "
              + objectType);
          return registry.getConnectionController().updateRemoteConnector(objectName, objectType);
        } else
        {
          Tracer
              .debug("getObject: we are on watched iS, call from master iS to configure watchDog: removeRemoteConnector or modifyConnection or addRemoteServer or uploadToServer, propertyHandler = "
                  + objectType);
          return registry.getConnectionController().configureWatchDog(objectType);
        }
      } else if (objectType.equals("testRemoteLoginWithVersion"))
      {
        String[] tokens = StringUtil.tokenize(objectName, "@@@");
        String url = tokens[0];
        String user = tokens[1];
        String password = PropertyHelper.decipherPassword(tokens[2]);

        // test login and version
        try
        {
          getInstance().getWorkflowEngine().getHelper2().testLoginOnRemoteSystem(url, user, password);
        } catch (VelnonexException ibisEx)
        {
          // check whether the failure is only a version mismatch
          getInstance().getWorkflowEngine().getHelper2().checkVersionIgnorePatchLevel(ibisEx, url);
        }

        returnString = "";
      } else if (objectType.equals("getRemoteUserGroups"))
      {
        String[] tokens = StringUtil.tokenize(objectName, "@@@");
        String url = tokens[0];
        String user = tokens[1];
        String password = PropertyHelper.decipherPassword(tokens[2]);

        returnString = getInstance().getWorkflowEngine().getHelper2().getRemoteUserGroups(url, user, password);
      } else if (objectType.equals("getRemoteUserGroupsRequest"))
      {
        returnString = getInstance().getWorkflowEngine().getHelper2().getRemoteUserGroupsRequest(objectName);
      } else if ( objectType.startsWith("ISMessage") )
      {
        IBISWorkspaceHandler wsh = null;
        try
        {
          wsh = registry.getRepositoryHandler().loginIBIS(userName, sUParentUserName, clientUID);
          ISMessageHandler isMessageHandler = new ISMessageHandler(wsh);

          if ( "ISMessageUser".equals(objectType) )
          {  //single message
            ISMessage msg = isMessageHandler.getMessage(userName, objectName);

            return PropertyHelper.toDocumentString(msg.toMapProperty(false));
          }
          else if ( "ISMessagesUser".equals(objectType) )
          { //index
            ListProperty listProp = new ListProperty("Messages");
            List<ISMessage> list = isMessageHandler.getMessageIndex(userName);
            for ( ISMessage msg: list )
            {
              listProp.addProperty(msg.toMapProperty(true));
            }
            return PropertyHelper.toDocumentString(listProp);
          }
          else if ( "ISMessageStatsUser".equals(objectType) )
          { 
            //statistics
            int unread = 0, count = 0;
            
            List<ISMessage>  list = isMessageHandler.getMessageIndex(userName);
            for ( ISMessage msg: list )
            {
              if ( ! "fetched".equals(msg.getStatus()) )
              {
                unread++;
              }
              count++;
            }
            return "<Statistics><Count>" + count + "</Count><Unread>" + unread + "</Unread></Statistics>";
          }
        }
        finally
        {
          if ( null != wsh )
          {
            wsh.logoff();
          }
        }
      } else if ("getUser".equals(objectType))
      {
        return IBISUserEngine.getInstance().getUserWithCheck(objectName).toXMLString();
      } else if ("getUserOrUserGroup".equals(objectType))
      {
        IBISUserEntity entity = IBISUserEngine.getInstance().getUserOrUserGroup(objectName);
        if (entity != null)
        {
          return entity.toXMLString();
        } else
        {
          return "";
        }
      } else if ("getUserOrUserGroupWithCheck".equals(objectType))
      {
        IBISUserEntity entity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(objectName);
        return entity.toXMLString();
      } else if ("checkIfUsersExists".equals(objectType))
      {
        try
        {
          IBISUserEntity ibisUserEntity = IBISUserEngine.getInstance().getUserWithCheck(objectName);
          return String.valueOf(!ibisUserEntity.isGroup());
        } catch (VelnonexException exception)
        {
          return String.valueOf(Boolean.FALSE);
        }
      } else if ("taglist".equals(objectType))
      {
        return getInstance().getTaggingEngine().getUserTagsDocumentXMLString(objectName);
      } else if (objectType.startsWith("workflowsByTag@@@"))
      {
        String tagName = StringUtils.substringAfter(objectType, "@@@");
        IBISWorkflowEngine we = getInstance().getWorkflowEngine();
        Vector<WorkflowData> wfs = we.getWorkflowsForUserOrUserGroup(objectName);

        final ArrayList<String> workflowNames = new ArrayList<String>();

        // 1) fetch all workflows for given user (from ibis and repo)
        // 2) filter by given tag
        // 3) return list of filtered workflow names
        
        for (int i = 0; i < wfs.size(); i++)
        {
          WorkflowData workflowData = wfs.elementAt(i);
          workflowData = we.getWorkflowDataForTag(workflowData.getWorkflowName(),
              tagName, false);
          if (workflowData != null  && !workflowNames.contains(workflowData.getWorkflowName()))
          {
            workflowNames.add(workflowData.getWorkflowName());
          }
        }
        return StringUtil.implode(",", workflowNames);
      } else if (objectType.startsWith("convertOrganigramToHierarchicalForm@@@"))
      {
        int index = objectType.indexOf("@@@");
        String organigramName = objectType.substring(index + 3, objectType.length());
        ByteArrayInputStream bais = new ByteArrayInputStream(objectName.getBytes(ServerConfiguration
            .getServerEncoding()));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OrganigramConverter.convertOrganigramToHierarchicalForm(organigramName, bais, baos);
        return new String(baos.toByteArray(), ServerConfiguration.getServerEncoding());
      } else if (objectType.equalsIgnoreCase("get_server_system_info"))
      {

        final Runtime runtime = Runtime.getRuntime();
        final Locale defLoc = Locale.getDefault();

        returnString = "<?xml version=\"1.0\" encoding=\"" + ServerConfiguration.getServerEncoding() + "\"?><SystemInfo><Time currentTimeMillis=\""
            + System.currentTimeMillis()
            + "\" startTimeMillis=\""
            + IBISUtilsHandler.startupTimestamp
            + "\" timeZoneId=\""
            + Calendar.getInstance().getTimeZone().getID()
            + "\" language=\""
            + defLoc.getLanguage()
            + "\" country=\""
            + defLoc.getCountry()
            + "\" variant=\""
            + defLoc.getVariant()
            + "\" /><Memory free=\""
            + runtime.freeMemory()
            + "\" max=\""
            + runtime.maxMemory()
            + "\" total=\""
            + runtime.totalMemory()
            + "\"/></SystemInfo>";
      } else if (objectType.equalsIgnoreCase("Edit_Module"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        returnString = registry.getModelChangeFacade().lockModule(sUParentUserName, context, objectName);
      } else if (objectType.equalsIgnoreCase("Edit_Workflow"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        returnString = registry.getModelChangeFacade().lockWorkflow(sUParentUserName, context, objectName);
      } else if (objectType.equalsIgnoreCase("MODULE_PROPERTIES_FOR_SC_LOGIN"))
      {
        String moduleNameAsString = getInstance().getWorkflowEngine().getSystemUserToModuleMap()
            .getModuleForSystemUser(objectName);

        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("getObject for MODULE_PROPERTIES_FOR_SC_LOGIN: moduleName=" + moduleNameAsString);
        }

        ModuleName moduleName = new ModuleName(NameChecker.check(moduleNameAsString));
        // get module property string for system connector login
        String modulePropertiesString = getUnencryptedModulePropertyString(moduleName);
        returnString = (modulePropertiesString != null) ? modulePropertiesString : "";
      } else if (objectType.equals("user_format"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        String moduleNameWithOptionalVersion = removeXMLSuffixFromModulePropertiesObjectName(objectName);
        returnString = getModulePropertiesFromCache(context, moduleNameWithOptionalVersion, userName);
      } else if (objectType.contains("user_format_group_"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        int index = objectType.indexOf("_group_");
        String userGroupName = objectType.substring(index + 7, objectType.length());
        String moduleNameWithOptionalVersion = removeXMLSuffixFromModulePropertiesObjectName(objectName);
        returnString = getModulePropertiesFromCache(context, moduleNameWithOptionalVersion, userGroupName);
      } else if ("refreshRepo".equals(objectType))
      {
        returnString = RepositoryUtils.syncRepositoryFolder(objectName);
      } else if (objectType.equals("module_user_version") || objectType.contains("module_user_version_group_"))
      {
        ModuleNameWithVersion moduleNameWithVersion = new ModuleNameWithVersion(objectNameWithoutClientUID);
        VersionHistory versionHistory = IBISCore.getAACModelDataFacade().getModuleVersionHistory(
            moduleNameWithVersion.getModuleNameObject(), false);

        if (versionHistory == null)
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("versionHistory not found, return empty string");
          }
          returnString = "";
        } else
        {
          returnString = versionHistory.saveToString();
        }
      } else if (objectType.equals("workflow_user_version") || objectType.contains("workflow_user_version_group_"))
      {
        WorkflowNameWithVersion workflowName = new WorkflowNameWithVersion(objectNameWithoutClientUID);

        VersionHistory versionHistory = IBISCore.getAACModelDataFacade().getWorkflowVersionHistory(
            workflowName.getWorkflowNameObject());

        if (versionHistory != null)
        {
          returnString = versionHistory.saveToString();
        } else
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("versionHistory not found, return empty string");
          }
          returnString = "";
        }
      } else if (objectType.equals("module_user_version_data") || objectType.contains("module_user_version_data_group_"))
      {

        ModuleNameWithVersion moduleNameWithVersion = new ModuleNameWithVersion(objectNameWithoutClientUID);

        ModuleVersionData versionData = IBISCore.getAACModelDataFacade().getModuleVersionData(
            moduleNameWithVersion.getModuleNameObject(),
            moduleNameWithVersion.getVersion(), true);

        if (versionData != null)
        {
          returnString = versionData.saveToString();
        } else
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("versionData not found, return empty string");
          }
          returnString = "";
        }
      } else if (objectType.equals("workflow_user_version_data") || objectType.contains("workflow_user_version_data_group_"))
      {
        WorkflowNameWithVersion workflowNameWithVersion = new WorkflowNameWithVersion(objectNameWithoutClientUID);
        WorkflowName workflowName = new WorkflowName(NameChecker.check(workflowNameWithVersion.getWorkflowName()));

        WorkflowVersionData versionData = IBISCore.getAACModelDataFacade()
            .getWorkflowVersionData(workflowName, workflowNameWithVersion.getVersion());

        if (versionData != null)
        {
          if (null != versionData.getWorkflowData() && null != versionData.getWorkflowData().getModuleList())
          {
            for (WorkflowModuleData moduleData : versionData.getWorkflowData().getModuleList())
            {
              if (moduleData.isOriginalNameSet())
              {
                moduleData.setOriginalModuleName(moduleData.getWorkflowModuleOriginalName());
                moduleData.setOriginalNameSet(false);
              }
            }
          }
          returnString = versionData.saveToString();
        } else
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("versionData not found, return empty string");
          }
          returnString = "";
        }
      }else if (objectType.contains("workflow_user_taggedversion_data") || objectType.contains("workflow_user_taggedversion_data_group_"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        String workflowAndTagName = objectName;
        int indexVersionSeparator = workflowAndTagName.indexOf(".@@@.");
        if(indexVersionSeparator == -1)
          throw new IllegalArgumentException("workflowAndTagName does not contain separator: " + workflowAndTagName);

        String workflowName = workflowAndTagName.substring(0, indexVersionSeparator);
        String tagName = workflowAndTagName.substring(indexVersionSeparator + ".@@@.".length(), workflowAndTagName.length());
        WorkflowName diagramName = new WorkflowName(NameChecker.check( workflowName ));

        String workflowVersion = IBISCore.getAACModelDataFacade().getWorkflowVersionForTag(diagramName, tagName, true);

        WorkflowData workflowData = getWorkflowEngine().getVersionEngine().getWorkflowDataForVersionAndTag(diagramName, workflowVersion, tagName);
        if (workflowData == null)
          Tracer.warn("getWorkflowAndModuleDataForTag: workflowData == null");

        Hashtable<String, WorkflowData> wfs = new Hashtable<String, WorkflowData>();
        if (workflowData != null)
          wfs.put(workflowName.toLowerCase(), workflowData);

        returnString = StringUtil.createStringUTF8(IBISWorkflowEngine.writeWorkflowAsXMLByteArray(wfs, getWorkflowEngine().getWorkflowGroups()));
      }else if (objectType.indexOf("@@@@@@") == 0)
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        String localUser = objectType.substring("@@@@@@".length());
        String moduleNameWithOptionalVersion = removeXMLSuffixFromModulePropertiesObjectName(objectName);
        returnString = getModulePropertiesFromCache(context, moduleNameWithOptionalVersion, localUser);
      } else if (objectType.equals("getQueuedProcessingSize"))
      {
        int poolsSize = getSchedulerInstance().getPoolSize();

        int processingSize = IBISTransactionManager.getInstance().getRunningSize();

        int sum = poolsSize + processingSize;

        returnString = poolsSize + " " + processingSize + " " + sum;
      } else if (objectType.startsWith("getErrorsWaitingSize"))
      {
        long startTime = extractNumberParameter(objectType, "getErrorsWaitingSize");

        long errorsSize = getLoggerInstance().logsDAO.getErrorsCount(objectName, startTime);

        long waitsSize = (int) getLoggerInstance().logsDAO.getWaitsCount(objectName, startTime);

        returnString = errorsSize + " " + waitsSize;
      } else if (objectType.equals("check_module_deactivation"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        String workflowName = objectName.substring(0, objectName.indexOf("@@@"));
        String moduleName = objectName.substring(objectName.indexOf("@@@") + 3);
        return checkModuleDeactivation(workflowName, moduleName);
        
      } else if (objectType.equalsIgnoreCase("tasklist"))
      {
        return registry.getTaskGenerator().getTaskList(userName);
      } else if (objectType.equalsIgnoreCase("portaltasklist"))
      {
        String tenant = null;
        return registry.getTaskGenerator().getPortalTaskList(objectName, tenant);
      } else if (objectType.equalsIgnoreCase("portaltesttasklist"))
      {
        String tenant = null;
        return registry.getTaskGenerator().getPortalTestTaskList(objectName, tenant);
      } else if (objectType.equalsIgnoreCase("portalrolelist"))
      {
        IBISUserEngine userEngine = IBISUserEngine.getInstance();
        String tenant = userEngine.getTenant(userName, switchUserGroup);
        return registry.getTaskGenerator().getPortalRoleList(tenant);
      } else if (objectType.equalsIgnoreCase("portalhasPermission"))
      {
        return registry.getTaskGenerator().hasPortalPermission(objectName);
      } else if (objectType.equalsIgnoreCase("portaluserlist"))
      {
        return PortalAccessServerHelper.getPortalUserList();
      } else if (objectType.startsWith("createPortalRole"))
      {
        String role = "";
        String updatedRoles = "";
        String[] tokens = StringUtil.tokenize(objectType, "@@@");
        role = tokens[1];
        updatedRoles = tokens[2];
        return PortalAccessServerHelper.createPortalRole(role, updatedRoles);
      } else if (objectType.startsWith("assignPortalRoleToUsers"))
      {
        String role = "";
        String[] tokens = StringUtil.tokenize(objectType, "@@@");
        role = tokens[1];

        List<String> users = new ArrayList<String>();
        users.addAll(Arrays.asList(tokens).subList(2, tokens.length));

        PortalAccessServerHelper.assignPortalRoleToUsers(role, users);
        return "";
      } else if (objectType.startsWith("ClearSchemaPoolAction"))
      {
        SchemaPool.getInstance().reset();
        return "";
      } else if (objectType.startsWith("ClearStaleDataAction"))
      {

        long milliseconds = Long.parseLong(objectType.substring(objectType.lastIndexOf("@") + 1));
        QueueManager.deleteStaleData(milliseconds);
      } else if (objectType.startsWith("ClearCrlCacheAction"))
      {
        performClearCrlCacheAction();
      } else if (objectType.startsWith("RefreshCertificateCacheAction"))
      {
        performRefreshCertificateCacheActionInBsiAs4();

        performRefreshCertificateCacheActionInVelnonex();
      } else if (objectType.startsWith("delegateTargets"))
      {
        String[] tokens = StringUtil.tokenize(objectType, "@@@");
        String tenant = null;
        return XmlUtil.serialize(new TaskDelegation().getAllowedDelegateTargetUnits(null,
            tokens[1],
            objectName,
            tenant));
      } else if (objectType.equals("delegateToAll"))
      {
        Element request = XmlUtil.parseTextAsElement(objectName);
        String tenant = null;
        Integer result = new TaskDelegation()
            .delegateToAll(
                null,
                request.attributeValue("user"),
                request.attributeValue("unit"),
                request.attributeValue("type"),
                request.attributeValue("form"),
                tenant);
        return result.toString();
      } else if ("getGlobalVariable".equals(objectType))
      {
        return getGlobalVariablesAsXMLString();
      } else if (objectType.equals("getModule"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        GlobalModuleData modData = getInstance().getWorkflowEngine().getModuleData(objectName);
        if (modData != null)
        {
          IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
          return StringUtil.createStringUTF8(ibisModuleXMLWriter.writeModulesAsXMLByteArray(Collections
              .singleton(modData)));
        } else
        {
          return "";
        }
      } else if (objectType.equals("getWorkflow"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);

        WorkflowData wfData = getInstance().getWorkflowEngine().getWorkflowData(objectName);
        if (wfData != null)
        {
          Hashtable<String, WorkflowData>  wfs = new Hashtable<String, WorkflowData>();
          wfs.put(objectName.toLowerCase(), wfData);
          return StringUtil.createStringUTF8(IBISWorkflowEngine.writeWorkflowAsXMLByteArray(wfs,
              getWorkflowEngine().getWorkflowGroups()));
        } else
        {
          return "";
        }
      } else if (objectType.startsWith("getModuleForUser"))
      {
        String tagNameFromObjectType = objectType.indexOf("@TagName:")>0 ? objectType.substring(objectType.indexOf("@TagName:")+9) : null;
        return getModuleXMLStringForUser(userName,
            objectName,
            tagNameFromObjectType);
      } else if (objectType.startsWith("getWorkflowForUser"))
      {
        String tagNameFromObjectType = objectType.indexOf("@TagName:")>0 ? objectType.substring(objectType.indexOf("@TagName:")+9) : null;
        return getWorkflowXMLStringForUser(userName, objectName, tagNameFromObjectType);
      } else if (objectType.startsWith("last_import_object"))
      {
        return ModelDataImporter.getLastImportUser(userName);
      } else if (objectType.startsWith("last_moved_modules_for_publish"))
      {
        return WorkflowUpdater.getLastMovedModulesForPublish(ClientUID.removeToolsetClientUID(objectName));
      } else if (objectType.equals("systemLog") || objectType.equals("queueLog") || objectType.equals("auditLog")
          || objectType.startsWith("alltables") || objectType.equals("connectionLog")
          || objectType.equals("schedulerLog")
          || objectType.equals("keyManagerLog")
          || objectType.equals("businessLog")
          || objectType.equals("webserviceManager")
          || objectType.equals("ediUserLog"))

      {

        returnString = getInstance().getLoggerInstance().logsDAO.getLogResponse(objectName, objectType, userName);

      } else if (objectType.equals("systemLogDetails"))
      {

        String[] params = objectName.split("@");
        String processId = params[0];
        String sectionId = params[1];
        String tagName = params[2];
        returnString = getInstance().getLoggerInstance().logsDAO
            .getWorkflowLogDetails(processId, sectionId, tagName);

      } else if (objectType.equals("systemLogErrorMessage"))
      {

        returnString = getInstance().getLoggerInstance().logsDAO.getErrorMessage(objectName);
      } else if (objectType.equals("inputOutputMessageDetails"))
      {
        returnString = getInstance().getWorkflowEngine().getInputOutputMessageDetails(objectName);
      }

      else if (objectType.equals("CheckIfWorkflowExists"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        boolean workflowExists = getInstance().getWorkflowEngine().getWorkflowData(objectName) != null;
        returnString = Boolean.toString(workflowExists);
      } else if (objectType.equals("CheckIfWorkflowModuleExistsIS"))
      {
        ISConnector connector = new ISConnector();
        connector.validateWorkflowModule(new IBISPluginPropertyHandler(new StringReader(objectName)));
      } else if (objectType.equals("GetUserWhereWorkflowExists"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        WorkflowData tmpWFData = getInstance().getWorkflowEngine().getWorkflowData(objectName);
        if (tmpWFData != null)
        {
          returnString = tmpWFData.getUser();
        } else
        {
          returnString = "";
        }
      } else if (objectType.equals("GetUserWhereModuleExists"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        GlobalModuleData tmpModuleData = getInstance().getWorkflowEngine().getModuleData(objectName);
        if (tmpModuleData != null)
        {
          returnString = tmpModuleData.getUser();
        } else
        {
          returnString = "";
        }
      } else if (objectType.equals("CheckIfVariableExists"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        WorkflowData tmpWFData = getInstance().getWorkflowEngine().getWorkflowDataForVariable(objectName);
        if (tmpWFData != null)
        {
          returnString = tmpWFData.getWorkflowNameObject().getName();
        } else
        {
          returnString = "";
        }
      } else if (objectType.equals("test_server_connection"))
      {
        returnString = "";
      } else if (objectType.equals("getConnection"))
      {
        returnString = registry.getConnectionController().getConnectionData(objectName);
      } else if (objectType.equals("chart_data"))
      {
        IBISChartHandler ch = new IBISChartHandler();
        ReportData data = ch.retrieveDBResult(objectName);
        if (data == null)
        {
          return "";
        }

        StringWriter writer = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());
        xmlWriter.write(data.asXMLDocument());
        xmlWriter.flush();
        writer.flush();
        writer.close();
        return writer.toString();

      } else if (objectType.equals("getPortalCapabilities"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          final PortalCapabilities caps = portalInterface.getPortalCapabilities();
          return PortalUtil.xmlifyPortalCapabilities(caps);
        } else
        {
          return "";
        }

      } else if (objectType.equals("getBPCModuleDetails"))
      {
        return new PortalBPC().getBPCModuleDetails();
      } else if (objectType.equals("deployBPCJarsAndWars"))
      {
        PortalBPC pBpc = new PortalBPC();
        final Set<String> jarsAndWarsToDeploy = new HashSet<String>();
        if (objectName != null && !objectName.isEmpty())
        {
          String modulesToDeploy[] = objectName.split("::");
          for (String moduleToDeploy : modulesToDeploy)
          {
            switch (moduleToDeploy)
            {
            case "documentation":
              jarsAndWarsToDeploy.add("bpc-fe-documentation.war");
              jarsAndWarsToDeploy.add("bpc-be-documentation.jar");
              break;

            case "interaction":
              jarsAndWarsToDeploy.add("bpc-fe-interaction.war");
              jarsAndWarsToDeploy.add("bpc-be-interaction.jar");
              break;

            case "inubitwebapp":
              jarsAndWarsToDeploy.add("bpc-fe-inubitwebapp.war");
              jarsAndWarsToDeploy.add("bpc-be-inubitwebapp.jar");
              break;

            default:
              break;
            }
          }
        pBpc.deployBPCJarAndWar(clientUID.getUID(), userName, jarsAndWarsToDeploy);
        }
        return "";
      } else if (objectType.equals("BPCBackendTestConnection"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          try
          {

            portalInterface.testPortalAccessConnection();

          } catch (VelnonexExternalException e)
          {
            throw new VelnonexException(e.getMessage());
          }
        }
        return "";
      } else if (objectType.equals("BPCVelnonexURLUpdateAndEnableIntegration"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if ( portalInterface instanceof PortalBPC )
        {
          try
          {
            ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
            ((PortalBPC) portalInterface).enableVelnonexBPCIntegration();
            
            ((PortalBPC) portalInterface).updateVelnonexURLInBPC(objectName);
          } catch (VelnonexExternalException e)
          {
            throw new VelnonexException(e.getMessage());
          }
        }
        return "";
      } else if (objectType.equals("updateBPCIdentityProviderSetting"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if ( portalInterface instanceof PortalBPC )
        {
          try
          {
            ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
            ((PortalBPC) portalInterface).updateBPCIdentityProvider(objectName);
          } catch (VelnonexExternalException e)
          {
            throw new VelnonexException(e.getMessage());
          }
        }
        return "";
      } else if (objectType.equals("BPCModuleInstanceDelete"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if ( portalInterface instanceof PortalBPC )
        {
          try
          {
            ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
            String[] moduleInstanceStrArray = objectName.split("@@@@####");
            if ("interaction".equalsIgnoreCase(moduleInstanceStrArray[1].trim()))
            {
              ((PortalBPC) portalInterface).deleteProcessInteractionModuleInstance(moduleInstanceStrArray[0].trim());
            }else if ("documentation".equalsIgnoreCase(moduleInstanceStrArray[1].trim()))
            {
              ((PortalBPC) portalInterface).deleteDocumentationModuleInstance(moduleInstanceStrArray[0].trim());
            }
            else if ("inubitwebapp".equalsIgnoreCase(moduleInstanceStrArray[1].trim()))
            {
              ((PortalBPC) portalInterface)
                  .deleteBPCWebAppModuleInstance(moduleInstanceStrArray[0].trim());
            } else
            {
              Tracer.error("Invalid bpc module instance type when deleting:"
                  + Arrays.toString(moduleInstanceStrArray));
            }
          } catch ( VelnonexExternalException e )
          {
            throw new VelnonexException(e.getMessage());
          }
        }
        return "";
      } else if (objectType.equals("RedeployBPCModuleInstance"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if ( portalInterface instanceof PortalBPC )
        {
          try
          {
            ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
            String moduleInstanceStrArray[] = objectName.split("@@@@####");
            if ("documentation".equalsIgnoreCase(moduleInstanceStrArray[0].trim()))
            {
              ((PortalBPC) portalInterface)
                  .redeployDocumentationModuleInstance(moduleInstanceStrArray[1].trim(),
                      moduleInstanceStrArray[2].trim(), moduleInstanceStrArray[3].trim());
            } else if ("inubitwebapp".equalsIgnoreCase(moduleInstanceStrArray[0].trim()))
            {
              final PortletArchiveDescription newArchive = portalInterface.describeNewDeploymentArchive();
              ((PortalBPC) portalInterface)
                  .redeployWebApplicationModuleInstance(moduleInstanceStrArray[1].trim(),moduleInstanceStrArray[2].trim(),
                      moduleInstanceStrArray[4].trim(), userName, clientUID.getUID(), newArchive);
            } else if ("interaction".equalsIgnoreCase(moduleInstanceStrArray[0].trim()))
            {
              ((PortalBPC) portalInterface).redeployInteractionModuleInstance(moduleInstanceStrArray[1].trim(),
                  moduleInstanceStrArray[2].trim(), moduleInstanceStrArray[3].trim());
            } else
            {
              Tracer.error("Invalid bpc module instance type when redeploying:"
                  + Arrays.toString(moduleInstanceStrArray));
            }
          } catch ( VelnonexExternalException e )
          {
            throw new VelnonexException(e.getMessage());
          }
        }
        return "";
      } else if (objectType.equals("BPCFetchBackendConnectionId"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());

          if ( portalInterface instanceof PortalBPC )
          {
            ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
            List<BPCBackendConnectionPOJO> bpcBackendConnectionPOJOS = ((PortalBPC) portalInterface)
                .getPortalBackendConnectionIds(Boolean.valueOf(objectName));
            xmlWriter.write(BPCPortalUtil.buildBackendConnectionList(bpcBackendConnectionPOJOS));
          }
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return returnString;
        }
      }else if (objectType.equals("getIdentityProvidersFromBPC"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());

          if ( portalInterface instanceof PortalBPC )
          {
            try{
              List<BPCIdentityProviderPOJO> bpcIdentityProviderPOJOS = ((PortalBPC) portalInterface)
                  .getIdentityProviderListFromBPC();
              xmlWriter.write(BPCPortalUtil.buildIdentityProviderList(bpcIdentityProviderPOJOS));
            }catch (VelnonexExternalException e) {
              throw new VelnonexException(e.getMessage());
            }
          }
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return returnString;
        }
      }else if (objectType.equals("BPCCreateAPIKeyConnection"))//createNewAPIkeyInPortalBPC
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());

          if ( portalInterface instanceof PortalBPC )
          {
            try{
              ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
              BPCAPIKeyPOJO bpcapiKeyPOJO = ((PortalBPC) portalInterface)
                  .createNewAPIkeyInPortalBPC(objectName);
              BPCPortalUtil.setAPIKeyList(bpcapiKeyPOJO.getId());
              BPCPortalUtil.persistAPIKeyList();
             xmlWriter.write(BPCPortalUtil.buildAPIKey(bpcapiKeyPOJO));
            }catch (VelnonexExternalException e) {
              throw new VelnonexException(e.getMessage());
            }
          }
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return returnString;
        }
      } else if (objectType.equals("BPCGetAPIKeyConnection"))//getAPIkeyInPortalBPC
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());

          if ( portalInterface instanceof PortalBPC )
          {
            try{
              ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
              List<BPCAPIKeyPOJO> bpcapiKeyPOJO = ((PortalBPC) portalInterface)
                  .getAPIkeyInPortalBPC();
              bpcapiKeyPOJO.stream().forEach(c -> BPCPortalUtil.setAPIKeyList(c.getId()));
              BPCPortalUtil.persistAPIKeyList();
              xmlWriter.write(BPCPortalUtil.buildAPIKeyList(bpcapiKeyPOJO));
            }catch (VelnonexExternalException e) {
              throw new VelnonexException(e.getMessage());
            }
          }
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return returnString;
        }
      }else if (objectType.equals("getIdentityProviderConfigInBPC"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());

          if ( portalInterface instanceof PortalBPC )
          {
            try{
              List<BPCIdentityProviderPOJO> bpcIdentityProviderPOJOS = ((PortalBPC) portalInterface)
                  .getIdentityProviderFromBPCConfig();
              xmlWriter.write(BPCPortalUtil.buildIdentityProviderList(bpcIdentityProviderPOJOS));
            }catch (VelnonexExternalException e) {
              throw new VelnonexException(e.getMessage());
            }
          }
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return returnString;
        }
      } else if (objectType.equals("deployBPCModules"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        PortletDeployment.selectedBPCModuleInstances = objectName;

        if ( portalInterface instanceof PortalBPC )
        {
          try
          {
            final PortletArchiveDescription newArchive = portalInterface.describeNewDeploymentArchive();
            final PortletArchiveDescription[] archDescrs = new PortletArchiveDescription[1];
            archDescrs[0] = newArchive;
            boolean isDeployedWarAndJar = ((PortalBPC) portalInterface).
                deployBPCModules(clientUID.getUID(), userName, archDescrs);
            if(isDeployedWarAndJar)
            {
              return "DEPLOYED_INTERACTION_WAR_JAR";
            }else
            {
              final PortalCapabilities caps = portalInterface.getPortalCapabilities();
              return PortalUtil.xmlifyPortalCapabilities(caps);
            }
          } catch (VelnonexExternalException e)
          {
            throw new VelnonexException(e.getMessage());
          }
        } else
          return "";
        
      } else if (objectType.equals("checkConnection"))
      {
        return checkConnection(objectName);
      } else if (objectType.equals("getUploadedInterfaceImpls"))
      {
        org.dom4j.Document xmlRepr = ProcessUserSystemFactory.getInstance().getUploadedImplementationsAsXml();
        StringWriter writer = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());
        xmlWriter.write(xmlRepr);
        xmlWriter.flush();
        writer.flush();
        writer.close();
        return writer.toString();
      } else if (objectType.equals("getUploadedInterfaceConfig"))
      {
        Pattern pInterface = Pattern.compile("^(.*)@@@(.*)@@@(.*)$");
        Matcher m = pInterface.matcher(objectName);
        if (m.matches())
        {
          String ifType = m.group(1);

          if (ifType != null)
          {
            SystemConfiguration sysConf = null;
            if (ifType.equals("ProcessUserPlugin"))
            {
              ProcessUserSystemInterface pusi = ProcessUserSystemFactory.getInstance().newInterface(null);
              sysConf = pusi.getProcessUserSystemConfiguration();
            } else if (ifType.equals("PortalAccessPlugin"))
            {
              PortalAccessInterface pai = PortalFactory.getInstance().newPortal();
              sysConf = pai.getPortalAccessSystemConfiguration();
            } else if (ifType.equals("PermissionServerPlugin"))
            {
              PermissionSystemInterface psi = PermissionSystemFactory.getInstance().newInterface();
              sysConf = psi.getPermissionSystemConfiguration();
            } else
            {
              return null;
            }
            JAXBContext jc = JAXBContext.newInstance(SystemConfiguration.class);
            Marshaller marsh = jc.createMarshaller();
            final StringWriter sw = new StringWriter(1024);
            marsh.marshal(sysConf, sw);
            return sw.toString();
          }
        }
        return null;
      } else if (objectType.equals("getPortalDeployedArchives"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if ( portalInterface instanceof PortalBPC )
        {
          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());
          try
          {
            Map<String, List<BPCDeployedInstancesPOJO>>  instancesMap = ((PortalBPC) portalInterface).
                getDeployedModuleInstancesFromBPC();
            xmlWriter.write(PortalUtil.buildBPCDeployedModuleInstances(instancesMap));
          }catch (VelnonexExternalException e)
          {
            throw new VelnonexException(e.getMessage());
          }
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return "";
        }
      } else if (objectType.equals("getPortalDeployNewArchiveDescription"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if ( portalInterface instanceof PortalBPC )
        {
          final PortletArchiveDescription newArchive = portalInterface.describeNewDeploymentArchive();

          final PortletArchiveDescription[] archDescrs = new PortletArchiveDescription[1];
          archDescrs[0] = newArchive;

          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());
          xmlWriter.write(PortalUtil.buildBPCDocument(archDescrs));
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return "";
        }
      } else if (objectType.equals("getPortalDeployNewArchiveProgress"))
      {

        String[] commandParams = null;
        String[] archiveNames = null;
        String command = null;
        if (objectName.contains("@@@"))
        {
          String[] params = objectName.split("@@@");
          if (params != null && params.length > 2)
          {
            command = params[0];
            int nrOfParams = Integer.parseInt(params[1]);
            commandParams = new String[nrOfParams];
            System.arraycopy(params, 2, commandParams, 0, 2 + nrOfParams - 2);

            archiveNames = new String[params.length - 2 - nrOfParams];
            for (int i = 2 + nrOfParams; i < params.length; i++)
            {
              archiveNames[i - 2 - nrOfParams] = params[i];
            }

          }

        }

        if (archiveNames == null)
        {
          return "";
        }
        StringWriter writer = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());
        xmlWriter.write(PortalUtil.buildArchiveActionProgressDocument(archiveNames, command, commandParams));
        xmlWriter.flush();
        writer.flush();
        writer.close();
        return writer.toString();
      } else if (objectType.equals("getRepositoryDeployProgress"))
      {
        StringWriter writer = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());

        xmlWriter.write(DeploymentUtils.buildDeploymentProgressDocument(Integer.parseInt(objectName)));

        xmlWriter.flush();
        writer.flush();
        writer.close();
        return writer.toString();
      } else if (objectType.equals("resetDeployProgress"))
      {
        DeploymentUtils.updateDeploymentProgress(-1);
        DeploymentUtils.updateDeploymentResult("reset", "reset");
        return "true";
      } else if (objectType.equals("isPortalUserInRole"))
      {
        String[] tokens = StringUtil.tokenize(objectName, "@@@");
        String portalUserName = tokens[0];
        String portalRoleName = tokens[1];
        String ret = "false";
        ProcessUserSystemInterface portalInterface = ProcessUserSystemFactory.getInstance().newInterface(null);
        if (portalInterface != null && portalInterface.isUserInRole(portalUserName, portalRoleName))
        {
          ret = "true";
        }
        return ret;
      } else if (objectType.equals("validateMasterPassword"))
      {
        if(StringUtil.isSet(ServerConfiguration.getStringProperty(ServerConfiguration.ServerMasterPwd)))
        {
          if (objectName.equals(ServerConfiguration.getStringProperty(ServerConfiguration.ServerMasterPwd)))
          {
            return "true";
          } else
          {
            return "false";
          }
        } else
        {
          final String masterPassword = ServerComponentRegistry.getInstance()
              .getDataFacade()
              .getConfigurationDataFacade()
              .getAllProperties()
              .getProperty("ServerMasterPassword");

          if (objectName.equals(masterPassword))
          {
            return "true";
          } else
          {
            return "false";
          }
        }

      } else if (objectType.equals("initialPassword"))
      {
        return ServerComponentRegistry.getInstance()
            .getDataFacade()
            .getConfigurationDataFacade()
            .getAllProperties()
            .getProperty("UserInitialPasswordValue");
      } else if (objectType.equals("getAllPortalRolesForUser"))
      {
        String tenant = null;
        return registry.getTaskGenerator().getPortalRolesForUser(objectName, tenant);
      } else if (objectType.equals("ResetPortalEntityCacheAction"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          portalInterface.resetEntityCache();
        }
        return "";
      } else if (objectType.equals("ResetProcessUserSystemEntityCacheAction"))
      {
        ProcessUserSystemInterface processUserInterface = ProcessUserSystemFactory.getInstance()
            .newInterface(null);
        if (processUserInterface != null)
        {
          processUserInterface.resetEntityCache();
        }
        return "";
      } else if (objectType.equals("ProcessUserTestConnection"))
      {
        ProcessUserSystemInterface processUserInterface = ProcessUserSystemFactory.getInstance()
            .newInterface(null);
        if (processUserInterface != null)
        {
          processUserInterface.testProcessUserSystemConnection();
        }
        return "";

      } else if (objectType.equals("getOrganigramSimpleFormat"))
      {
        WorkflowData organigramData = getInstance().getWorkflowEngine().getWorkflowDataByUID(objectName);
        if (organigramData != null)
        {
          TaskDelegation taskDelegation = new TaskDelegation();
          org.dom4j.Document organigramDocument = taskDelegation
              .getOrganigram(organigramData.getUser(), organigramData.getWorkflowName());
          if (organigramDocument != null)
          {
            return organigramDocument.asXML();
          }
        }
        return returnString;
      } else if (objectType.equals("getBPDObjectForTaskFormName"))
      {
        returnString = getInstance().getWorkflowEngine().getBPDObjectForTaskFormName(objectName);
      } else if (objectType.equals("getActiveModuleProperties"))
      {
        returnString = KeyManagerUtil.getActiveModuleProperties(objectName).saveToString();
      } 
      else if (objectType.equals("getHSMSecurityProviders"))
      {
        try
        {
          Optional<I_IBIS_Security_PluginInterface> bsiPluginObjectHolder = ServerComponentRegistry
              .getInstance().getBSIAS4PluginObject();
          if (bsiPluginObjectHolder.isPresent())
          {
            // load Providers from HSM
            returnString = bsiPluginObjectHolder.get().getHSMSecurityProviders();
            return returnString;
          }
          throw new VelnonexException("Loading of providers failed!");          
        } catch (Exception ex)
        {
          throw new VelnonexException("Loading of providers failed!");
        }
      } else if (objectType.equalsIgnoreCase("isUpdateIbisTools"))
      {
        returnString = registry.getConnectionController().isUpdateIbisTools(objectName);
      } else if (objectType.equalsIgnoreCase("getServerBuildBranch"))
      {
        returnString = myServerBuildBranch;
      } else if (objectType.equalsIgnoreCase("sapSearchMessageTypes"))
      {
        returnString = SapConnector.searchMessageTypes(objectName);
      } else if (objectType.equalsIgnoreCase("sapIDocStructure"))
      {
        returnString = SapConnector.getIDocStructure(objectName);
      } else if (objectType.equalsIgnoreCase("sapSearchFunction"))
      {
        returnString = SapConnector.searchFunction(objectName);
      } else if (objectType.equalsIgnoreCase("sapFunctionDetails"))
      {
        returnString = SapConnector.getFunctionDetails(objectName);
      } else if (objectType.equalsIgnoreCase("clearAllSapCaches"))
      {
        new SapConnector().clearAllSapCaches();
      } else if (objectType.equals("reflection_method_list"))
      {
        returnString = ReflectionServerUtil.getServerMethodList(objectName);
      } else if (objectType.equals("reflection_constructor_list"))
      {
        Class<?> clazz = ReflectionServerUtil.getServerClassInstance(objectName);
        returnString = ReflectionServerUtil.getServerConstructorList(clazz);
      } else if (objectType.equals("reflection_static_field_list"))
      {
        Class<?> clazz = ReflectionServerUtil.getServerClassInstance(objectName);
        returnString = ReflectionServerUtil.getServerStaticFields(clazz);

      }
      /*
       * Reflection webservice method names all start with reflection_, they
       * should possibly be renamed to make them more explicit.
       */
      else if (objectType.equals("reflection_class_instance"))
      {
        // only checks that the class can be loaded on the server
        ReflectionServerUtil.getServerClassInstance(objectName);
        returnString = "";
      } else if (objectType.equals("reflection_instance_of"))
      {
        boolean result = ReflectionServerUtil.getServerClassImplementsInterface(objectName);
        returnString = Boolean.toString(result);
      } else if (objectType.equals("reflection_ isprimitiveclass"))
      {
        boolean result = ReflectionServerUtil.getServerIsPrimitiveClass(objectName);
        returnString = Boolean.toString(result);
      } else if (objectType.equals("reflection_isarray"))
      {
        boolean result = ReflectionServerUtil.getServerIsArray(objectName);
        returnString = Boolean.toString(result);
      } else if (objectType.equals("reflection_array_component_type"))
      {
        returnString = ReflectionServerUtil.getServerArrayComponentType(objectName);
      } else if (objectType.equals("jrc_template_model"))
      {
        ReflectionTemplateModel model = new ReflectionTemplateModel(objectName);
        returnString = model.getTemplateDocument().asXML();
      } else if (objectType.equals("jca_template_model"))
      {
        JCATemplateModel model = new JCATemplateModel(objectName);
        returnString = model.getTemplateDocument().asXML();
      } else if (objectType.equals("ldap_user_list"))
      {
        LDAPHandler ldapHandler = null;
        try
        {
          ldapHandler = new LDAPHandler(new IBISPropertyHandler(new StringReader(objectName)).toMapProperty());
          ldapHandler.initializeLdapContext();
          List<String> userDNs = ldapHandler.getUserDNs();
          StringListProperty list = new StringListProperty("UserDNs", userDNs.toArray(new String[0]));
          returnString = PropertyHelper.toDocumentString(list);
        } catch (VelnonexException ex)
        {
          Tracer.error("Error doing LDAP connection test", ex);
          throw new VelnonexException("LDAPConnectionTestFailed", ex);
        } finally
        {
          if (ldapHandler != null)
          {
            ldapHandler.close();
          }
        }
      } else if (objectType.equals("RevisionTagReleaseAction"))
      {
        List<String> tokens = StringUtil.explode("@@@", objectName, true);
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug(tokens);
        }
        String tagUserOrUserGroup = tokens.get(0);
        String tagName = tokens.get(1);
        Revision.TagReleaseState newTagState = Revision.TagReleaseState.valueOf(tokens.get(2));
        String tagComment = tokens.get(3);
        String clientUIDStringForRevision = tokens.get(4);
        RevisionUtil.handleRevisionsProcess(sUParentUserName, userName, objectName, tagUserOrUserGroup, tagName, newTagState, tagComment, ClientUID
            .clientUIDFromObjectNameOrType(clientUIDStringForRevision));
      } else if (objectName != null && objectName.equals("executeUnittest"))
      {
        String repositoryRef = objectType;
        String tagName = null;
        if (objectType.contains("____"))
        {
          String[] objTypeSplit = objectType.split("____");
          repositoryRef = objTypeSplit[0];
          tagName = objTypeSplit[1];
        }
        File unitTestDir = new File(getUnitTestDir(userName));
        TWFUnitTestExecutionConfiguration configuration = new TWFUnitTestExecutionConfiguration();
        configuration.setController(this);
        configuration.setUser(userName);
        configuration.setUnitTestDirectory(unitTestDir);
        configuration.setTestCase(repositoryRef);
        configuration.setTagName(tagName);
        TWFUnitTestExecutor runner = new TWFUnitTestExecutor(configuration);
        runner.execute();

        returnString = runner.getReportAsString();

        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("getObject(): send unit test report:\n[" + returnString + "]");
        }
      } else if (objectType.equals("vr_server_valid"))
      {
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler(new StringReader(objectName));
        RuleQueryServerSide ruleQueryServerSide = RuleQueryServerSide.createFromProperties(propertyHandler);

        String status = ruleQueryServerSide.getExecutionServerReachabilityAndAccessibilityStatus();

        Tracer.debug("getObject(): ruleServer says:" + status);
        returnString = status;
      } else if (objectType.equals("PrivilegedWorkflowList"))
      {

        List<String> workflowList = new ArrayList<String>();
        for (WorkflowData workflowData : getWorkflowEngine().getAllActiveOrHeadWorkflows())
        {
          if (workflowData.isPrivileged())
          {
            workflowList.add(workflowData.getWorkflowNameObject().getName());
          }
        }
        if (workflowList.isEmpty())
        {
          returnString = "At the moment there is no privileged workflow on the server.";
        } else
        {
          String txt = "Privileged workflows:\n\n";
          for (String wf : workflowList)
          {
            txt += wf + "\n";
          }
          returnString = txt;
        }
      } else if (objectName.equals("compare_information"))
      {
        CompareHelper compareHelper = new CompareHelper();
        return compareHelper.getCompareInformation(objectType);
      } else if (objectName.equals("compare_edi_files"))
      {
        CompareHelper compareHelper = new CompareHelper();
        return compareHelper.getEDIComparison(objectType);
      } else if (objectName.equals("compare_single_workflow"))
      {
        CompareDiagramHelper compareHelper = new CompareDiagramHelper();
        return compareHelper.getWorkflowComparisonData(objectType);
      } else if (objectName.equals("compare_module_data"))
      {
        CompareDiagramHelper compareHelper = new CompareDiagramHelper();
        return compareHelper.getModuleComparisonData(objectType);
      } else if (objectName.equals("fetch_user_details"))
      {
        CompareHelper compareHelper = new CompareHelper();
        return compareHelper.getUserDetailsFromRemoteSystem(objectType);
      } else if (objectName.equals("compareRepositoryObjects"))
      {
        CompareHelper compareHelper = new CompareHelper();
        return compareHelper.getCompareRepositoryObjects(objectType);
      } else if (objectType.equals("getBlockingQueueSize"))
      {
        return String.valueOf(registry.getLogging().getBlockingQueueLogsSize());
      } else if (objectName.equals("plugin_update"))
      {
        InputStream is = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
            .getLibExtJarInputStream(objectType);

        return DigestUtils.md5Hex(is);
      } else if (objectName.equals("ServerHostName"))
      {
        return InetAddress.getLocalHost().getHostName();
      } else if (objectName.equals("checksum"))
      {
        final String deployDirPath = getIBISRootDirectory() + File.separator + "conf" + File.separator + "deploy";
        if (objectType.equals("ibis_ibis_tools"))
        {

          String ibisChecksum = String.valueOf(computeAdler32Checksum(deployDirPath + File.separator + "ibis.jar"));

          String ibisToolsChecksum = String.valueOf(computeAdler32Checksum(deployDirPath + File.separator + "ibis_tools.jar"));

          Tracer.debug("Server Checksum ibis and ibis_tools -" + ibisChecksum + "@#@" + ibisToolsChecksum);

          return ibisChecksum + "@#@" + ibisToolsChecksum;
        } else if (objectType.equals("ibis_ibis_tools_plugins"))
        {
         
          String ibisChecksum = String.valueOf(computeAdler32Checksum(deployDirPath + File.separator + "ibis.jar"));

          String ibisToolsChecksum = String.valueOf(computeAdler32Checksum(deployDirPath + File.separator + "ibis_tools.jar"));

          StringBuilder finalChecksum = new StringBuilder(ibisChecksum + "@#@" + ibisToolsChecksum);

          String pathname = deployDirPath + File.separator + "plugins";
          String fileNames[] = new java.io.File(pathname).list();

          for (String filename : fileNames)
          {

            String checksum = String.valueOf(computeAdler32Checksum(pathname + File.separator + filename));

            finalChecksum = new StringBuilder(finalChecksum + "@#@" + checksum);

          }
                
          String sharedLibraryPathName = deployDirPath + File.separator + shared;
          String[] sharedFileNames = new File(sharedLibraryPathName).list();
          for (String sharedFileName : sharedFileNames)
          {
            String sharedFilesCheckSum = String.valueOf(computeAdler32Checksum(sharedLibraryPathName + File.separator + sharedFileName));
            finalChecksum = new StringBuilder(finalChecksum + "@#@" + sharedFilesCheckSum);
          }
          return finalChecksum.toString();
        } else
          return "";
      } else if ("getCallableIguasuFlows".equals(objectType))
      {
        try
        {
          IGUASUConnectorModel iguasuConnectorModel = new Gson().fromJson(objectName, IGUASUConnectorModel.class);
          return new IGUASUConnector().getCallableFlowsFromIGUASU(iguasuConnectorModel);
        } catch (Exception ex)
        {
          throw new IGUASUConnectorException(ex.getMessage());
        }
      } else
      {
        if (objectName.equals("deploy_library"))
        {
          returnString = getInstance().getWorkflowEngine().getHelper2().deployLibraries(objectType);
        } else if (objectName.equals("deploy_server_config"))
        {
          returnString = getInstance().getWorkflowEngine().getHelper2().deployServerConfig(objectType);
        } else if (objectName.startsWith("deploy_license"))
        {
          returnString = getInstance().getWorkflowEngine().getHelper2().deployLicense(objectType);
        } else if (objectName.startsWith("deploy_keymanager"))
        {
          returnString = getInstance().getWorkflowEngine().getHelper2().deployKeyManager(objectType);
        } else if (objectName.startsWith("deploy_edi"))
        {
          returnString = getInstance().getWorkflowEngine().getHelper2().deployEDIRules(objectType);
        } else if (objectName.startsWith("deploy_report"))
        {
          returnString = getInstance().getWorkflowEngine().getHelper2().deployReport(objectType);
        } else if (objectName.startsWith("diagrams_labelImportReport"))
        {
          return new WorkflowLabelImportHandler().getImportReport(objectType);
        } else if (objectName.startsWith("reports_labelImportReport"))
        {
          return new ReportLabelImportHandler().getImportReport(objectType);
        } else if (objectName.startsWith("taskmodules_labelImportReport"))
        {
          return new TaskTextImportHandler(sUParentUserName, userName, "IMPORT_GET_REPORT").getImportReport(objectType);
        } else if (objectName.startsWith("taskmodules_used_languages"))
        {
          return new TaskTextExportHandler(userName, null, objectType).getUsedLanguages().toString();
        } else if (objectName.startsWith("TestConfiguration@@@"))
        {
          return new LdapConfigurationVerifier(objectName, objectType).getTestResults();
        } else if (objectName.startsWith("ReinitializeTask"))
        {
          IBISTaskGenerator taskGenerator = ServerComponentRegistry.getInstance().getTaskGenerator();
          taskGenerator.reinitializeExistingTask(objectType);
        } else if (objectName.startsWith("Repository"))
        {
          return getRepositoryElement(sUParentUserName, userName, objectType, clientUID, switchUserGroup);
        }
        else if(objectName.startsWith("Metadata"))
        {
          ServerComponentRegistry.getInstance().getMetadataServiceFactory().createInstance(userName, sUParentUserName, clientUID.getUID())
          .processGetObject(XmlUtil.getDocument(new StringReader(objectType)).getRootElement());
        }
        else if(objectName.startsWith("GlobalSearch"))
        {
          GlobalSearchHelper globalSearchHelper = new GlobalSearchHelper();
          return globalSearchHelper.performGlobalSearch(sUParentUserName, userName, objectType, clientUID, switchUserGroup);
        }
        else if(objectName.startsWith("RepoSearch"))
        {
          Map<String, List<Object>> resultMap = new HashMap<String, List<Object>>();
          String[] searchText = {objectType.substring(objectType.indexOf("<SearchText>") + 12, objectType.indexOf("</SearchText>"))};
          short searchType = 0;
          RepositorySearchForNamespace repositorySearchForNamespace = new RepositorySearchForNamespace(searchText, searchType );
          resultMap.put("Repository", repositorySearchForNamespace.doSearchRepo(sUParentUserName, userName, clientUID, switchUserGroup));
          return XStreamUtil.getSerializedObjectWithStaxDriver(resultMap);
        }
        else if (objectName.startsWith("Cluster")) 
        {
          ClusterService service = ServerComponentRegistry.getInstance().getClusterServiceFactory().createInstance(
                  userName, sUParentUserName, clientUID.getUID());
          
          return service.process(objectType);
        }
        else
        {
          IbisResourceRequest ibisResourceRequest = new IbisResourceRequest(sUParentUserName, userName, objectType, objectName);
          returnString = requestDispatcher.dispatchGet(ibisResourceRequest);
        }
      }
    } catch (OutOfMemoryError ex)
    {
      Tracer.error("getObject: OutOfMemoryError caught ...", ex);
      final VelnonexException ibisEx = new VelnonexException("OutOfMemoryError");
      throw ibisEx;
    } catch (NoClassDefFoundError ex)
    {
      Tracer.error("getObject():", ex);
      final VelnonexException ibisEx = new VelnonexException("ClassWasNotFound", ex, ex.getMessage());
      throw ibisEx;
    } catch (Exception ex)
    {
      // import data errors are not traced
      if (!(ex instanceof VelnonexException && "ImportData".equals(((VelnonexException) ex).getErrorKey())))
        Tracer.error("getObject: exception caught ...", ex);
      throw new VelnonexException("IError", ex);
    }

    return returnString;
  }

    private void performRefreshCertificateCacheActionInBsiAs4() {
        Optional<HsmCertificateCache> hsmCertificateCacheObject = ServerComponentRegistry.getInstance().getHsmCertificateCacheObject();
        // check if the HSM certificate cache is available
        if (hsmCertificateCacheObject.isPresent()) {
            hsmCertificateCacheObject.get().invalidateCache();
        } else {
            Tracer.error("HSM Certificate Cache object is not present.");
        }
    }

    private void performClearCrlCacheAction(){
        Optional<I_IBIS_Security_PluginInterface> bsiPluginObject = ServerComponentRegistry.getInstance().getBSIAS4PluginObject();
        if(bsiPluginObject.isPresent()){
            try {
                bsiPluginObject.get().clearCache(I_IBIS_Security_PluginInterface.CacheType.CRL);
            } catch (VelnonexException e){
                Tracer.error("Exception during CRL cache clearance.", e);
            }
        }
    }

    /**
     * invalidates the HSM key store cache, if it is available
     */
    public void performRefreshCertificateCacheActionInVelnonex() {
        Optional<HsmKeyStoreCache> hsmCacheObject = ServerComponentRegistry.getInstance().getHsmKeyStoreCacheObject();
        // check if the HSM key store cache is available
        if (hsmCacheObject.isPresent()) {
            hsmCacheObject.get().invalidateCache();
        } else {
            Tracer.error("HSM Cache object is not present.");
        }
    }

	/**
	 * processes the repository request given as XML in objectType with a temporary workspace login
	 * @return the serialized result document
	 */
	private String getRepositoryElement(String suParentUserName, String user, String objectType, ClientUID clientUID,
			String switchUserGroup) throws VelnonexException {
		IBISWorkspaceHandler wsh = null;
		try {
			Element requestElement = XmlUtil.getDocument(new StringReader(objectType)).getRootElement();
			wsh = registry.getRepositoryHandler().loginIBIS(user, suParentUserName, clientUID, switchUserGroup);
			Element res = new IBISRequestProcessor(wsh).processRequest(requestElement);
			return XmlUtil.serialize(DocumentHelper.createDocument(res));
		} catch (VelnonexException ex) {
			Tracer.error("Repository:", ex);
			throw ex;
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
		}
	}

	private long computeAdler32Checksum(String filePath) throws IOException{
		File file = new File(filePath);
		byte[] fileContent = Files.readAllBytes(file.toPath());
		Checksum checksum = new Adler32();
		checksum.update(fileContent, 0, fileContent.length);
		return checksum.getValue();
	}

	private String getUnencryptedModulePropertyString(ModuleName moduleName){
		IBISPropertyHandler props = IBISCore.getAACModelDataFacade().getModuleProperties(moduleName);
		if(props == null){
			Tracer.error("getModulePropertyString: Unable to get module properties for module '"+moduleName.getName()+"'");
			return null;
		}
		return props.getDocument().asXML();
	}

	/**
	 * extracts a number from the objectType String, which is split at "@@@";
	 * the value after the first "@@@" is parsed as long.
	 * @param objectType the string to scan for the number
	 * @param paramName if objectType equals this name, no number is extracted
	 * @return the extracted number, or 0 if none could be extracted
	 */
	protected long extractNumberParameter(String objectType, String paramName){
		long startTime = 0;
		if(!objectType.equals(paramName)){
			if(objectType.indexOf("@@@")>0){
				String[] tokens = objectType.split("@@@");
				try{
					if(tokens.length > 1){
						startTime = Long.parseLong(tokens[1]);
					}
				}catch(Exception e){
					Tracer.warn("Cannot extract start time from string "+StringUtil.quoted(objectType), e);
				}
			}
		}
		return startTime;
	}

	 /** remove suffix .xml from object name.
	  * @param objectName eg. "DefaultPresentation.xml"
	  * or version-hash rev "DefaultPresentationV1.0.xml.@@@.DefaultPresentation.xml.fc2896b14f8df0cb"
	  * @return object name used in module properties table or version graph table eg. "DefaultPresentation" or "DefaultPresentation.@@@.DefaultPresentation.fc2896b14f8df0cb"
	  */
	 protected static String removeXMLSuffixFromModulePropertiesObjectName(String objectName) {
		 if (objectName.endsWith(".xml")) {
			 return StringUtils.removeEnd(objectName, ".xml");
		 }
		 // e.g. "MyModule.xml.@@@.MyModule.xml.@@@.MyModule": drop the ".xml" before each separator
		 else {
			 return StringUtils.replace(objectName, ".xml.@@@.", ".@@@.");
		 }
	 }

	/**
	 * Returns module properties from cache with given name
	 * 
	 * @param context
	 * @param moduleNameWithOptionalVersion - module tag or name||tag
	 * @param userOrUserGroupName - we want to fetch models for tag with this username
	 * @return module properties as XML string, empty ("") if module not found
	 */
	protected String getModulePropertiesFromCache(ModelChangeContext context,
			String moduleNameWithOptionalVersion, String userOrUserGroupName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getModulePropertiesFromCache("+context+", moduleNameWithOptionalVersion="+moduleNameWithOptionalVersion+
					",  userOrUserGroupName="+userOrUserGroupName+")");
		}
		ModuleNameWithVersion moduleNameWithVersion = new ModuleNameWithVersion(moduleNameWithOptionalVersion);
		IBISPropertyHandler moduleProperties;
		if (moduleNameWithVersion.isHead()) {
			moduleProperties = IBISCore.getAACModelDataFacade().getModuleProperties(moduleNameWithVersion.getModuleNameObject());
		} else {
			boolean alsoDeleted = true;
			moduleProperties = IBISCore.getAACModelDataFacade().getModulePropertiesForVersion(moduleNameWithVersion.getModuleNameObject(), moduleNameWithVersion.getVersion(),
			alsoDeleted);
		}
		if (moduleProperties == null) {
			Tracer.warn("getModulePropertiesFromCache: moduleProperties not found for module "+moduleNameWithVersion);
			return "";
		}
		return moduleProperties.saveToString();
	}

	/** Tries to get module properties for
	 * - tag or 
	 * - active or head module, if tag version not found
	 * @param userName user name to check for module visibility rights, is allowed to be null
	 * @param tagName may be null
	 * @throws VelnonexException with i18n key MissingModuleConfiguration, if module was not found
	 */
	public IBISPropertyHandler getPropertyHandlerForModule(String moduleName, String userName, String tagName) throws VelnonexException {
		Tracer.debugf("getPropertyHandlerForModule: moduleName=%s, username=%s, tagName=%s", moduleName, userName,
				tagName);

		GlobalModuleData moduleData = null;

		if (tagName != null) {
			// try find tag version
			moduleData = getWorkflowEngine().getVersionEngine().getModuleDataForTagOnly(moduleName, tagName);
		}
		if (moduleData != null) {
			Tracer.debug("getPropertyHandlerForModule: found tagged module data");
		} else {
			moduleData = getWorkflowEngine().getActiveOrHeadModuleData(moduleName);
		}
		if (moduleData != null && userName != null) {
			Set<String> allowedUserAndUserGroupList = IBISUserEngine.getInstance().getUserAndUserGroupAndSuperUserGroup(
					userName);
			String moduleUserName = moduleData.getUser();

			if ((moduleUserName != null) && (!moduleUserName.equals("")) && !allowedUserAndUserGroupList.contains(moduleUserName)) {
				Tracer.debugf("getPropertyHandlerForModule: access denied to module %s for moduleUser %s",
						moduleName, moduleUserName);
				moduleData = null;
			}
		}
		IBISPropertyHandler propertyHandler = null;
		if (moduleData != null) {
			propertyHandler = IBISCore.getAACModelDataFacade()
					.getModulePropertiesForVersion(moduleData);
		}
		if (propertyHandler == null) {
			Tracer.debugf("getPropertyHandlerForModule: module properties not found for moduleName=%s", moduleName);
			throw new VelnonexException("MissingModuleConfiguration", moduleName);
		}
		return propertyHandler;
	}

	private void addModuleObjectListConfigPlugin(Vector<String> returnVector, String user,
			String userGroupToFetchModulesFor, String optionalTagName, boolean optionalComplete) {
		
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		
		if(IBISUserEngine.getInstance().isUser(userGroupToFetchModulesFor)){
			returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			return;
		}
		IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroupToFetchModulesFor);
		
		if (userGroupEntity == null) {
			//user group does not exist
			//return an empty list
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("addModuleObjectListConfigPlugin: userGroupName " + userGroupToFetchModulesFor + " not found, return empty list");
			}
			returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			return;
		}
		boolean isVisibleForLoggedInUser = user.equals(userGroupToFetchModulesFor) ||
				IBISUserEngine.getInstance().checkIfUserOrUserGroupIsInGroupOrSuperGroupOrAddUserGroup(user, userGroupToFetchModulesFor);
		if(!isVisibleForLoggedInUser) {
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("addModuleObjectListConfigPlugin: user " + user + " does not have visibility/rights to view diagram of userOrGroupName " + userGroupToFetchModulesFor);
			}
			returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			return;
		}
		String superUserGroup = userGroupEntity.getUserGroup();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addModuleObjectListConfigPlugin: userGroupToFetchModulesFor=" +
					userGroupToFetchModulesFor + "superUserGroup = " + superUserGroup + ", optionalTagName=" + optionalTagName);
		}
		
		if (optionalComplete && userEntity!=null && "System Administrator".equalsIgnoreCase(userEntity.getRole())) {
			addAllModulesOfVelnonexInstance(returnVector, user, optionalTagName);
		}
		else {
			returnVector.add(getModulesForUserAsXMLString(userGroupToFetchModulesFor, optionalTagName));
		}
	}

	/**this is a method for adding the WorkflowObjectList of all Modules the user is allowed to see to the Vector returnVector
	 * - at first his "private" or groupdirectory
	 *- afterwards the super_user_group of his user-group (the velnonex-System-Administrators directory if he is a member of a group which was created on system level)
	 *
	 * @param user - the user who logged on (can be user or user_group)
	 * @param optionalTagName - can be given if a certain tag will be returned only - relevant for versioning model
	 * @param objectName - IBIS-Object-Type, e.g. module_properties_list, module_list
	 * @param switchUserGroup - for switching groups; used instead of the user's own group if set
	 */
	private void addModuleObjectList(Vector<String> returnVector, String user, String optionalTagName,
		String objectName, String switchUserGroup, boolean optionalComplete) {

		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);

		if (userEntity == null) {
			//user does not exist
			//return an empty list
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("addModuleObjectList: user " + user + " not found, return empty list");
			}
			return;
		}
		String userGroup = switchUserGroup != null ? switchUserGroup : userEntity.getUserGroup();
		String userRole = userEntity.getRole();
		IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroup);
		String superUserGroup = userGroupEntity.getUserGroup();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addModuleObjectList: userRole=" + userRole + ", userGroup=" + userGroup + ", superUserGroup="
				+ superUserGroup + ", optionalTagName=" + optionalTagName + ", switchUserGroup=" + switchUserGroup
				+ ", optionalComplete=" + optionalComplete);
		}
		if (objectName == null || objectName.equalsIgnoreCase("module_list")) {

		} else {
			registry.getEventManager().setSubscribedClient(objectName);
		}

		// add modules for optionalComplete-object, if we have a system
		// administrator
		// or the system-administrators group
		if (optionalComplete && userRole != null && "System Administrator".equalsIgnoreCase(userRole)) {
			addAllModulesOfVelnonexInstance(returnVector, user, optionalTagName);
		}

		else {
			// add modules of user
			returnVector.add(getModulesForUserAsXMLString(user, optionalTagName));

			if (!registry.getProfileEngine().existsUseRight(userRole, "edit_modules_in_groupdirectory")
				&& !registry.getProfileEngine().existsUseRight(userRole, "view_modules_in_groupdirectory")
				&& !registry.getProfileEngine().existsUseRight(userRole, "create_modules_in_groupdirectory")
				&& !registry.getProfileEngine().existsUseRight(userRole, "delete_modules_in_groupdirectory")) {
				returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			} else {
				returnVector.add(getModulesForUserAsXMLString(userGroup, optionalTagName));
			}
			if (userGroup.equals(superUserGroup)
				|| (!registry.getProfileEngine().existsUseRight(userRole, "edit_modules_in_supergroupdirectory")
					&& !registry.getProfileEngine().existsUseRight(userRole, "view_modules_in_supergroupdirectory")
					&& !registry.getProfileEngine().existsUseRight(userRole, "create_modules_in_supergroupdirectory")
					&& !registry.getProfileEngine().existsUseRight(userRole, "delete_modules_in_supergroupdirectory")
					)) {
				returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			} else {
				returnVector.add(getModulesForUserAsXMLString(superUserGroup, optionalTagName));
			}
		}
	}

	/**
	 * add modules of all users up to sysadmin to get all users modules for
	 * special user to admin this user
	 */
	private void addModuleObjectListFromUserToAdmin(Vector<String> returnVector, String user,
		String optionalTagName, String objectName, String switchUserGroup) {

		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		
		if (userEntity == null) {
			//user does not exist
			//return an empty list
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("addModuleObjectList: user " + user + " not found, return empty list");
			}
			return;
		}
		String userGroup = switchUserGroup != null ? switchUserGroup : userEntity.getUserGroup();
		String userRole = userEntity.getRole();
		IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroup);
		String superUserGroup = userGroupEntity.getUserGroup();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addModuleObjectList: userRole=" + userRole + ", userGroup=" + userGroup + ", superUserGroup="
				+ superUserGroup + ", optionalTagName=" + optionalTagName + ", switchUserGroup=" + switchUserGroup);
		}
		if (objectName == null || objectName.equalsIgnoreCase("module_group_list")) {

		} else {
			registry.getEventManager().setSubscribedClient(objectName);
		}
		// add modules of all users up to sysadmin to get all users modules for
		// special user to admin this user
		Vector<String> groupList = IBISUserEngine.getInstance().getGroupsForUserToAdmin(userGroup);
		Collections.reverse(groupList);
		groupList.add(userGroup);
		for (String group : groupList) {
			if (!registry.getProfileEngine().existsUseRight(userRole, "edit_modules_in_groupdirectory")
				&& !registry.getProfileEngine().existsUseRight(userRole, "view_modules_in_groupdirectory")) {
				returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			} else {
				returnVector.add(getModulesForUserAsXMLString(group, optionalTagName));
			}
		}

	}

	private String getModulesForUserAsXMLString(String user, String optionalTagName) {
		if (isNotHead(optionalTagName)) {
			return generateModuleXMLForTag(user, optionalTagName);
		} else {
			Set<GlobalModuleData> modulesForSuperUserGroup = registry.getDataFacade().getModelDataFacade().getModulesForUser(user);
			return StringUtil.createStringUTF8(new IBISModuleXMLWriter().writeModulesAsXMLByteArray(modulesForSuperUserGroup));
		}
	}

	/**
	 * for complete sysadmin add each modules for each user and each group and super group to returnVector
	 */
	private void addAllModulesOfVelnonexInstance(Vector<String> returnVector, String user,String optionalTagName) {
		int size = IBISUserEngine.getInstance().getUsersList().size();
		ArrayList<IBISUserEntity> usersList = new ArrayList<IBISUserEntity>();
		usersList.addAll(IBISUserEngine.getInstance().getUsersList());
		for (int i = 0; i < size; i++) {
			user = String.valueOf(usersList.get(i));
			if (!"velnonexISPortalUser@@@intern".equalsIgnoreCase(user) && StringUtil.isSet(user)) {
				returnVector.add(getModulesForUserAsXMLString(user, optionalTagName));
			}
		}

		int sizeOfGroup = IBISUserEngine.getInstance().getUserGroupsList().size();
		ArrayList<IBISUserEntity> userGroupList = new ArrayList<IBISUserEntity>();
		userGroupList.addAll(IBISUserEngine.getInstance().getUserGroupsList());
		for (int j = 0; j < sizeOfGroup; j++) {
			String userGroup = String.valueOf(userGroupList.get(j));
			returnVector.add(getModulesForUserAsXMLString(userGroup, optionalTagName));
		}
	}

	private String getModuleXMLStringForUser(String user, String moduleNameString, String optionalTagName) {
		Tracer.debugf("getModuleXMLStringForUser: module=%s, user=%s, optionalTagName=%s", moduleNameString, user,
				optionalTagName);
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		if (userEntity == null) {
			//user does not exist
			//return an empty string
			Tracer.debugf("getModuleXMLStringForUser: user %s not found, return empty string", user);
			return "";
		}
		
		GlobalModuleData moduleData = registry.getDataFacade().getModelDataFacade().getModuleData(new ModuleName(moduleNameString));
		if (moduleData == null) {
			Tracer.debugf("getModuleXMLStringForUser: Module %s not found", moduleNameString);
			return "";
		}

		String moduleOwner = moduleData.getUser();
		boolean isVisibleForUser = user.equals(moduleOwner) ||
				IBISUserEngine.getInstance().checkIfUserOrUserGroupIsInGroupOrSuperGroup(user, moduleOwner) ||
				IBISUserEngine.getInstance().hasUserAdditionalUserGroupWithoutUserCheck(user, moduleOwner);
		
		if (!isVisibleForUser ) {
			Tracer.debugf("getModuleXMLStringForUser: User %s does not have rights to view module %s", user, moduleNameString);
			return "";
		}
		String moduleXMLString;
		if (!StringUtil.isSet(optionalTagName) || optionalTagName.equalsIgnoreCase("head")) {
			IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
			Document modulesXmlDocument = ibisModuleXMLWriter.writeWithSingleModule(moduleData);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IBISFileHandler.writeDefaultXMLUTF8(modulesXmlDocument, baos, true);
			byte[] modulesXmlDocAsByteArray = baos.toByteArray();
			moduleXMLString = StringUtil.createStringUTF8(modulesXmlDocAsByteArray);
		} else {
			moduleXMLString = generateModuleXMLForTag_ForGivenModule(moduleNameString, optionalTagName);
		}
		return moduleXMLString;
	}

	private boolean isNotHead(String optionalTagName) {
		return optionalTagName!=null && !optionalTagName.equals("") && !optionalTagName.equalsIgnoreCase("head");
	}

	private void addModulePropertiesObjectList(Vector<String> returnVector, String concatenatedObjectNamesAndTypes){
		List<String> objectWorkarounds = StringUtil.explode("###", concatenatedObjectNamesAndTypes);
		for (String objectWorkaround : objectWorkarounds) {
			String[] objects = StringUtil.tokenize(objectWorkaround, "===");
			String objectName = objects[0];
			String objectType = objects[1];
			
			if(objectType.equals("user_format") ||
					objectType.contains("user_format_group_")){
				String moduleNameWithVersionSuffix = removeXMLSuffixFromModulePropertiesObjectName(objectName);
				ModuleNameWithVersion moduleNameWithVersion = new ModuleNameWithVersion(moduleNameWithVersionSuffix);
				IBISPropertyHandler moduleProperties;
				if (moduleNameWithVersion.isHead()) {
					moduleProperties = IBISCore.getAACModelDataFacade().getModuleProperties(moduleNameWithVersion.getModuleNameObject());
				} else {
					boolean checkAtticIfNotFound = false;
					moduleProperties = IBISCore.getAACModelDataFacade().getModulePropertiesForVersion(
							moduleNameWithVersion.getModuleNameObject(), moduleNameWithVersion.getVersion(), checkAtticIfNotFound);
				}
				String modulePropertiesString;
				if (moduleProperties != null) {
					modulePropertiesString = moduleProperties.saveToString();
				}
				else {
					Tracer.error("Not found: module properties for module " + moduleNameWithVersionSuffix);
					modulePropertiesString = "";
				}
				returnVector.add(modulePropertiesString);
			}
		}
	}

    private void addWorkflowObjectListConfigPlugin(Vector<String> returnVector, String user, String userGroupToFetchWorkflowsFor,
			String optionalTagName, boolean optionalComplete) {
		
		// only users that are allowed to see the workflows of the requested user group get its contents

		// get the requesting user/user-group
    	IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
    	
    	if (IBISUserEngine.getInstance().isUser(userGroupToFetchWorkflowsFor)){
    		//No Workflows to show when the requested name is not a Group
    		returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
    		return;
    	}
    	IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroupToFetchWorkflowsFor);
    	if (userGroupEntity == null) {
    		if(Tracer.isDebugEnabled()) {
    			Tracer.debug("addWorkflowObjectListConfigPlugin: userGroupToFetchWorkflowsFor " + userGroupToFetchWorkflowsFor + " not found, return empty list");
    		}
    		returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
    		return;
    	}
    	
    	// check if the user (or its supergroup / additional group) belongs to the requested group
		boolean isVisibleForLoggedInUser = user.equals(userGroupToFetchWorkflowsFor)
				|| IBISUserEngine.getInstance().checkIfUserOrUserGroupIsInGroupOrSuperGroupOrAddUserGroup(
					user, userGroupToFetchWorkflowsFor);
		
		if (!isVisibleForLoggedInUser) {
    		//user does not see the workflows of this group
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("addWorkflowObjectListConfigPlugin: user " + user + 
						" does not have visibility/rights to view diagram of userOrGroupName " + 
						userGroupToFetchWorkflowsFor);
			}
    		returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			return;
		}
    	
    	if(Tracer.isDebugEnabled()) {
			Tracer.debug("addWorkflowObjectListConfigPlugin: userGroupToFetchWorkflowsFor="
					+ userGroupToFetchWorkflowsFor
					+ "optionalTagName="
					+ optionalTagName);
		}
    	if (optionalComplete && (userEntity != null) && ("System Administrator".equalsIgnoreCase(userEntity.getRole()))){
    		//Get All Workflows For All Users :
    		addAllWorkflowsOfVelnonexInstance(returnVector, user, optionalTagName);
			
		} else {
			//Get all group specific Workflows : 
			returnVector.add(getWorkflowsForUserAsXMLString(userGroupToFetchWorkflowsFor, optionalTagName));
		}
	}

    /**
	 * This method adds the workflows of the user, its group and its super group,
	 * followed by the global variables.
	 */
	private void addWorkflowObjectList(Vector<String> returnVector, String user, String optionalTagName, String objectName, String switchUserGroup, boolean optionalComplete) {
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		String userRole = userEntity.getRole();
		// use switchUserGroup instead of the user's own group if given
		String userGroup = switchUserGroup != null ? switchUserGroup : userEntity.getUserGroup();

		// fetch the super group of the user group
		IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroup);
		String superUserGroup = userGroupEntity.getUserGroup();
		
		if (Tracer.isDebugEnabled()){
		Tracer.debug("addWorkflowObjectList: userRole=" + userRole + ", userGroup=" + userGroup + 
				", superUserGroup=" + superUserGroup + ", optionalTagName=" + optionalTagName +
				", switchUserGroup=" + switchUserGroup + ", optionalComplete=" + optionalComplete);
		}
		if (objectName != null && !objectName.equalsIgnoreCase("workflow_list"))
			registry.getEventManager().setSubscribedClient(objectName);
		
		
		if (optionalComplete && (userRole != null) && ("System Administrator".equalsIgnoreCase(userRole))){
			//Get All Workflows For All Users : 
			addAllWorkflowsOfVelnonexInstance(returnVector, user, optionalTagName);
		} else {
			// first add workflows that belong directly to the user
			if (registry.getProfileEngine().hasUseRightForEditingUserWorkflows(
                    userRole) || registry.getProfileEngine().hasUseRightForViewingUserWorkflows(
                    	userRole))
                returnVector.add(getWorkflowsForUserAsXMLString(user, optionalTagName));
            else
                returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");

            if (registry.getProfileEngine().hasUseRightForEditingGroupWorkflows(
                    userRole) || registry.getProfileEngine().hasUseRightForViewingGroupWorkflows(
                    	userRole) || registry.getProfileEngine().hasUseRightForCreatingGroupWorkflows(
                    		userRole) || registry.getProfileEngine().hasUseRightForDeletingGroupWorkflows(
                    				userRole))
                returnVector.add(getWorkflowsForUserAsXMLString(userGroup, optionalTagName));
            else
                returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");

			if(! userGroup.equals(superUserGroup) && (
					registry.getProfileEngine().hasUseRightForEditingSuperGroupWorkflows(userRole) ||
					registry.getProfileEngine().hasUseRightForViewingSuperGroupWorkflows(userRole) ||
					registry.getProfileEngine().hasUseRightForCreatingSuperGroupWorkflows(userRole) ||
					registry.getProfileEngine().hasUseRightForDeletingSuperGroupWorkflows(userRole))){
				returnVector.add(getWorkflowsForUserAsXMLString(superUserGroup, optionalTagName));
			} else {
				returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			}
			// the global variables are appended to the list of workflows
			returnVector.add(getGlobalVariablesAsXMLString());
		}
	}

	/**
	 * Adds the workflows of all users and user groups of this instance.
	 */
	private void addAllWorkflowsOfVelnonexInstance(Vector<String> returnVector, String user, String optionalTagName){
	
		int size = IBISUserEngine.getInstance().getUsersList().size();
		ArrayList<IBISUserEntity> usersList = new ArrayList<IBISUserEntity>();
		usersList.addAll(IBISUserEngine.getInstance().getUsersList());
		for (int i = 0; i < size ; i++){
			user = String.valueOf(usersList.get(i));
			
			// Don't add the portal user or an unset user
			if (!"velnonexISPortalUser@@@intern".equalsIgnoreCase(user) && StringUtil.isSet(user)) {
				returnVector.add(getWorkflowsForUserAsXMLString(user, optionalTagName));
			}
		}
		int sizeOfgroup = IBISUserEngine.getInstance().getUserGroupsList().size();
		ArrayList<IBISUserEntity> userGroupList = new ArrayList<IBISUserEntity>();
		userGroupList.addAll(IBISUserEngine.getInstance().getUserGroupsList());
		
		for (int j = 0; j < sizeOfgroup ; j++){
			String userGroup = String.valueOf(userGroupList.get(j));
			returnVector.add(getWorkflowsForUserAsXMLString(userGroup, optionalTagName));
		}	
		
	}

    private String getGlobalVariablesAsXMLString() {
		GlobalVariableContainer globalVariables = registry.getDataFacade().getModelDataFacade().getGlobalVariableContainer();
		return StringUtil.createStringUTF8(IBISWorkflowEngine.writeGlobalVariablesAsXMLByteArray(globalVariables));
	}

	private void addWorkflowObjectListFromUserToAdmin(Vector<String> returnVector, String user, String optionalTagName, String objectName, String switchUserGroup) {
	
		// get the requesting user/user-group
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		String userRole = userEntity.getRole();
		// use switchUserGroup instead of the user's own group if given
		String userGroup = switchUserGroup != null ? switchUserGroup : userEntity.getUserGroup();

		// fetch the super group of the user group
		IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroup);
		String superUserGroup = userGroupEntity.getUserGroup();
		
		if (Tracer.isDebugEnabled()){
		Tracer.debug("addWorkflowObjectList: userRole=" + userRole + ", userGroup=" + userGroup + 
				", superUserGroup=" + superUserGroup + ", optionalTagName=" + optionalTagName +
				", switchUserGroup=" + switchUserGroup);
		}
		if (objectName != null && !objectName.equalsIgnoreCase("workflow_group_list"))
			registry.getEventManager().setSubscribedClient(objectName);
		
		
	
				// get all groups the user group may administrate, followed by the group itself
				Vector<String> groupList = IBISUserEngine.getInstance().getGroupsForUserToAdmin(userGroup);
				Collections.reverse(groupList);
				groupList.add(userGroup);	
				Iterator<String> iter = groupList.iterator();
				while (iter.hasNext()){
					String groupName = iter.next();
					if(registry.getProfileEngine().hasUseRightForEditingUserWorkflows(
							userRole) || registry.getProfileEngine().hasUseRightForViewingUserWorkflows(
									userRole)){
						returnVector.add(getWorkflowsForUserAsXMLString(groupName, optionalTagName));
					} else {
						returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
					}
	
					
				}
		
	}

	/**
     * get all workflow templates from registry
     * 
     * @param user
     *            the user whose workflows will be returned
     * @return a xml string containing all workflows for this User
     */
    private String getWorkflowsForUserAsXMLString(String user, String optionalTagName) {
        if (isNotHead(optionalTagName)) {
            return generateWorkflowXMLForTag(user, optionalTagName);
        }
        WorkflowsAndGroupsContainer workflowsAndGroups = this.registry.getDataFacade().getModelDataFacade().getWorkflowsAndGroupsContainer(user);
        return StringUtil.createStringUTF8(IBISWorkflowEngine.writeWorkflowAsXMLByteArray(workflowsAndGroups));
    }

	/**
	 * returns the WF XML for a single workflow for a given user
	 * @param user
	 * @param workflowNameString
	 * @param optionalTagName
	 * @return the workflow XML, or an empty string if not found or not visible
	 * @throws VelnonexException 
	 */
	private String getWorkflowXMLStringForUser(String user, String workflowNameString, String optionalTagName) throws VelnonexException {
		Tracer.debugf("getWorkflowXMLStringForUser: Workflow: %s, user=%s", workflowNameString, user);
		//someone requests a workflow name -> check visibility
		// if user does not see the workflow -> no return value
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		
		if (userEntity==null) {
			Tracer.debugf("getWorkflowXMLStringForUser: user %s not found, return empty string",user);
			return "";
		}
		
		if (!userEntity.isGroup() && ! registry.getProfileEngine().hasUseRightForEditingUserWorkflows(
                userEntity.getRole()) && ! registry.getProfileEngine().hasUseRightForViewingUserWorkflows(
                		userEntity.getRole())){
			Tracer.debugf("getWorkflowXMLStringForUser: User %s does not have rights to view diagrams",user);
			return "";
		}
	
		WorkflowData workflowData = null;
		if(workflowNameString.contains("@@") && !(workflowNameString.contains("@#"))){
			String[] workflowNameSplit = workflowNameString.split("@@");
			String workflowName = workflowNameSplit[0];
			String workflowVersion = workflowNameSplit[1];
			WorkflowVersionData workflowVersionData = this.registry.getDataFacade().getModelDataFacade().getWorkflowVersionData(new WorkflowName(workflowName), workflowVersion);
			if(workflowVersionData != null){
				workflowData = workflowVersionData.getWorkflowData();
			}
		} else {
			workflowData = this.registry.getDataFacade().getModelDataFacade().getWorkflowData(new WorkflowName(workflowNameString));
		}
		if(workflowNameString.contains("@#")){
			String[] workflowNameSplit = workflowNameString.split("@#",2);
			String workflowName = workflowNameSplit[0];
			String workflowTag = workflowNameSplit[1];
			
			String workflowVersion = null;
			//Get Version for workflowName and tag
			workflowVersion = this.registry.getDataFacade().getModelDataFacade().getWorkflowVersionForTag(new WorkflowName(workflowName), workflowTag, false);
			
			if (workflowVersion == null) {
				throw new VelnonexException("getWorkflowPropertiesForTag: workflow Name = '" + workflowName + "' not found");
			}
			WorkflowVersionData workflowVersionData = this.registry.getDataFacade().getModelDataFacade().getWorkflowVersionData(new WorkflowName(workflowName), workflowVersion);
			if(workflowVersionData != null){
				workflowData = workflowVersionData.getWorkflowData();
			}
		}
		
		if (workflowData==null) {
			Tracer.debugf("getWorkflowXMLStringForUser: workflow %s not found",workflowNameString);
			return "";
		}
		String workflowOwner = workflowData.getUser();
		
		boolean isVisibleForUser = (user.equals(workflowOwner) || "System Administrator".equals(userEntity.getRole()))
		|| IBISUserEngine.getInstance().checkIfUserOrUserGroupIsInGroupOrSuperGroup(user, workflowOwner)
		|| IBISUserEngine.getInstance().hasUserAdditionalUserGroupWithoutUserCheck(user, workflowOwner);

		if (!isVisibleForUser) {
			Tracer.debugf("getWorkflowXMLStringForUser: User %s does not have rights to view diagram %s.", user, workflowNameString);
			return "";
		}
		
		String workflowXMLString;
		if (isNotHead(optionalTagName)) {
           workflowXMLString = generateWorkflowXMLForTag_ForGivenWorkflow(workflowNameString, optionalTagName);
		} else {
			//Creates a new Instance of the workflow Group, if not present in the Container
			WorkflowGroupData workflowGroupData = this.registry.getDataFacade()
					.getModelDataFacade().getOrCreateWorkflowGroup(workflowData);

			// the user or user group name element is written as well
			IBISWorkflowXMLWriter ibisWorkflowXMLWriter = new IBISWorkflowXMLWriter(null);
			ibisWorkflowXMLWriter.setWriteUserOrUserGroupNameElement(true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IBISFileHandler.writeDefaultXMLUTF8(ibisWorkflowXMLWriter.writeSingleWorkflowAsXMLDocument(workflowData, workflowGroupData),baos,true);
			workflowXMLString = StringUtil.createStringUTF8(baos.toByteArray());
		}
		return workflowXMLString;
	}

	/**
     * get the tagged versions of all workflows of a user or user group
     * 
     * @param userOrUserGroup
     *            the user or user group whose workflows will be returned
     * @return a xml string containing the tagged workflows for this user or user group
     */
    private String generateWorkflowXMLForTag(String userOrUserGroup, String optionalTagName) {
    	if (Tracer.isDebugEnabled())
    		Tracer.debug("generateWorkflowXMLForTag(userOrUserGroup=" + userOrUserGroup+", optionalTagName=" + optionalTagName + ")");
        
    	try {
    		WorkflowsAndGroupsContainer workflowsAndGroupsToReturn = new WorkflowsAndGroupsContainer(); 
    		
    		Set<WorkflowName> workflowNamesForUser = this.registry.getDataFacade().getModelDataFacade().getWorkflowNamesForUser(userOrUserGroup);
    		for (WorkflowName workflowName : workflowNamesForUser) {
    			WorkflowData tagWfData = getWorkflowEngine().getWorkflowDataForTag(workflowName.getName(), optionalTagName, false);
    			if (tagWfData != null) {
    				if (Tracer.isDebugEnabled()) {
                        Tracer.debug(
                                "generateWorkflowXMLForTag ... found workflowName=" +
                                workflowName.getName() + ", version=" + tagWfData.getVersion());
                    }
    				workflowsAndGroupsToReturn.addWorkflow(tagWfData);
    				//For the wfData added, the WorkflowGroupData should also be added,
    				//if it isn't available in the Data Structure
    				if(workflowsAndGroupsToReturn.getWorkflowGroup(tagWfData.getWorkflowGroupIdentifier()) == null ){
    					WorkflowGroupData workflowGroupData = this.registry.getDataFacade()
						.getModelDataFacade().getOrCreateWorkflowGroup(tagWfData);
    					workflowsAndGroupsToReturn.addWorkflowGroup(workflowGroupData);
    				}
    			}
    		}
    		return StringUtil.createStringUTF8(IBISWorkflowEngine.writeWorkflowAsXMLByteArray(workflowsAndGroupsToReturn));
    	} catch (Exception ex) {
    		Tracer.error("generateWorkflowXMLForTag", ex);
    		return "<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>";
    	}
    }

    /**
     * method generates the workflow XML for a given workflow and tag.
     * 
     * @param workflowNameString
     * @param optionalTagName
     * @return the workflow XML, or an empty string if no tagged version was found
     */
    private String generateWorkflowXMLForTag_ForGivenWorkflow(String workflowNameString, String optionalTagName) {
        Tracer.debugf("generateWorkflowXMLForTag_ForGivenWorkflow(workflowName=%s, optionalTagName=%s)",workflowNameString, optionalTagName);
        WorkflowData tagWfData = getWorkflowEngine().getWorkflowDataForTag(workflowNameString, optionalTagName,false);
        if (tagWfData == null) {
        	Tracer.debugf("generateWorkflowXMLForTag_ForGivenWorkflow: data not found for workflow=%s, tag=%s", workflowNameString, optionalTagName);
        	return "";
        }
        Tracer.debugf("generateWorkflowXMLForTag_ForGivenWorkflow ... found workflowName=%s, version=%s",workflowNameString,tagWfData.getVersion());
        
        WorkflowsAndGroupsContainer workflowAndGroupToReturn = new WorkflowsAndGroupsContainer();
        //For the wfData added, the WorkflowGroupData should also be added
        workflowAndGroupToReturn.addWorkflow(tagWfData);
        workflowAndGroupToReturn.addWorkflowGroup(this.registry.getDataFacade().getModelDataFacade().getOrCreateWorkflowGroup(tagWfData));
        return StringUtil.createStringUTF8(IBISWorkflowEngine.writeWorkflowAsXMLByteArray(workflowAndGroupToReturn));
    }

    /**
     * get the tagged versions of all modules of a user or user group
     * 
     * @param userOrUserGroup
     * @param optionalTagName
     * @return a xml string containing the tagged modules
     */
    private String generateModuleXMLForTag(String userOrUserGroup, String optionalTagName) {
    	if (Tracer.isDebugEnabled())
    		Tracer.debug("generateModuleXMLForTag(userOrUserGroup=" + userOrUserGroup+", optionalTagName=" + optionalTagName + ")");

    	try {
    		List<GlobalModuleData> returnModuleList = new ArrayList<GlobalModuleData>();
    		Set<ModuleName> modulesNamesForUser = this.registry.getDataFacade().getModelDataFacade().getModuleNamesForUser(userOrUserGroup);
    		for (ModuleName moduleNameObj : modulesNamesForUser) {
    			GlobalModuleData tagModuleData = getWorkflowEngine().getVersionEngine().getModuleDataForTagOnly(moduleNameObj.getName(), optionalTagName);
    			if (tagModuleData != null) {
    				Tracer.debugf("generateModuleXMLForTag: found moduleName=%s, version=%s", moduleNameObj, tagModuleData.getVersion());
    				returnModuleList.add(tagModuleData);
    			}
    		}
    		IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
    		return StringUtil.createStringUTF8(ibisModuleXMLWriter.writeModulesAsXMLByteArray(returnModuleList));
    	} catch (Exception ex) {
    		Tracer.error("generateModuleXMLForTag", ex);
    		return "<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>";
    	}
    }

    /**
     * method generates the module XML for a given module and tag.
     * 
     * @param moduleNameString
     * @param optionalTagName
     * @return the module XML, or an empty string if no tagged version was found
     */
    private String generateModuleXMLForTag_ForGivenModule(String moduleNameString, String optionalTagName) {
        if (Tracer.isDebugEnabled()) {
        	Tracer.debug("generateModuleXMLForTag_ForGivenModule(moduleName=" + moduleNameString + ", optionalTagName=" + optionalTagName + ")");
        }
        GlobalModuleData tagModuleData = getWorkflowEngine().getVersionEngine().getModuleDataForTagOnly(moduleNameString, optionalTagName);
        if (tagModuleData == null) {
        	Tracer.debugf("generateModuleXMLForTag_ForGivenModule: Version not found for module %s and tag %s", moduleNameString, optionalTagName);
        	return "";
        }
        Tracer.debugf("generateModuleXMLForTag_ForGivenModule: found moduleName=%s, version=%s", moduleNameString, tagModuleData.getVersion());
        IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
        return StringUtil.createStringUTF8(ibisModuleXMLWriter.writeModulesAsXMLByteArray(Collections.singleton(tagModuleData)));
    }

    public Vector<String> getObjectList(String suParentUserName, String user, String objectName, String objectType) throws VelnonexException{
        if (objectType != null && !objectType.startsWith("deploy_pre_processing")) {
            Tracer.log("getObjectList(user=" + user + ", objectName=" + objectName + ", objectType=" + objectType + ")");
        } else {
            Tracer.log("getObjectList(user=" + user + ", objectName=... objectType=" + objectType + ")");
        }
        Vector<String> returnVector = new Vector<String>();

        String tagName = objectType.indexOf("@TagName:") > 0 ? objectType.substring(objectType.indexOf("@TagName:") + 9) : null;
        boolean hasCompleteTag = objectType.indexOf("@Complete:") > 0;
        boolean isComplete = hasCompleteTag ? Boolean.parseBoolean(objectType.substring(objectType.indexOf("@Complete:") + 10)) : false;
        if (objectType.indexOf("@TagName:") > 0) {
            objectType = objectType.substring(0, objectType.indexOf("@TagName:"));
        }
        if (hasCompleteTag) {
            objectType = objectType.substring(0, objectType.indexOf("@Complete:"));
        }

        String switchUserGroup = extractAndCheckSwitchUserGroup(user, objectName);
        objectName = stripSwitchUserGroupFromObjectName(objectName);

        try {
            // Start building result accordingly to request
            if (objectType.equals("toolset_init")) {
                registry.getEventManager().setSubscribedClient(objectName);

                IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserWithCheck(user);
                returnVector.add(userEntity.toXMLString());

                String userGroup = userEntity.getUserGroup();

                if (switchUserGroup != null) {
                    userGroup = switchUserGroup;
                }

                IBISUserEntity userGroupEntity =
                        IBISUserEngine.getInstance().getUserGroup(userGroup);
                returnVector.add(userGroupEntity.toXMLString());
				returnVector.add(registry.getPluginEngine().getPluginsAsXMLString(isServerRunTimeMode()));
                returnVector.add(registry.getProfileEngine().getProfilesAsXMLString());
                returnVector.add(myServerVersion);
                returnVector.add(myHostAddress);
                returnVector.add(getClientServerMode());
                returnVector.add(myServerBuildBranch);
                returnVector.add(myServerBuildTime);
                if (null != getIBISTempDirectory()) {
                    returnVector.add(new File(getIBISTempDirectory()).getAbsolutePath());
                }
                returnVector.add(String.valueOf(IBISUserEngine.getInstance().isExternalIdentityProvider()));

                return returnVector;
            } else if (objectType.startsWith("events@@@")) {
                returnVector = registry.getEventManager().getObjectList(user, objectName,
                        objectType.substring(9, objectType.length()));
                return returnVector;
            } else if (objectType.equals("module_list")) {
                addModuleObjectList(returnVector, user, tagName, objectName, switchUserGroup, isComplete);
                return returnVector;
            } else if (objectType.equals("module_group_list")) {
                addModuleObjectListFromUserToAdmin(returnVector, user, tagName, objectName, switchUserGroup);
                return returnVector;
            } else if(objectType.equals("getModule")) {
                addModuleObjectListForPluginType(returnVector, user, objectName);
                return returnVector;
            } else if (objectType.equals("module_list_configPlugin")) {
                String userGroupToFetchModulesFor = objectName;
                addModuleObjectListConfigPlugin(returnVector, user, userGroupToFetchModulesFor, tagName, isComplete);
                return returnVector;
            } else if (objectType.equals("module_properties")) {
                objectName = ClientUID.removeToolsetClientUID(objectName);
                addModulePropertiesObjectList(returnVector, objectName);
                return returnVector;
            } else if (objectType.equals("workflow_list")) {
                addWorkflowObjectList(returnVector, user, tagName, objectName, switchUserGroup, isComplete);
                return returnVector;
            } else if (objectType.equals("workflow_group_list")) {
                addWorkflowObjectListFromUserToAdmin(returnVector, user, tagName, objectName, switchUserGroup);
                return returnVector;
            } else if (objectType.equals("workflow_list_configPlugin")) {
                String userGroupToFetchWorkflowsFor = objectName;
                addWorkflowObjectListConfigPlugin(returnVector, user, userGroupToFetchWorkflowsFor, tagName, isComplete);
                return returnVector;
            } else if (objectType.startsWith("module_data") || objectType.startsWith("module_data_configPlugin")) {
                String moduleNameString;
                if (objectName.contains("@##@")) {
                    String[] splitString = objectName.split("@##@");
                    moduleNameString = splitString[1];
                } else {
                    moduleNameString = objectName;
                }
                returnVector.add(getModuleXMLStringForUser(user, moduleNameString,tagName));
                return returnVector;
            } else if (objectType.equals("workflow_data") || objectType.equals("workflow_data_configPlugin")) {
                String workflowNameString;
                if (objectName.contains("@##@")) {
                    String[] splitString = objectName.split("@##@");
                    workflowNameString = splitString[1];
                } else {
                    workflowNameString = objectName;
                }
                returnVector.add(getWorkflowXMLStringForUser(user, workflowNameString,tagName));
                return returnVector;
            } else if (objectType.equals("workflow_portal_list")) {
                getWorkflowEngine().addWorkflowPortalObjectList(null, returnVector, objectName, null);
                return returnVector;
            } else if (objectType.equals("reports_portal_list")) {
                getWorkflowEngine().addReportsForPortalObjectList(null, returnVector, objectName, null);
                return returnVector;
            } else if (objectType.equals("reports_label_export_list")) {
                List<String> ids = new ArrayList<String>();
                String[] tokens = objectName.split("@@@");
                Collections.addAll(ids, tokens);
                getWorkflowEngine().addReportsForLabelExportObjectList(returnVector, ids);

                return returnVector;
            } else if (objectType.equals("error")) {
                returnVector = convertFileEntityToStringList(getErrorFileList(user, objectName));
                return returnVector;
            } else if (objectType.equals("workflows_per_user")) {
                returnVector = getWorkflowsAndConnectorsPerUser(user);
                return returnVector;
            } else if (objectType.equals("application_profile_files")) {
                List<String> profileNames = ApplicationProfilesUtil.getApplicationProfileNames();
                if(Tracer.isDebugEnabled()){
                    Tracer.debug("Number of found application profile files = " + profileNames.size());
                }
                if (profileNames instanceof Vector) {
                    returnVector = (Vector<String>)profileNames;
                } else {
                    returnVector.clear();
                    for(String profileName : profileNames) {
                        returnVector.add(profileName);
                    }
                }
                return returnVector;
            } else if(objectType.equals("edi_messages")) {
                List<String> lstEDIMessages = new ArrayList<String>();
                Map<CacheKey, byte[]> allIds = registry.getDataFacade().getEDIDataFacade().getIdMap();
                for (CacheKey key : allIds.keySet()) {
                    byte[] ediMessages = registry.getDataFacade().getEDIDataFacade().getIdMap().get(key);
                    if (ediMessages != null && ediMessages.length > 0) {
                        Document doc = XmlW3CUtil.getDocument(new String(ediMessages));
                        NodeList nodes = doc.getElementsByTagName("MSGS").item(0).getChildNodes();
                        for (int sCnt = 0; sCnt < nodes.getLength(); sCnt++) {
                            Node node = nodes.item(sCnt);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                if (!key.getName().equals(".")) {
                                    String splitEdiFile = Pattern.quote(System.getProperty("file.separator")) + "ListOfGeneratedEDIIds.xml";
                                    String[] splitEdiFileKeys = key.getName().split(splitEdiFile);
                                    if (splitEdiFileKeys.length > 0) {
                                        lstEDIMessages.add(splitEdiFileKeys[0] + XmlW3CUtil.convertToString(node));
                                    } else {
                                        lstEDIMessages.add(XmlW3CUtil.convertToString(node));
                                    }
                                } else {
                                    lstEDIMessages.add("/" + XmlW3CUtil.convertToString(node));
                                }
                            }
                        }
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Number of found Edi messages = " + lstEDIMessages.size());
                        }
                        if (lstEDIMessages instanceof Vector) {
                            returnVector = (Vector<String>) lstEDIMessages;
                        } else {
                            returnVector.clear();
                            for (String lstEDIMessage : lstEDIMessages) {
                                returnVector.add(lstEDIMessage);
                            }
                        }
                    }
                }
                return returnVector;
            } else if(objectType.equals("edi_config_files")) {
                Set<String> ruleNames = registry.getDataFacade().getEDIDataFacade().getRuleNames();
                for(String ruleName : ruleNames){
                    returnVector.add(ruleName);
                }
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getObjectList(): Number of found edi config files = " + returnVector.size());
                }
                return returnVector;
            } else if(objectType.equals("edi_config_files_details")) {
                Set<String> ruleNames = registry.getDataFacade().getEDIDataFacade().getRuleNames();
                for (String ruleName : ruleNames) {
                	try {
	                    org.dom4j.Document messageDocument = XmlUtil.getDocument(registry.getDataFacade().getEDIDataFacade().getRule(ruleName));
	                    if (messageDocument != null) {
	                        Element messageElement = messageDocument.getRootElement();
	
	                        String fileName = ruleName;
	                        Tracer.debug("getObjectList(): fileName=" + fileName);
	                        String standard = messageElement.attributeValue("standard");
	                        Tracer.debug("getObjectList(): standard=" + standard);
	                        String type = messageElement.attributeValue("type");
	                        Tracer.debug("getObjectList(): type=" + type);
	                        String agency = messageElement.attributeValue("agency");
	                        Tracer.debug("getObjectList(): agency=" + agency);
	                        String release = messageElement.attributeValue("release");
	                        Tracer.debug("getObjectList(): release=" + release);
	                        String version = messageElement.attributeValue("version");
	                        Tracer.debug("getObjectList(): version=" + version);
	                        String comment = messageElement.attributeValue("name");
	                        Tracer.debug("getObjectList(): comment=" + comment);
	                        String qualifier = String.valueOf(registry.getDataFacade().getEDIDataFacade().existsQualifier(ruleName));
	                        Tracer.debug("getObjectList(): qualifier=" + qualifier);
	                        String schema = String.valueOf(isSchemaExistsForRuleName(ruleName));
	                        Tracer.debug("getObjectList(): schema=" + schema);
	                        String associationAssigned = messageElement.attributeValue("assoc_assigned");
	                        Tracer.debug("getObjectList(): associationAssigned=" + associationAssigned);
	                        String modifiedBy = extractMetaDataForRuleName(ruleName).getEdiUserData().getUserName();
	                        Tracer.debug("getObjectList(): userName=" + modifiedBy);
	                        String modifiedTime = extractMetaDataForRuleName(ruleName).getModifiedDateTime();
	                        Tracer.debug("getObjectList(): modifiedTime=" + modifiedTime);
	                        String entry = StringUtil.implode(
	                                "@@@",
	                                new String[] { fileName, standard, type, agency, release, version, comment, qualifier, schema, associationAssigned, modifiedBy, modifiedTime });
	                        returnVector.add(entry);
	                    }
                	} catch (Exception ex) {
                		Tracer.error("getObjectList(): Could not parse edi rule config file [" + ruleName + "]");
                	}
                }
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getObjectList(): Number of found edi config files = " + returnVector.size());
                }
                return returnVector;
            } else if(objectType.equals("log_tables_names")){
                getInstance().getLoggerInstance().logsDAO.updateLogsTableNameInDBCache();
                returnVector = getInstance().getLoggerInstance().logsDAO.getTableNames(false);
                Tracer.debug("Number of log tables = " + returnVector.size());
                return returnVector;
            } else if(objectType.startsWith("log_tables_names_schema")){
                String[]schemaName=objectType.split(",");
                getInstance().getLoggerInstance().logsDAO.updateLogsTableNameInDBCache(schemaName[1]);
                returnVector = getInstance().getLoggerInstance().logsDAO.getTableNames(schemaName[1]);
                Tracer.debug("Number of log tables = " + returnVector.size());
                return returnVector;
            } else if(objectType.equals("log_tables_names_include_AS4")){
                // this request type includes also AS4 message log tables
                getInstance().getLoggerInstance().logsDAO.updateLogsTableNameInDBCache();
                returnVector = getInstance().getLoggerInstance().logsDAO.getTableNames(true);
                Tracer.debug("Number of log tables including AS4 = " + returnVector.size());
                return returnVector;
            } else if(objectType.equals("log_table_column_names")){
                returnVector = getInstance().getLoggerInstance().logsDAO.getColumnNames(objectName);
                Tracer.debug("Number of columns in the table (" + objectName + ") = " + returnVector.size());
                return returnVector;
            } else if(objectType.equals("ldap_user_values")){

                Tracer.log("objectType=ldap_user_values, objectName=" + objectName);

                LDAPHandler ldapHandler = null;
                try {
                    IBISPropertyHandler p = new IBISPropertyHandler(new StringReader(objectName));
                    ldapHandler = new LDAPHandler(p.toMapProperty());
                    ldapHandler.initializeLdapContext();
                    returnVector = ldapHandler.getUser(((StringListProperty)p.get("UserDNs")).toArray());
                } catch (VelnonexException ex) {
                    Tracer.error("Error doing LDAP connection test", ex);
                    throw new VelnonexException("LDAPConnectionTestFailed", ex);
                } finally {
                    if (ldapHandler != null) {
                        ldapHandler.close();
                    }
                }
                return returnVector;
            }
            else if(objectType.startsWith("edi_rule_properties")){
                String ruleName = objectType.substring(objectType.indexOf("@") + 1);
                if (registry.getDataFacade().getEDIDataFacade().existsRule(ruleName)) {
                    org.dom4j.Document ruleDoc = XmlUtil.getDocument(registry.getDataFacade().getEDIDataFacade().getRule(ruleName));
                    if (ruleDoc != null) {
                        String standard = "standard@" + ruleDoc.getRootElement().attributeValue("standard");
                        returnVector.add(standard);
                        String layout = "layout@" + ruleDoc.getRootElement().attributeValue("layout");
                        returnVector.add(layout);
                    }
                }
                Tracer.debug("Number of found edi config files = " + returnVector.size());
                return returnVector;
            }else if(objectType.equals("groups_for_user_to_admin")) {
                if(objectName.equals("")) {
                    returnVector = IBISUserEngine.getInstance().getGroupsForUserToAdmin(user);
                }else {
                    returnVector = IBISUserEngine.getInstance().getGroupsForUserGroupToAdmin(objectName);
                }
                return returnVector;
            } else if(objectType.startsWith("deploy_pre_processing")){
                returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflowPreProcessing(user, objectName, objectType);
                return returnVector;
            } else if(objectType.startsWith("deploy_active_processing")){
                returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflow(user, objectName, objectType, "active_WFsAndModules");
                return returnVector;
            } else if(objectType.startsWith("deploy_deactive_processing")){
                returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflow(user, objectName, objectType, "deactive_WFsAndModules");
                return returnVector;
            } else if(objectType.startsWith("deploy_same_state_processing")){
                if(objectType.contains("sourceStatusWorkflowDuringImporttrue")) {
                    returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflow(user, objectName, objectType, "sourceStatus_WFsAndModules");
                }else if(objectType.contains("deactivateWorkflowDuringImporttrue")) {
                    returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflow(user, objectName, objectType, "deactive_WFsAndModules");
                }else if(objectType.contains("activateWorkflowDuringImporttrue")) {
                    returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflow(user, objectName, objectType, "active_WFsAndModules");
                }else {
                    returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflow(user, objectName, objectType, "sameStatus_WFsAndModules");
                }
                return returnVector;
            } else if(objectType.equals("reflection_class_path")){
                returnVector = ReflectionServerUtil.getServerClassPath();
                return returnVector;
            } else if(objectType.equals("reflection_class_list")){
                returnVector = ReflectionServerUtil.getServerClassFileList(objectName);
                return returnVector;
            } else if(objectType.startsWith("deploy_cancel_processing")){
                getInstance().getWorkflowEngine().getHelper2().deployWorkflowCancel(user, objectType);
                return returnVector;
            } else if(objectType.equalsIgnoreCase("jarsFromDeployDirectory")){
                returnVector = registry.getConnectionController().getFilesFromDeployDir();
                return returnVector;
            } else if(objectType.equals("vr_rule_service")){
                IBISPropertyHandler propertyHandler = new IBISPropertyHandler(new StringReader(objectName));
                RuleQueryServerSide ruleQueryServerSide = RuleQueryServerSide.createFromProperties(propertyHandler);
                returnVector = new Vector<String>(ruleQueryServerSide.queryRuleServices());
                return returnVector;
            } else if(objectType.equals("vr_rule_service_versions")){
                IBISPropertyHandler propertyHandler = new IBISPropertyHandler(new StringReader(objectName));
                RuleQueryServerSide ruleQueryServerSide = RuleQueryServerSide.createFromProperties(propertyHandler);
                String ruleServiceName = propertyHandler.getProperty("VRRuleModelName");
                returnVector = new Vector<String>(ruleQueryServerSide.queryVersionsOfRuleService(ruleServiceName));
                return returnVector;
            } else if(objectType.equals("vr_rules")){
                IBISPropertyHandler propertyHandler = new IBISPropertyHandler(new StringReader(objectName));
                RuleQueryServerSide ruleQueryServerSide = RuleQueryServerSide.createFromProperties(propertyHandler);
                String ruleServiceName = propertyHandler.getProperty("VRRuleModelName");
                String ruleServiceVersion = propertyHandler.getProperty("VRRuleModelVersion");
                List<Rule> rules = ruleQueryServerSide.queryRules(ruleServiceName, ruleServiceVersion);
                returnVector = new Vector<String>();
                for (Rule rule : rules) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    JAXBUtil.marshal(rule, bos);
                    returnVector.add(new String(bos.toByteArray(), "UTF-8"));
                }
                return returnVector;
            }
            else if(objectType.startsWith("alias")){
                Collection<PasswordManagerData> aliasList;
                aliasList = IBISUserEngine.getInstance().getAliases();
                for (PasswordManagerData pwdManagerData : aliasList) {
                    returnVector.add(pwdManagerData.toXMLString());
                }
                return returnVector;
            }
            else if(objectType.startsWith("Tracelog_Files")){

                File[] listFiles = new File(getIBISLogDirectory()).listFiles();

                returnVector = Arrays.stream(Objects.requireNonNull(listFiles)).filter(file -> file.getName().startsWith("trace")).sorted(Comparator.comparingLong(File::lastModified).reversed()).map(file -> (file.getName() + " " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss ").format(new File(file.getPath()).lastModified()) + "(" +file.length() / 1024 + " KB" +")")).collect(Collectors.toCollection(Vector::new));
                return returnVector;

            }
            else if(objectType.startsWith("Webservicelog_Files")){

                File[] listFiles = new File(getIBISLogDirectory()).listFiles();
                returnVector=(Arrays.stream(Objects.requireNonNull(listFiles)).filter(file -> file.getName().startsWith("webservice")).sorted(Comparator.comparingLong(File::lastModified).reversed()).map(file -> (file.getName() + " " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss ").format(new File(file.getPath()).lastModified()))+ "(" +file.length() / 1024 + " KB" +")").collect(Collectors.toCollection(Vector::new)));
                return returnVector;
            }

            else if(objectType.equals("files_inside_deploy_plugins")){
                String[] fileNames = new File(getIBISRootDirectory() + File.separator + "conf" + File.separator + "deploy" + File.separator + "plugins").list();
                if (fileNames != null && fileNames.length > 0) {
                    returnVector = new Vector<String>(Arrays.asList(fileNames));
                    return returnVector;
                }
                return new Vector<String>(0);
            }
            else if(objectType.equals("ThirdPartyLibraries")){
                List<String> aggregatedBom = new CycloneDXBomCombiner(List.of("sbom.json", "META-INF/bom.json")).getAggregatedBom();
                return new Vector<String>(aggregatedBom);
            }
            else if(objectType.equals("files_inside_deploy_shared")){
                String[] fileNames = new File(getIBISRootDirectory() + File.separator + "conf" + File.separator + "deploy" + File.separator + shared).list();
                assert fileNames != null;
                returnVector = new Vector<>(Arrays.asList(fileNames));
                return returnVector;
            }
            // ... else hand the request to the request dispatcher
            else {
                IbisResourceRequest ibisResourceRequest = new IbisResourceRequest(
                        suParentUserName,
                        user,
                        objectType,
                        objectName);

                returnVector = requestDispatcher.dispatchGetList(ibisResourceRequest);
                return returnVector;
            }
        } catch (Exception ex) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getObjectList: rethrow caught exception ... ", ex);
            }
            throw new VelnonexException("IError", ex);
        }
    }

  private EDIUserMetadata extractMetaDataForRuleName(String ruleName)
  {
      List<EDIUserMetadata> ruleMetaData= getInstance().getLoggerInstance().logsDAO.getEDIUserMetadata(ruleName);
      if(ruleMetaData.isEmpty())
        ruleMetaData.add(new EDIUserMetadata(ruleName, new EDIUserData(), Long.parseLong("0")));
      
      return ruleMetaData.get(0);
  }

  private boolean isSchemaExistsForRuleName(String srcRuleNameWithExtension)
  {
    boolean result=false;
    String srcRuleName = srcRuleNameWithExtension.substring(0,srcRuleNameWithExtension.length()-4);
    String[] schemasNameWithPostfix = {"-longTags.xsd","-longTags-rd.xsd","-longTags-vb.xsd","-shortTags.xsd","-shortTags-rd.xsd","-shortTags-vb.xsd"};
    for(String schemaNameWithPostfix:schemasNameWithPostfix)
    {
      if(registry.getDataFacade().getEDIDataFacade().existsSchema(srcRuleName+schemaNameWithPostfix))
      {
        result=true;
        break;
      }
    }
    return result;
  }

  public String extractAndCheckSwitchUserGroup(String userName, String objectName) throws VelnonexException
  {
    String switchUserGroup = extractSwitchUserGroup(objectName);
    if(null!= switchUserGroup)
    {
      IBISUserEngine.getInstance().throwExceptionIfUserHasNotGivenAdditionalUserGroup(userName, switchUserGroup);
    }
    return switchUserGroup;
  }

  protected String extractSwitchUserGroup(String objectName)
  {
    String switchUserGroup = null;
    if(null!= objectName)
    {
      int indexSwitchUserGroup = objectName.indexOf("@@@SwitchUserGroup");
      if(indexSwitchUserGroup!=-1)
      {
        switchUserGroup = objectName.substring(indexSwitchUserGroup+"@@@SwitchUserGroup".length(), objectName.length());
        if(Tracer.isDebugEnabled())
        {
          Tracer.debug("getObjectList: switchUserGroup="+switchUserGroup);
        }
      }
    }
    return switchUserGroup;
  }

  public String stripSwitchUserGroupFromObjectName(String objectName)
  {
    String strippedObjectName = objectName;
    if(null!= objectName)
    {
      int indexSwitchUserGroup = objectName.indexOf("@@@SwitchUserGroup");
      if(indexSwitchUserGroup!=-1)
      {
        strippedObjectName = objectName.substring(0,indexSwitchUserGroup);
        if(Tracer.isDebugEnabled())
        {
          Tracer.debug("getObjectList: modified objectName="+strippedObjectName);
        }
      }
    }
    return strippedObjectName;
  }

  public static String encodeSwitchUserGroup(String source,String switchUserGroupName)
  {
    return source+"@@@SwitchUserGroup"+switchUserGroupName;
  }

  private void addModuleObjectListForPluginType(Vector<String> returnVector, String userName, String objectName)
  {
    String[] data = objectName.split("###");
    String params = data[0];
    String[] requestParams = params.split("@@@");
    String pluginTypeName = requestParams[0];
    String wfNameToLinkTo = requestParams[1];
    ModelDataFacade mdf = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
    WorkflowData dataOfWFToLinkTo = mdf.getWorkflowData(new WorkflowName(NameChecker.check(wfNameToLinkTo)));    
    String userOfWFToLinkTo = (dataOfWFToLinkTo != null ? dataOfWFToLinkTo.getUser() : "");
    IBISUserEntity user = IBISUserEngine.getInstance().getUser(userName);
    Set<String> allowedUserAndUserGroupList;
    
    //If the owner of the WF to which the module shall be linked is one of the user's additional usergroups,
    //then only that owner (and if existing, its usergroup) is checked.
    //Otherwise the user, his usergroup and super usergroup (and his additional usergroups) are checked.
    if (user.hasAdditionalUserGroups() && user.getAdditionalUserGroups().contains(userOfWFToLinkTo))
    {
      allowedUserAndUserGroupList = new HashSet<String>();
      allowedUserAndUserGroupList.add(userOfWFToLinkTo);
      IBISUserEntity groupOfWFToLinkTo = IBISUserEngine.getInstance().getUserGroup(userOfWFToLinkTo);
      if (groupOfWFToLinkTo != null && StringUtil.isSet(groupOfWFToLinkTo.getUserGroup()))
      {
        allowedUserAndUserGroupList.add(groupOfWFToLinkTo.getUserGroup());
      }
    }
    else
    {
      allowedUserAndUserGroupList = new HashSet<String>(IBISUserEngine.getInstance().getUserAndUserGroupAndSuperUserGroup(userName));
      if (user.hasAdditionalUserGroups() && !userName.equals(userOfWFToLinkTo))
      {
        allowedUserAndUserGroupList.addAll(IBISUserEngine.getInstance().getAdditionalGroupsForUser(userName));
      }
    }

    
    Map<String,String> cachedWorkflowNameModulePropertyValues = new HashMap<String,String>();
    for (String userOrGroupName : allowedUserAndUserGroupList)
    {
      Set<WorkflowData> workflowDataList = mdf.getWorkflowsForUser(userOrGroupName);
      if(Tracer.isDebugEnabled())
      {
        Tracer.debug("addModuleObjectListForPluginType: Checking " + workflowDataList.size() + " workflows of user '" + userOrGroupName + "' if they contain a workflow connector link to workflow '" + wfNameToLinkTo + "'");
      }
      findLinkingWorkFlows(returnVector, pluginTypeName, wfNameToLinkTo,workflowDataList, cachedWorkflowNameModulePropertyValues);
    }
  }

  private void findLinkingWorkFlows(Vector<String> returnVector, String pluginTypeName, String wfNameToLinkTo, Collection<WorkflowData> workflowDataList,Map<String, String> cachedWorkflowNameModulePropertyValues)
  {
    ModelDataFacade mdf = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
    for (WorkflowData wfData : workflowDataList)
    {         
      if ("technical".equals(wfData.getWorkflowType()) ) // this will add technical only
      {
        for (WorkflowModuleData wfModuleData : wfData.getModuleList())
        {
          if(pluginTypeName.equals(wfModuleData.getPluginName()))
          {            
            String workflowNameModulePropertyValue = null;
            if(cachedWorkflowNameModulePropertyValues.containsKey(wfModuleData.getModuleName()))
            {
              workflowNameModulePropertyValue = cachedWorkflowNameModulePropertyValues.get(wfModuleData.getModuleName());
            }
            else
            {
              IBISPropertyHandler mProps = mdf.getModuleProperties(wfModuleData.getModuleNameObject());
              if(mProps!= null)
              {
                workflowNameModulePropertyValue = mProps.getProperty("WorkflowName");
              }
              cachedWorkflowNameModulePropertyValues.put(wfModuleData.getModuleName(), workflowNameModulePropertyValue);
            }
            if(wfNameToLinkTo.equals(workflowNameModulePropertyValue))
            {
              returnVector.add(wfData.getWorkflowName()+"@@@"+wfModuleData.getModuleNameAndId());
            }
          }
        }
      }
    }
  }

  /* sets the given thread local data for the current Thread
   */
  public void setCurrentThreadLocalData(ThreadLocalData threadLocalData)
  {
    if(this.threadLocalData == null)
    {
      initThreadLocalDataObject();
    }
    this.threadLocalData.set(threadLocalData);
  }  

  public ThreadLocalData getCurrentThreadThreadLocalData()
  {
    if(this.threadLocalData == null)
    {
      initThreadLocalDataObject();
    }
    return this.threadLocalData.get();
  }

  private void initThreadLocalDataObject()
  {
    threadLocalData = new ThreadLocal<ThreadLocalData>()
    {
      @Override
      protected ThreadLocalData initialValue()
      {
        return new ThreadLocalData();
      }
    };    
  }

  private void destroyThreadLocalDataObject()
  {
    if(threadLocalData!= null)
    {
      threadLocalData.remove();
      threadLocalData = null;
    }
  }

  public void checkFreeDiscSpace() throws VelnonexException
  {
    if(myMinimumFreeBytesOnDisk == 0)
    {
      myMinimumFreeBytesOnDisk = ServerConfiguration.getFreeDiscSpaceInMB() * 1024 * 1024;
      if(Tracer.isDebugEnabled())
      {
        Tracer.debug("checkFreeDiscSpace: myMinimumFreeMBOnDisk="+myMinimumFreeBytesOnDisk);
      }
    }
    long currentTime = System.currentTimeMillis();
    if( !(myFreeDiscSpaceIsOK) || currentTime-myFreeDiscSpaceLastReadTime > 60000)
    {
      if(Tracer.isDebugEnabled())
      {
        Tracer.debug("checkFreeDiscSpace: begin ...");
      }
      try
      {
        File ibisHomeDirOrDriveToCheck = new File(IBISController.getIBISRootDirectory());
        long freeBytesOnDisk = ibisHomeDirOrDriveToCheck.getUsableSpace();
        if(Tracer.isDebugEnabled())
        {
          Tracer.debug("checkFreeDiscSpace: freeBytes limit="+myMinimumFreeBytesOnDisk+", freeBytesOnDisk="+freeBytesOnDisk);
        }
        myFreeDiscSpaceIsOK=(freeBytesOnDisk > myMinimumFreeBytesOnDisk);
        myFreeDiscSpaceLastReadTime = currentTime;
      }
      catch(Exception ex)
      {
        if(Tracer.isDebugEnabled())
        {
          Tracer.debug("checkFreeDiscSpace: exception ignored ...", ex);
        }
        myFreeDiscSpaceIsOK=true;
      }
      if(Tracer.isDebugEnabled())
      {
        Tracer.debug("checkFreeDiscSpace: end ... myFreeDiscSpaceIsOK="+myFreeDiscSpaceIsOK);
      }
    }
    if(!(myFreeDiscSpaceIsOK))
    {
      throw new VelnonexException("NotEnoughSpaceOnDisk", (myMinimumFreeBytesOnDisk/1024/1024) + "MB" );
    }
  }

  public boolean isMaintenanceMode(){
    return ServerConfiguration.isMaintenanceMode() || getNodeConfiguration().isLocalMaintenanceMode();
  }

  private void retryFaultyWebservice(String modulename) throws VelnonexException {
    Tracer.debugf("retryFaultyWebservice: for Module:", modulename);
    ModelDataFacade mdf =  ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
    GlobalModuleData moduleData = mdf.getModuleData(new ModuleName(modulename));
    WorkflowData workflowData = mdf.getWorkflowData(new WorkflowName(moduleData.getWorkflowName()));
    //unregister first, then register again
    getListenerEngineInstance().unregisterWebService(new WorkflowModuleData(moduleData), moduleData.getWorkflowName());
    getListenerEngineInstance().registerWebService(new WorkflowModuleData(moduleData), workflowData, true);
  }

  private String checkConnection(String objectName) throws VelnonexException, IOException
  {
    URL urlServer = null;
    int httpResponseCode=0;
    String url = objectName;

    if (url.contains("ldap"))
    {
        return "";
    }
    else
    {
        urlServer = new URL(url);
        HttpURLConnection connection = null;
        connection = (HttpURLConnection) urlServer.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setAllowUserInteraction(false);
        connection.setUseCaches(false);

        try
        {
             httpResponseCode = connection.getResponseCode();
             if(connection!= null)
             {
                 connection.disconnect();
             }
        }
        catch (Exception e) {}

        if(httpResponseCode == 404 || httpResponseCode == 503 || httpResponseCode == 0 )
        {
            return "503";
        }
        else if(httpResponseCode == 200)
        {
            try
            {
               ProcessUserSystemInterface processUserInterface = ProcessUserSystemFactory.getInstance().newInterface("TestConnection");

               if (processUserInterface != null)
               {
                  processUserInterface.testProcessUserSystemConnection();
               }
               return  "";
            }
            catch(VelnonexExternalException e)
            {
                return "401";
            }

        }
        return "503";
    }
  }

  private void updateConnectionManager(String propertyName,IBISProperty newProp)
  {
    if(Tracer.isDebugEnabled())
    {
      Tracer.debug("UpdateConnectionManager");
    }

    if ( (   propertyName.equals("PortalServer")
          || propertyName.equals("ProcessUserServer")
          || "SMTPProperties".equals(propertyName)
          || "MonitoringSMTPProperties".equals(propertyName))
          && newProp instanceof MapProperty)
    {
      LinkedHashMap<String,IBISProperty> newValueMap = ((LinkedHashMap<String,IBISProperty>) newProp.getValue());
      for(Map.Entry<String,IBISProperty> entrySet:newValueMap.entrySet())
      {
        String newKey = entrySet.getKey();
        storeConnectionProperties(propertyName, newKey);
      }
    }
  }

  private void storeConnectionProperties(String propertyName, String newKey)
  {
    if ("SMTPProperties".equals(propertyName) && "ErrorActive".equals(newKey))
    {
      IBISConnectionController.workflowErrorEmailConnections();
    }
    else if ("MonitoringSMTPProperties".equals(propertyName) && "MonitoringActive".equals(newKey))
    {
      IBISConnectionController.monitoringEmailConnections();
    }
    else if ((propertyName.equals("PortalServer")) && (newKey.equals("PortalServerType")))
    {
      IBISConnectionController.displayPortalConnections();
    }
    else if ((propertyName.equals("ProcessUserServer")) && (newKey.equals("ProcessUserType")))
    {
      IBISConnectionController.displayProcessUserConnection();
    }
  }


}//class IBISController
