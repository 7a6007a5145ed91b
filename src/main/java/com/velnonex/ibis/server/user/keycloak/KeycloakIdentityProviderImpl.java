/*
 * Connects the application's user and group model to a Keycloak realm through the admin client:
 * users, groups and the client's roles are read into IBISUserEntity objects and written back from
 * them. Every operation resolves the realm, users, groups and clients again through the private
 * resource helpers at the end, using the realm and client id from the connection details. A user
 * has a main group (admin when prioritised, otherwise its first membership), extra groups kept by
 * name in the AdditionalUserGroups attribute, and one role taken from client-level role mappings.
 * Renaming or deleting a group rewrites that attribute across all users, and deleting a group also
 * deletes its members and its whole subtree.
 */
package com.velnonex.ibis.server.user.keycloak;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.server.user.UserGroupIdentityProvider;
import com.velnonex.ibis.server.user.UserIdentityProvider;
import com.velnonex.ibis.server.user.UserRoleIdentityProvider;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import jakarta.ws.rs.core.Response;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.keycloak.admin.client.CreatedResponseUtil;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.resource.ClientsResource;
import org.keycloak.admin.client.resource.GroupResource;
import org.keycloak.admin.client.resource.GroupsResource;
import org.keycloak.admin.client.resource.RolesResource;
import org.keycloak.admin.client.resource.UserResource;
import org.keycloak.admin.client.resource.UsersResource;
import org.keycloak.representations.idm.ClientMappingsRepresentation;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.CredentialRepresentation;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.representations.idm.UserRepresentation;

/**
 * Implementation of the {@link UserGroupIdentityProvider}
 * which considers the connected Keycloak engine.
 */
public class KeycloakIdentityProviderImpl implements UserGroupIdentityProvider, UserIdentityProvider, UserRoleIdentityProvider {

	private static final IBISTracer TRACER = IBISTracer.getTracer(KeycloakIdentityProviderImpl.class);

	/**
	 * Admin client shared by all calls; getUsers and getUserGroups return an empty list when it is
	 * null, while the other operations require it to be set.
	 */
	private final Keycloak keycloak;
	/**
	 * Supplies the realm, the client id whose roles serve as user roles, and the admin-group
	 * priority flag.
	 */
	private final KeycloakConnectionDetails connectionDetails;

	/**
	 * Attribute keys used both when reading entities from Keycloak and when writing them back, so
	 * a key changed here must match what is already stored.
	 */
	private static final String TELEPHONE = "Telefon";
	private static final String FIRST_NAME = "FirstName";
	private static final String LAST_NAME = "LastName";
	private static final String SMS = "Sms";
	private static final String FAX = "Fax";
	private static final String COMMENT = "Comment";
	private static final String EMAIL = "Email";
	private static final String USER_SECRET = "velnonex";
	/**
	 * Entity attribute that holds the Keycloak enabled flag as the text true or false.
	 */
	private static final String ATTRIB_ACTIVE = "Active";
	/**
	 * User attribute holding extra group names, by name rather than id, so group renames and
	 * deletions must rewrite it in every user.
	 */
	private static final String ATTRIB_ADDITIONAL_USER_GROUPS = "AdditionalUserGroups";
	/**
	 * Group name that may be chosen as main group and that counts as its own user group in
	 * setGroupProperties.
	 */
	private static final String ADMIN_GROUP = "admin";

	public KeycloakIdentityProviderImpl(KeycloakConnectionDetails connectionDetails, Keycloak keycloak) {
		this.connectionDetails = connectionDetails;
		this.keycloak = keycloak;
	}

