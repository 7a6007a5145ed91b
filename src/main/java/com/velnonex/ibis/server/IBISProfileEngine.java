/*
 * Manages the server's profiles: process profiles always live in a configuration data facade,
 * while user profiles live either in that facade or, when the node configuration selects keycloak,
 * in an external identity provider backed by a local profile_idp.xml file. The mode is fixed in
 * the constructor and every user-profile method branches on it. Bulk imports parse profile XML
 * with the inherited readProfiles, snapshot the old profile names, apply the new profiles and then
 * diff old against new to publish creation, deletion and modification events. Helpers check role
 * existence, guard profile deletion against assigned users, detect changed import profiles and
 * decide versioning rights.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.user.UserRoleIdentityProvider;
import com.velnonex.ibis.server.user.keycloak.KeycloakProviderFactory;
import com.velnonex.ibis.utils.AbstractProfileEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.dom4j.Document;

/**
 * Special IBISProfileEngine for the IBISServer environment: it requires the
 * correct configuration by using the default data facade and connects the
 * specific profiles with the modification events of these elements
 */
public class IBISProfileEngine extends AbstractProfileEngine {

  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISProfileEngine.class);

  /**
   * Backing store for process profiles in both modes and for user profiles only when no external
   * identity provider is configured.
   */
  private final ConfigurationDataFacade dataFacade;

  /**
   * Used when the registry has no runtime or the node property "IdentityProvider" is absent; any
   * value other than "keycloak" (in any case) also ends in the facade branch.
   */
  private static final String DEFAULT_IDP = "velnonex";

  private static final String KEYCLOAK = "keycloak";

  /**
   * Set once in the constructor; each user-profile method below checks it to pick the identity
   * provider or the data facade.
   */
  private final boolean isExternalIdentityProvider;

  /**
   * Null in facade mode, so it may only be dereferenced behind an isExternalIdentityProvider
   * check.
   */
  private final UserRoleIdentityProvider identityProvider;

  private static final String USER_ROLE = "userRole";

  private static final String PROCESS_ROLE = "processRole";

  public IBISProfileEngine(ConfigurationDataFacade dataFacade) {
    // Without a runtime the node configuration is not read at all and the default provider
    // applies.
    String identityProviderType = ServerComponentRegistry.getInstance().getRuntime() == null ? DEFAULT_IDP
        : ServerComponentRegistry.getInstance().getRuntime().getNodeConfiguration().getProperties().getProperty("IdentityProvider",
            DEFAULT_IDP);
    if (identityProviderType.equalsIgnoreCase(KEYCLOAK)) {
      isExternalIdentityProvider = true;
      identityProvider = KeycloakProviderFactory.createForDefaultConfiguration().createKeycloakIdentityProvider();
      // Registers every profile found in profile_idp.xml with the identity provider; this needs
      // identityProvider and the flag assigned first, because getUserProfiles and setUserProfile
      // read both, while the external branches they take do not touch dataFacade, which is only
      // assigned afterwards.
      getUserProfiles().stream().forEach(profile -> setUserProfile(profile));
    }
    else {
      isExternalIdentityProvider = false;
      identityProvider = null;
    }
    this.dataFacade = dataFacade;
  }

  public static IBISProfileEngine createFromDefaultDataFacade() {
    return new IBISProfileEngine(ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade());
  }

  /**
   * The process-profile accessors below delegate straight to the facade, whichever identity
   * provider is active.
   */
  @Override
  public Set<String> getProcessProfileNames() {
    return dataFacade.getProcessProfileNames();
  }

  @Override
  protected Collection<Profile> getProcessProfiles() {
    return dataFacade.getProcessProfiles();
  }

  @Override
  protected Profile getProcessProfile(String profileName) {
    return dataFacade.getProcessProfile(profileName);
  }

  @Override
  protected void setProcessProfile(Profile profile) {
    dataFacade.setProcessProfile(profile);
  }

  @Override
  public void removeProcessRight(String profileName) {
    dataFacade.removeProcessRight(profileName);
  }

  @Override
  protected void clearProcessProfiles() {
    dataFacade.clearProcessProfiles();
  }

  @Override
  protected Collection<Profile> getUserProfiles() {
    // In external mode the profiles themselves come from the local XML file, not from the
    // provider.
    if (isExternalIdentityProvider) {
      Set<String> roles = identityProvider.getProfileNames();
      return getUserProfilesForIdp(roles);
    }
    else {
      return dataFacade.getUserProfiles();
    }
  }

  private Collection<Profile> getUserProfilesForIdp(Set<String> roles) {
    // When profile_idp.xml is missing or not a regular file it is seeded by copying
    // profile_template.xml; the file is then parsed on every call, so each lookup through
    // getProfile rereads it from disk.
    File idpProfile = new File(IBISController.getIBISConfDirectory() + File.separator + "profile_idp.xml");
    if (!idpProfile.exists() || !idpProfile.isFile()) {
      FileUtil.copyFile(new File(IBISController.getIBISConfDirectory() + File.separator + "profile_template.xml"), idpProfile);
    }
    return readProfiles(XmlUtil.getDocument(new File(IBISController.getIBISConfDirectory() + File.separator + "profile_idp.xml")));
  }

  @Override
  public Set<String> getUserProfileNames() {
    if (isExternalIdentityProvider) {
      // Names come from the provider while profile contents come from the local file, so a name
      // listed here can have no matching profile.
      return identityProvider.getProfileNames();
    }
    else {
      return dataFacade.getUserProfileNames();
    }
  }

  @Override
  protected Profile getUserProfile(String profileName) {
    if (isExternalIdentityProvider) {
      return getProfile(profileName);
    }
    else {
      return dataFacade.getUserProfile(profileName);
    }
  }

  /**
   * Linear search by exact, case-sensitive name over the freshly read file; returns null when
   * nothing matches.
   */
  private Profile getProfile(String profileName) {
    Optional<Profile> checkProfile = getUserProfiles().stream().filter(profile -> profile.getName().equals(profileName)).findFirst();
    if (checkProfile.isPresent()) {
      return checkProfile.get();
    }
    return null;
  }

  @Override
  protected void setUserProfile(Profile profile) {
    if (isExternalIdentityProvider) {
      // A failure updating the local file is only logged, and the name is still registered with
      // the provider below.
      try {
        updateProfileForExternalIdp(profile, true);
      }
      catch (VelnonexException e) {
        Tracer.error("Error while updating the profiles" + e.getMessage());
      }
      identityProvider.setUserProfile(profile.getName());
    }
    else {
      dataFacade.setUserProfile(profile);
    }
  }

  @Override
  public void removeUserProfile(String profileName) {
    if (isExternalIdentityProvider) {
      try {
        // Looks the profile up in the local file first; if it is absent or the update fails, the
        // provider removal still runs.
        Profile profile = getUserProfile(profileName);
        if (null != profile) {
          updateProfileForExternalIdp(profile, false);
        }
      }
      catch (VelnonexException e) {
        Tracer.error("Error while updating the profiles" + e.getMessage());
      }
      identityProvider.removeUserProfile(profileName);
    }
    else {
      dataFacade.removeUserProfile(profileName);
    }
  }

  @Override
  protected void clearUserProfiles() {
    // In external mode nothing is cleared, so provider and file contents survive.
    if (!isExternalIdentityProvider) {
      dataFacade.clearUserProfiles();
    }
  }

  public void writeProfiles() throws VelnonexException {
    // Only the facade is serialized; in external mode this does nothing.
    if (!isExternalIdentityProvider) {
      dataFacade.serializeProfiles();
    }
  }

  /**
   * Returns true only when a non-empty role had no process profile and one was just added; a
   * failed write still returns true because the new profile stays in memory.
   */
  public boolean initializeNewProcessRole(String processRole) {
    Tracer.debug("initializeNewProcessRole (processRole=" + processRole + ")");
    if ((processRole != null) && (!processRole.equals(""))) {
      // generate a new Profile if it is necessary
      if (!existsProcessProfile(processRole)) {
        addProcessRight(processRole, "");
        //now we have to store the new profiles in the XML file
        try {
          writeProfiles();
        }
        catch (Exception ex) {
          //The changes are loaded into memory
          //so it does not matter if there are any problems writing
          //the profiles to disk
          Tracer.error("Exception ignored during profile update", ex);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false for a null or empty role, or when the role is listed among the System
   * Administrator's use rights; returns true when the role has no user profile or is missing from
   * that set. Example: an existing role "Editor" that the administrator's rights do not contain
   * gives true.
   */
  public boolean checkUserRoles(String userRole) {
    if ((userRole != null) && (!userRole.equals(""))) {
      if (!existsUserProfile(userRole)) {
        try {
          writeProfiles();
        }
        catch (Exception ex) {
          //The changes are loaded into memory
          //so it does not matter if there are any problems writing
          //the profiles to disk
          Tracer.error("Exception ignored during profile update", ex);
        }
        return true;
      }

      Set<String> unmodifiableRightsSet = getUseRights("System Administrator");
      if (!unmodifiableRightsSet.contains(userRole)) {
        return true;
      }
    }
    return false;
  }

  public void updateUseRightsProfilesInServer(InputStream inXMLProfiles, ClientUID clientUID) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateProfileInServerForOneProfile(...)");
    }
    Document readDocument = XmlUtil.getDocument(inXMLProfiles);
    List<Profile> readProfiles = readProfiles(readDocument);

    // Process profiles and user profiles without any use rights are skipped entirely.
    for (Profile profile : readProfiles) {
      if (profile.isProcessProfile()) {
        continue;
      }
      String profileName = profile.getName();
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Found profile = " + profileName);
      }
      if (!profile.getUseRights().isEmpty()) {
        // Existence must be read before setUserProfile, since afterwards the profile always exists
        // and every change would be reported as a modification.
        boolean existingProfileUpdated = existsUserProfile(profileName);
        setUserProfile(profile);
        if (existingProfileUpdated) {
          ServerComponentRegistry.getInstance().getEventManager().publishEvent(clientUID,
              new EventData("UserEvent", "ObjectModification", profileName, "-1", "", USER_ROLE, clientUID));
        }
        else {
          ServerComponentRegistry.getInstance().getEventManager().publishEvent(clientUID,
              new EventData("UserEvent", "ObjectCreation", profileName, "-1", "", USER_ROLE, clientUID));
        }
      }
    }
  }

  public void setProfilesFromInputStream(InputStream profilesXmlInputStream, boolean publishEvents) throws VelnonexException {
    // Imports without the unused-profile check and with no object type for the event client id.
    this.setProfilesFromInputStream(profilesXmlInputStream, publishEvents, false, null);
  }

  public void setProfilesFromInputStream(InputStream profilesXmlInputStream, boolean publishEvents, boolean isErrorCheck, String objectType)
      throws VelnonexException {
    Tracer.debug("readProfiles(isServerCall=" + publishEvents + ", isErrorCheck=" + isErrorCheck + ", objectType=" + objectType + ")");

    List<Profile> newProfiles = readProfiles(XmlUtil.getDocument(profilesXmlInputStream));

    // Copies the current names so later changes to the profile store do not alter this baseline,
    // which the event diff below compares against.
    Set<String> oldUserProfileNames = new HashSet<>(getUserProfileNames());

    if (isErrorCheck) {
      // Any user profile absent from the import is checked against assigned users; the exception
      // aborts the import before any profile is touched.
      List<Profile> aboutToBeDeletedProfiles = getUserProfilesNotInGivenList(newProfiles);

      ensureThatGivenUserProfilesAreNotUsed(aboutToBeDeletedProfiles);

      if (isExternalIdentityProvider) {
        // In external mode the setUserProfile loop below only adds or updates, so dropped profiles
        // are removed here explicitly.
        for (Profile profile : aboutToBeDeletedProfiles) {
          removeUserProfile(profile.getName());
        }
      }
    }

    // Process profiles are snapshotted only in facade mode, the only mode that publishes
    // process-profile events.
    Map<String, Profile> oldProcessProfilesMap = new HashMap<String, Profile>();
    if (!isExternalIdentityProvider) {
      for (Profile processProfile : getProcessProfiles()) {
        oldProcessProfilesMap.put(processProfile.getName(), processProfile);
      }
    }

    if (!isExternalIdentityProvider) {
      // In facade mode the inherited setProfiles takes the whole list, process and user profiles
      // alike.
      setProfiles(newProfiles);
    }
    else {
      for (Profile profile : newProfiles) {
        setUserProfile(profile);
      }
    }

    if (publishEvents) {
      //call of the event handlers
      ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(objectType);
      // User-profile events are published in both modes; process-profile events follow only in
      // facade mode.
      publishEventsForChangedUserProfiles(clientUID, oldUserProfileNames);
      if (!isExternalIdentityProvider) {
        handleChangedProcessProfiles(clientUID, oldProcessProfilesMap);
      }
    }
  }

  /**
   * Throws on the first user whose role matches a doomed profile name ignoring case. Example:
   * deleting "Editor" while some user has role "editor" throws with both the profile name and that
   * user's name.
   */
  private static void ensureThatGivenUserProfilesAreNotUsed(List<Profile> aboutToBeDeletedProfiles) throws VelnonexException {
    if (aboutToBeDeletedProfiles.isEmpty()) {
      return;
    }

    Collection<IBISUserEntity> usersList = IBISUserEngine.getInstance().getUsersList();
    for (Profile aboutToBeDeletedProfile : aboutToBeDeletedProfiles) {
      for (IBISUserEntity userEntity : usersList) {
        if (userEntity.getRole().equalsIgnoreCase(aboutToBeDeletedProfile.getName())) {
          throw new VelnonexException("NoUserRoleDeleteUserExists", aboutToBeDeletedProfile.getName(), userEntity.getUserName());
        }
      }
    }
  }

  /**
   * Returns existing user profiles whose names do not occur among the user profiles of the new
   * list; names without a readable profile are left out.
   */
  private List<Profile> getUserProfilesNotInGivenList(List<Profile> newProfiles) {
    List<Profile> missingProfiles = new ArrayList<>();

    //Get only the UserProfiles, includes SystemUserProfiles
    Set<String> newUserProfileNames = new HashSet<>();
    for (Profile newProfile : newProfiles) {
      if (newProfile.isUserProfile()) {
        newUserProfileNames.add(newProfile.getName());
      }
    }

    //Get all User Profiles that are Missing
    for (String existingProfileName : getUserProfileNames()) {
      // The null check matters in external mode, where a provider name can lack an entry in
      // profile_idp.xml.
      if (!newUserProfileNames.contains(existingProfileName) && (null != getUserProfile(existingProfileName))) {
        missingProfiles.add(getUserProfile(existingProfileName));
      }
    }

    return missingProfiles;
  }

  /**
   * Deletions are snapshot names that no longer exist, creations are current names not in the
   * snapshot, and modifications are names in both whose old and current profiles are not equal.
   */
  private void handleChangedProcessProfiles(ClientUID clientUID, Map<String, Profile> oldProcessProfilesMap) {
    for (String oldProcessProfileName : oldProcessProfilesMap.keySet()) {
      if (!existsProcessProfile(oldProcessProfileName)) {
        //deleted process profile
        ServerComponentRegistry.getInstance().getEventManager().publishEvent(new EventData("UserEvent",
            "ObjectDeletion", oldProcessProfileName, "-1", "", PROCESS_ROLE, clientUID));
      }
    }

    for (String processProfileName : getProcessProfileNames()) {
      if (!oldProcessProfilesMap.containsKey(processProfileName)) {
        //new process profile
        ServerComponentRegistry.getInstance().getEventManager().publishEvent(new EventData("UserEvent",
            "ObjectCreation", processProfileName, "-1", "", PROCESS_ROLE, clientUID));
      }
      else {
        Profile oldProcessProfile = oldProcessProfilesMap.get(processProfileName);
        if (!oldProcessProfile.equals(getProcessProfile(processProfileName))) {
          //changed process profile
          ServerComponentRegistry.getInstance().getEventManager().publishEvent(new EventData("UserEvent",
              "ObjectModification", processProfileName, "-1", "", PROCESS_ROLE, clientUID));
        }
      }
    }
  }

  /**
   * Only creations and deletions are reported for user profiles; changed contents of a surviving
   * profile publish no event here.
   */
  private void publishEventsForChangedUserProfiles(ClientUID clientUID, Set<String> oldUserProfileNames) {
    for (String oldUserProfileName : oldUserProfileNames) {
      if (!existsUserProfile(oldUserProfileName)) {
        //deleted user profile
        ServerComponentRegistry.getInstance().getEventManager().publishEvent(new EventData("UserEvent",
            "ObjectDeletion", oldUserProfileName, "-1", "", USER_ROLE, clientUID));
      }
    }
    for (String useRightsProfileName : getUserProfileNames()) {
      if (!oldUserProfileNames.contains(useRightsProfileName)) {
        //new user profile
        ServerComponentRegistry.getInstance().getEventManager().publishEvent(new EventData("UserEvent",
            "ObjectCreation", useRightsProfileName, "-1", "", USER_ROLE, clientUID));
      }
    }
  }

  /**
   * Walks the document in order and decides on the first profile not named "System Administrator"
   * (ignoring case): null if its use rights equal the stored ones, otherwise its name. Later
   * profiles are not examined, so with A then B, an unchanged A yields null whatever B contains.
   */
  public String getFirstNonSystemProfileNameIfChanged(InputStream inXMLProfiles) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkProfileForUserImportOK(...)");
    }
    Document readDocument = XmlUtil.getDocument(inXMLProfiles);
    List<Profile> readProfiles = readProfiles(readDocument);

    for (Profile readProfile : readProfiles) {
      String profileName = readProfile.getName();
      if (!profileName.equalsIgnoreCase("System Administrator")) {
        //we allow to change the system-admin profile
        Set<String> existingUseRights = getUseRights(profileName);
        Set<String> useRights = readProfile.getUseRights();
        if (existingUseRights.equals(useRights)) {
          return null;
        }
        else {
          return profileName;
        }
      }
    }
    return null;
  }

  /**
   * Returns normally when the operation is allowed and throws NotAllowedFunction otherwise. "root"
   * passes everything; other users need a listed versioning operation and a role use right named
   * after the operation plus a directory suffix.
   */
  public void checkVersioningPermission(IBISUserEngine userEngine, String userID, String operation, String targetUserID)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("check versioning '" + operation + "' of '" + userID + "' on '" + targetUserID + "'");
    }
    if ("root".equals(userID)) {
      // everything is ok - we give the root every type of versioning rights
      return;
    }
    if (!StringUtil.isOneOf(operation, UserProfileRights.VERSIONING_OPERATIONS)) {
      throw new VelnonexException("NotAllowedFunction", userID, operation + " on " + targetUserID);
    }
    IBISUserEntity userEntity = userEngine.getUserWithCheck(userID);
    String userRole = userEntity.getRole();
    // (1) check against user
    if (userID.equals(targetUserID) && existsUseRight(userRole, operation + "_userdirectory")) {
      return;
    }
    // (2) check against group
    if (existsUseRight(userRole, operation + "_groupdirectory")) {
      // Group directory: the target must be among the group names returned for the caller.
      if (userEngine.getGroupNamesForUserOrGroup(userEntity).contains(targetUserID)) {
        return;
      }
    }
    // (3) we check against super group
    if (!"admin".equals(userEntity.getUserGroup()) && existsUseRight(userRole, operation + "_supergroupdirectory")) {
      IBISUserEntity groupEntity = userEngine.getUserGroup(userEntity.getUserGroup());
      if (groupEntity.getUserGroup().equals(targetUserID)) {
        return;
      }
    }
    // Reached when none of the three checks granted access.
    throw new VelnonexException("NotAllowedFunction", userID, operation + " on " + targetUserID);
  }

}
