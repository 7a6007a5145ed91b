/*
 * Builds, for each VelnonexPlugins object, a table that links module editor plugin instances to
 * the server plugin classes they configure, and answers two questions from it. Five category maps
 * are filled during construction, with each editor created by new, and are then flattened into one
 * unmodifiable map named plugins. getAllVelnonexPlugins hands out that merged map, and
 * isServerClassRegister scans its values for a fully qualified class name. A sixth map is built
 * after the merge and is read by neither method. Nothing is static, so separate instances hold
 * separate editor objects and need no call order beyond construction.
 */
package com.velnonex.ibis.plugins;

import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.plugins.as.AS2ClientPlugin;
import com.velnonex.ibis.plugins.as.AS2Connector;
import com.velnonex.ibis.plugins.as4.AS4Connector;
import com.velnonex.ibis.plugins.as4.AS4ConnectorClient;
import com.velnonex.ibis.plugins.as400.AS400Connector;
import com.velnonex.ibis.plugins.as400.AS400ConnectorClient;
import com.velnonex.ibis.plugins.assign.IBISAssign;
import com.velnonex.ibis.plugins.assign.IBISAssignClient;
import com.velnonex.ibis.plugins.backup.BackupConnector;
import com.velnonex.ibis.plugins.backup.BackupConnectorClient;
import com.velnonex.ibis.plugins.barcodegenerator.BarcodeGeneratorClient;
import com.velnonex.ibis.plugins.barcodegenerator.IBISBarcodeGenerator;
import com.velnonex.ibis.plugins.certificatereader.IBISCertificateReader;
import com.velnonex.ibis.plugins.certificatereader.IBISCertificateReaderClient;
import com.velnonex.ibis.plugins.compensate.IBISCompensate;
import com.velnonex.ibis.plugins.compensate.IBISCompensateClient;
import com.velnonex.ibis.plugins.compensatescope.IBISCompensateScope;
import com.velnonex.ibis.plugins.compensatescope.IBISCompensateScopeClient;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupConverter;
import com.velnonex.ibis.plugins.compressor.IBISCompressor;
import com.velnonex.ibis.plugins.compressor.IBISCompressorClient;
import com.velnonex.ibis.plugins.configuration.IBISConfiguration;
import com.velnonex.ibis.plugins.configuration.IBISConfigurationClient;
import com.velnonex.ibis.plugins.cryptographer.CryptographerClientPlugin;
import com.velnonex.ibis.plugins.cryptographer.CryptographerServerPlugin;
import com.velnonex.ibis.plugins.csv.AdapterEditorPanel;
import com.velnonex.ibis.plugins.csv.CSVAdapter;
import com.velnonex.ibis.plugins.csv.CSVAdapterClient;
import com.velnonex.ibis.plugins.csv.IBISCSVXMLAdapter;
import com.velnonex.ibis.plugins.csv.IBISXMLCSVAdapter;
import com.velnonex.ibis.plugins.csv.XMLCSVAdapterEditorPanel;
import com.velnonex.ibis.plugins.datastreamanalyzer.DataStreamAnalyzer;
import com.velnonex.ibis.plugins.datastreamanalyzer.DataStreamAnalyzerClient;
import com.velnonex.ibis.plugins.datastreammodifier.IBISDataStreamModifier;
import com.velnonex.ibis.plugins.datastreammodifier.IBISDataStreamModifierClient;
import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.plugins.db.DBConnectorClient;
import com.velnonex.ibis.plugins.dbobject.DBObjectConnector;
import com.velnonex.ibis.plugins.dbobject.DBObjectConnectorClient;
import com.velnonex.ibis.plugins.demux.IBISDemultiplexer;
import com.velnonex.ibis.plugins.demux.IBISDemultiplexerClient;
import com.velnonex.ibis.plugins.edi.IBISEDIXMLAdapter;
import com.velnonex.ibis.plugins.edi.IBISEDIXMLAdapterClient;
import com.velnonex.ibis.plugins.edi.IBISXMLEDIAdapter;
import com.velnonex.ibis.plugins.edi.IBISXMLEDIAdapterClient;
import com.velnonex.ibis.plugins.edisign.EDISignatureClient;
import com.velnonex.ibis.plugins.edisign.EDISignatureGenerator;
import com.velnonex.ibis.plugins.empty.IBISEmpty;
import com.velnonex.ibis.plugins.empty.IBISEmptyClient;
import com.velnonex.ibis.plugins.encoder.IBISEncoder;
import com.velnonex.ibis.plugins.encoder.IBISEncoderClient;
import com.velnonex.ibis.plugins.execution.ExecutionConnector;
import com.velnonex.ibis.plugins.execution.ExecutionConnectorClient;
import com.velnonex.ibis.plugins.exit.IBISExit;
import com.velnonex.ibis.plugins.exit.IBISExitClient;
import com.velnonex.ibis.plugins.file.FileConnector;
import com.velnonex.ibis.plugins.file.FileConnectorClient;
import com.velnonex.ibis.plugins.flat.IBISFlatXMLAdapter;
import com.velnonex.ibis.plugins.flat.IBISFlatXMLAdapterClient;
import com.velnonex.ibis.plugins.flat.IBISXMLFlatAdapter;
import com.velnonex.ibis.plugins.flat.IBISXMLFlatAdapterClient;
import com.velnonex.ibis.plugins.foconverter.IBISFoConverter;
import com.velnonex.ibis.plugins.foconverter.IBISFoConverterClient;
import com.velnonex.ibis.plugins.ftp.FTPConnector;
import com.velnonex.ibis.plugins.ftp.FTPConnectorClient;
import com.velnonex.ibis.plugins.hl7tcpip.HL7TCPIPClient;
import com.velnonex.ibis.plugins.hl7tcpip.HL7TCPIPConnector;
import com.velnonex.ibis.plugins.http.HTTPConnector;
import com.velnonex.ibis.plugins.http.HTTPConnectorClient;
import com.velnonex.ibis.plugins.iguasu.IGUASUConnector;
import com.velnonex.ibis.plugins.iguasu.IGUASUConnectorClient;
import com.velnonex.ibis.plugins.inubitis.ISConnector;
import com.velnonex.ibis.plugins.inubitis.ISConnectorClient;
import com.velnonex.ibis.plugins.jca.JCAConnector;
import com.velnonex.ibis.plugins.jca.JCAConnectorClient;
import com.velnonex.ibis.plugins.jms.JMSConnector;
import com.velnonex.ibis.plugins.jms.JMSConnectorClient;
import com.velnonex.ibis.plugins.joiner.IBISJoiner;
import com.velnonex.ibis.plugins.joiner.IBISJoinerClient;
import com.velnonex.ibis.plugins.jsconnector.JSConnectorClient;
import com.velnonex.ibis.plugins.jsconnector.JSConnectorServerPlugin;
import com.velnonex.ibis.plugins.json.JSONAdapter;
import com.velnonex.ibis.plugins.json.JSONAdapterClient;
import com.velnonex.ibis.plugins.jsonvalidator.IBISJSONValidatorClient;
import com.velnonex.ibis.plugins.jsonvalidator.JSONValidator;
import com.velnonex.ibis.plugins.ldap.IBISLDAPConnector;
import com.velnonex.ibis.plugins.ldap.LDAPConnectorClient;
import com.velnonex.ibis.plugins.linereader.LineReader;
import com.velnonex.ibis.plugins.linereader.LineReaderClient;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.plugins.lookup.IBISLookupConverter;
import com.velnonex.ibis.plugins.mail.MailConnector;
import com.velnonex.ibis.plugins.mail.MailConnectorClient;
import com.velnonex.ibis.plugins.messagelogger.IBISMessageLoggerUtility;
import com.velnonex.ibis.plugins.messagelogger.IBISMessageLoggerUtilityClient;
import com.velnonex.ibis.plugins.mime.IBISMIMEXMLAdapter;
import com.velnonex.ibis.plugins.mime.IBISMIMEXMLAdapterClient;
import com.velnonex.ibis.plugins.mime.IBISXMLMIMEAdapter;
import com.velnonex.ibis.plugins.mime.IBISXMLMIMEAdapterClient;
import com.velnonex.ibis.plugins.mq.WebSphereMQClientPlugin;
import com.velnonex.ibis.plugins.mq.WebSphereMQConnector;
import com.velnonex.ibis.plugins.mux.IBISMultiplexer;
import com.velnonex.ibis.plugins.mux.IBISMultiplexerClient;
import com.velnonex.ibis.plugins.openoffice.OOConnector;
import com.velnonex.ibis.plugins.openoffice.OOConnectorClient;
import com.velnonex.ibis.plugins.osci.OSCIConnector;
import com.velnonex.ibis.plugins.osci.OSCIConnectorClient;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolbox;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxClient;
import com.velnonex.ibis.plugins.pdms.PDMSClientPlugin;
import com.velnonex.ibis.plugins.pdms.PDMSServerPlugin;
import com.velnonex.ibis.plugins.processdatalogger.IBISProcessDataLogger;
import com.velnonex.ibis.plugins.processdatalogger.IBISProcessDataLoggerClient;
import com.velnonex.ibis.plugins.qrcode.QRCodePlugin;
import com.velnonex.ibis.plugins.qrcode.QRCodePluginClient;
import com.velnonex.ibis.plugins.rabbitmq.RabbitMQConnector;
import com.velnonex.ibis.plugins.rabbitmq.RabbitMQConnectorClient;
import com.velnonex.ibis.plugins.reflection.ReflectionConnector;
import com.velnonex.ibis.plugins.reflection.ReflectionConnectorClient;
import com.velnonex.ibis.plugins.reply.IBISReply;
import com.velnonex.ibis.plugins.reply.IBISReplyClient;
import com.velnonex.ibis.plugins.reportdatacollector.IBISReportDataCollector;
import com.velnonex.ibis.plugins.reportdatacollector.IBISReportDataCollectorClient;
import com.velnonex.ibis.plugins.rest.RESTConnector;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;
import com.velnonex.ibis.plugins.rethrower.IBISRethrow;
import com.velnonex.ibis.plugins.rethrower.IBISRethrowClient;
import com.velnonex.ibis.plugins.rosettanet.RosettaNetConnector;
import com.velnonex.ibis.plugins.rosettanet.RosettaNetConnectorClient;
import com.velnonex.ibis.plugins.sap.SapConnector;
import com.velnonex.ibis.plugins.sap.SapConnectorClient;
import com.velnonex.ibis.plugins.scripting.Scripting;
import com.velnonex.ibis.plugins.scripting.ScriptingClient;
import com.velnonex.ibis.plugins.smime.IBISSMIME;
import com.velnonex.ibis.plugins.smime.IBISSMIMEClient;
import com.velnonex.ibis.plugins.snmp.SNMPConnector;
import com.velnonex.ibis.plugins.snmp.SNMPConnectorClient;
import com.velnonex.ibis.plugins.splitter.IBISSplitter;
import com.velnonex.ibis.plugins.splitter.IBISSplitterClient;
import com.velnonex.ibis.plugins.taskgenerator.TaskGenerator;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorClient;
import com.velnonex.ibis.plugins.tcpipsocketconnector.TCPIPClient;
import com.velnonex.ibis.plugins.tcpipsocketconnector.TCPIPSocketConnector;
import com.velnonex.ibis.plugins.terminate.IBISTerminate;
import com.velnonex.ibis.plugins.terminate.IBISTerminateClient;
import com.velnonex.ibis.plugins.thrower.IBISThrow;
import com.velnonex.ibis.plugins.thrower.IBISThrowClient;
import com.velnonex.ibis.plugins.tifftoolbox.TiffToolbox;
import com.velnonex.ibis.plugins.tifftoolbox.TiffToolboxClient;
import com.velnonex.ibis.plugins.udp.UDPConnector;
import com.velnonex.ibis.plugins.udp.UDPConnectorClient;
import com.velnonex.ibis.plugins.validate.IBISValidate;
import com.velnonex.ibis.plugins.validate.IBISValidateClient;
import com.velnonex.ibis.plugins.vfs.VFSConnector;
import com.velnonex.ibis.plugins.vfs.VFSConnectorClient;
import com.velnonex.ibis.plugins.wait.IBISWait;
import com.velnonex.ibis.plugins.wait.IBISWaitClient;
import com.velnonex.ibis.plugins.webapplication.WebApplication;
import com.velnonex.ibis.plugins.webapplication.WebApplicationClient;
import com.velnonex.ibis.plugins.webdav.WebDAVConnector;
import com.velnonex.ibis.plugins.webdav.WebDAVConnectorClient;
import com.velnonex.ibis.plugins.webservice.IBISWebServiceConnector;
import com.velnonex.ibis.plugins.webservice.WebServiceClientPlugin;
import com.velnonex.ibis.plugins.webservice.wsx.trust.SecurityTokenService;
import com.velnonex.ibis.plugins.webservice.wsx.trust.SecurityTokenServiceClient;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnector;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorClient;
import com.velnonex.ibis.plugins.workflowstarter.IBISWorkflowStarter;
import com.velnonex.ibis.plugins.workflowstarter.IBISWorkflowStarterClient;
import com.velnonex.ibis.plugins.workflowvariablebundler.WorkflowVariableBundler;
import com.velnonex.ibis.plugins.workflowvariablebundler.WorkflowVariableBundlerClient;
import com.velnonex.ibis.plugins.x400se.X400SEConnector;
import com.velnonex.ibis.plugins.x400se.X400SEConnectorClient;
import com.velnonex.ibis.plugins.xls.XLSXMLAdapter;
import com.velnonex.ibis.plugins.xls.XLSXMLAdapterClient;
import com.velnonex.ibis.plugins.xls.XMLXLSAdapter;
import com.velnonex.ibis.plugins.xls.XMLXLSAdapterClient;
import com.velnonex.ibis.plugins.xlsx.XLSXAdapter;
import com.velnonex.ibis.plugins.xlsx.XLSXAdapterClient;
import com.velnonex.ibis.plugins.xmldiff.IBISXmlDiff;
import com.velnonex.ibis.plugins.xmldiff.IBISXmlDiffClient;
import com.velnonex.ibis.plugins.xmlenveloper.IBISXmlEnveloper;
import com.velnonex.ibis.plugins.xmlenveloper.IBISXmlEnveloperClient;
import com.velnonex.ibis.plugins.xmlformatter.IBISXMLFormatter;
import com.velnonex.ibis.plugins.xmlformatter.IBISXMLFormatterClient;
import com.velnonex.ibis.plugins.xmlsigner.XMLSigner;
import com.velnonex.ibis.plugins.xmlsigner.XMLSignerClient;
import com.velnonex.ibis.plugins.xmlvalidator.IBISXMLValidator;
import com.velnonex.ibis.plugins.xmlvalidator.IBISXMLValidatorClient;
import com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverter;
import com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverterClient;
import com.velnonex.ibis.plugins.zugferd.ZUGFeRDPlugin;
import com.velnonex.ibis.plugins.zugferd.ZUGFeRDPluginClient;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Registry that pairs each module editor plugin with the server plugin class it configures.
 * Entries are grouped by category, and the groups are merged into one lookup map. Every
 * VelnonexPlugins instance constructs its own editor plugin objects, so creating one runs all of
 * their constructors.
 */
