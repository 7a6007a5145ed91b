/*
 * Represents one node of a workflow graph and works out which workflow variables it reads and
 * writes. Setters keep defaults in place (type "technical", version "head"), and the lists and
 * maps for links, system-property mappings and data assignments are created only when first
 * written. Variable analysis joins two sources: the module's data assignments and its property
 * values, parsed by a plugin name taken from the module data registries or, for non-technical
 * modules, from the type itself. Renaming walks the same property layout and rewrites matching
 * names in place. The static helpers are public and work on any property handler with a bit mode.
 */
package com.velnonex.ibis.utils.workflow;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.module.BPDPatternModules;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.condition.WorkflowCondition;
import com.velnonex.ibis.utils.condition.WorkflowConditions;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.assignments.AssignmentsFactory;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToWorkflowInputVariable;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of <tt>I_WorkflowModule</tt>
 *
 */
public class DefaultWorkflowModule extends DefaultWorkflowDrawObject implements I_WorkflowModule
{

    private static final long serialVersionUID = 1L;
    private static final IBISTracer Tracer = IBISTracer.getTracer(DefaultWorkflowModule.class);

    /**
     * Sets the type of the new Object.
     * @param id the id of the new module
     * @param type the type of the new module
     */
    DefaultWorkflowModule(String id, String type)
    {
        super(id);
        // Going through setType means a null type becomes "technical" here as well, so myType is
        // never null and isType can call equals on it directly.
        setType(type);
    }

    @Override
    public I_Workflow getWorkflow()
    {
        return myWorkflow;
    }

    @Override
    public void setWorkflow(I_Workflow workflow)
    {
        myWorkflow = workflow;
    }

    @Override
    public void clean()
    {
        if (myWorkflowLinks == null)
        {
            return;
        }
        // The links are copied to an array first because removeWorkflowLink removes each link from
        // myWorkflowLinks; iterating the live list while it shrinks would skip entries or fail.
        // Walking the copy from the last index down removes every link, and each one is also
        // cleaned and unregistered from the workflow's id service.
        Object[] wls = myWorkflowLinks.toArray();
        int wli = wls.length;
        while (wli-- > 0)
        {
            removeWorkflowLink((I_WorkflowLink) wls[wli]);
        }
    }

    @Override
    public String getType()
    {
        return myType;
    }

    @Override
    public void setType(String type)
    {
        // A null type falls back to "technical", the same default the field starts with, so later
        // isType("technical") checks treat an untyped module as a technical one.
        myType = (type != null) ? type : "technical";
    }

    @Override
    public boolean isType(String type)
    {
        // Exact, case-sensitive comparison; isType("Technical") is false for the default type.
        return myType.equals(type);
    }

    @Override
    public boolean isOfType(String... types)
    {
        return StringUtil.isOneOf(myType, types);
    }

    @Override
    public I_WorkflowModule getEndLoop()
    {
        return myEndLoop;
    }

    @Override
    public void setEndLoop(I_WorkflowModule endLoop)
    {
        myEndLoop = endLoop;
    }

    @Override
    public String getMetaInfo()
    {
        return metaInfo;
    }

    @Override
    public void setMetaInfo(String info)
    {
        metaInfo = info;
    }

    @Override
    public void setVersion(String version)
    {
        // Null or unset versions are stored as "head", so getVersion returns "head" rather than
        // null for a module that never got a version.
        myVersion = StringUtil.isNotSet(version) ? "head" : version;
    }

    @Override
    public String getVersion()
    {
        return myVersion;
    }

    @Override
    public boolean isHeadVersion()
    {
        // The unset check guards the equalsIgnoreCase call; with the setter's default, a version
        // of "HEAD" or "head" both count as head.
        return StringUtil.isNotSet(myVersion) || myVersion.equalsIgnoreCase("head");
    }

    @Override
    public void setTag(String tag)
    {
        // Unset tags are stored as null, so isTagged is false both for a tag never set and for one
        // set to an unset string.
        myTag = StringUtil.isNotSet(tag) ? null : tag;
    }

    @Override
    public String getTag()
    {
        return myTag;
    }

    @Override
    public boolean isTagged()
    {
        return StringUtil.isSet(myTag);
    }

    @Override
    public Collection<I_WorkflowModule> getOutgoingModules()
    {
        Collection<I_WorkflowModule> mods = new ArrayList<I_WorkflowModule>();

        // Works on an array copy of the outgoing transitions and walks it from the end, so the
        // returned collection lists targets in reverse transition order; targets that are not
        // modules are skipped, and a fresh list is built on every call.
        Object[] wfts = myOutgoingTransitions.toArray();

        int wfti = wfts.length;
        while (wfti-- > 0)
        {
            I_WorkflowDrawObject mod = ((I_WorkflowTransition) wfts[wfti]).getTarget();
            if (mod instanceof I_WorkflowModule)
            {
                mods.add(((I_WorkflowModule) mod));
            }

        }
        return mods;
    }

    @Override
    public I_WorkflowLink addWorkflowLink(String id) throws VelnonexException
    {
        try
        {
            // The link is registered with the workflow's id service before it is added to
            // myWorkflowLinks, so if registration throws, the list is left unchanged. Without a
            // workflow the link is kept locally but never registered.
            I_WorkflowLink wfl = new DefaultWorkflowLink(id);
            if (getWorkflow() != null)
            {
                wfl.setOwnerWorkflow(getWorkflow());
                getWorkflow().getIdService().registerObject(wfl);
            }

            if (myWorkflowLinks == null)
            {
                myWorkflowLinks = new ArrayList<I_WorkflowLink>();
            }
            myWorkflowLinks.add(wfl);
            return wfl;
        }

        catch (Exception ex)
        {
            // Any exception from creating or registering the link is logged and rethrown as the
            // same "Watchpoint ID already exists" error, whatever its real cause.
            Tracer.error("addWorkflowLink", ex);
            throw new VelnonexException("IErrorIncludingMessage", "Workflow Watchpoint ID already exists");
        }
    }

