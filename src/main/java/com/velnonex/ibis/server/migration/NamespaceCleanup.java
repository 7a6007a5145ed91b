/*
 * Migration step that removes namespace prefix declarations from workflow XML documents when no
 * checked XPath-bearing value uses the prefix; module.xml is left untouched. It plugs into
 * AbstractWorkflowAndModuleMigration by overriding its hooks. processWorkflowXML runs two
 * independent passes: one over DeMux module Properties that carry a namespacesMap property, and
 * one over Assignments elements with declared namespaces. It returns true if either pass changed
 * the document. A prefix is kept only when the pattern "\bprefix:" is found in condition values
 * for DeMux maps, or in assignment source and target paths for assignments. main runs this over an
 * ibis_root directory from the command line.
 */
package com.velnonex.ibis.server.migration;

import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.condition.WorkflowCondition;
import com.velnonex.ibis.utils.condition.WorkflowConditions;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.assignments.AssignmentsFactory;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromBpmRule;
import com.velnonex.ibis.utils.workflow.assignments.from.FromExpression;
import com.velnonex.ibis.utils.workflow.assignments.from.FromInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.from.FromModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromOutputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.from.FromXslt;
import com.velnonex.ibis.utils.workflow.assignments.to.ToInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * NamespaceCleanup: removes unnecessary namespace declarations in the workflow.xml files.
 */
public class NamespaceCleanup extends AbstractWorkflowAndModuleMigration {

    private static final IBISTracer Tracer = IBISTracer.getTracer(NamespaceCleanup.class);
    public static final String SCRIPT_NAME = "cleanupNamespaces";


    /**
     * testMode and createInfoTraces are passed to the base class unchanged; main passes true for
     * createInfoTraces.
     */
    public NamespaceCleanup(boolean testMode, boolean createInfoTraces) {
        super(testMode, createInfoTraces);
    }

    @Override
    protected IBISTracer getTracer() {
        return Tracer;
    }

    @Override
    protected void processModuleXmlDocument(Document moduleXmlDoc, File moduleDir) {
        // do nothing for module.xml
    }

    @Override
    protected boolean processWorkflowXML(Document workflowXmlDoc) {
        boolean workflowXmlChanged = false;

        // Both passes always run. Chaining them with || would skip the assignments pass whenever
        // the DeMux pass had already changed something.
        if (processDemuxNamespacesMaps(workflowXmlDoc)) workflowXmlChanged = true;
        if (processAssignmentsNamespaces(workflowXmlDoc)) workflowXmlChanged = true;

        return workflowXmlChanged;
    }

    private boolean processDemuxNamespacesMaps(Document workflowXmlDoc) {
        boolean workflowXmlChanged = false;

        // Matches only the Properties of a WorkflowModule that hold at least one property whose
        // name contains '@@@DeMuxInput' and one named exactly 'namespacesMap'; all other
        // Properties are never visited.
        String demuxPropertiesXPath = "/IBISWorkflow/Workflows/"
                + "WorkflowGroup/Workflow/WorkflowModule/Properties"
                + "[count(Property[contains(@name, '@@@DeMuxInput')]) > 0 and count(Property[@name='namespacesMap']) > 0]";
        List propertiesNodes = workflowXmlDoc.selectNodes(demuxPropertiesXPath);

        if (propertiesNodes != null) {
            for (Object propertiesNode : propertiesNodes) {
                if (propertiesNode instanceof Element) {
                    Element propertiesElement = (Element) propertiesNode;
                    // Properties sits under WorkflowModule, which sits under Workflow, so the
                    // grandparent gives the workflow name and the parent gives the module name;
                    // both are used only in the trace message.
                    String workflowName = propertiesElement.getParent().getParent().elementText("WorkflowName");
                    String moduleName = propertiesElement.getParent().elementText("ModuleName");
                    if (processDemuxPropertiesElement(propertiesElement, workflowName, moduleName)) {
                        workflowXmlChanged = true;
                    }
                }
            }
        }

        return workflowXmlChanged;
    }