	@Override
	public List<IBISUserEntity> getUsers() {

		List<IBISUserEntity> userEntityList = new ArrayList<>();
		if (keycloak != null) {

			UsersResource usersResource = getUsersResource();
			usersResource.list().forEach(userRepresentation -> {

				// A user with no group memberships is skipped, so it never appears in the returned
				// list.
				List<GroupRepresentation> groups = getUserById(userRepresentation.getId()).groups();
				// User must be in an group in order for being usable!
				if (groups.isEmpty()) {
					return;
				}

				IBISUserEntity userEntity = new IBISUserEntity();

				userEntity.setUserName(userRepresentation.getUsername());
				userEntity.setEmail(userRepresentation.getEmail());

				userEntity.setAttr(ATTRIB_ACTIVE, String.valueOf(userRepresentation.isEnabled()));

				userEntity.setAttr(FIRST_NAME, userRepresentation.getFirstName());
				userEntity.setAttr(LAST_NAME, userRepresentation.getLastName());

				// Adds phone, SMS, fax and comment on top of the fixed fields; a user without
				// attributes leaves them unset.
				loadUserAttributes(userRepresentation, userEntity);

				// main group + additional user groups
				userEntity.setUserGroup(getMainGroupForUser(groups));
				// Needs the main group already set, because that name is filtered out of the
				// additional list.
				userEntity.setAdditionalUserGroups(getAdditionalUserGroups(userRepresentation.getAttributes(), groups, userEntity.getUserGroup()));

				userEntity.setUserType("admin");

				// Second remote lookup of the same user; only the mappings of the configured
				// client count, and with several mapped roles the first in the list becomes the
				// role.
				Map<String, ClientMappingsRepresentation> userRoles =
						getUserById(userRepresentation.getId()).roles().getAll().getClientMappings();
				// user role
				if (userRoles != null
						&& userRoles.get(connectionDetails.clientId()) != null
						&& !userRoles.get(connectionDetails.clientId()).getMappings().isEmpty()) {

					userEntity.setRole(userRoles.get(connectionDetails.clientId()).getMappings().get(0).getName());
				}

				//uuid of user
				userEntity.setAttr("UUID", userRepresentation.getId());

				// Built from the main group and user name, e.g. group sales and user bob give
				// /sales/bob on a Unix host.
				userEntity.setUserDirectory(buildUserDirectoryPath(userEntity.getUserGroup(), userEntity.getUserName()));

				userEntityList.add(userEntity);
			});
		}

		return userEntityList;

	}

	/**
	 * The leading separator makes the joined path absolute; Paths.get uses the platform separator,
	 * so Windows yields backslashes.
	 */
	private String buildUserDirectoryPath(String userGroup, String userName) {
		return Paths.get(File.separator, userGroup, userName).toString();
	}

	/**
	 * Merges the names stored in AdditionalUserGroups with the names of all actual memberships,
	 * drops the main group and removes duplicates in first-seen order. Example: attribute [ops],
	 * memberships [sales, ops] and main group sales give [ops]. A missing attribute map or key
	 * contributes nothing.
	 */
	private List<String> getAdditionalUserGroups(Map<String, List<String>> userAttributes, List<GroupRepresentation> allGroups, String mainGroup) {

		return Stream.concat(
				Optional.ofNullable(userAttributes)
					.map(attrs -> attrs.get(ATTRIB_ADDITIONAL_USER_GROUPS))
					.orElse(Collections.emptyList())
					.stream(),
				allGroups.stream()
					.map(GroupRepresentation::getName))
			.filter(groupName -> !mainGroup.equals(groupName))
			.distinct()
			.toList();
	}

	/**
	 * Copies only the first value of each attribute; an absent key becomes an empty string rather
	 * than null.
	 */
	private void loadUserAttributes(UserRepresentation userRepresentation, IBISUserEntity userEntity) {

		Map<String, List<String>> attributes = userRepresentation.getAttributes();

		if (null == attributes || attributes.isEmpty()) {
			return;
		}

		userEntity.setAttr(TELEPHONE, attributes.get(TELEPHONE) != null ? attributes.get(TELEPHONE).get(0) : "");
		userEntity.setAttr(SMS, attributes.get(SMS) != null ? attributes.get(SMS).get(0) : "");
		userEntity.setAttr(FAX, attributes.get(FAX) != null ? attributes.get(FAX).get(0) : "");
		userEntity.setAttr(COMMENT, attributes.get(COMMENT) != null ? attributes.get(COMMENT).get(0) : "");
	}