    @Override
    public Collection<I_WorkflowLink> getWorkflowLinks()
    {
        // Returns the live list, or null while no link has been added yet; callers wanting a
        // yes/no should use hasWorkflowLinks.
        return myWorkflowLinks;
    }

    @Override
    public void removeWorkflowLink(I_WorkflowLink link)
    {
        if (myWorkflowLinks != null)
        {
            myWorkflowLinks.remove(link);
        }
        // The link is cleaned and unregistered even when it was not in this module's list; the
        // link itself must not be null.
        link.clean();

        if (myWorkflow != null)
        {
            myWorkflow.getIdService().unregisterObject(link);
        }
    }

    @Override
    public boolean hasWorkflowLinks()
    {
        return (myWorkflowLinks != null && !myWorkflowLinks.isEmpty());
    }

    @Override
    public void setStandByTransition(I_WorkflowTransition trans)
    {
        myStandByTransition = trans;
        // A transition without a target is stored as null, so getStandByTransition only ever
        // returns a transition that leads somewhere.
        if (trans != null && trans.getTarget() == null)
        {
            myStandByTransition = null;
        }

    }

    @Override
    public I_WorkflowTransition getStandByTransition()
    {
        return myStandByTransition;
    }

    @Override
    public void setErrorTransition(I_WorkflowTransition trans)
    {
        myErrorTransition = trans;
        // Same rule as the stand-by transition: a transition with no target clears the error
        // transition instead of being stored.
        if (trans != null && trans.getTarget() == null)
        {
            myErrorTransition = null;
        }
    }

    @Override
    public I_WorkflowTransition getErrorTransition()
    {
        return myErrorTransition;
    }

    
    
    @Override
    public boolean hasSystemPropertiesMapping()
    {
        return myWorkflowSystemProperties != null && !myWorkflowSystemProperties.isEmpty();
    }

    @Override
    public Map<String, I_WorkflowSystemPropertyMapping> getSystemPropertiesMapping()
    {
        // Creates the map on first access and returns the live map, so changes made by the caller
        // are changes to this module's mappings.
        if (myWorkflowSystemProperties == null)
        {
            myWorkflowSystemProperties = new HashMap<String, I_WorkflowSystemPropertyMapping>();
        }
        return myWorkflowSystemProperties;
    }

    @Override
    public void putSystemPropertyMapping(String modulePropertyName,
            I_WorkflowSystemPropertyMapping property)
   {
        // Null names or mappings are ignored silently rather than stored.
        if (modulePropertyName == null || property == null)
            {
            return;
            }

        if (myWorkflowSystemProperties == null)
        {
            myWorkflowSystemProperties = new HashMap<String, I_WorkflowSystemPropertyMapping>();
        }
        myWorkflowSystemProperties.put(modulePropertyName, property);
    }

    @Override
    public void putAllSystemPropertyMapping(
            Map<String, I_WorkflowSystemPropertyMapping> propMapping)
    {
        if (myWorkflowSystemProperties == null)
        {
            myWorkflowSystemProperties = new HashMap<String, I_WorkflowSystemPropertyMapping>();
        }
        // Entries of the given map replace existing mappings with the same property name; other
        // existing mappings remain.
        myWorkflowSystemProperties.putAll(propMapping);

    }
    @Override
    public I_WorkflowSystemPropertyMapping getSystemPropertyMapping(
            String modulePropertyName)
    {
        if (myWorkflowSystemProperties == null)
        {
            return null;
        }
        return myWorkflowSystemProperties.get(modulePropertyName);
    }


    @Override
    public void clearSystemPropertiesMapping()
    {
        if (myWorkflowSystemProperties != null)
            {
        myWorkflowSystemProperties.clear();
            }
    }

    @Override
    public boolean hasDataAssignments()
    {
        // Does not create assignments, unlike getDataAssignments; callers below check this first
        // so that merely asking about variables never attaches an empty assignments object to the
        // module.
        return assignments != null && !assignments.getAssignmentList().isEmpty();
    }

    @Override
    public I_Assignments getDataAssignments()
    {
        if (assignments == null)
        {
            // Lazily created through the factory, so this getter never returns null, but calling
            // it gives the module an assignments object as a side effect.
            assignments = AssignmentsFactory.newInstance();
        }
        return assignments;
    }

    @Override
    public void setDataAssignments(I_Assignments assignments)
    {
        this.assignments = assignments;
    }

    @Override
    public void clearDataAssignments()
    {
        // Setting the field to null means hasDataAssignments becomes false and the next
        // getDataAssignments call starts from a fresh, empty instance.
        this.assignments = null;
    }

    @Override
    public Set<String> getUsedVariableNames()
    {
        // Union of the names the assignments use and the names found in the module's properties
        // with both read and written bits set; the set removes duplicates between the two sources.
        Set<String> variableNames = new HashSet<String>();

        if (hasDataAssignments())
        {
            variableNames.addAll(getDataAssignments().getUsedVariableNames());
        }
        variableNames.addAll(getUsedVarNamesInModuleData(MODE_USED_VARS));

        return variableNames;
    }