public class VelnonexPlugins {
	
    /**
     * Map.ofEntries rejects null keys and values and throws IllegalArgumentException on keys that
     * compare equal. Any of these happens when VelnonexPlugins is constructed, not on first use. Its
     * iteration order is unspecified, so nothing should depend on the listing order here or in the
     * other category maps.
     */
    private final Map<? extends I_IBISModuleEditorPlugin, Class<? extends I_IBISPluginInterface>> dataConverters =
    		Map.ofEntries(Map.entry(new IBISComplexLookupClient(), IBISComplexLookupConverter.class), 
    					  Map.entry(new IBISFoConverterClient(), IBISFoConverter.class), 
    					  Map.entry(new IBISLookupClient(), IBISLookupConverter.class),
    					  Map.entry(new TaskGeneratorClient(), TaskGenerator.class),
    					  Map.entry(new IBISXMLXMLConverterClient(), IBISXMLXMLConverter.class));

    /**
     * Thirteen entries pairing format conversion editors with their server classes. Two keys do
     * not follow the Client suffix used elsewhere: AdapterEditorPanel is matched to
     * IBISCSVXMLAdapter and XMLCSVAdapterEditorPanel to IBISXMLCSVAdapter, while CSVAdapterClient
     * maps to the separate CSVAdapter class. The compiler checks the declared bounds, so an entry
     * whose key does not implement I_IBISModuleEditorPlugin, or whose value class does not
     * implement I_IBISPluginInterface, fails to compile rather than failing at run time. Because
     * the key type is a wildcard, code holding this field cannot put new entries into it, apart
     * from the map itself being unmodifiable.
     */
    private final Map<? extends I_IBISModuleEditorPlugin, Class<? extends I_IBISPluginInterface>> formatAdapters = 
    		Map.ofEntries(Map.entry(new CSVAdapterClient(), CSVAdapter.class),
    					  Map.entry(new AdapterEditorPanel(), IBISCSVXMLAdapter.class),
    					  Map.entry(new XMLCSVAdapterEditorPanel(), IBISXMLCSVAdapter.class),
    					  Map.entry(new IBISEDIXMLAdapterClient(), IBISEDIXMLAdapter.class),
    					  Map.entry(new IBISXMLEDIAdapterClient(), IBISXMLEDIAdapter.class),
    					  Map.entry(new IBISFlatXMLAdapterClient(), IBISFlatXMLAdapter.class),
    					  Map.entry(new IBISXMLFlatAdapterClient(), IBISXMLFlatAdapter.class),
    					  Map.entry(new JSONAdapterClient(), JSONAdapter.class),
    					  Map.entry(new IBISMIMEXMLAdapterClient(), IBISMIMEXMLAdapter.class),
    					  Map.entry(new IBISXMLMIMEAdapterClient(), IBISXMLMIMEAdapter.class),
    					  Map.entry(new XLSXMLAdapterClient(), XLSXMLAdapter.class),
    					  Map.entry(new XMLXLSAdapterClient(), XMLXLSAdapter.class),
    					  Map.entry(new XLSXAdapterClient(), XLSXAdapter.class));