    private boolean processDemuxPropertiesElement(Element propertiesElement, String workflowName, String moduleName) {
        boolean changed;

        IBISPropertyHandler properties = new IBISPropertyHandler(propertiesElement);
        if (!properties.containsProperty("namespacesMap")) {
            // shouldn't happen
            return false;
        }

        // The cast relies on namespacesMap being stored as a MapProperty.
        MapProperty nsProperty = (MapProperty) properties.get("namespacesMap");
        Map<String, String> namespaces = nsProperty.toMap();
        // if there are no mappings: no cleanup necessary
        if (namespaces.isEmpty()) return false;
        // Remembered before pruning so the trace can report how many were removed; for example, 5
        // prefixes with 2 kept gives "Removing 3 namespaces".
        int oldNSCount = namespaces.size();

        WorkflowConditions wfConditions = new WorkflowConditions(properties);

        changed = false;
        // Removal goes through the iterator so that entries can be dropped while walking the key
        // set.
        Iterator<String> prefixIterator = namespaces.keySet().iterator();
        while (prefixIterator.hasNext()) {
            String prefix = prefixIterator.next();
            if (!prefixIsUsedInConditions(prefix, wfConditions)) {
                // prefix is not used at all: remove!
                prefixIterator.remove();
                changed = true;
            }
        }

        // The property is rebuilt from the pruned map rather than edited in place, and the new
        // element is appended at the end of Properties.
        if (changed) {
            // prepare new namespacesMap Property
            MapProperty namespaceMapProperty = MapProperty.valueOf("namespacesMap", namespaces);
            Element newNamespaceMapElement = PropertyHelper.toElement(namespaceMapProperty);

            // remove old namespacesMap Property element
            List<Element> propertyElements = propertiesElement.elements();
            for (Element propertyElement : propertyElements) {
                // Only the first Property named namespacesMap is removed; the loop stops there.
                if ("namespacesMap".equals(propertyElement.attributeValue("name"))) {
                    propertiesElement.remove(propertyElement);
                    break;
                }
            }

            // detach leaves the new element without a parent, which dom4j requires before a node
            // can be added to another branch.
            propertiesElement.add(newNamespaceMapElement.detach());

            traceInfoOrDebug("Workflow '" + workflowName + "', Module '" + moduleName + "': Removing " +
                    (oldNSCount - namespaces.size()) + " namespaces.");
        }

        return changed;
    }

    /**
     * Returns at the first condition whose left or right value mentions the prefix. Values of
     * other types are not searched, so a prefix that appears only there counts as unused and is
     * removed.
     */
    private boolean prefixIsUsedInConditions(String prefix, WorkflowConditions wfConditions) {
        Pattern pattern = getPatternForPrefixMatch(prefix);
        boolean foundPrefix = false;

        for (WorkflowCondition workflowCondition : wfConditions.getConditionList()) {
            if (isValueTypeWithXPath(workflowCondition.getLeftValueType())
                    && pattern.matcher(workflowCondition.getLeftValue()).find()) {
                foundPrefix = true;
                break;
            }
            if (isValueTypeWithXPath(workflowCondition.getRightValueType())
                    && pattern.matcher(workflowCondition.getRightValue()).find()) {
                foundPrefix = true;
                break;
            }
        }

        return foundPrefix;
    }

    /**
     * Only these two value types are treated as holding XPath text that may carry namespace
     * prefixes.
     */
    private boolean isValueTypeWithXPath(WorkflowCondition.ValueType valueType) {
        return (valueType == WorkflowCondition.ValueType.XPath
                || valueType == WorkflowCondition.ValueType.DataStream);
    }