    /**
     * delete the assignments to the given input variable of this module's workflow
     *
     * @param variableName the name of the workflow input variable
     * @return true if the module has any assignments
     */
    @Override
    public boolean deleteWFCInpVariable(String variableName)
    {
        // getDataAssignments creates an empty assignments object if none existed, so this call can
        // attach one to the module.
        List<I_SingleAssignment> assignmentList = getDataAssignments().getAssignmentList();
        List<I_SingleAssignment> removeAssigmentList = new ArrayList<I_SingleAssignment>();

        if (assignmentList.size() > 0)
        {
            for (I_SingleAssignment assignment  : assignmentList)
            {
                // An assignment is dropped only when all three match: its target is a workflow
                // input variable, the variable name equals the given one, and the target workflow
                // name equals this module's workflow name; this requires myWorkflow to be set.
                if (I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE.equals(assignment.getToType()) &&
                        variableName.equals(((ToWorkflowInputVariable)assignment.getTo()).getName()) &&
                        myWorkflow.getName().equals(((ToWorkflowInputVariable)assignment.getTo()).getWorkflowName()))
                {
                    removeAssigmentList.add(assignment);
                }
            }
            // Matches are collected first and removed afterwards, because removing inside the
            // for-each loop would change the list it iterates over.
            assignmentList.removeAll(removeAssigmentList);
            // The result reports that the list was non-empty, not that anything was removed: a
            // list of two unrelated assignments still returns true.
            return true;
        }
        return false;
    }

    @Override
    public Set<String> getReadVariableNames()
    {
        // Same union as getUsedVariableNames, but restricted to names that are read, using the
        // read bit for the property scan.
        Set<String> variableNames = new HashSet<String>();

        if (hasDataAssignments())
        {
            variableNames.addAll(getDataAssignments().getReadVariableNames());
        }
        variableNames.addAll(getUsedVarNamesInModuleData(MODE_READ_VARS));

        return variableNames;
    }

    @Override
    public Set<String> getWrittenVariableNames()
    {
        // Same union restricted to names that are written, using the written bit for the property
        // scan.
        Set<String> variableNames = new HashSet<String>();

        if (hasDataAssignments())
        {
            variableNames.addAll(getDataAssignments().getWrittenVariableNames());
        }
        variableNames.addAll(getUsedVarNamesInModuleData(MODE_WRITTEN_VARS));

        return variableNames;
    }

    @Override
    public Set<String> getUsedVarNamesInModuleProperties() {

        // Only technical modules whose plugin is "XSLT Converter" are scanned here, using the
        // locally loaded module properties; every other case yields an immutable empty set.
        if (!isType("technical"))
        {
            return Collections.emptySet();
        }

        ModuleData moduleData = getModuleData();

        if (moduleData != null && moduleData.getPluginName().equals("XSLT Converter"))
        {
            IBISPropertyHandler moduleProperties = ModuleHelper.getModuleProperties(this);
            if (moduleProperties == null)
            {
                return Collections.emptySet();
            }
            return getUsedVarNamesInModuleProperties(moduleProperties, moduleData.getPluginName(), MODE_USED_VARS);
        }

        return Collections.emptySet();
    }

    @Override
    public Set<String> getUsedVarNamesInServerModuleProperties() {

        if (!isType("technical"))
        {
            return Collections.emptySet();
        }

        ModuleData moduleData = getModuleData();

        // Unlike the local variant, this uses the properties fetched from the server and scans
        // them for any plugin name.
        IBISPropertyHandler moduleProperties = ModuleHelper.getModulePropertiesFromServer(this);
        if (moduleProperties == null)
        {
            return Collections.emptySet();
        }

        if (moduleData != null)
        {
            return getUsedVarNamesInModuleProperties(moduleProperties, moduleData.getPluginName(), MODE_USED_VARS);
        }

        // When the properties exist but no module data is found in any registry, the result is
        // null rather than an empty set, so callers must handle both.
        return null;
    }

    private ModuleData getModuleData()
    {
        // Non-technical modules carry no module data, so the registries are not consulted for them
        // at all.
        if (!isType("technical"))
        {
            return null;
        }
        // Lookup order is local modules, then server modules, then BPD pattern modules; the first
        // non-null result wins, and a warning is logged only when all three miss.
        ModuleData moduleData = LocalModules.getInstance().getModuleData(this);
        if (moduleData == null)
        {
            moduleData = ServerModules.getInstance().getModuleData(this);
        }
        if (moduleData == null)
        {
            moduleData = BPDPatternModules.getInstance().getModuleData(this);
        }
        if (moduleData == null)
        {
            Tracer.warn("getModuleData(): Could not get moduleData for module '" + getName() + "'");
        }
        return moduleData;
    }