    /**
     * Keys are editor plugin instances and values are server classes. Client and server class
     * names need not correspond, as in the JSConnector, PDMS and LDAP entries. The
     * pairing here alone decides which server class an editor belongs to.
     */
    private final Map<? extends I_IBISModuleEditorPlugin, Class<? extends I_IBISPluginInterface>> systemConnectors = Map.ofEntries(
    		Map.entry(new AS2ClientPlugin(), AS2Connector.class), 
    		Map.entry(new AS4ConnectorClient(), AS4Connector.class), 
    		Map.entry(new AS400ConnectorClient(), AS400Connector.class), 
    		Map.entry(new BackupConnectorClient(), BackupConnector.class), 
    		Map.entry(new DBConnectorClient(), DBConnector.class), 
    		Map.entry(new DBObjectConnectorClient(), DBObjectConnector.class), 
    		Map.entry(new ExecutionConnectorClient(), ExecutionConnector.class), 
    		Map.entry(new FileConnectorClient(), FileConnector.class), 
    		Map.entry(new FTPConnectorClient(), FTPConnector.class), 
    		Map.entry(new HL7TCPIPClient(), HL7TCPIPConnector.class), 
    		Map.entry(new HTTPConnectorClient(), HTTPConnector.class), 
    		Map.entry(new IGUASUConnectorClient(), IGUASUConnector.class), 
    		Map.entry(new ISConnectorClient(), ISConnector.class), 
    		Map.entry(new JCAConnectorClient(), JCAConnector.class), 
    		Map.entry(new JMSConnectorClient(), JMSConnector.class), 
    		Map.entry(new JSConnectorClient(), JSConnectorServerPlugin.class), 
    		Map.entry(new LDAPConnectorClient(), IBISLDAPConnector.class), 
    		Map.entry(new MailConnectorClient(), MailConnector.class), 
    		Map.entry(new WebSphereMQClientPlugin(), WebSphereMQConnector.class), 
    		Map.entry(new OOConnectorClient(), OOConnector.class), 
    		Map.entry(new OSCIConnectorClient(), OSCIConnector.class), 
    		Map.entry(new PDMSClientPlugin(), PDMSServerPlugin.class), 
    		Map.entry(new RabbitMQConnectorClient(), RabbitMQConnector.class), 
    		Map.entry(new ReflectionConnectorClient(), ReflectionConnector.class), 
    		Map.entry(new RESTConnectorClient(), RESTConnector.class), 
    		Map.entry(new RosettaNetConnectorClient(), RosettaNetConnector.class), 
    		Map.entry(new SapConnectorClient(), SapConnector.class), 
    		Map.entry(new SecurityTokenServiceClient(), SecurityTokenService.class), 
    		Map.entry(new SNMPConnectorClient(), SNMPConnector.class), 
    		Map.entry(new TCPIPClient(), TCPIPSocketConnector.class), 
    		Map.entry(new UDPConnectorClient(), UDPConnector.class), 
    		Map.entry(new VFSConnectorClient(), VFSConnector.class), 
    		Map.entry(new WebApplicationClient(), WebApplication.class), 
    		Map.entry(new WebDAVConnectorClient(), WebDAVConnector.class), 
    		Map.entry(new WebServiceClientPlugin(), IBISWebServiceConnector.class), 
    		Map.entry(new X400SEConnectorClient(), X400SEConnector.class));
    