    private boolean processAssignmentsNamespaces(Document workflowXmlDoc) {
        boolean workflowXmlChanged = false;

        // Every Assignments element of every workflow module is selected;
        // processAssignmentsElement drops at once any element without its own namespace
        // declarations.
        String assignmentsXPath = "/IBISWorkflow/Workflows/"
                + "WorkflowGroup/Workflow/WorkflowModule/Assignments";
        List assignmentsNodes = workflowXmlDoc.selectNodes(assignmentsXPath);

        if (assignmentsNodes != null) {
            for (Object assignmentsNode : assignmentsNodes) {
                if (assignmentsNode instanceof Element) {
                    Element assignmentsElement = (Element) assignmentsNode;
                    String workflowName = assignmentsElement.getParent().getParent().elementText("WorkflowName");
                    String moduleName = assignmentsElement.getParent().elementText("ModuleName");
                    if (processAssignmentsElement(assignmentsElement, workflowName, moduleName)) {
                        workflowXmlChanged = true;
                    }
                }
            }
        }

        return workflowXmlChanged;
    }

    private boolean processAssignmentsElement(Element assignmentsElement, String workflowName, String moduleName) {
        boolean changed = false;

        // check if namespaces are declared in assignments
        if (assignmentsElement.declaredNamespaces().isEmpty()) return false;

        // The prefixes checked come from the assignments model built from the element, not from
        // the element's declarations directly.
        I_Assignments dataAssignments = AssignmentsFactory.newInstance(assignmentsElement);
        Map<String, String> namespaces = dataAssignments.getNamespaces();
        // if there are no mappings: no cleanup necessary
        if (namespaces.isEmpty()) return false;
        int oldNSCount = namespaces.size();


        // A prefix survives if any single assignment uses it in its source or its target.
        Iterator<String> prefixIterator = namespaces.keySet().iterator();
        while (prefixIterator.hasNext()) {
            String prefix = prefixIterator.next();
            if (!prefixIsUsedInAssignments(prefix, dataAssignments)) {
                // prefix is not used at all: remove!
                prefixIterator.remove();
                changed = true;
            }
        }

        // Declarations on the element are cleared, and then each remaining prefix is re-added with
        // its URI from the pruned map.
        if (changed) {
            // remove old namespace declarations
            assignmentsElement.declaredNamespaces().clear();

            // set new (reduced) declarations
            for (String prefix : namespaces.keySet()) {
                assignmentsElement.addNamespace(prefix, namespaces.get(prefix));
            }

            traceInfoOrDebug("Workflow '" + workflowName + "', Module '" + moduleName + "': Removing " +
                    (oldNSCount - namespaces.size()) + " namespaces in assignments.");
        }

        return changed;
    }

    /**
     * Stops at the first assignment that uses the prefix, checking the source before the target.
     */
    private boolean prefixIsUsedInAssignments(String prefix, I_Assignments dataAssignments) {
        for (I_SingleAssignment singleAssignment : dataAssignments.getAssignmentList()) {
            if (prefixIsUsedInAssignmentSource(prefix, singleAssignment.getFrom())) {
                return true;
            }
            if (prefixIsUsedInAssignmentTarget(prefix, singleAssignment.getTo())) {
                return true;
            }
        }

        return false;
    }

    private boolean prefixIsUsedInAssignmentSource(String prefix, I_SingleAssignment.From from) {
        // Stays empty for source types not listed in the switch, so those sources never count as
        // using a prefix.
        String xPath = "";

        switch (from.getType()) {
            case VARIABLE:
                xPath = ((FromVariable) from).getXPath();
                break;
            case MODULE_PROPERTY:
                xPath = ((FromModuleProperty) from).getXPath();
                break;
            case INPUT_DATASTREAM:
                xPath = ((FromInputDataStream) from).getXPath();
                break;
            case OUTPUT_DATASTREAM:
                xPath = ((FromOutputDataStream) from).getXPath();
                break;
            case BUSINESS_RULE:
                xPath = ((FromBpmRule) from).getXPathToExecuteRuleOn();
                break;
            // For an expression the whole expression string is searched.
            case EXPRESSION:
                xPath = ((FromExpression) from).getStringValue();
                break;
            case XSLT:
                xPath = ((FromXslt) from).getTransformationSourceXPath();
                break;
        }

        if (StringUtil.isSet(xPath)) {
            Pattern pattern = getPatternForPrefixMatch(prefix);
            if (pattern.matcher(xPath).find()) {
                return true;
            }
        }

        return false;
    }