    private Set<String> getUsedVarNamesInModuleData(int mode)
    {
        // Gathers names from two places: the plugin's own module properties (only for the three
        // plugins checked below) and the workflow module's properties from getProperties, which
        // are scanned for every plugin except endLoop.
        Set<String> variableNames = new HashSet<String>();

        String pluginName = null;
        if (isType("technical"))
        {
            ModuleData moduleData = getModuleData();

            if (moduleData != null)
            {
                // Only these three plugins have module-property layouts that the static scan
                // understands; for any other technical plugin only the workflow module properties
                // are inspected.
                if ("XSLT Converter".equals(moduleData.getPluginName())
                        || "Execution Connector".equals(moduleData.getPluginName())
                        || moduleData.getPluginName().equals("XML Diff"))
                {
                    IBISPropertyHandler moduleProperties = ModuleHelper.getModuleProperties(this);
                    if (moduleProperties != null)
                    {
                        variableNames.addAll(getUsedVarNamesInModuleProperties(moduleProperties, moduleData.getPluginName(), mode));
                    }
                }
                pluginName = moduleData.getPluginName();
            }
        }
        else
        {
            // For non-technical modules the type string itself acts as the plugin name, e.g. a
            // module of type "ForEachLoop" is scanned with the ForEachLoop rules.
            pluginName = getType();
        }

        // An endLoop module is skipped, so it contributes no property variables; a technical
        // module without module data also has a null plugin name and is skipped.
        if (pluginName != null && StringUtil.isSet(pluginName) && !pluginName.equals("endLoop"))
        {
            variableNames.addAll(getUsedVarNamesInWFModuleProperties(getProperties(), pluginName, mode));
        }

        return variableNames;
    }


    @Override
    public String getPluginName()
    {
        String pluginName = null;

        // Resolves the name the same way as the variable scans: module data for technical modules,
        // the type for all others; a technical module unknown to every registry gives null.
        if (isType("technical"))
        {
            ModuleData moduleData = getModuleData();

            if (moduleData != null)
            {
                pluginName = moduleData.getPluginName();
            }
        }
        else
        {
            pluginName = getType();
        }

        return pluginName;

    }

    public static Set<String> getUsedVarNamesInModuleProperties(IBISPropertyHandler moduleProperties, String pluginName, int mode)
    {
        // Returns a new mutable set that is empty for a null handler or for a plugin name outside
        // the three handled below.
        Set<String> variableNames = new HashSet<String>();

        if (moduleProperties == null)
        {
            return variableNames;
        }

        if ("XSLT Converter".equals(pluginName))
        {
            IBISProperty xsltParams = moduleProperties.get("xslt.params");
            // The mode is a bit mask: with MODE_USED_VARS (3) both 3 & 1 and 3 & 2 are non-zero,
            // so XSLT parameter names and result-document targets are collected together.
            if (xsltParams != null && (mode & MODE_READ_VARS) != 0)
            {
                ListProperty xsltParamsList = (ListProperty) xsltParams;
                for (IBISProperty paramProperty: xsltParamsList.getListValue())
                {
                    variableNames.add(paramProperty.getStringValue());
                }
            }

            if ((mode & MODE_WRITTEN_VARS) != 0)
            {
                // The quick contains check avoids running the regex on stylesheets without result
                // documents; only the first match is taken, so for a stylesheet with two
                // result-document elements only the first href is added.
                String styleSheet = moduleProperties.getProperty("xslt.stylesheet", "");
                if(styleSheet.contains("<xsl:result-document"))
                {
                    Matcher matcher = pattern.matcher(styleSheet);
                    if (matcher.find())
                    {
                        variableNames.add(matcher.group(1));
                    }
                }
            }
        }
        else if ("Execution Connector".equals(pluginName))
        {

            // The mode is not checked for this plugin, so parameter references are returned in
            // read, written and used mode alike.
            String execConnParameters = moduleProperties.getProperty("Parameters", "");
            String startPattern = "{Property:";
            String endPattern = "}";

            if (execConnParameters.contains(startPattern))
            {
                // Non-greedy capture between the quoted markers, e.g. "a {Property:x} b
                // {Property:y}" yields x and y; the pattern is compiled on each call.
                Matcher matcher = Pattern.compile(Pattern.quote(startPattern) +  "(.*?)" + Pattern.quote(endPattern)).matcher(execConnParameters);

                while (matcher.find())
                {
                    variableNames.add(matcher.group(1));
                }
            }
        }
        else if("XML Diff".equals(pluginName))
        {
            // Each of the two documents is handled the same way: source "XML" means the variables
            // are extracted from the XPath in its PathInfo property, while source "VAR" means its
            // VarInfo value is itself the variable name. The mode is not checked here either.
            IBISProperty doc1Source = moduleProperties.get("Document1Source");

            if (SOURCE_TYPE_DATASTREAM.equals(doc1Source.getStringValue()))
            {
                IBISProperty doc1Xpath = moduleProperties.get("Document1PathInfo");
                if (StringUtil.isSet(doc1Xpath.getStringValue()))
                {
                    variableNames.addAll(XPathUtil.getVariableNamesInXPath(doc1Xpath.getStringValue()));
                }
            }
            else if (SOURCE_TYPE_VARIABLESTREAM.equals(doc1Source.getStringValue()))
            {
                IBISProperty doc1Var = moduleProperties.get("Document1VarInfo");
                if (StringUtil.isSet(doc1Var.getStringValue()))
                {
                    variableNames.add(doc1Var.getStringValue());
                }
            }

            IBISProperty doc2Source = moduleProperties.get("Document2Source");

            if (SOURCE_TYPE_DATASTREAM.equals(doc2Source.getStringValue()))
            {
                IBISProperty doc2Xpath = moduleProperties.get("Document2PathInfo");
                if (StringUtil.isSet(doc2Xpath.getStringValue()))
                {
                    variableNames.addAll(XPathUtil.getVariableNamesInXPath(doc2Xpath.getStringValue()));
                }
            }
            else if (SOURCE_TYPE_VARIABLESTREAM.equals(doc2Source.getStringValue()))
            {
                IBISProperty doc2Var = moduleProperties.get("Document2VarInfo");
                if (StringUtil.isSet(doc2Var.getStringValue()))
                {
                    variableNames.add(doc2Var.getStringValue());
                }
            }



        }

        return variableNames;
    }