    /**
     * Twenty-four utility entries. Map.of has fixed overloads for at most ten pairs, whereas
     * Map.ofEntries takes varargs, so only the varargs form fits a list of this length. Each new
     * expression runs while VelnonexPlugins is being constructed, in source order: arguments are
     * evaluated left to right and fields initialize top to bottom. These editors are therefore
     * created after every data converter, format adapter and system connector editor, and before
     * the workflow control editors. The category exists only as a grouping in this source. Once
     * the entries are merged into plugins, nothing records which of the five maps an entry came
     * from.
     */
    private final Map<? extends I_IBISModuleEditorPlugin, Class<? extends I_IBISPluginInterface>> utilities = Map.ofEntries(
    		Map.entry(new BarcodeGeneratorClient(), IBISBarcodeGenerator.class), 
    		Map.entry(new IBISCertificateReaderClient(), IBISCertificateReader.class), 
    		Map.entry(new IBISCompressorClient(), IBISCompressor.class), 
    		Map.entry(new CryptographerClientPlugin(), CryptographerServerPlugin.class), 
    		Map.entry(new DataStreamAnalyzerClient(), DataStreamAnalyzer.class), 
    		Map.entry(new IBISDataStreamModifierClient(), IBISDataStreamModifier.class), 
    		Map.entry(new EDISignatureClient(), EDISignatureGenerator.class), 
    		Map.entry(new IBISEncoderClient(), IBISEncoder.class), 
    		Map.entry(new IBISConfigurationClient(), IBISConfiguration.class), 
    		Map.entry(new IBISJSONValidatorClient(), JSONValidator.class), 
    		Map.entry(new LineReaderClient(), LineReader.class),
    		Map.entry(new IBISMessageLoggerUtilityClient(), IBISMessageLoggerUtility.class),
    		Map.entry(new PDFToolboxClient(), PDFToolbox.class),
    		Map.entry(new IBISProcessDataLoggerClient(), IBISProcessDataLogger.class),
    		Map.entry(new QRCodePluginClient(), QRCodePlugin.class),
    		Map.entry(new IBISReportDataCollectorClient(), IBISReportDataCollector.class),
    		Map.entry(new IBISSMIMEClient(), IBISSMIME.class),
    		Map.entry(new WorkflowVariableBundlerClient(), WorkflowVariableBundler.class),
    		Map.entry(new IBISXmlDiffClient(), IBISXmlDiff.class),
    		Map.entry(new IBISXmlEnveloperClient(), IBISXmlEnveloper.class),
    		Map.entry(new IBISXMLFormatterClient(), IBISXMLFormatter.class),
    		Map.entry(new XMLSignerClient(), XMLSigner.class),
    		Map.entry(new IBISXMLValidatorClient(), IBISXMLValidator.class),
    		Map.entry(new ZUGFeRDPluginClient(), ZUGFeRDPlugin.class));