	/**
	 * Creates a client role of the configured client named after the profile, described as role_
	 * plus the name; an existing role of that name is left untouched, so repeated calls create it
	 * only once.
	 */
	@Override
	public void setUserProfile(String userRole) {
		ClientRepresentation clientRep = getClientRep();
		RoleRepresentation roleRepresentation = new RoleRepresentation();
		roleRepresentation.setName(userRole);
		roleRepresentation.setDescription("role_" + userRole);
		roleRepresentation.setClientRole(true);

		Set<String> roles = getProfileNames();
		if (!roles.contains(userRole)) {
			getRolesResource(clientRep.getId()).create(roleRepresentation);
		}
	}

	/**
	 * Takes the first client returned for the configured client id; callers depend on that client
	 * existing, because get(0) on an empty list throws.
	 */
	private ClientRepresentation getClientRep() {
		return getClientsResource()
			.findByClientId(connectionDetails.clientId()).get(0);
	}

	@Override
	public void removeUserProfile(String userRole) {
		ClientRepresentation clientRep = getClientRep();
		getRolesResource(clientRep.getId()).deleteRole(userRole);
	}

	/**
	 * Lists the configured client's roles and keeps the names of those flagged as client roles.
	 */
	@Override
	public Set<String> getProfileNames() {
		ClientRepresentation clientRep = getClientRep();
		List<RoleRepresentation> roleRepresentationList =
				getRolesResource(clientRep.getId()).list();
		return roleRepresentationList.stream()
				.filter(RoleRepresentation::getClientRole)
				.map(RoleRepresentation::getName)
				.collect(Collectors.toSet());
	}

	@Override
	public Profile getProfile(String profileName) {
		return null;
	}

	@Override
	public Collection<Profile> getProfiles() {
		return Collections.emptyList();
	}

	/**
	 * Queries all top-level groups with a wildcard search and flattens each subtree into the list,
	 * each top-level group placed before its descendants.
	 */
	@Override
	public List<IBISUserEntity> getUserGroups() {

		List<IBISUserEntity> userGroups = new ArrayList<>();
		if (keycloak != null) {

			getGroupsResource().query("*").forEach(groupRepresentation -> {
				IBISUserEntity groupEntity = setGroupProperties(groupRepresentation);
				userGroups.add(groupEntity);
				getSubGroups(groupRepresentation,userGroups);
			});
		}
		return userGroups;
	}

	/**
	 * Walks subgroups depth-first and adds deeper descendants before the subgroup itself: top
	 * group A with child B and grandchild C yields A, C, B.
	 */
	private void getSubGroups(GroupRepresentation groupRepresentation,List<IBISUserEntity> userGroups) {

		groupRepresentation.getSubGroups().forEach(subGroup -> {
			if (null != subGroup.getSubGroups() && !subGroup.getSubGroups().isEmpty()) {
				getSubGroups(subGroup,userGroups);
			}
			IBISUserEntity groupEntity = setGroupProperties(subGroup);
			userGroups.add(groupEntity);
		});
	}