    public static Set<String> getUsedVarNamesInWFModuleProperties(IBISPropertyHandler wfModuleProperties, String pluginName, int mode)
    {
        // Scans the properties a workflow module stores for itself; a few keys are checked for
        // every plugin, then plugin-specific layouts follow. A null handler gives an empty set.
        Set<String> variableNames = new HashSet<String>();

        if (wfModuleProperties == null)
        {
            return variableNames;
        }

        String xPathString = wfModuleProperties.getProperty("XPath");
        if (xPathString != null && (mode & MODE_READ_VARS) != 0)
        {
            // Variable references inside the module's XPath are counted as reads.
            variableNames.addAll(XPathUtil.getVariableNamesInXPath(xPathString));
        }
        IBISProperty faultVar = wfModuleProperties.get("FaultVariable");
        if (faultVar != null && (mode & MODE_READ_VARS) != 0)
        {
            variableNames.add(faultVar.getStringValue());
        }
        // For a workflow connector, the values of the input map are this workflow's variables
        // passed in (read) and the values of the output map are variables receiving results
        // (written); the map keys are not collected.
        if ("Workflow Connector".equals(pluginName))
        {
            // Input variables
            MapProperty wfInputMapping = (MapProperty) wfModuleProperties.get("InputVariablesMap");
            if (wfInputMapping != null && (mode & MODE_READ_VARS) != 0)
            {
                Map<String, String> inputMappingData = wfInputMapping.toMap();
                variableNames.addAll(inputMappingData.values());
            }

            // Output variables
            MapProperty wfOutputMapping = (MapProperty) wfModuleProperties.get("OutputVariablesMap");
            if (wfOutputMapping != null  && (mode & MODE_WRITTEN_VARS) != 0)
            {
                Map<String, String> outputMappingData = wfOutputMapping.toMap();
                variableNames.addAll(outputMappingData.values());
            }
        }

        IBISProperty incomingMsgVar = wfModuleProperties.get("IncomingMsgVariable");
        if (incomingMsgVar != null && (mode & MODE_READ_VARS) != 0)
        {
            variableNames.add(incomingMsgVar.getStringValue());
        }

        IBISProperty outgoingMsgVar = wfModuleProperties.get("OutgoingMsgVariable");
        if (outgoingMsgVar != null  && (mode & MODE_WRITTEN_VARS) != 0)
        {
            // The outgoing message variable is the only generic key counted as written; the
            // incoming message and fault variable count as read.
            variableNames.add(outgoingMsgVar.getStringValue());
        }

        IBISProperty variablesProperty = wfModuleProperties.get("Variables");
        if (variablesProperty != null && (mode & MODE_READ_VARS) != 0)
        {
            ListProperty variablesList = (ListProperty) variablesProperty;
            for (IBISProperty variableProperty: variablesList.getListValue())
            {
                // For the Variables list it is each entry's name, not its value, that is taken as
                // the variable name; renameVariableInWFModuleProperties matches on the name as
                // well.
                variableNames.add(variableProperty.getName());
            }
        }

        if ("If".equals(pluginName) || "Demultiplexer".equals(pluginName)
                || "SwitchLoop".equals(pluginName) || "WhileLoop".equals(pluginName)
                || "RepeatUntilLoop".equals(pluginName))
        {
            if ((mode & MODE_READ_VARS) != 0)
            {
                // Every property whose name ends in "@@@DeMuxInput" holds a condition expression;
                // each is parsed separately, so a module with several branches contributes the
                // variables of all of them.
                for (String propertyName: wfModuleProperties.getPropertyNames())
                {
                    if (propertyName.endsWith("@@@DeMuxInput"))
                    {
                        addUsedVarNamesInDeMuxInputConfig(wfModuleProperties.getProperty(propertyName), variableNames);
                    }
                }
            }
        }

        if ("ForEachLoop".equals(pluginName))
        {
            for (String propertyName: wfModuleProperties.getPropertyNames())
            {
                if (propertyName.equals("ForEach.StartCounterValue") ||
                        propertyName.equals("ForEach.FinalCounterValue") ||
                        propertyName.equals("ForEach.CompletionCondition"))
                {
                    if ((mode & MODE_READ_VARS) != 0)
                    {
                        // Counter and completion values have the form prefix@@@value:
                        // "WFSP@@@counter" adds counter, "STATIC@@@5" adds nothing, and any other
                        // prefix treats the value as an XPath and adds its variable references.
                        // Values with fewer than two parts are ignored.
                        List<String> valueParts = StringUtil.explode("@@@", wfModuleProperties.getProperty(propertyName));
                        if (valueParts.size() >= 2)
                        {
                            if ("WFSP".equals(valueParts.get(0)))
                            {
                                variableNames.add(valueParts.get(1));
                            }
                            else if (!"STATIC".equals(valueParts.get(0)))
                            {
                                variableNames.addAll(XPathUtil.getVariableNamesInXPath(valueParts.get(1)));
                            }
                        }
                    }
                }
                if (propertyName.equals("ForEach.VariableName"))
                {
                    if ((mode & MODE_WRITTEN_VARS) != 0)
                    {
                        // The loop variable is the one the loop assigns on each pass, so it is
                        // reported only in written mode.
                        variableNames.add(wfModuleProperties.getProperty(propertyName));
                    }
                }
            }
        }
        if ("Multiplexer".equals(pluginName))
        {
            for (String propertyName: wfModuleProperties.getPropertyNames())
            {
                // Multiplexer and Demultiplexer node paths are scanned as XPath regardless of the
                // mode bits.
                if (propertyName.endsWith("_InputXMLTreeNodeName"))
                {
                    variableNames.addAll(XPathUtil.getVariableNamesInXPath(wfModuleProperties.getProperty(propertyName)));
                }
            }
        }
        if ("Demultiplexer".equals(pluginName))
        {
            for (String propertyName: wfModuleProperties.getPropertyNames())
            {
                if (propertyName.endsWith("@@@XMLSplitting"))
                {
                    variableNames.addAll(XPathUtil.getVariableNamesInXPath(wfModuleProperties.getProperty(propertyName)));
                }
            }
        }
        if ("PartnerManagement".equals(pluginName))
        {
            // Each property's value is expected to be a map; an "ID" entry of the form "V@@@name"
            // contributes name, while other prefixes contribute nothing. The mode is not checked.
            for (IBISProperty propertyName: wfModuleProperties.getPropertyList()){
                LinkedHashMap map = (LinkedHashMap) propertyName.getValue();
                if(map.get("ID") != null){
                    StringProperty propertyValue = (StringProperty) map.get("ID");
                    List<String> valueParts = StringUtil.explode("@@@", propertyValue.getStringValue());
                    if (valueParts.size() >= 2)
                    {
                        if(valueParts.get(0).equals("V")){
                            variableNames.add(valueParts.get(1));
                        }
                    }

                }
            }
        }

        return variableNames;
    }


