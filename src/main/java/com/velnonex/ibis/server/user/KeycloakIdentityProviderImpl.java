/*
 * Adapts a Keycloak realm to the application's authentication, user, group and role interfaces,
 * converting between Keycloak representations and IBISUserEntity objects. Connection settings come
 * from a JSON file in the configuration directory and feed one shared admin client, and every call
 * goes through keycloak.realm(realm). Profiles are client-level roles of the configured clientId.
 * Each user has a primary group (its first Keycloak group), extra group names kept in the
 * AdditionalUserGroups attribute, and one client role. Renaming or deleting a group rewrites that
 * attribute on every user so stored names keep matching, while logins build a separate short-lived
 * client per attempt.
 */
package com.velnonex.ibis.server.user;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.VelnonexWrongUserOrPasswordException;
import com.velnonex.ibis.utils.StringUtil;

import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.keycloak.admin.client.CreatedResponseUtil;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.keycloak.admin.client.resource.GroupResource;
import org.keycloak.admin.client.resource.UserResource;
import org.keycloak.admin.client.resource.UsersResource;
import org.keycloak.representations.idm.ClientMappingsRepresentation;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.CredentialRepresentation;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.representations.idm.UserRepresentation;

/**
 * Connection settings live in mutable fields: the path constructor fills them before building the
 * client, while the Keycloak constructor leaves realm and clientId null until the setters are
 * called.
 */