	/**
	 * The group is fetched again by id to read its Email and Comment attributes, each taking only
	 * the first value.
	 */
	private IBISUserEntity setGroupProperties(GroupRepresentation groupRepresentation) {

		IBISUserEntity groupEntity = new IBISUserEntity();
		groupEntity.setUserName(groupRepresentation.getName());
		Map<String, List<String>> attributes = getGroupById(groupRepresentation.getId()).toRepresentation().getAttributes();
		if (null != attributes) {
			if (null != attributes.get(EMAIL) && null != attributes.get(EMAIL).get(0)) {
				groupEntity.setEmail(attributes.get(EMAIL).get(0));
			}
			if (null != attributes.get(COMMENT) && null != attributes.get(COMMENT).get(0)) {
				groupEntity.setAttr(COMMENT, attributes.get(COMMENT).get(0));
			}
		}
		groupEntity.setUserType("group");
		// The group path, such as /root/sales, becomes the user directory.
		groupEntity.setUserDirectory(groupRepresentation.getPath());
		// The admin group is its own user group; any other group gets its parent's name.
		if (groupRepresentation.getName().equals(ADMIN_GROUP)) {
			groupEntity.setUserGroup(ADMIN_GROUP);
		} else {
			// Windows hosts split the path on a slash; other hosts split on File.separator.
			String os = System.getProperty("os.name").toLowerCase();
			String[] parentGroup;
			if (os.contains("win")) {
				parentGroup = groupRepresentation.getPath().split("/");
			} else {
				parentGroup = groupRepresentation.getPath().split(File.separator);
			}
			// Second-to-last segment is the parent: /root/sales splits into an empty first
			// segment, root and sales, so root is chosen.
			if (parentGroup.length > 1) {
				groupEntity.setUserGroup(parentGroup[parentGroup.length - 2]);
			}
		}
		// The group id is kept under UUID so addUser, addGroup and the update methods can address
		// the group later.
		groupEntity.setAttr("UUID", groupRepresentation.getId());
		return groupEntity;
	}

	@Override
	public void addUser(IBISUserEntity userEntity, IBISUserEntity groupEntity) throws VelnonexException {
		UserRepresentation userRepresentation = new UserRepresentation();

		//validate the new password to user for patterns before it was been saved
		try {
			// The password pattern is checked before anything is sent to Keycloak, so a rejected
			// password creates no user.
			IBISUserEngine.getInstance().validatePasswordAgainstPattern(userEntity.getPassword());
			setUserAttributes(userEntity, userRepresentation);
			userRepresentation.setRequiredActions(null);

			String userId;
			// Creation must answer 201 Created before the id can be read from the response; any
			// other status is logged with its reason and reported as UserRegistrationFailed. The
			// response is closed by try-with-resources.
			try (Response response = getUsersResource().create(userRepresentation)) {
				if (response.getStatus() != HttpURLConnection.HTTP_CREATED) {
					TRACER.log(response.getStatusInfo().getReasonPhrase());
					throw new VelnonexException("UserRegistrationFailed");
				}
				userId = CreatedResponseUtil.getCreatedId(response);
			}

			// Group, password and role are applied in separate calls after creation; a failure in
			// one of them leaves the created user in place.
			UserResource userResource = getUserById(userId);
			// The group entity must carry the Keycloak group id under UUID, as set by
			// setGroupProperties.
			userResource.joinGroup(groupEntity.getAttr("UUID"));

			CredentialRepresentation credentials = new CredentialRepresentation();
			credentials.setType(CredentialRepresentation.PASSWORD);
			credentials.setValue(userEntity.getPassword());
			credentials.setTemporary(false);
			// An unset password skips the credential, so the user has none.
			if (StringUtil.isSet(userEntity.getPassword())) {
				userResource.resetPassword(credentials);
			}

			// set user role
			ClientRepresentation clientRepresentation = getClientRep();
			// The role is looked up by name on the configured client, so the entity's role must
			// name an existing client role.
			RoleRepresentation userClientRole = getClientsResource().get(clientRepresentation.getId())
					.roles().get(userEntity.getRole()).toRepresentation();

			userResource.roles().clientLevel(clientRepresentation.getId()).add(Arrays.asList(userClientRole));
		}catch (VelnonexException e){
			TRACER.log("UserPasswordPatternInvalid " + e);
			throw e;
		}
	}