    /**
     * Splits the "DeMuxInput" property value into its conditions and
     * looks for used variables
     *
     * @param demuxInputConfigValue the value of the "DeMuxInput" property
     * @param variableNames the set the found variable names are added to
     */
    public static void addUsedVarNamesInDeMuxInputConfig(String demuxInputConfigValue, Set<String> variableNames)
    {

        // The value is split on both operators and the split yielding more parts is used, e.g.
        // "a@@@AND@@@b@@@AND@@@c" gives three parts by AND but one by OR, so AND wins; when both
        // yield one part, the AND split is taken and the whole value is one condition.
        List<String> condParts1 = StringUtil.explode("@@@AND@@@", demuxInputConfigValue);
        List<String> condParts2 = StringUtil.explode("@@@OR@@@", demuxInputConfigValue);

        List<String> conditionParts = (condParts1.size() >= condParts2.size()) ? condParts1 : condParts2;

        for (String conditionPart: conditionParts)
        {
            // Each condition is left@@@condition@@@right; parts with fewer than two pieces are
            // skipped, a missing right value becomes empty, and any pieces after the third are
            // ignored.
            List<String> conditionSubParts = StringUtil.explode("@@@", conditionPart);

            if (conditionSubParts.size() < 2)
            {
                continue;
            }

            String leftValue = conditionSubParts.get(0);
            String conditionString = conditionSubParts.get(1);
            String rightValue = (conditionSubParts.size() >= 3) ? conditionSubParts.get(2) : "";

            // XPath conditions referring to variables
            if (conditionPart.toLowerCase().contains("xpath") && (leftValue.contains("$") || rightValue.contains("$")))
            {
                Map<String, String> nameSpacesMap = XPathNameSpace.getInstance().getNameSpacesMap();
                variableNames.addAll(XPathUtil.getVariableNamesInXPath(leftValue, nameSpacesMap));
                if (StringUtil.isSet(rightValue))
                {
                    variableNames.addAll(XPathUtil.getVariableNamesInXPath(rightValue, nameSpacesMap));
                }
            }
            else
            {
                // The condition string's prefix describes the left value and its suffix the right
                // value: a WFSP prefix means the left value is a variable name, a WFSP suffix
                // means the right value is one. For a condition string starting with WFSP and
                // ending with STATIC, only the left value is added.
                if (conditionString.startsWith("WFSP"))
                {
                    variableNames.add(leftValue);
                }
                if (conditionString.endsWith("WFSP") && StringUtil.isSet(rightValue))
                {
                    variableNames.add(rightValue);
                }

                // Left values marked neither WFSP nor STATIC are treated as XPath; a WFSP left
                // value was already added as a name above and is not parsed again.
                if (!conditionString.startsWith("WFSP") && !conditionString.startsWith("STATIC"))
                {
                    variableNames.addAll(XPathUtil.getVariableNamesInXPath(leftValue));
                }
                if (StringUtil.isSet(rightValue))
                {
                    if (!conditionString.endsWith("WFSP") && !conditionString.endsWith("STATIC"))
                    {
                        variableNames.addAll(XPathUtil.getVariableNamesInXPath(rightValue));
                    }
                }
            }
        }
    }