    /**
     * Sixteen entries for workflow control steps, the last category fed into the merge. If any
     * editor constructor in this or an earlier map throws, the exception leaves the
     * VelnonexPlugins constructor and no instance is produced, so callers never see a partly
     * filled registry. Each server class currently appears under exactly one editor. Dropping an
     * entry here or from any other category map therefore removes that class from what
     * isServerClassRegister reports. Adding a new pair means placing it in exactly one of the five
     * maps so that the merge picks it up.
     */
    private final Map<? extends I_IBISModuleEditorPlugin, Class<? extends I_IBISPluginInterface>> workflowControls = Map.ofEntries(
    		Map.entry(new IBISAssignClient(), IBISAssign.class), 
    		Map.entry(new IBISCompensateClient(), IBISCompensate.class), 
    		Map.entry(new IBISCompensateScopeClient(), IBISCompensateScope.class), 
    		Map.entry(new IBISDemultiplexerClient(), IBISDemultiplexer.class), 
    		Map.entry(new IBISEmptyClient(), IBISEmpty.class), 
    		Map.entry(new IBISExitClient(), IBISExit.class), 
    		Map.entry(new IBISJoinerClient(), IBISJoiner.class), 
    		Map.entry(new IBISMultiplexerClient(), IBISMultiplexer.class), 
    		Map.entry(new IBISReplyClient(), IBISReply.class), 
    		Map.entry(new IBISRethrowClient(), IBISRethrow.class), 
    		Map.entry(new IBISSplitterClient(), IBISSplitter.class), 
    		Map.entry(new IBISThrowClient(), IBISThrow.class),
    		Map.entry(new IBISValidateClient(), IBISValidate.class),
    		Map.entry(new IBISWaitClient(), IBISWait.class),
    		Map.entry(new WorkflowConnectorClient(), WorkflowConnector.class),
    		Map.entry(new IBISWorkflowStarterClient(), IBISWorkflowStarter.class));
    		
