package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xsltext.Formatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes versions of modules under one of several keep or delete rules. Before versions are
 * removed from the main cache, they are copied to the attic, and versions still referenced by
 * technical workflows are kept.
 */
public class ModuleVersionDeleter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModuleVersionDeleter.class);
    private final IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
    private final ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade()
            .getModelDataFacade();

    private static final String KEEP_LATEST_VERISON_AMOUNT = "keepLatestVersionAmount";
    private static final String KEEP_ALL_TAGGED = "keepAllTagged";
    private static final String KEEP_YOUNGER_THAN_DATE = "keepYoungerThanDate";
    private static final String KEEP_YOUNGER_THAN_VERSION = "keepYoungerThanVersion";
    private static final String DELETE_GIVEN_VERSION = "deleteGivenVersion";

    private static final String FILE_TYPE_PART_WITH_VERISONS_DELETION_KEY = "versionDeletionKey";
    private static final String FILE_TYPE_PART_WITH_VERISONS_DELETION_VALUE = "versionDeletionValue";
    public static final String MODULE_DELETION_ERROR_MESSAGE = "No module version deleted";

    private final String suParentUserName;
    private final IBISUserEntity userEntity;
    private final boolean doAuditLogging;
    private final boolean sendEvents;
    private final ModelChangeContext context;
    private VersionHistory history;

    public ModuleVersionDeleter(final String suParentUserName, final IBISUserEntity userEntity,
                                final boolean doAuditLogging, final boolean sendEvents,
                                ModelChangeContext context) {
        LOGGER.debug("DeleteVersionsCallable:");
        this.suParentUserName = suParentUserName;
        this.userEntity = userEntity;
        this.doAuditLogging = doAuditLogging;
        this.sendEvents = sendEvents;
        this.context = context;
    }

    /**
     * Creates an instance of ModuleVersionDeleter.
     * @param versionHistory VersionHistory data
     */
    ModuleVersionDeleter(VersionHistory versionHistory){
        this.suParentUserName = null;
        this.userEntity = null;
        this.doAuditLogging = false;
        this.sendEvents = false;
        this.context = null;
        this.history = versionHistory;
    }

    public void deleteModuleVersions(final Set<ModuleName> modulesNamesForVersionDeletion,
                                     Map<String, String> versionDeletionParam) throws VelnonexException {
        LOGGER.debug("deleteModuleVersions (context={}, sendEvents={}, doAuditLogging={},versionDeletionKey={}, " +
                        "versionDeletionValue={})", context, sendEvents, doAuditLogging,
                versionDeletionParam.get(FILE_TYPE_PART_WITH_VERISONS_DELETION_KEY),
                versionDeletionParam.get(FILE_TYPE_PART_WITH_VERISONS_DELETION_VALUE));
        // Fails before anything is read or changed unless the caller holds the coordinated cluster
        // lock on the coordinator node.
        CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);

        try{
            boolean success = false;
            String user = userEntity.getUserName();
            LOGGER.debug("deleteModules: user={}", user);
            List<EventData> eventDataList = new ArrayList<>();

            // Delete the versions of each module
            for (ModuleName moduleNameObj : modulesNamesForVersionDeletion) {
                success |= deleteModuleVersionInternal(moduleNameObj, versionDeletionParam, eventDataList);
            }
            // Events from all modules are collected first and published only after every module
            // has been processed. The event time is set at publication.
            if(sendEvents) {
                // publish the collected events
                for(EventData eventData : eventDataList){
                    eventData.setEventTimeDateToCurrentDate();
                    ServerComponentRegistry.getInstance().getEventManager().publishEvent(context.getClientUID(), eventData);
                }
            }
            if (!success) {
                throw new VelnonexException(MODULE_DELETION_ERROR_MESSAGE);
            }

        } catch (Exception e) {
            LOGGER.error("Exception in deleteModuleVersions --> ", e);
            // Every failure reaches the caller wrapped with an empty message and the original
            // exception as the cause, including the one thrown just above.
            throw new VelnonexException("", e);
        }
    }

    /**
     * deleteModuleVersionInternal
     *
     * @param parentModuleName moduleNames for deletion to which the module versions belong
     * @param versionDeletionParam the provided version deletion params
     * @param eventDataList        the list were new EventData entries are added to
     * @return true if versions were deleted, otherwise false
     * @throws VelnonexException
     */
    private boolean deleteModuleVersionInternal(ModuleName parentModuleName,
                                                Map<String, String> versionDeletionParam,
                                                List<EventData> eventDataList) throws VelnonexException {
        LOGGER.debug("deleteModuleVersionInternal: delete versions for the module {}", parentModuleName.getName());
        List<Version> versionsTobeDeleted;
        String versionDeletionKey = versionDeletionParam.get(FILE_TYPE_PART_WITH_VERISONS_DELETION_KEY);
        String versionDeletionValue =  versionDeletionParam.get(FILE_TYPE_PART_WITH_VERISONS_DELETION_VALUE);
        // The history field is reloaded for every module, and the generation helpers below read
        // it, so it must be set before generateVersionsTobeDeleted runs.
        history = modelDataFacade.getModuleVersionHistory(parentModuleName, false);

        if (history != null && history.getLastVersion() != null) {
            String user = modelDataFacade.getModuleData(parentModuleName).getUser();
            // Falls back to the login user when the module has no user. The active tag is looked
            // up for that name.
            String userOrUserGroupName = (user != null) ? user : context.getLoginUser();
            String activeTagName = modelDataFacade.getActiveTag(userOrUserGroupName);

            versionsTobeDeleted = generateVersionsTobeDeleted(versionDeletionKey, versionDeletionValue, activeTagName);
            // The list is sorted so its first and last entries bound the range written to the
            // audit log in postDeletionActivity.
            Collections.sort(versionsTobeDeleted);
            if (!versionsTobeDeleted.isEmpty()) {
                // remove versions from versionsTobeDeleted if they are referenced by workflows
                removeVersionsUsedByWorkflows(versionsTobeDeleted, parentModuleName);
                // Every candidate is referenced by a workflow, so nothing is deleted for this
                // module.
                if (versionsTobeDeleted.isEmpty()) {
                    return false;
                }

                // Copy moduleVersion History to Attic
                copyModuleVersionDataToAtticCaches(parentModuleName, versionsTobeDeleted);

                for (Version version : versionsTobeDeleted) {
                    ModuleVersionData versionData = modelDataFacade.getModuleVersionData(parentModuleName, version.getVersion(), false);
                    GlobalModuleData verionModuleData = versionData.getModuleData();

                    // Returns false before the history is saved or any events are collected.
                    if(verionModuleData == null){
                        LOGGER.warn("module version not found in workflowEngine");
                        return false;
                    }

                    IBISPropertyHandler propsVersionData = modelDataFacade.getModulePropertiesForVersion(parentModuleName,version.getVersion(), false);
                    if(propsVersionData != null){
                        modelDataFacade.removeModulePropertiesForVersion(parentModuleName, version.getVersion());
                    }

                    modelDataFacade.removeModuleDataForVersion(parentModuleName, version);
                    // Changes only the in-memory history; it is persisted once after the loop.
                    history.removeVersion(version);
                }
                // persist the new history
                modelDataFacade.setModuleVersionHistory(parentModuleName, history);
                LOGGER.debug("Version history into main cache- {}", history);
                // Audit logging and events happen only when at least one version was deleted.
                postDeletionActivity(parentModuleName, eventDataList, versionsTobeDeleted);
                return true;
            }
        } else{
            LOGGER.debug("deleteModuleVersions: versionHistory doesnot exist, internal error");
        }
        return false;
    }

    /**
     * Performs some activities after deletion of the module versions
     * @param parentModuleName    module name
     * @param eventDataList       list of event data
     * @param versionsTobeDeleted list of deleted versions
     */
    private void postDeletionActivity(ModuleName parentModuleName,
                                      List<EventData> eventDataList, List<Version> versionsTobeDeleted) {
        if (doAuditLogging) {
            // Ex: [2-5] means versions 2 to 5
            String versionsInAuditLog =  "[" + versionsTobeDeleted.get(0).getVersion() + "-" +
                    versionsTobeDeleted.get(versionsTobeDeleted.size() - 1).getVersion() + "]";
            workflowEngine.writeAuditLogEntry("AuditLogDeleteModuleVersion",
                    parentModuleName.getName() + versionsInAuditLog,
                    context.getLoginUser(),
                    suParentUserName,
                    userEntity.getUserName(),
                    true, null);
        }
        if (sendEvents) {
            eventDataList.add(new EventData("ModuleEvent",
                    "ObjectModification",
                    parentModuleName.getName(),
                    "-1",
                    userEntity.getUserName(),
                    null,
                    context.getClientUID()));
        }
    }

    /**
     * Generates list of version for deletion
     * @param versionDeletionKey the version deletion key
     * @param versionDeletionValue the version deletion valie
     * @param activeTagName the active tag name
     * @return version list for deletion
     * @throws VelnonexException VelnonexException
     */
    private List<Version> generateVersionsTobeDeleted(String versionDeletionKey,
                                                      String versionDeletionValue,
                                                      String activeTagName) throws VelnonexException {
        List<Version> versionsTobeDeleted = new ArrayList<>();
        // A key that matches none of the options leaves the list empty, so the module counts as
        // not deleted.
        if (versionDeletionKey.equalsIgnoreCase(KEEP_LATEST_VERISON_AMOUNT)) {
            LOGGER.debug("deleteModuleVersions: inside KEEP_LATEST_VERISON_AMOUNT");
            // A value that is not numeric throws NumberFormatException, which deleteModuleVersions
            // wraps in an VelnonexException.
            long keepLatestVersions = Long.parseLong(versionDeletionValue);
            // A zero or negative amount deletes nothing. The amount is compared against the last
            // version number, not against the size of the list.
            if (keepLatestVersions > 0 &&
                    Long.parseLong(history.getLastVersion()) >= keepLatestVersions) {
                extarctVersionsForVersionAmount(versionsTobeDeleted, activeTagName, keepLatestVersions);
            }
        } else if (versionDeletionKey.equalsIgnoreCase(KEEP_YOUNGER_THAN_DATE)) {
            LOGGER.debug("deleteModuleVersions: inside KEEP_YOUNGER_THAN_DATE");
            for (Version version : history.getVersions()) {
                extarctVersionsForVersionDate(versionDeletionValue, versionsTobeDeleted, activeTagName, version);
            }
        } else if (versionDeletionKey.equalsIgnoreCase(KEEP_ALL_TAGGED)) {
            LOGGER.debug("deleteModuleVersions: inside KEEP_ALL_TAGGED");
            extarctVersionsForVersionTags(versionsTobeDeleted);
        } else if(versionDeletionKey.equalsIgnoreCase(KEEP_YOUNGER_THAN_VERSION)) {
            LOGGER.debug("deleteModuleVersions: inside KEEP_YOUNGER_THAN_VERSION");
            long keepYoungerThanVersion = Long.parseLong(versionDeletionValue);
            if (keepYoungerThanVersion > 0 &&
                    Long.parseLong(history.getLastVersion()) >= keepYoungerThanVersion) {
                extarctVersionsForYoungerThanVersion(versionsTobeDeleted, activeTagName, keepYoungerThanVersion);
            }
        } else if(versionDeletionKey.equalsIgnoreCase(DELETE_GIVEN_VERSION)) {
            LOGGER.debug("deleteModuleVersions: inside DELETE_GIVEN_VERSION");
            Version versionToDelete = validateAndUpdateVersionToBeDeleted(versionDeletionValue, activeTagName);
            versionsTobeDeleted.add(versionToDelete);
        }
        return versionsTobeDeleted;
    }

    /**
     * Validates whether the given version can be deleted and provide the deletable version.
     * @param versionDeletionValue the version deletion value
     * @param activeTagName        the active tag name
     * @return a deletable version.
     */
    protected Version validateAndUpdateVersionToBeDeleted(String versionDeletionValue, String activeTagName)
            throws VelnonexException {
        List<Version> versions = history.getVersions();
        String lastVersion = history.getLastVersion();
        // The first entry of the history is treated as the first version.
        String firstVersion = history.getVersions().get(0).getVersion();

        Version version = getSelectedModuleVersion(versionDeletionValue, versions);
        validateIsVersionCanBeDeleted(versionDeletionValue, firstVersion, lastVersion, activeTagName, version);

        return version;
    }

    /**
     * Provides selected module version data, If it exist else throws an error.
     * @param versionDeletionValue selected module version
     * @param versions             list of module version data
     * @return selected module version if exist.
     * @throws VelnonexException if selected version is not found in the module version history.
     */
    private Version getSelectedModuleVersion(String versionDeletionValue,
                                             List<Version> versions) throws VelnonexException {
        Optional<Version> versionToDelete = versions
                .stream()
                .filter(version -> version.getVersion().equals(versionDeletionValue))
                .findFirst();

        if(versionToDelete.isEmpty()){
            throw new VelnonexException("Version not found in the module.");
        }

        return versionToDelete.get();
    }

    /**
     * Validates whether the module version cal be deleted.
     * @param versionDeletionValue  selected version number
     * @param firstVersion          module first version number
     * @param lastVersion           module last version number
     * @param activeTagName         active tag name
     * @param version               version data
     * @throws VelnonexException if module it is first version, latest version and active tag versions.
     */
    private void validateIsVersionCanBeDeleted(String versionDeletionValue,
                                               String firstVersion,
                                               String lastVersion,
                                               String activeTagName,
                                               Version version) throws VelnonexException {

        // A single given version is refused if it is the first, the latest or carries the active
        // tag.
        if (version.getVersion().equals(firstVersion)
                || version.getVersion().equals(lastVersion)
                || version.getTags().contains(activeTagName)) {
            throw new VelnonexException("Module version " + versionDeletionValue + " cannot be " + "deleted, as it is the first, latest, or an active tagged version.");
        }
    }

    /**
     * Extract the module version older than given version number
     * @param versionsTobeDeleted  module version list for deletion
     * @param activeTagName        active tag name
     * @param keepYoungerThanVersion selected version number
     */
    private void extarctVersionsForYoungerThanVersion(List<Version> versionsTobeDeleted,
                                                      String activeTagName,
                                                      long keepYoungerThanVersion){

        for(Version version : history.getVersions()){
            long versionNumber = Long.parseLong(version.getVersion());
            // Stops at the first version number at or above the threshold, which relies on the
            // history listing versions in ascending order. With versions 1 to 6 and a value of 4,
            // versions 1, 2 and 3 become candidates.
            if(versionNumber >= keepYoungerThanVersion){
                break;
            }

            if(!version.getTags().contains(activeTagName)){
                versionsTobeDeleted.add(version);
            }
        }
    }

    /**
     * Extract the module version that don't have tags
     * @param versionsTobeDeleted  module version list for deletion
     */
    private void extarctVersionsForVersionTags(List<Version> versionsTobeDeleted) {
        String lastVersion = history.getLastVersion();
        for (Version version : history.getVersions()) {
            // Only untagged versions are candidates, and the last version is always kept. The
            // active tag needs no check here because tagged versions are never selected.
            if (version.getTags().isEmpty() && !version.getVersion().equalsIgnoreCase(lastVersion)) {
                versionsTobeDeleted.add(version);
            }
        }
    }

    /**
     * Extract the module version older than given date
     * @param versionDeletionValue selected module date
     * @param versionsTobeDeleted  module version list for deletion
     * @param activeTagName        active tag name
     * @param version              module version data
     */
    private void extarctVersionsForVersionDate( String versionDeletionValue,
                                                List<Version> versionsTobeDeleted,
                                                String activeTagName,
                                                Version version) throws VelnonexException {
        String lastVersion = history.getLastVersion();
        String dateString = version.getCheckInDateTime();
        // The check-in date is read as "dd.MM.yyyy HH:mm:ss" and turned into milliseconds since
        // 1970, so the deletion value must be given in epoch milliseconds too. The comparison is
        // inclusive, so a version checked in exactly at that instant is deleted.
        String createdVersionOnDate = Formatter.getMilliSecondsSince1970(dateString, "dd.MM.yyyy HH:mm:ss");
        long createdVersionOnDateLong = Long.parseLong(createdVersionOnDate);
        long keepCreatedDateAfterLong = Long.parseLong(versionDeletionValue);
        //exclude last version if the date keep after that
        if (createdVersionOnDateLong <= keepCreatedDateAfterLong &&
                !version.getVersion().equalsIgnoreCase(lastVersion) &&
                !version.getTags().contains(activeTagName)) {
            versionsTobeDeleted.add(version);
        }
    }

    /**
     * Extract the module version list except the provided keep latest version amount
     * @param versionsTobeDeleted  module version list for deletion
     * @param activeTagName        active tag name
     * @param keepLatestVersions  selected latest version number
     */
    private void extarctVersionsForVersionAmount(List<Version> versionsTobeDeleted, String activeTagName, long keepLatestVersions) {
        List<Version> versions = history.getVersions();
        int versionCount = 1;
        // Walks from the newest entry backwards and counts positions, so with five versions and
        // keep 2 the last two entries stay and the first three are candidates. An entry carrying
        // the active tag is kept but still uses up a count.
        for (int i = versions.size() - 1; i >= 0; i--) {
            if (versionCount > keepLatestVersions) {
                Version version = versions.get(i);
                if (!version.getTags().contains(activeTagName)) {
                    versionsTobeDeleted.add(version);
                }
            }
            versionCount++;
        }
    }

    /**
     * Removes the version that are reference by Workflows.
     * @param versionsTobeDeleted  list of version for deletion.
     * @param parentModuleName     module name
     */
    private void removeVersionsUsedByWorkflows(List<Version> versionsTobeDeleted, ModuleName parentModuleName){
        // Get List of WorkflowData whose module version used in delete module
        List<WorkflowData> otherWorkflowsWhereModuleUsed = new ArrayList<>(workflowEngine.getAllTechnicalWorkflowsForModule(parentModuleName.getName()));

        for (WorkflowData wf : otherWorkflowsWhereModuleUsed) {
            ArrayList<WorkflowModuleData> modules = new ArrayList<>(wf.getModuleList());
            for (WorkflowModuleData wfModuledata : modules) {
                if (parentModuleName.getName().equalsIgnoreCase(wfModuledata.getModuleNameObject().getName())) {
                    // Remove the entry from list of version for deletion that are being used in other workflow
                    versionsTobeDeleted.removeIf(version -> version.getVersion().equalsIgnoreCase(wfModuledata.getVersion()));
                }
            }
        }
    }

    /**
     * Copy the module history and property into cache
     * @param moduleName           module name
     * @param versionsTobeDeleted  module version list for deletion
     */
    private void copyModuleVersionDataToAtticCaches(ModuleName moduleName, List<Version> versionsTobeDeleted) {
        // A failure while copying to the attic is only logged, so the deletion still goes ahead.
        try {
            // Copy moduleVersion History to Attic
            VersionHistory versionHistory = modelDataFacade.getModuleVersionHistory(moduleName, true);
            if (versionHistory != null) {
                copyVersionHistoryToAtticCache(versionsTobeDeleted, moduleName);

                for (Version version : versionsTobeDeleted) {
                    String versionAsString = version.getVersion();
                    //get Properties from mainCache
                    IBISPropertyHandler propsVersionData = modelDataFacade.getModulePropertiesForVersion(moduleName, versionAsString, false);
                    if (propsVersionData != null) {
                        //set to atticCache
                        modelDataFacade.setAtticModulePropertiesForVersion(moduleName, propsVersionData, versionAsString);
                    }

                    // Copy ModuleVersionData to Attic
                    ModuleVersionData versionData = modelDataFacade.getModuleVersionData(moduleName, versionAsString, false);
                    if (versionData != null) {
                        modelDataFacade.setAtticModuleDataForVersion(versionData);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error("deleteModuleInternal: error getting versions", ex);
        }
    }

    /**
     * Copy the module history into cache
     * @param versionsTobeDeleted  module version list for deletion
     * @param moduleName module name
     */
    private void copyVersionHistoryToAtticCache(List<Version> versionsTobeDeleted, ModuleName moduleName) {
        VersionHistory atticVersionHistoryFromCache = modelDataFacade.getAtticModuleVersionHistory(moduleName);
        VersionHistory atticVersionHistoryTobeStored;

        // On the first deletion the attic starts from a copy of the full history, and every
        // version not being deleted is stripped out. After that, the new deletions are added to
        // the existing attic history.
        if (atticVersionHistoryFromCache == null) {
            // Scenario: if this is first version deletion
            atticVersionHistoryTobeStored = modelDataFacade.getModuleVersionHistory(moduleName, true).createCopy();
            List<Version> versions = history.getVersions();
            for (Version version : versions) {
                // Relies on Version.equals to recognise the versions being deleted.
                if (!versionsTobeDeleted.contains(version)) {
                    // removing the version History that not listed for deletion
                    atticVersionHistoryTobeStored.removeVersion(version);
                }
            }
        } else {
            // Scenario: when any version deletion executed when there were already deleted versions
            atticVersionHistoryTobeStored = atticVersionHistoryFromCache.createCopy();
            for (Version version : versionsTobeDeleted) {
                atticVersionHistoryTobeStored.addVersion(version);
            }
        }
        // Keeps the attic history ordered after versions were added, then sets its last version to
        // the greatest one present.
        Collections.sort(atticVersionHistoryTobeStored.getVersions());
        Optional<Version> lastVersion = atticVersionHistoryTobeStored.getVersions().stream().max(Comparator.comparingInt(v -> Integer.parseInt(v.getVersion())));
        lastVersion.ifPresent(version -> atticVersionHistoryTobeStored.setLastVersion(version.getVersion()));
        LOGGER.debug("Version history into attic cache- {} Last version+{}", atticVersionHistoryTobeStored, atticVersionHistoryTobeStored.getLastVersion());
        modelDataFacade.setAtticModuleVersionHistory(moduleName, atticVersionHistoryTobeStored);
    }
}