    @Override
    public void renameVariable(String variableName, String newVariableName)
    {
        // Assignments are renamed only when present, so renaming never creates an empty
        // assignments object.
        if (hasDataAssignments())
        {
            getDataAssignments().renameVariable(variableName, newVariableName);
        }

        // Check type of module to call the appropriate methods
        String pluginName = null;
        if (isType("technical"))
        {
            // Same registry order as getModuleData, but a missing entry throws here instead of
            // logging a warning, so renaming a technical module unknown to every registry fails
            // with a RuntimeException.
            ModuleData moduleData = LocalModules.getInstance().getModuleData(this);
            if (moduleData == null)
            {
                moduleData = ServerModules.getInstance().getModuleData(this);
            }
            if (moduleData == null)
            {
                moduleData = BPDPatternModules.getInstance().getModuleData(this);
            }
            if (moduleData == null)
            {
                throw new RuntimeException("renameVariable(): Could not get moduleData for module '" + getName() + "'");
            }
            pluginName = moduleData.getPluginName();
        }
        else
        {
            pluginName = getType();
        }

        // Only the workflow module's own properties are rewritten; module properties of plugins
        // such as the XSLT Converter are not touched by a rename.
        if (StringUtil.isSet(pluginName) && !pluginName.equals("endLoop"))
        {
            renameVariableInWFModuleProperties(getProperties(), pluginName, variableName, newVariableName);
        }
    }

    private static void renameVariableInWFModuleProperties(IBISPropertyHandler wfModuleProperties, String pluginName, String variableName,
                                                           String newVariableName) {
        if (wfModuleProperties == null)
        {
            return;
        }

        // XPath property
        String xPathString = wfModuleProperties.getProperty("XPath");
        if (xPathString != null)
        {
            // The XPath is written back only if the replacement changed it, so properties without
            // the variable stay untouched.
            String newXPath = XPathUtil.replaceVariableNamesInXPath(xPathString, variableName, newVariableName);
            if (!xPathString.equals(newXPath))
            {
                wfModuleProperties.setProperty("XPath", newXPath);
            }
        }

        IBISProperty faultVar = wfModuleProperties.get("FaultVariable");
        // Fault, incoming and outgoing message variables are renamed only on an exact,
        // case-sensitive match of the whole value.
        if (faultVar != null && faultVar.getStringValue().equals(variableName))
        {
            faultVar.setValue(newVariableName);
        }
        if ("Workflow Connector".equals(pluginName))
        {
            // Input variables
            MapProperty wfInputMapping = (MapProperty) wfModuleProperties.get("InputVariablesMap");
            if (wfInputMapping != null)
            {
                // Only map values are compared and renamed; keys remain as they are.
                for (IBISProperty property: wfInputMapping.getPropertyArray())
                {
                    if (property.getStringValue().equals(variableName))
                    {
                        property.setValue(newVariableName);
                    }
                }
            }

            // Output variables
            MapProperty wfOutputMapping = (MapProperty) wfModuleProperties.get("OutputVariablesMap");
            if (wfOutputMapping != null)
            {
                for (IBISProperty property: wfOutputMapping.getPropertyArray())
                {
                    if (property.getStringValue().equals(variableName))
                    {
                        property.setValue(newVariableName);
                    }
                }
            }
        }

        IBISProperty incomingMsgVar = wfModuleProperties.get("IncomingMsgVariable");
        if (incomingMsgVar != null && incomingMsgVar.getStringValue().equals(variableName))
        {
            incomingMsgVar.setValue(newVariableName);
        }

        IBISProperty outgoingMsgVar = wfModuleProperties.get("OutgoingMsgVariable");
        if (outgoingMsgVar != null && outgoingMsgVar.getStringValue().equals(variableName))
        {
            outgoingMsgVar.setValue(newVariableName);
        }


        IBISProperty variablesProperty = wfModuleProperties.get("Variables");
        if (variablesProperty != null)
        {
            // The list is rebuilt rather than edited in place: a matching entry is replaced by a
            // new string property whose name and value are both the new name, all other entries
            // are carried over, and the rebuilt list replaces the old one.
            ListProperty newVariablesList = new ListProperty("Variables");
            ListProperty variablesList = (ListProperty) variablesProperty;
            for (IBISProperty variableProperty: variablesList.getListValue())
            {
                if (variableProperty != null && variableProperty.getName().equals(variableName))
                {
                    newVariablesList.addProperty(new StringProperty(newVariableName, newVariableName));
                }
                else
                {
                    newVariablesList.addProperty(variableProperty);
                }
            }
            wfModuleProperties.setProperty(newVariablesList);
        }

        if ("If".equals(pluginName) || "Demultiplexer".equals(pluginName)
                || "SwitchLoop".equals(pluginName) || "WhileLoop".equals(pluginName)
                || "RepeatUntilLoop".equals(pluginName))
        {
            for (String propertyName: wfModuleProperties.getPropertyNames())
            {
                if (propertyName.endsWith("@@@DeMuxInput"))
                {
                    // Each DeMuxInput condition is parsed and re-serialized, and the property is
                    // written back even when no name in it matched.
                    String newPropertyValue = renameVariableInDeMuxInputConfig(wfModuleProperties.getProperty(propertyName), variableName, newVariableName);
                    wfModuleProperties.setProperty(propertyName, newPropertyValue);
                }
            }
        }

        if ("ForEachLoop".equals(pluginName))
        {
            for (String propertyName: wfModuleProperties.getPropertyNames())
            {
                if (propertyName.equals("ForEach.StartCounterValue") ||
                        propertyName.equals("ForEach.FinalCounterValue") ||
                        propertyName.equals("ForEach.CompletionCondition"))
                {
                    List<String> valueParts = StringUtil.explode("@@@", wfModuleProperties.getProperty(propertyName));
                    // Only values with exactly two parts are rewritten; the read scan accepts two
                    // or more, so a value with three parts is reported as read but left unchanged
                    // by a rename.
                    if (valueParts.size() == 2)
                    {
                        // The prefix is kept; WFSP values are replaced only on an exact name
                        // match, STATIC values are copied unchanged, and any other prefix gets an
                        // XPath-level replacement, e.g. "WFSP@@@old" becomes "WFSP@@@new".
                        String newPropertyValue = valueParts.get(0) + "@@@";
                        if ("WFSP".equals(valueParts.get(0)))
                        {
                            if (variableName.equals(valueParts.get(1)))
                            {
                                newPropertyValue += newVariableName;
                            }
                            else
                            {
                                newPropertyValue += valueParts.get(1);
                            }
                        }
                        else if (!"STATIC".equals(valueParts.get(0)))
                        {
                            newPropertyValue += XPathUtil.replaceVariableNamesInXPath(valueParts.get(1), variableName, newVariableName);
                        }
                        else
                        {
                            newPropertyValue += valueParts.get(1);
                        }
                        wfModuleProperties.setProperty(propertyName, newPropertyValue);
                    }
                }
                if (propertyName.equals("ForEach.VariableName"))
                {
                    // the loop variable is not renamed
                }
            }
        }

    }