	/**
	 * Builds a new attribute map each time holding only phone, SMS, fax and comment with one value
	 * each, plus AdditionalUserGroups when the entity has any.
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
		attributes.put(FAX, fax);
		List<String> comment = new ArrayList<>();
		comment.add(userEntity.getAttr(COMMENT));
		attributes.put(COMMENT, comment);

		if (userEntity.hasAdditionalUserGroups()) {
			attributes.put(ATTRIB_ADDITIONAL_USER_GROUPS, userEntity.getAdditionalUserGroups());
		}

		userRepresentation.setAttributes(attributes);
	}

	@Override
	public void updateUser(IBISUserEntity newUser, IBISUserEntity oldUser, IBISUserEntity newGroup, IBISUserEntity oldGroup) {
		// A fresh representation filled only from the new entity, so fields it does not set are
		// not part of the update.
		UserRepresentation userRepresentation = new UserRepresentation();
		setUserAttributes(newUser, userRepresentation);

		// The user is addressed by the old entity's UUID, so a changed user name is written to the
		// same Keycloak user.
		UserResource userResource = getUserById(oldUser.getAttr("UUID"));
		userResource.update(userRepresentation);

		// update user group if it was changed
		if (!oldGroup.getUserName().equals(newGroup.getUserName())) {
			userResource.leaveGroup(oldGroup.getAttr("UUID"));
			userResource.joinGroup(newGroup.getAttr("UUID"));
		}

		// update user role if it was changed
		if (!newUser.getRole().equals(oldUser.getRole())) {
			ClientRepresentation clientRepresentation = getClientRep();
			// Get client level roles
			RoleRepresentation userClientRole = getClientsResource().get(clientRepresentation.getId())
					.roles().get(newUser.getRole()).toRepresentation();
			RoleRepresentation userClientOldRole = getClientsResource().get(clientRepresentation.getId())
					.roles().get(oldUser.getRole()).toRepresentation();

			// Assign client level role to user
			userResource.roles().clientLevel(clientRepresentation.getId()).remove(Arrays.asList(userClientOldRole));
			userResource.roles().clientLevel(clientRepresentation.getId()).add(Arrays.asList(userClientRole));
		}
	}

	@Override
	public void removeUser(String userName) {

		// Exact-match search; only the first hit is deleted and an unknown name does nothing.
		getUsersResource().searchByUsername(userName, true)
			.stream()
			.findFirst()
			.ifPresent(user -> getUsersResource().delete(user.getId()));
	}

	@Override
	public void addGroup(IBISUserEntity groupEntity) {

		// The new group is created as a child of the group whose id the entity holds under UUID,
		// with Email and Comment stored as one-value attributes.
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
		// create subgroup
		getGroupById(groupEntity.getAttr("UUID")).subGroup(userGroup);
	}
	@Override
	public void updateGroup(IBISUserEntity newGroup, IBISUserEntity oldGroup) {

		GroupResource resource = getGroupById(oldGroup.getAttr("UUID"));
		GroupRepresentation userGroup = resource.toRepresentation();
		// Compares against the stored name, which userGroup still holds until setName below.
		boolean changed = !newGroup.getUserName().equals(userGroup.getName());
		if (changed) {
			// Must run before setName, because it finds users by the group's old name.
			updateAdditionalUserGroupsUsers(newGroup, userGroup);
		}
		userGroup.setName(newGroup.getUserName());
		// The whole attribute map is replaced with Email and Comment, so other group attributes
		// are dropped.
		Map<String, List<String>> map = new HashMap<>();
		List<String> emails = new ArrayList<>();
		emails.add(newGroup.getEmail());
		map.put(EMAIL, emails);
		List<String> comments = new ArrayList<>();
		comments.add(newGroup.getAttr(COMMENT));
		map.put(COMMENT, comments);
		userGroup.setAttributes(map);
		resource.update(userGroup);
	}

	/**
	 * Scans all users and, in each AdditionalUserGroups list containing the group's current name,
	 * removes it and appends newGroup's name; a null newGroup only removes it. Only users whose
	 * list changed are written back. Example: [ops, sales] with sales renamed to retail becomes
	 * [ops, retail].
	 */
	private void updateAdditionalUserGroupsUsers(IBISUserEntity newGroup, GroupRepresentation userGroup) {

		getUsersResource().list().forEach(user -> {
			Map<String, List<String>> attributes = user.getAttributes();
			if (null != attributes) {
				List<String> additionalUserGroups = attributes.get(ATTRIB_ADDITIONAL_USER_GROUPS);
				if (null != additionalUserGroups && !additionalUserGroups.isEmpty()) {
					if (additionalUserGroups.contains(userGroup.getName())) {
						additionalUserGroups.remove(userGroup.getName());
						if (null != newGroup) {
							additionalUserGroups.add(newGroup.getUserName());
						}
						attributes.put(ATTRIB_ADDITIONAL_USER_GROUPS, additionalUserGroups);
						user.setAttributes(attributes);
						getUsersResource().get(user.getId()).update(user);
					}
				}
			}
		});
	}