public class KeycloakIdentityProviderImpl implements AuthenticationIdentityProvider, UserGroupIdentityProvider,
    UserIdentityProvider, UserRoleIdentityProvider
{
    private static final IBISTracer TRACER = IBISTracer.getTracer(KeycloakIdentityProviderImpl.class);

    /**
     * Filled only by loadProperties; if loading fails they stay null.
     */
    private String serverURL;
    private String realm;
    private String username;
    private String password;
    private String clientId;
    private String clientSecret;

    /**
     * Shared admin client used by every operation except authenticate.
     */
    private Keycloak keycloak;

    /**
     * These keys name both Keycloak user attributes and IBISUserEntity attributes, so both sides
     * must use the same spelling.
     */
    private static final String TELEPHONE = "Telefon";
    private static final String FIRST_NAME = "FirstName";
    private static final String LAST_NAME = "LastName";
    private static final String SMS ="Sms";
    private static final String FAX="Fax";
    private static final String COMMENT="Comment";
    private static final String EMAIL = "Email";
    private static final String USER_SECRET="velnonex";
    private static final String ATTRIB_ACTIVE = "Active";
    /**
     * Multi-valued user attribute listing group names beyond the primary group, kept by name
     * rather than id.
     */
    private static final String ATTRIB_ADDITIONAL_USER_GROUPS = "AdditionalUserGroups";
    /**
     * Keycloak groups from index 1 onward count as additional groups, and index 0 is the primary
     * group.
     */
    private static final int INDEX_AFTER_ADMIN_USER_GROUP = 1;


    /**
     * A missing or unparsable file is only traced at debug level; the builder still runs with
     * whatever fields were set.
     */
    public KeycloakIdentityProviderImpl(String path) {
        try {
            loadProperties(path);
        } catch (IOException | ParseException e) {
            TRACER.debug(e.getMessage());
        }
        this.keycloak = initializeKeycloakContext();
    }

    /**
     * Used with a prebuilt client; realm and clientId must be set through the setters first,
     * because every method reads them.
     */
    public KeycloakIdentityProviderImpl(Keycloak keycloak) {
        this.keycloak = keycloak;
    }

    private Keycloak initializeKeycloakContext() {
        // The RESTEasy client keeps a pool of 20 connections shared by all calls on this admin
        // client.
        return KeycloakBuilder.builder()
            .serverUrl(serverURL)
            .realm(realm)
            .username(username)
            .password(password)
            .clientId(clientId)
            .clientSecret(clientSecret)
            .resteasyClient(new ResteasyClientBuilderImpl().connectionPoolSize(20).build()).build();
    }

    @Override
    public List<IBISUserEntity> getUsers() {
        // Returns an empty list when no client exists; otherwise each user costs two further
        // calls, one for groups and one for role mappings.
        List<IBISUserEntity> userEntityList = new ArrayList<>();
        if(keycloak != null) {
            List<UserRepresentation> userRepresentationList = keycloak.realm(realm).users().list();
            userRepresentationList.forEach(userRepresentation -> {
                IBISUserEntity userEntity = new IBISUserEntity();
                userEntity.setUserName(userRepresentation.getUsername());
                userEntity.setEmail(userRepresentation.getEmail());
                userEntity.setAttr(ATTRIB_ACTIVE, String.valueOf(userRepresentation.isEnabled()));
                userEntity.setAttr(FIRST_NAME, userRepresentation.getFirstName());
                userEntity.setAttr(LAST_NAME, userRepresentation.getLastName());
                // Runs before the group lookup so that names from the AdditionalUserGroups
                // attribute form the base list that Keycloak groups are appended to.
                loadUserAttributes(userRepresentation, userEntity);
                // For groups [admin, sales, hr] the primary group becomes admin and sales and hr
                // are appended to the additional groups.
                List<GroupRepresentation> groups = keycloak.realm(realm).users().get(userRepresentation.getId()).groups();
                if(!groups.isEmpty()) {
                    updateAdditionalUserGroups(userEntity, groups);
                    userEntity.setUserGroup(groups.get(0).getName());
                } else {
                    //users without a group fall back to the admin group
                    userEntity.setUserGroup("admin");
                }
                //default admin user
                userEntity.setUserType("admin");
                // Only mappings for the configured clientId count, and the first of them becomes
                // the role; a user without such a mapping keeps the entity's default role.
                Map<String, ClientMappingsRepresentation> userRoles = keycloak.realm(realm).users().get(userRepresentation.getId()).roles().getAll().getClientMappings();
                if(userRoles != null && userRoles.get(clientId) != null && !userRoles.get(clientId).getMappings().isEmpty()) {
                    userEntity.setRole(userRoles.get(clientId).getMappings().get(0).getName());
                }
                // The Keycloak id is stored as the UUID attribute, which updateUser and the group
                // methods read back.
                userEntity.setAttr("UUID", userRepresentation.getId());
                // A federation link means the user is backed by an external user store rather than
                // held only in the realm.
                if(StringUtil.isSet(userRepresentation.getFederationLink())) {
                    userEntity.setIsFederationUser(true);
                }
                userEntityList.add(userEntity);
            });
        }
        return userEntityList;
    }

    /**
     * Only the first value of each multi-valued attribute is kept and a missing key becomes an
     * empty string; a user with no attributes keeps the entity defaults.
     */
    private void loadUserAttributes(UserRepresentation userRepresentation, IBISUserEntity userEntity) {
        Map<String, List<String>> attributes = userRepresentation.getAttributes();
        if(null != attributes && !attributes.isEmpty()) {
            userEntity.setAttr(TELEPHONE, attributes.get(TELEPHONE) != null ? attributes.get(TELEPHONE).get(0) : "");
            userEntity.setAttr(SMS, attributes.get(SMS) != null ? attributes.get(SMS).get(0) : "");
            userEntity.setAttr(FAX, attributes.get(FAX) != null ? attributes.get(FAX).get(0) : "");
            userEntity.setAttr(COMMENT, attributes.get(COMMENT) != null ? attributes.get(COMMENT).get(0) : "");
            // The whole list is passed on, so users can hold several additional groups.
            if(attributes.get(ATTRIB_ADDITIONAL_USER_GROUPS) != null) userEntity.setAdditionalUserGroups(attributes.get(ATTRIB_ADDITIONAL_USER_GROUPS));
        }
    }


    @Override
    public void setUserProfile(String userRole) {
        ClientRepresentation clientRep = getClientRep();
        RoleRepresentation roleRepresentation = new RoleRepresentation();
        roleRepresentation.setName(userRole);
        roleRepresentation.setDescription("role_"+userRole);
        roleRepresentation.setClientRole(true);
        Set<String> roles = getProfileNames();
        if(!roles.contains(userRole)) keycloak.realm(realm).clients().get(clientRep.getId()).roles().create(roleRepresentation);
    }

    private ClientRepresentation getClientRep() {
        // findByClientId may return a list; the first entry is used, and an empty result makes
        // get(0) throw IndexOutOfBoundsException.
        return keycloak.realm(realm).clients().findByClientId(clientId).get(0);
    }


    @Override
    public void removeUserProfile(String userRole) {
        ClientRepresentation clientRep = getClientRep();
        // Deletes the client role by its name, not by id.
        keycloak.realm(realm).clients().get(clientRep.getId()).roles().deleteRole(userRole);

    }

    @Override
    public Set<String> getProfileNames() {
        ClientRepresentation clientRep = getClientRep();
        List<RoleRepresentation> roleRepresentationList = keycloak.realm(realm).clients().get(clientRep.getId()).roles().list();
        // Filters on the client-role flag so that only roles of this client are reported as
        // profile names.
        return roleRepresentationList.stream().filter(RoleRepresentation::getClientRole).map(RoleRepresentation::getName).collect(Collectors.toSet());
    }

    //TODO implement getProfile method
    @Override
    public Profile getProfile(String profileName) {
        return null;
    }

    @Override
    public Collection<Profile> getProfiles() {
        // Returns an immutable empty list on every call.
        return Collections.emptyList();
    }


    /**
     * authenticates an user.
     *
     * @param credential the credential
     * @throws VelnonexWrongUserOrPasswordException
     */
    @Override
    public void authenticate(BasicCredential credential) throws VelnonexWrongUserOrPasswordException {

        // Each attempt builds a new client holding the user's own credentials, so the shared admin
        // client is never logged in as that user.
        Keycloak userKeycloak = null;
        try {
            userKeycloak = KeycloakBuilder.builder()
                .serverUrl(serverURL)
                .realm(realm)
                .username(credential.getUsername())
                .password(credential.getPassword())
                .clientId(clientId)
                .clientSecret(clientSecret)
                .build();
            // Requesting the access token is what sends the credentials to the server; building
            // the client alone does not check them.
            userKeycloak.tokenManager().getAccessTokenString();
        } catch (Exception e) {
            // Every exception, including connection errors, is reported as the same wrong user or
            // password exception.
            throw new VelnonexWrongUserOrPasswordException("WrongPassword");
        } finally {
            // The finally block closes the per-attempt client whether the login succeeded or
            // failed.
            if (userKeycloak != null) {
                userKeycloak.close();
            }
        }

    }

    public void loadProperties(String path) throws IOException, ParseException {

        JSONParser jsonParser = new JSONParser();
        // The path is resolved relative to the configuration directory returned by IBISController.
        try (FileReader reader = new FileReader(String.valueOf(Paths.get(IBISController.getIBISConfDirectory(), path)))) {
            JSONObject jsonObject = (JSONObject) jsonParser.parse(reader);
            serverURL = (String) jsonObject.get("auth-server-url");
            realm = (String) jsonObject.get("realm");
            username = (String) jsonObject.get("username");
            password = (String) jsonObject.get("password");
            // The JSON uses Keycloak adapter keys: "resource" holds the client id and the secret
            // sits inside the "credentials" object.
            clientId = (String) jsonObject.get("resource");
            // A file without a "credentials" object makes this line throw NullPointerException,
            // leaving the earlier fields set.
            clientSecret = (String) ((JSONObject) jsonObject.get("credentials")).get("secret");
        }

    }



    @Override
    public List<IBISUserEntity> getUserGroups() {
        List<IBISUserEntity> userGroups = new ArrayList<>();
        if(keycloak != null) {
            // The "*" query returns top-level groups with their subgroups nested inside them.
            List<GroupRepresentation> groupRepresentationList = keycloak.realm(realm).groups().query("*");
            groupRepresentationList.forEach(groupRepresentation -> {
                IBISUserEntity groupEntity = setGroupProperties(groupRepresentation);
                userGroups.add(groupEntity);
                getSubGroups(groupRepresentation, userGroups);

            });
        }
        return userGroups;
    }

    //method used to traverse through subgroups
    private void getSubGroups(GroupRepresentation groupRepresentation, List<IBISUserEntity> userGroups) {
        groupRepresentation.getSubGroups().forEach(subGroup -> {
            // A subgroup is only searched further when its own list is non-null and non-empty,
            // because a leaf may report null.
            if (null != subGroup.getSubGroups() && !subGroup.getSubGroups().isEmpty()) {
                getSubGroups(subGroup, userGroups);
            }
            // Added after its descendants, so children appear before their parent in the result.
            IBISUserEntity groupEntity = setGroupProperties(subGroup);
            userGroups.add(groupEntity);
        });
    }

    private IBISUserEntity setGroupProperties(GroupRepresentation groupRepresentation) {
        IBISUserEntity groupEntity = new IBISUserEntity();
        groupEntity.setUserName(groupRepresentation.getName());
        // The group is fetched again by id to read its attributes, one extra request per group.
        Map<String, List<String>> attributes = keycloak.realm(realm).groups().group(groupRepresentation.getId()).toRepresentation().getAttributes();
        if(null != attributes) {
            // Email and comment are taken only when the attribute exists and its first value is
            // non-null.
            if(null != attributes.get(EMAIL) && null != attributes.get(EMAIL).get(0)) groupEntity.setEmail(attributes.get(EMAIL).get(0));
            if(null != attributes.get(COMMENT) && null != attributes.get(COMMENT).get(0)) groupEntity.setAttr(COMMENT, attributes.get(COMMENT).get(0));
        }

        groupEntity.setUserType("group");
        groupEntity.setUserDirectory(groupRepresentation.getPath());
        // The group named admin is its own user group; every other group takes the name of its
        // parent from the path.
        if(groupRepresentation.getName().equals("admin")) {
            groupEntity.setUserGroup("admin");
        } else {
            String os = System.getProperty("os.name").toLowerCase();
            String[] parentGroup;
            if(os.contains("win")) {
                parentGroup = groupRepresentation.getPath().split("/");
            } else
            {
                // On Windows the path is split on "/" explicitly, because Keycloak paths always
                // use "/" whatever the local separator.
                parentGroup = groupRepresentation.getPath().split(File.separator);
            }
            if (parentGroup.length > 1) {
                // For path "/admin/sales/east" the split gives ["", "admin", "sales", "east"],
                // length 4, so index 2 gives parent "sales".
                groupEntity.setUserGroup(parentGroup[parentGroup.length - 2]); //get second last value
            }
        }
        groupEntity.setAttr("UUID", groupRepresentation.getId());
        return groupEntity;
    }


    @Override
    public void addUser(IBISUserEntity userEntity, IBISUserEntity groupEntity) throws VelnonexException {
        UserRepresentation userRepresentation = new UserRepresentation();
        try {
            IBISUserEngine.getInstance().validatePasswordAgainstPattern(userEntity.getPassword());
            setUserAttributes(userEntity, userRepresentation);
            // Clearing required actions means the new user is not sent through setup steps at
            // first login.
            userRepresentation.setRequiredActions(null);
            UsersResource usersResource = keycloak.realm(realm).users();
            String userId;
            try (Response response = usersResource.create(userRepresentation)) {
                // Keycloak answers 201 Created on success; any other status logs the reason phrase
                // and stops before a user id exists.
                if (response.getStatus() != 201) {
                    TRACER.log(response.getStatusInfo().getReasonPhrase());
                    throw new VelnonexException("UserRegistrationFailed");
                }
                // The new user's id is read from the Location header of the create response.
                userId = CreatedResponseUtil.getCreatedId(response);
            }
            UserResource userResource = usersResource.get(userId);
            // groupEntity must carry the UUID attribute set by getUserGroups, since joining is
            // done by group id.
            userResource.joinGroup(groupEntity.getAttr("UUID"));
            // setting the credentials
            CredentialRepresentation credentials = new CredentialRepresentation();
            credentials.setType(CredentialRepresentation.PASSWORD);
            credentials.setValue(userEntity.getPassword());
            credentials.setTemporary(false);
            // The password is only set when non-empty; otherwise the user is created without a
            // password credential.
            if (StringUtil.isSet(userEntity.getPassword())) {
                userResource.resetPassword(credentials);
            }
            // adding profile
            ClientRepresentation clientRepresentation = getClientRep();
            // The role name must already exist as a client role of this client, so setUserProfile
            // has to have created it.
            RoleRepresentation userClientRole = keycloak.realm(realm).clients().get(clientRepresentation.getId()).roles().get(userEntity.getRole()).toRepresentation();
            userResource.roles().clientLevel(clientRepresentation.getId()).add(Arrays.asList(userClientRole));

        } catch (VelnonexException e){
            TRACER.log("UserPasswordPatternInvalid " + e);
            throw e;
        }
    }

    /**
     * Every attribute is written as a one-element list, even when the entity value is null, and
     * the whole attribute map is replaced.
     */
    private void setUserAttributes(IBISUserEntity userEntity, UserRepresentation userRepresentation) {
        userRepresentation.setUsername(userEntity.getUserName());
        userRepresentation.setEmail(userEntity.getEmail());
        userRepresentation.setEnabled(userEntity.isActive());
        userRepresentation.setFirstName(userEntity.getAttr(FIRST_NAME));
        userRepresentation.setLastName(userEntity.getAttr(LAST_NAME));
        Map<String, List<String>> attributes = new HashMap<>();
        List<String> telephone = new ArrayList<>();
        telephone.add(userEntity.getAttr(TELEPHONE));
        attributes.put(TELEPHONE, telephone);
        List<String> sms = new ArrayList<>();
        sms.add(userEntity.getAttr(SMS));
        attributes.put(SMS, sms);
        List<String> fax = new ArrayList<>();
        fax.add(userEntity.getAttr(FAX));
        attributes.put(FAX, fax );
        List<String> comment = new ArrayList<>();
        comment.add(userEntity.getAttr(COMMENT));
        attributes.put(COMMENT, comment);
        // AdditionalUserGroups is written only when present, so a user without extra groups has
        // the key absent.
        if(userEntity.hasAdditionalUserGroups()) {
            attributes.put(ATTRIB_ADDITIONAL_USER_GROUPS, userEntity.getAdditionalUserGroups());
        }
        userRepresentation.setAttributes(attributes);
    }

    @Override
    public void updateUser(IBISUserEntity newUser, IBISUserEntity oldUser, IBISUserEntity newGroup, IBISUserEntity oldGroup) {
        UserRepresentation userRepresentation = new UserRepresentation();
        setUserAttributes(newUser, userRepresentation);
        UsersResource usersResource = keycloak.realm(realm).users();
        UserResource userResource = usersResource.get(oldUser.getAttr("UUID"));
        keycloak.realm(realm).users().get(oldUser.getAttr("UUID")).update(userRepresentation);
        // Groups are compared by name; when they differ the user leaves the old group before
        // joining the new one.
        if(!oldGroup.getUserName().equals(newGroup.getUserName())) {
            userResource.leaveGroup(oldGroup.getAttr("UUID"));
            userResource.joinGroup(newGroup.getAttr("UUID"));
        }
        // The role is swapped by removing the old client role and then adding the new one; both
        // names must exist as client roles.
        if(!newUser.getRole().equals(oldUser.getRole())) {
            ClientRepresentation clientRepresentation = getClientRep();
            RoleRepresentation userClientRole = keycloak.realm(realm).clients().get(clientRepresentation.getId()).roles().get(newUser.getRole()).toRepresentation();
            RoleRepresentation userClientOldRole = keycloak.realm(realm).clients().get(clientRepresentation.getId()).roles().get(oldUser.getRole()).toRepresentation();
            userResource.roles().clientLevel(clientRepresentation.getId()).remove(Arrays.asList(userClientOldRole));
            userResource.roles().clientLevel(clientRepresentation.getId()).add(Arrays.asList(userClientRole));
        }

    }

    @Override
    public void removeUser(String userName) {
        UsersResource users = keycloak.realm(realm).users();
        // Passing true asks for an exact username match; every user returned is deleted.
        users.search(userName, true).stream()
                .forEach(user -> {
                    keycloak.realm(realm).users().delete(user.getId());
                });
    }

    @Override
    public void addGroup(IBISUserEntity groupEntity) {
        GroupRepresentation userGroup = new GroupRepresentation();
        userGroup.setName(groupEntity.getUserName());
        List<String> emails = new ArrayList<>();
        emails.add(groupEntity.getEmail());
        Map<String, List<String>> map = new HashMap<>();
        map.put(EMAIL, emails);
        List<String> comments = new ArrayList<>();
        comments.add(groupEntity.getAttr(COMMENT));
        map.put(COMMENT, comments);

        userGroup.setAttributes(map);
        keycloak.realm(realm).groups().group(groupEntity.getAttr("UUID")).subGroup(userGroup);
    }

    @Override
    public void updateGroup(IBISUserEntity newGroup, IBISUserEntity oldGroup) {
        GroupResource resource = keycloak.realm(realm).groups().group(oldGroup.getAttr("UUID"));
        GroupRepresentation userGroup = resource.toRepresentation();
        // Compared with the stored name; a rename first rewrites every user's AdditionalUserGroups
        // so references follow the new name.
        if(!newGroup.getUserName().equals(userGroup.getName())) updateAdditionalUserGroupsUsers(newGroup, userGroup);
        userGroup.setName(newGroup.getUserName());
        Map<String, List<String>> map = new HashMap<>();
        List<String> emails = new ArrayList<>();
        emails.add(newGroup.getEmail());
        map.put(EMAIL, emails);
        List<String> comments = new ArrayList<>();
        comments.add(newGroup.getAttr(COMMENT));
        map.put(COMMENT, comments);

        // The attribute map is replaced, so attributes other than email and comment are dropped.
        userGroup.setAttributes(map);
        resource.update(userGroup);
    }

    /**
     * Scans every user in the realm. For ["sales", "hr"], renaming sales to ops gives ["hr",
     * "ops"]; with newGroup null the name is only removed.
     */
    private void updateAdditionalUserGroupsUsers(IBISUserEntity newGroup, GroupRepresentation userGroup) {
        UsersResource users = keycloak.realm(realm).users();
        users.list().forEach(user -> {
            Map<String, List<String>> attributes = user.getAttributes();
            if(null != attributes) {
                List<String> additionalUserGroups = attributes.get(ATTRIB_ADDITIONAL_USER_GROUPS);
                if(null != additionalUserGroups && !additionalUserGroups.isEmpty() && additionalUserGroups.contains(userGroup.getName())) {
                    // List.remove drops only the first occurrence of the name.
                    additionalUserGroups.remove(userGroup.getName());
                    if(null != newGroup) {
                        additionalUserGroups.add(newGroup.getUserName());
                    }
                    attributes.put(ATTRIB_ADDITIONAL_USER_GROUPS, additionalUserGroups);
                    user.setAttributes(attributes);
                    users.get(user.getId()).update(user);
                }
            }
        });
    }

    @Override
    public void removeGroup(String groupId) {
        GroupRepresentation group = keycloak.realm(realm).groups().group(groupId).toRepresentation();
        // check the sub groups of the group there are any child groups exist in them ;
        removeUsersAndSubGroups(group);
        // remove the given group from the keycloak
        List<UserRepresentation> users = keycloak.realm(realm).groups().group(group.getId()).members();
        for (UserRepresentation user : users) {
            keycloak.realm(realm).users().delete(user.getId());
        }
        updateAdditionalUserGroupsUsers(null, group);
        keycloak.realm(realm).groups().group(groupId).remove();
    }

    private void removeUsersAndSubGroups(GroupRepresentation group) {
        // Depth-first: the deepest subgroups lose their members, references and group record
        // before their parents.
        group.getSubGroups().forEach(subGroup -> {
            if(null != subGroup.getSubGroups() && !subGroup.getSubGroups().isEmpty()) removeUsersAndSubGroups(subGroup);
            // remove the members and the sub groups from the keycloak
            List<UserRepresentation> users = keycloak.realm(realm).groups().group(subGroup.getId()).members();
            users.forEach(user -> {
                keycloak.realm(realm).users().delete(user.getId());
            });
            updateAdditionalUserGroupsUsers(null, subGroup);
            keycloak.realm(realm).groups().group(subGroup.getId()).remove();
        });
    }

    @Override
    public void changePassword(String userId, String password) {
        UsersResource usersResource = keycloak.realm(realm).users();
        UserResource userResource = usersResource.get(userId);
        CredentialRepresentation credentials = new CredentialRepresentation();
        credentials.setType(CredentialRepresentation.PASSWORD);
        credentials.setValue(password);
        credentials.setTemporary(false);
        userResource.resetPassword(credentials);
    }

    public String getRealm() {
        return realm;
    }

    /**
     * Used together with setClientId when the object was built from a prebuilt Keycloak client.
     */
    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    private void updateAdditionalUserGroups(IBISUserEntity userEntity, List<GroupRepresentation> groups ) {
        TRACER.debug("Calling updateAdditionalUserGroups Method..");
        // With one group or none there is nothing to add; for [admin, sales, hr] the slice is
        // [sales, hr].
        List<GroupRepresentation> groupsFromIndexOne = groups.size() > 1 ? groups.subList(INDEX_AFTER_ADMIN_USER_GROUP, groups.size()) : Collections.emptyList();
        //Group Names are deleted if groupRepresentation contains null
        List<String> groupNames = groupsFromIndexOne.stream().filter(Objects::nonNull)
                .map(GroupRepresentation::getName).filter(Objects::nonNull).toList();
        TRACER.debug("Groups size after groups from index one +" + groupNames.size());
        List<String> additionalGroups = userEntity.getAdditionalUserGroups();
        // addAll keeps names already present from the attribute, so a group listed in both places
        // appears twice.
        additionalGroups.addAll(groupNames);
        userEntity.setAdditionalUserGroups(additionalGroups);
        TRACER.debug("Groups size after adding additional user groups +" + groupNames.size());
    }
}