    /**
     * Parses the conditions out of the "DeMuxInput" property value and
     * changes variable names
     *
     * @param demuxInputConfigValue
     * @param variableName
     * @param newVariableName
     * @return demuxInputConfigValue, but with the new variable name
     */
    public static String renameVariableInDeMuxInputConfig(String demuxInputConfigValue, String variableName, String newVariableName)
    {
        // Unlike the read scan, which splits the string by hand, renaming parses the value into
        // condition objects and relies on their value types.
        WorkflowConditions conditions = new WorkflowConditions(demuxInputConfigValue);
        for (WorkflowCondition condition: conditions.getConditionList())
        {
            // Workflow variable values are renamed only on an exact match, Static values are left
            // alone, and every other type is treated as an XPath whose variable references are
            // replaced.
            if (condition.getLeftValueType() == WorkflowCondition.ValueType.WorkflowVariable)
            {
                if (condition.getLeftValue().equals(variableName))
                {
                    condition.setLeftValue(newVariableName);
                }
            }
            else if (condition.getLeftValueType() != WorkflowCondition.ValueType.Static)
            {
                String newLeftValue = XPathUtil.replaceVariableNamesInXPath(condition.getLeftValue(), variableName, newVariableName);
                condition.setLeftValue(newLeftValue);
            }

            // The right side is rewritten only if set, since some conditions have no right value.
            if (StringUtil.isSet(condition.getRightValue()))
            {
                if (condition.getRightValueType() == WorkflowCondition.ValueType.WorkflowVariable)
                {
                    if (condition.getRightValue().equals(variableName))
                    {
                        condition.setRightValue(newVariableName);
                    }
                }
                else if (condition.getRightValueType() != WorkflowCondition.ValueType.Static)
                {
                    String newRightValue = XPathUtil.replaceVariableNamesInXPath(condition.getRightValue(), variableName, newVariableName);
                    condition.setRightValue(newRightValue);
                }
            }
        }
        // The result is the re-serialized condition list, so the layout of the string may differ
        // from the input even when nothing was renamed.
        return conditions.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public I_WorkflowDrawObject getParent()
    {
        return myParentModule;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setParent(I_WorkflowDrawObject module)
    {
        myParentModule = module;
    }

    @Override
    public String toString()
    {
        // For example a module with id 7, default type and name "Check" prints as "[id=7,
        // type=technical, name=Check]".
        return "[id=" + getId() + ", type=" + getType() + ", name=" + getName() + "]";
    }

    /**
     * the used type of this module
     */
    private String myType = "technical";

    /**
     * the version drawn or used (when called by another workflow)
     */
    private String myVersion = "head";

    /**
     * is the version head, or a specific tag of the workflow
     */
    private String myTag;
    /**
     * a pattern which looks for 'xsl:result-document' elements and its href attribute
     */
    private static final Pattern pattern = Pattern.compile("<xsl:result-document\\s+href=[\"']([^\"']+)[\"']");



    /**
     * stand-by transition of the module
     */
    private I_WorkflowTransition myStandByTransition;

    /**
     * transition which can be used if the module has a problem
     */
    private I_WorkflowTransition myErrorTransition;

    /**
     * is set if this module has an end loop
     */
    private I_WorkflowModule myEndLoop;

	/**
	 * is set if this module is part of an group node
	 */
	private I_WorkflowDrawObject myParentModule;

    /**
     * holds the direct workflow links
     */
    private ArrayList<I_WorkflowLink> myWorkflowLinks;

    /**
     * holds all mapping of module properties to workflow system properties
     */
    private Map<String, I_WorkflowSystemPropertyMapping> myWorkflowSystemProperties;

    /**
     * data assigments of the module
     */
    private I_Assignments assignments;

    /**
     * the workflow this object belongs to
     */
    private I_Workflow myWorkflow;

    /**
     * meta info for module tooltips
     */
    private String metaInfo;

    /**
     * Bit flags for the variable scans: read is 1, written is 2, and used is 3, so a test with &
     * selects the read bit, the written bit, or both.
     */
    static final int MODE_READ_VARS = 1;
    static final int MODE_WRITTEN_VARS = 1<<1;
    static final int MODE_USED_VARS = MODE_READ_VARS | MODE_WRITTEN_VARS;

    /**
     * Values of the XML Diff DocumentNSource properties: "XML" means the PathInfo XPath is
     * scanned, "VAR" means the VarInfo value is a variable name.
     */
    private static final String SOURCE_TYPE_DATASTREAM = "XML";
    private static final String SOURCE_TYPE_VARIABLESTREAM = "VAR";

}