    /**
     * Instance fields are initialized in textual order, so this merge has to stay below the five
     * category maps. If it moved above them, Stream.of would receive null references and
     * constructing VelnonexPlugins would fail with a NullPointerException. toUnmodifiableMap throws
     * IllegalStateException if two categories hold keys that compare equal, so an editor plugin
     * may sit in only one category. The same server class may still appear under several keys.
     * With all keys distinct, the map holds 5 + 13 + 36 + 24 + 16 = 94 entries.
     */
    private final Map<? extends I_IBISModuleEditorPlugin, Class<? extends I_IBISPluginInterface>> plugins = 
    		Stream.of(dataConverters, formatAdapters, systemConnectors, utilities, workflowControls).
    		map(Map::entrySet).
    		flatMap(Collection::stream).
    		collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));

    /**
     * These entries are kept out of plugins. Their server classes are therefore neither returned
     * by getAllVelnonexPlugins nor matched by isServerClassRegister. Moving an entry into one of the
     * five category maps is what makes it visible to both.
     */
    private final Map<? extends I_IBISModuleEditorPlugin, Class<? extends I_IBISPluginInterface>> unknownPlugins = 
    		Map.ofEntries(Map.entry(new ScriptingClient(), Scripting.class), 
    					  Map.entry(new IBISTerminateClient(), IBISTerminate.class), 
    					  Map.entry(new TiffToolboxClient(), TiffToolbox.class));
    
    /**
     * The returned map is unmodifiable, so a caller's put or remove throws
     * UnsupportedOperationException. Its keys are the editor plugin instances created by this
     * VelnonexPlugins object, and their order is unspecified.
     */
    public Map<? extends I_IBISModuleEditorPlugin, Class<? extends I_IBISPluginInterface>> getAllVelnonexPlugins(){
       	// Map.copyOf returns an unmodifiable map holding the same key and value objects. For a map
       	// that is already unmodifiable, as plugins is after toUnmodifiableMap, the library may
       	// return its argument instead of building a copy. Either way the editor plugin objects are
       	// not cloned, so any state an editor holds is shared by every caller of this instance. Key
       	// lookups rely on the editors' equals and hashCode, so an editor built by a different
       	// VelnonexPlugins object finds an entry here only if those methods treat it as equal. The
       	// result is never empty, because plugins is built from non-empty literal maps.
       	return Map.copyOf(plugins);
    }
    
    /**
     * Answers whether any editor in plugins is paired with the named server class. The test is
     * exact, case-sensitive equality with Class.getName, so the argument must be the fully
     * qualified binary name. For example, com.velnonex.ibis.plugins.db.DBConnector gives true,
     * while DBConnector alone gives false, and a nested class would need its dollar-sign form. No
     * class is loaded or resolved, so a real class that no category map pairs with an editor also
     * yields false. A null argument yields false rather than an exception, because each value is a
     * non-null Class and String.equals(null) is false.
     */
    public boolean isServerClassRegister(String serverClassName) {
    	// Walks the values of the merged map one by one, making up to 94 comparisons when nothing
    	// matches. Values are not indexed and no result is cached, so each call repeats the walk,
    	// and its cost grows with the number of registered editors. Because the scan covers values
    	// rather than keys, several editors sharing one server class would still produce a single
    	// true answer. The map cannot change underneath the loop, since it is unmodifiable and
    	// built once during construction, so the iteration cannot be cut short by a concurrent
    	// modification.
    	for (Class<? extends I_IBISPluginInterface> plugin : plugins.values()) {
    		// getName is compared rather than getSimpleName or getCanonicalName, so the caller
    		// must supply the same form that Class.getName produces. For example, with the value
    		// FTPConnector.class the left side is com.velnonex.ibis.plugins.ftp.FTPConnector. A
    		// caller passing com.velnonex.ibis.plugins.ftp.ftpconnector does not match, since
    		// equals is case-sensitive, and neither does a name with surrounding spaces, because
    		// nothing trims the argument.
    		if (plugin.getName().equals(serverClassName)) {
    			// Returns at the first match. The iteration order of the merged map is
    			// unspecified, but the result does not depend on it, because only whether some
    			// value matched is reported, not which editor it belongs to.
    			return true;
    		}
    	}
    	// Reached when no value matched, including for classes that are paired with an editor but
    	// only in unknownPlugins. Passing com.velnonex.ibis.plugins.scripting.Scripting returns
    	// false, and so do the full names of IBISTerminate and TiffToolbox. A caller therefore
    	// cannot use this method to tell a class that appears nowhere apart from one that is held
    	// aside in that separate map.
    	return false;
    }
}