    private boolean prefixIsUsedInAssignmentTarget(String prefix, I_SingleAssignment.To to) {
        // Only variable, module property and input data stream targets give a path to search;
        // other target types leave it empty.
        String xPath = "";

        switch (to.getType()) {
            case VARIABLE:
                xPath = ((ToVariable) to).getXPath();
                break;
            case MODULE_PROPERTY:
                xPath = ((ToModuleProperty) to).getXPath();
                break;
            case INPUT_DATASTREAM:
                xPath = ((ToInputDataStream) to).getXPath();
                break;
        }

        if (StringUtil.isSet(xPath)) {
            Pattern pattern = getPatternForPrefixMatch(prefix);
            if (pattern.matcher(xPath).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The word boundary before the prefix and the trailing colon make the match exact. For prefix
     * ns, "/ns:Order" matches, while "/xns:Order" and "/ns1:Order" do not. A new pattern is
     * compiled on every call.
     */
    private Pattern getPatternForPrefixMatch(String prefix) {
        return Pattern.compile("\\b" + prefix + ":");
    }


    /**
     * main method to start the migration script from command line
     * @param args command line args
     */
    public static void main(String[] args) {
        // Environment setup runs before option parsing and logger initialisation.
        DefaultEnvironment.init();

        // parse arguments
        Options options = new Options();
        options.addOption("h", "help", false, "Display this help and exit");
        options.addOption("ibis_root", true, "Path to the ibis_root directory");
        options.addOption("testmode", false, "Test the migration without modifying files");
        options.addOption("debug", false, "Enable debug output");

        CommandLine line;
        try {
            CommandLineParser parser = new PosixParser();
            line = parser.parse(options, args);
        } catch( ParseException e) {
            printUsage(options);
            return;
        }
        // A parse error and the help option both print usage and return without migrating.
        if (line.hasOption('h')) {
            printUsage(options);
            return;
        }

        // The option text describes test mode as running the migration without modifying files.
        boolean testMode = line.hasOption("testmode");

        // Log output goes to cleanupNamespaces.out; -debug enables debug output.
        String logfileName = SCRIPT_NAME + ".out";
        initLoggersForScriptUsage(line.hasOption("debug"), logfileName);

        // The default path is relative to the working directory, so it resolves correctly only
        // when the script is started from server/migration, as the error message below says.
        String ibisRootDirName = ".." + File.separator + ".." + File.separator + "server" + File.separator + "ibis_root";
        if (line.hasOption("ibis_root")) {
            ibisRootDirName = line.getOptionValue("ibis_root");
            // An ibis_root option with an empty value aborts the run rather than falling back to
            // the default.
            if (StringUtil.isNotSet(ibisRootDirName)) {
                System.err.println("Cannot perform migration: given ibis_root param is empty!");
                return;
            }
        }
        System.out.println("Using ibis_root dir '" + ibisRootDirName + "'");
        File ibisRootDir = new File(ibisRootDirName);
        if (!ibisRootDir.exists()) {
            System.err.println("Cannot perform migration: ibis_root dir not found! " +
                    "Call this class from the server/migration directory");
            return;
        }


        // Info traces are switched on for command line runs.
        NamespaceCleanup migration = new NamespaceCleanup(testMode, true);

        Tracer.info("######### Start cleanup of namespaces " + (testMode ? "(TEST MODE)" : ""));
        migration.migrateIbisRootDirectory(ibisRootDir);
        Tracer.info("######### done");

        System.out.println("done. Log output is available in the file " + logfileName);
    }

    /**
     * HelpFormatter prints the option list with this header and footer to standard output.
     */
    private static void printUsage(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        String helpHeader = "Removes unnecessary namespace declarations in the workflow.xml files.";
        String helpFooter = "\r\nAs default the ibis_root dir '.." + File.separator + "ibis_root' is used";
        formatter.printHelp(SCRIPT_NAME + " [OPTIONS]", helpHeader, options, helpFooter);
    }

}
