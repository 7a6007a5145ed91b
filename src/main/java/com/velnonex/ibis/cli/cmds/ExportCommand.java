/*
 * Exports process engine data to a local file from the command line. execute first validates the
 * output file name, then runs one of four exports, picked by which option is present, or fails,
 * and turns the outcome into an OK or ERROR CommandResult. Metadata and repository exports get a
 * MultipartDownloadThread from a client object and wait for it to finish. Workflow group and
 * module exports first fetch the owner's object list and parse the element chosen by
 * ValidateUserOrGroupAccess. They then pack names and flags into "@@@"-separated request strings
 * for downloadFile. Error texts start with "2-NOK", success texts with "1-OK", and successMessage
 * is the only field changed by a call.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.configuration.admin.metadataregistry.MetadataClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.utils.IBISModuleXMLReader;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Implements capability to export data of the
 * velnonex Process Engine to files
 */
public class ExportCommand implements Command {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ExportCommand.class);

    /**
     * Joins group names in the workflow export request. If the group option contains it, it also
     * replaces the comma as the splitter, so group names that contain commas can still be given.
     */
    private static final String INCLUDE_GROUPS_DIVIDER = "@@@";

    /**
     * Splits every comma list the command reads: metadata names, module names and module groups,
     * workflow types, excluded groups, and included groups that contain no "@@@".
     */
    private static final String GROUP_NAME_DIVIDER = ",";

    /**
     * Long option names with no short forms; getOptions registers them and execute reads them back
     * by the same keys.
     */
    public static final String OPTION_EXPORT_METADATA = "exportMetadata";
    public static final String OPTION_EXPORT_METADATA_NAMES= "exportMetadataNames";

    public static final String OPTION_EXPORT_REPOSITORY_PATH = "exportRepositoryPath";

    public static final String OPTION_EXPORT_TAG = "exportTag";

    public static final String OPTION_EXPORT_WORKFLOW_GROUP = "exportWorkflowGroup";
    public static final String OPTION_EXPORT_WORKFLOW_USER = "exportWorkflowUser";
    public static final String OPTION_EXPORT_WORKFLOW_TYPE = "exportWorkflowType";
    public static final String OPTION_EXPORT_WORKFLOW_GROUP_EXCLUDE = "exportWorkflowGroupExclude";

    public static final String OPTION_EXPORT_FILE = "exportFile";
    
    public static final String OPTION_EXPORT_INCLUDE_HISTORY = "includeHistory";

    public static final String OPTION_EXPORT_MODULE_USER = "exportModuleUser";

    public static final String OPTION_EXPORT_MODULE_GROUP_NAME = "exportModuleGroup";

    public static final String OPTION_EXPORT_MODULE = "exportModule";

    /**
     * Set by the branch of execute that ran and kept on the instance between calls; it is only
     * read after an export has returned without an exception.
     */
    private String successMessage = "";

    @Override
    public String getName() {
        return "export";
    }

    @Override
    public String getUsage() {
        return "[OPTIONS]";
    }

    @Override
    public String getDescription() {
        return "Capability to export data of the velnonex Process Engine to files";
    }

    @Override
    public Options getOptions() {
        Options opts = new Options();
        opts.addOption(null, OPTION_EXPORT_REPOSITORY_PATH, true, "Repository export: Repository path to object or directory");

        // When createIncludeGroupNameList yields an empty list, exportWorkflowGroup applies no
        // include filter and keeps every group that is not excluded.
        opts.addOption(null, OPTION_EXPORT_WORKFLOW_GROUP, true, "Name of workflow group(s), comma separated, use \"\" for all");
        opts.addOption(null, OPTION_EXPORT_WORKFLOW_GROUP_EXCLUDE, true, "Exclude these groups from export");
        opts.addOption(null, OPTION_EXPORT_WORKFLOW_USER, true, "Owning user of this workflow(group)");
        // The help text lists the same values exportWorkflowGroup accepts: every entry of
        // I_Workflow.ALL_TYPES plus "all".
        opts.addOption(null, OPTION_EXPORT_WORKFLOW_TYPE, true, "Workflow type to export ["+StringUtil.implode(" | ", I_Workflow.ALL_TYPES)+" | all]");

        opts.addOption(null, OPTION_EXPORT_TAG, true, "Tag name for export");

        // Takes no value; its presence alone selects the metadata branch in execute, ahead of
        // every other export option.
        opts.addOption(null, OPTION_EXPORT_METADATA, false, "Export metadata registry");
        opts.addOption(null, OPTION_EXPORT_METADATA_NAMES, true, "Metadata names to export, comma separated");

        opts.addOption(null, OPTION_EXPORT_FILE, true, "Output file for export");
    	// Read only in the workflow group branch; the other exports ignore it.
    	opts.addOption(null, OPTION_EXPORT_INCLUDE_HISTORY, false, "Option to export version history");
    	
    	opts.addOption(null, OPTION_EXPORT_MODULE, true, "Option to export modules");
        opts.addOption(null, OPTION_EXPORT_MODULE_GROUP_NAME, true, "Option to export modules under a module group type");
        opts.addOption(null, OPTION_EXPORT_MODULE_USER, true, "Option to export modules under user or user group name");
        
        return opts;
    }

    /**
     * Runs only one export per call, chosen in this order: metadata, repository path, workflow
     * group, module. The output file is checked first, so a missing file name is reported before a
     * missing export option. VelnonexException is reported by its error key and IOException by its
     * message, which is why checkFile and exportRepository throw IOException with "2-NOK" texts.
     */
    @Override
    public CommandResult execute(Session session, CommandLine line) {
        CommandResult res;
        try {
            CommandUtils.debugLineOptions(line.getOptions());
            // Only the name is validated here and nothing is created. Because this runs before
            // branching, a missing file name is reported even when no export option was given.
            File outputFile = checkFile(line.getOptionValue(OPTION_EXPORT_FILE));

            // Perform export either for Metadata
            if (line.hasOption(OPTION_EXPORT_METADATA)) {
            	if (line.hasOption(OPTION_EXPORT_METADATA_NAMES)) {
            		exportMetadata(session,
                            outputFile,
                            StringUtil.explodeWithTrim(GROUP_NAME_DIVIDER, line.getOptionValue(OPTION_EXPORT_METADATA_NAMES)));
            		 successMessage = "1-OK: Metadata Names exported successfully.";
            	} else {
            		exportMetadata(session,
                            outputFile,
                            null);
            		 successMessage = "1-OK: Metadata exported successfully.";
            	}
            } else if (line.hasOption(OPTION_EXPORT_REPOSITORY_PATH)) { //Or the Process Repository
                // The tag is null when the option is absent and is passed through to exportElement
                // unchanged.
                exportRepository(session, outputFile, line.getOptionValue(OPTION_EXPORT_REPOSITORY_PATH),
                        line.getOptionValue(OPTION_EXPORT_TAG));
                successMessage = "1-OK: Repository path exported successfully.";
            } else if (line.hasOption(OPTION_EXPORT_WORKFLOW_GROUP)) { //Or the workflow groups
            	String workflowUser = line.getOptionValue(OPTION_EXPORT_WORKFLOW_USER);
                String workflowGroup = line.getOptionValue(OPTION_EXPORT_WORKFLOW_GROUP);
                String exportWorkflowType = line.getOptionValue(OPTION_EXPORT_WORKFLOW_TYPE);
                String exportTag = line.getOptionValue(OPTION_EXPORT_TAG);
                String exportWorkflowGroupExclude = line.getOptionValue(OPTION_EXPORT_WORKFLOW_GROUP_EXCLUDE);
                boolean isIncludeHistory = line.hasOption(OPTION_EXPORT_INCLUDE_HISTORY);
                exportWorkflowGroup(session, outputFile, workflowUser, workflowGroup, exportWorkflowType
                        , exportTag, exportWorkflowGroupExclude, isIncludeHistory);
                successMessage = "1-OK: Workflow group exported successfully.";
            } else if (line.hasOption(OPTION_EXPORT_MODULE)) {
            	// Module exports read their owner from exportModuleUser, not from
            	// exportWorkflowUser.
            	String workflowUser = line.getOptionValue(OPTION_EXPORT_MODULE_USER);
            	String exportModuleGroupName = line.getOptionValue(OPTION_EXPORT_MODULE_GROUP_NAME);
            	String exportModuleName = line.getOptionValue(OPTION_EXPORT_MODULE);
            	String exportTag = line.getOptionValue(OPTION_EXPORT_TAG);
            	exportModule(session, outputFile, workflowUser
                        , exportModuleGroupName, exportModuleName, exportTag);
            	successMessage = "1-OK: Module exported successfully.";
            } else {
                // Reaches the client through the VelnonexException catch below as the error key.
                throw new VelnonexException("2-NOK: Missing export option.");
            }

            res = new CommandResult("OK", successMessage);
        } catch (VelnonexException ex) {
            res = new CommandResult("ERROR", ex.getErrorKey());
        } catch (IOException ex) {
            res = new CommandResult("ERROR", ex.getMessage());
        } catch (Exception ex) {
            // Any other exception, such as an InterruptedException from waiting on a download
            // thread, goes to the exception constructor of CommandResult.
            res = new CommandResult(ex);
        }
        return res;
    }

	/**
	 * Checks the owner and both module options, finds which list element holds the owner's
	 * modules, and parses it into a map keyed by module name. It then builds the module list with
	 * one of three modes: listed names, listed module groups (plugin names), or, when neither set
	 * has entries, every module in the map. Finally it streams the server download into the output
	 * file.
	 */
	private void exportModule(Session session, File outputFile, String owner
            , String exportModuleGroupName, String exportModuleName, String tagName)
			throws VelnonexException, FileNotFoundException {
		Tracer.debug("exportModule()...");
		if (StringUtil.isNotSet(owner)) {
			throw new VelnonexException("2-NOK: Missing workflow owner.");
		}
		// Only null is rejected here. A value that the set builders treat as unset leaves that set
		// null, so selection falls through to the next mode.
		if ((exportModuleGroupName == null) || (exportModuleName == null)) {
			throw new VelnonexException("2-NOK: Module group name or Module name is missing");
		}

		Set<String> moduleNameSet = createModuleNameSet(exportModuleName);
        Set<String> moduleGroupSet = createModuleGroupSet(exportModuleGroupName);

		// invoke must run before the getters. Its index (0, 1 or 2) picks the element of the
		// fetched list to parse, and its flag adds a group switch to the list request.
		ValidateUserOrGroupAccess validateUserOrGroupAccess = new ValidateUserOrGroupAccess(session, owner).invoke();
		boolean additionUserGroup = validateUserOrGroupAccess.isAdditionUserGroup();
		int workflowsVectorIndex = validateUserOrGroupAccess.getWorkflowsVectorIndex();
        String clientUID = session.getClientUID();
		Vector moduleVector = getModuleVector(session, owner, tagName, additionUserGroup);
		
		// The selected element is module XML text; getBytes encodes it with the platform default
		// charset.
		InputStream moduleNameStream = new ByteArrayInputStream(((String) moduleVector.elementAt(workflowsVectorIndex)).getBytes());
		IBISModuleXMLReader moduleXMLReader = new IBISModuleXMLReader(owner);
		Map<String, GlobalModuleData> moduleMap = moduleXMLReader.parseModulesXMLWithNamesInputStream(moduleNameStream);


        // Checked before mode selection, so an owner with no modules fails even when module names
        // were given.
        if (moduleMap.isEmpty()) {
            throw new VelnonexException("2-NOK: No modules found under the user " + owner);
        }
		
		// For example, tag "v1" gives "@@@EXPORT_TAG_v1", while a null tag or "HEAD" keeps
		// "@@@NO_EXPORT_TAG".
		String exportTagIdentifier = "@@@NO_EXPORT_TAG";
        if (StringUtil.isSet(tagName) && !tagName.equals("HEAD")) {
            exportTagIdentifier = "@@@EXPORT_TAG_" + tagName;
        }
        String deployType = "module_export";

        String ownerTag = "@@@" + owner;
        // Starts as "module_export@@@owner". Each module after the first adds "|owner" through
        // appendOwner, so three modules for owner "grp" give "module_export@@@grp|grp|grp".
        StringBuilder exportType = new StringBuilder(deployType).append(ownerTag);
        String modulesImploded;

        if ((moduleNameSet != null) && (!moduleNameSet.isEmpty())) {
            modulesImploded = prepareModulesImploded(owner, moduleMap, moduleNameSet, exportType);
        } else if ((moduleGroupSet != null) && (!moduleGroupSet.isEmpty())) {
            modulesImploded = prepareModulesImplodedForModuleGroup(owner, moduleMap, moduleGroupSet, exportType);
        } else {
        	// Names are joined in map iteration order, with keys trimmed and "@@@" between them.
        	StringBuilder moduleNameImploded = new StringBuilder();
            for(Map.Entry<String, GlobalModuleData> modules: moduleMap.entrySet()) {
            	if(moduleNameImploded.length()!=0){
            		moduleNameImploded.append("@@@");
                    appendOwner(owner, exportType);
            	}
            	moduleNameImploded.append(modules.getKey().trim());
            }
            modulesImploded = moduleNameImploded.toString();
        }
        // The tag marker follows tagName, the same as for the module list that was fetched.
        exportType.append(exportTagIdentifier);
        // A full result for two modules with no tag:
        // "module_export@@@grp|grp@@@NO_EXPORT_TAG@@@EXPORT_REPOSITORY".
        exportType.append("@@@").append("EXPORT_REPOSITORY");

		// download the module(s)
	    session.getIBISClient().downloadFile(
	    		session.getUser(), 
                modulesImploded+"###"+clientUID, exportType.toString(), new FileOutputStream(outputFile));
	 
	}

    private Vector getModuleVector(Session session, String owner, String tagName, boolean additionUserGroup) throws VelnonexException {
        return session.getIBISClient().
                getObjectListCompressed(
                        session.getUser(),
                        StringUtil.implode("@@@", Arrays.asList("head", "head", "head"))
                                + "###" +session.getClientUID()
                                + (additionUserGroup? "@@@SwitchUserGroup" + owner: ""),

                        StringUtil.isSet(tagName)?"module_list@TagName:" + tagName:"module_list");
    }

    /**
     * Probes the map for each requested name. If any name has no entry, the method throws after
     * the loop, listing all of them joined by ", ". Otherwise it returns the trimmed names joined
     * by "@@@" in set order and adds one "|owner" to exportType for each name after the first.
     */
    private String prepareModulesImploded(String owner, Map<String, GlobalModuleData> moduleMap, Set<String> moduleNameSet, StringBuilder exportType)
            throws VelnonexException {
        Tracer.debug("prepareModulesImploded()...");
        StringBuilder invalidModuleName = new StringBuilder();
        StringBuilder moduleNameImploded = new StringBuilder();
        for (String moduleName : moduleNameSet) {
            // The map is probed with the lowercased, trimmed name, but the appended name keeps its
            // given case.
            if (moduleMap.get(moduleName.toLowerCase().trim()) == null) {
                if (invalidModuleName.length() != 0) {
                    invalidModuleName.append(GROUP_NAME_DIVIDER+" ");
                    moduleNameImploded.append("@@@");
                }
                invalidModuleName.append(moduleName.trim());
                moduleNameImploded.append(moduleName.trim());
            }
            if (moduleNameImploded.length() != 0) {
                moduleNameImploded.append("@@@");
                appendOwner(owner, exportType);
            }
            moduleNameImploded.append(moduleName.trim());
        }
        if (invalidModuleName.length() != 0) {
            throw new VelnonexException("2-NOK: The module "+invalidModuleName.toString()+" not found");
        }
        return moduleNameImploded.toString();
    }

    /**
     * For each trimmed group name, scans every module and keeps those whose plugin name matches it
     * ignoring case. Groups that match nothing are skipped silently; the method fails only when no
     * group matched any module.
     */
    private String prepareModulesImplodedForModuleGroup(String owner, Map<String, GlobalModuleData> moduleMap, Set<String> moduleGroupSet, StringBuilder exportType)
            throws VelnonexException {
        Tracer.debug("prepareModulesImplodedForModuleGroup()...");

        StringBuilder modulesImploded = new StringBuilder();
        for (String moduleGroupName: moduleGroupSet) {
            for (Map.Entry<String, GlobalModuleData> modules: moduleMap.entrySet()) {
                GlobalModuleData moduleData = modules.getValue();
                if (moduleData.getPluginName().equalsIgnoreCase(moduleGroupName.trim())) {
                    if (modulesImploded.length() != 0) {
                        modulesImploded.append("@@@");
                        appendOwner(owner, exportType);
                    }
                    modulesImploded.append(moduleData.getModuleNameObject().getName());
                }
            }
        }
        if (modulesImploded.length() == 0) {
            throw new VelnonexException("2-NOK: Module group not found or no modules found under the module group");
        }
        return modulesImploded.toString();
    }

    /**
     * Changes the caller's builder in place, which is why nothing is returned.
     */
    private void appendOwner(String owner, StringBuilder exportDeployType) {
        Tracer.debug("appendOwner()...");
        exportDeployType.append("|").append(owner);
    }

    /**
     * Returns null when the option is unset, and exportModule treats that the same as an empty
     * set. Split parts keep their spaces until callers trim them, and the HashSet drops exact
     * duplicates and the given order: "a,b,a" gives {a, b}.
     */
    private Set<String> createModuleNameSet(String exportModuleName) {
        Tracer.debug("createModuleNameSet()...");
        Set<String> moduleNameSet = null;
        if (StringUtil.isSet(exportModuleName)) {
            String[] moduleNameArray = exportModuleName.split(GROUP_NAME_DIVIDER);
            moduleNameSet = new HashSet<>(Arrays.asList(moduleNameArray));
        }
        return moduleNameSet;
    }

    /**
     * Same rules as createModuleNameSet, applied to module group (plugin) names.
     */
    private Set<String> createModuleGroupSet(String exportModuleGroupName) {
        Tracer.debug("createModuleGroupSet()...");
        Set<String> moduleGroupSet = null;
        if (StringUtil.isSet(exportModuleGroupName)) {
            String[] moduleGroupArray = exportModuleGroupName.split(GROUP_NAME_DIVIDER);
            moduleGroupSet = new HashSet<>(Arrays.asList(moduleGroupArray));
        }
        return moduleGroupSet;
    }

    /**
     * A null name list exports the whole registry. The download thread is joined, so this blocks
     * until it ends, and any failure in it is wrapped in an VelnonexException.
     */
    private void exportMetadata(Session session, File outputFile, List<String> exportNames) throws VelnonexException {
        Tracer.debug("exportMetadata");

        MetadataClient mc = new MetadataClient(session.getIBISClient(), session.getUser(), session.getClientUID(), session.getUsedAdditionalUserGroup());
        try {
            // The names are copied into a HashSet, so repeated names are sent once.
            MultipartDownloadThread dlt = mc.exportMetadata(outputFile, exportNames != null? new HashSet(exportNames): null);
            dlt.start();
            dlt.join();
            // The thread keeps its own failure instead of throwing across threads; it is rethrown
            // here so the catch below wraps it.
            if (dlt.exceptionOccured()) {
                throw dlt.getException();
            }
        } catch (Exception t) {
            throw new VelnonexException("", t);
        }
    }

    /**
     * Checks owner and type, splits the include, type and exclude lists, then fetches and parses
     * the owner's workflow list. Every included group must exist and every type must be known or
     * "all" before the filtered group names go to doExport. The type check runs only after the
     * server fetch.
     */
    private void exportWorkflowGroup(Session session, File outputFile, String owner, String groupNames, String type, String tagName, String excludes, boolean isIncludeHistory)
            throws VelnonexException, IOException {
        Tracer.debug("Owner: "+owner+" Type:"+type+" Include:"+groupNames+" Exclude:"+excludes+" Tag:"+tagName+" isIncludeHistory:"+isIncludeHistory);

        if (StringUtil.isNotSet(owner)) {
            throw new VelnonexException("2-NOK: Missing workflow owner.");
        }
        if (StringUtil.isNotSet(type)) {
            throw new VelnonexException("2-NOK: Missing workflow type.");
        }

        List<String> includeGroups = createIncludeGroupNameList(groupNames);
        List<String> workflowTypes = extractArgsList(type);
        List<String> excludeGroups = extractArgsList(excludes);
        ValidateUserOrGroupAccess validateUserOrGroupAccess = new ValidateUserOrGroupAccess(session, owner).invoke();
        boolean additionUserGroup = validateUserOrGroupAccess.isAdditionUserGroup();
        int workflowsVectorIndex = validateUserOrGroupAccess.getWorkflowsVectorIndex();
        Vector workflows = getWorkflowVector(session, owner, tagName, additionUserGroup);

        I_Workflows wfs = readWorkflowData(workflowsVectorIndex, workflows);

        Set<String> exportGroupNames = new HashSet<>();

        Set<String> exportWfTypes = new HashSet<>();

        if (!includeGroups.isEmpty()) {
            for(String wfgName : includeGroups) {
                // One missing included group fails the whole export before anything is downloaded.
                if (wfs.getWorkflowGroupsByName(wfgName).isEmpty()) {
                    throw new VelnonexException("2-NOK: Workflow group not found: "+wfgName);
                }
            }
        }

        if (!workflowTypes.isEmpty()) {
            for(String wfType: workflowTypes) {
                // "all" is matched ignoring case. The message quotes the whole option rather than
                // the bad entry, so "x,bad" reports "Illegal workflow type: x,bad".
                if (!StringUtil.isOneOf(wfType, I_Workflow.ALL_TYPES) && !wfType.equalsIgnoreCase("all")) {
                    throw new VelnonexException("2-NOK: Illegal workflow type: "+type);
                }
                exportWfTypes.add(wfType);
            }
        }

        // && binds tighter than ||, so a group is skipped if an include list exists and lacks it,
        // or if the exclude list names it. With include [A, B] and exclude [B], only A is kept.
        for (I_WorkflowGroup wfg : wfs.getWorkflowGroups()) {
            if (!includeGroups.isEmpty() && !includeGroups.contains(wfg.getName())
                    || excludeGroups.contains(wfg.getName())
                    ) {
                continue;
            }
            exportGroupNames.add(wfg.getName());
        }

        // Reached when every group was filtered out or the owner has none.
        if (exportGroupNames.isEmpty()) {
            throw new VelnonexException("2-NOK: No workflow group containing workflows for export found.");
        }

        doExport(session, outputFile, owner, exportWfTypes, tagName, exportGroupNames, isIncludeHistory);
    }

    private void doExport(Session session, File outputFile, String owner, Set<String> exportWfTypes, String tagName, Set<String> exportGroupNames, boolean isIncludeHistory) throws VelnonexException, FileNotFoundException {
        String wfExportType = "workflow_group_export";
        String linkedWFsandWFConnectorWFsTypeIdentifier = "@@@NO_LINKED_EXPORT";

        String exportTagIdentifier = "@@@NO_EXPORT_TAG";
        if ( StringUtil.isSet(tagName) &&
              !tagName.equals("HEAD")) {
              exportTagIdentifier = "@@@EXPORT_TAG_"+tagName;
        }

        String exportRepositoryReferencesIdentified = "@@@EXPORT_REPOSITORY";

        String[] exportWfTypesAsArray = exportWfTypes.toArray(new String[exportWfTypes.size()]);

        String serializedWfTypes = StringUtil.implode("@",exportWfTypesAsArray);
        String fileType = wfExportType+"@@@"+owner+"@@@"+serializedWfTypes
                                              +linkedWFsandWFConnectorWFsTypeIdentifier
                                              +exportTagIdentifier
                                              +exportRepositoryReferencesIdentified;
        // The history marker is the last segment, after the repository marker.
        if (isIncludeHistory) {
            fileType += "@@@EXPORT_VERSION_HISTORY";
        }


        String[] exportGroupNamesAsArray = exportGroupNames.toArray(new String[exportGroupNames.size()]);
        String serializedGroupNames = StringUtil.implode(INCLUDE_GROUPS_DIVIDER, exportGroupNamesAsArray);

        //Download the workflow group export
        session.getIBISClient().downloadFile(
                        session.getUser(), serializedGroupNames+"###"+session.getClientUID(), fileType, new FileOutputStream(outputFile));
    }

    /**
     * Parses one element of the list as workflow XML, so the list must have more elements than
     * workflowsVectorIndex.
     */
    private I_Workflows readWorkflowData(int workflowsVectorIndex, Vector workflows) throws VelnonexException {
        DefaultWorkflowsReader reader = new DefaultWorkflowsReader();
        StringReader workflowXMLStringReader = new StringReader((String)workflows.get(workflowsVectorIndex));

        return reader.read(workflowXMLStringReader);
    }

    /**
     * Same request key as getModuleVector; only the list type differs, "workflow_list" instead of
     * "module_list".
     */
    private Vector getWorkflowVector(Session session, String owner, String tagName, boolean additionUserGroup) throws VelnonexException {
        return session.getIBISClient().
                    getObjectListCompressed(
                            session.getUser(),
                            StringUtil.implode("@@@", Arrays.asList("head", "head", "head"))
                                    + "###" +session.getClientUID()
                                    + (additionUserGroup? "@@@SwitchUserGroup" + owner: ""),

                            StringUtil.isSet(tagName)?"workflow_list@TagName:" + tagName:"workflow_list");
    }

    /**
     * Returns an empty list instead of null for unset input, so callers can use isEmpty and
     * contains directly.
     */
    private List<String> extractArgsList(String args) {
        List<String> argsList = new ArrayList<>(0);

        if (StringUtil.isSet(args)) {
            argsList = StringUtil.explode(GROUP_NAME_DIVIDER, args, true);
        }
        return argsList;
    }

    private List<String> createIncludeGroupNameList(String groupName) {
        List<String> includeGroups = new ArrayList<>(0);
        if (StringUtil.isSet(groupName)) {
            if (groupName.contains(INCLUDE_GROUPS_DIVIDER)) {
                includeGroups = StringUtil.explode(INCLUDE_GROUPS_DIVIDER, groupName);
            } else {
                includeGroups = StringUtil.explode(GROUP_NAME_DIVIDER, groupName, true);
            }
        }
        return includeGroups;
    }

    /**
     * A missing path is thrown as IOException so execute reports its "2-NOK" message. After
     * waiting for the download thread, any exception it kept is rethrown unchanged, so a
     * VelnonexException or IOException from it reaches the matching catch in execute.
     */
    private void exportRepository(Session session, File outputFile, String path, String tagName) throws Exception, IOException, VelnonexException, InterruptedException {

        if (StringUtil.isNotSet(path)) {
            throw new IOException("2-NOK: Missing repository path.");
        }
        RepositoryClient client = new RepositoryClient(session.getIBISClient(),
                session.getUser(),
                session.getClientUID(),
                session.getUsedAdditionalUserGroup());
        List<String> paths = new ArrayList<String>(1);
        paths.add(path);
        MultipartDownloadThread dlThread = client.exportElement(outputFile, paths, tagName);
        dlThread.start();
        dlThread.join();
        Exception ex = dlThread.getException();
        if (ex != null) {
            throw ex;
        }
    }

    /**
     * Rejects an unset name or an existing directory; a path that does not exist yet passes, and
     * its parent directory is not checked.
     */
    private File checkFile(String outputFile) throws IOException {
        if (StringUtil.isNotSet(outputFile)) {
            throw new IOException("2-NOK: Missing output file name.");
        }
        File res = new File (outputFile);
        if (res.isDirectory()) {
            throw new IOException("2-NOK: Output file name denotes a directory.");
        }
        return res;
    }

    /**
     * Holds the result of one access check per export; until invoke runs, the getters return 0 and
     * false.
     */
    private class ValidateUserOrGroupAccess {
        private Session session;
        private String owner;
        private int workflowsVectorIndex;
        private boolean additionUserGroup;

        private ValidateUserOrGroupAccess(Session session, String owner) {
            this.session = session;
            this.owner = owner;
        }

        private int getWorkflowsVectorIndex() {
            return workflowsVectorIndex;
        }

        private boolean isAdditionUserGroup() {
            return additionUserGroup;
        }

        /**
         * Owner equal to the current user gives index 0. Otherwise the owner must be a group, and
         * the current user's own record decides the rest. Index 1 is used when the owner is the
         * user's primary group or one of their additional groups, and only the additional case
         * sets the flag. An "admin" primary group is rejected, and any other case gives index 2. A
         * user in group "dev" exporting "dev" gets index 1 with the flag false.
         */
        private ValidateUserOrGroupAccess invoke() throws VelnonexException {
            workflowsVectorIndex = 0; //User
            additionUserGroup = false;

            if (!session.getUser().equals(owner)) {
                String res;
                IBISUserEntity userEntity;

                res = session.getIBISClient().getObject(session.getUser(), owner, "getUserOrUserGroup");
                userEntity = new IBISUserEntity();
                userEntity.fromXMLString(res);
                if (!userEntity.isGroup()) {
                    throw new VelnonexException(
                            "2-NOK: Workflow group owner is not a user group of the current user.");
                }

                res = session.getIBISClient().getObject(session.getUser(), session.getUser(),
                        "getUserOrUserGroup");
                userEntity = new IBISUserEntity();
                userEntity.fromXMLString(res);

                // Assigned before the branch so the flag holds even when the owner is both the
                // primary group and an additional group.
                additionUserGroup = userEntity.getAdditionalUserGroups().contains(owner);
                if (owner.equals(userEntity.getUserGroup()) || additionUserGroup) {
                    workflowsVectorIndex = 1; //User Group
                    Tracer.debug("Workflow groups should be present in local user group.");
                } else if ("admin".equals(userEntity.getUserGroup())) {
                    throw new VelnonexException("2-NOK: Workflow group owner is not a user group of the current user.");
                } else {
                    workflowsVectorIndex = 2; //User Super
                    Tracer.debug("Workflow groups should be present in local user super group.");
                }
            } else {
                Tracer.debug("Workflow groups should be present in local user.");
            }
            return this;
        }
    }
}