	@Override
	public void removeGroup(String groupId) {
		// Deletion order: subgroups bottom-up with their members, then this group's members, then
		// the name is stripped from the remaining users' AdditionalUserGroups, then the group
		// itself.
		GroupRepresentation group = getGroupById(groupId).toRepresentation();
		removeUsersAndSubGroups(group);

		// remove users belonging to the group which will be deleted
		List<UserRepresentation> users = getGroupsResource().group(group.getId()).members();

		// Members are deleted as users, not just removed from the group.
		for (UserRepresentation user : users) {
			getUsersResource().delete(user.getId());
		}
		// remove group from all users
		updateAdditionalUserGroupsUsers(null, group);
		// remove the group itself
		getGroupById(groupId).remove();
	}

	/**
	 * Recurses into deeper subgroups first, so each subgroup is emptied and removed only after its
	 * own children are gone.
	 */
	private void removeUsersAndSubGroups(GroupRepresentation group) {

		group.getSubGroups().forEach(subGroup -> {
			if (null != subGroup.getSubGroups() && !subGroup.getSubGroups().isEmpty()) {
				removeUsersAndSubGroups(subGroup);
			}
			List<UserRepresentation> users = getGroupById(subGroup.getId()).members();
			//remove all the users belonging to a group
			users.forEach(user -> getUsersResource().delete(user.getId()));
			updateAdditionalUserGroupsUsers(null,subGroup);
			getGroupById(subGroup.getId()).remove();
		});
	}

	@Override
	public void changePassword(String userId, String password) {
		CredentialRepresentation credentials = new CredentialRepresentation();
		credentials.setType(CredentialRepresentation.PASSWORD);
		credentials.setValue(password);
		// A non-temporary credential, so the user is not asked to change it at next login.
		credentials.setTemporary(false);

		getUserById(userId).resetPassword(credentials);
	}

	/**
	 * Picks admin when admin-group priority is on and the user belongs to admin, otherwise the
	 * first membership. Example: [sales, admin] gives admin with priority and sales without. The
	 * list must not be empty, which getUsers ensures.
	 */
	private String getMainGroupForUser(List<GroupRepresentation> groups) {

		return groups.stream()
				.map(GroupRepresentation::getName)
				.filter(groupName -> connectionDetails.isAdminGroupPriority() && ADMIN_GROUP.equals(groupName))
				.findFirst()
				.orElseGet(() -> groups.get(0).getName());
	}

	/**
	 * Each helper starts again from the configured realm; no resource objects are cached between
	 * calls.
	 */
	private UsersResource getUsersResource() {
		return keycloak
				.realm(connectionDetails.realm())
					.users();
	}

	private ClientsResource getClientsResource() {
		return keycloak
				.realm(connectionDetails.realm())
					.clients();
	}

	private GroupsResource getGroupsResource() {
		return keycloak
				.realm(connectionDetails.realm())
					.groups();
	}

	private GroupResource getGroupById(String groupId) {
		return getGroupsResource().group(groupId);
	}

	private UserResource getUserById(String userId) {
		return getUsersResource().get(userId);
	}

	/**
	 * Takes the client's internal id, not the client id string from the connection details.
	 */
	private RolesResource getRolesResource(String clientId) {
		return getClientsResource().get(clientId).roles();
	}
}
