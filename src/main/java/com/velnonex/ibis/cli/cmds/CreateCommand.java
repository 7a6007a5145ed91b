/*
 * Implements the CLI "create" command, which makes one of three kinds of server object selected by
 * mutually exclusive options: a user, a user group or a user role. For users and groups, the
 * command-line values are checked and packed into an IBISUserEntity, whose XML is sent through the
 * session's client with createObject. Roles work differently. The whole profile XML is downloaded,
 * and a new Profile element is added to it, either empty or cloned from an existing "based on"
 * role. That role can be picked from an interactive numbered list, and the full document is then
 * uploaded again as profile.xml. Validation failures are raised as VelnonexException, which
 * execute turns into an ERROR result.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.utils.CLIRolesUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import jline.console.ConsoleReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class CreateCommand implements Command {
	private static final IBISTracer Tracer = IBISTracer.getTracer(CreateCommand.class);

	public static final String OPTION_CREATE_USER = "useradd";
	public static final String OPTION_CREATE_USER_PASSWORD = "password";
	public static final String OPTION_CREATE_USER_GROUPS = "group";
	public static final String OPTION_CREATE_USER_EMAIL = "email";
	public static final String OPTION_CREATE_USER_ROLE = "role";
	public static final String OPTION_CREATE_USER_PROCESS_ROLE = "processrole";

	public static final String OPTION_CREATE_NEW_USER_ROLE = "roleadd";
	public static final String OPTION_CREATE_NEW_USER_ROLE_BASED_ON = "basedon";
	/**
	 * Long name of the valueless -o flag. It only matters for --roleadd when --basedon is absent,
	 * where it triggers the interactive role prompt.
	 */
	public static final String FLAG_SHOW_EXISTING_ROLE_LIST_FOR_BASED_ON = "option";

	public static final String OPTION_CREATE_USERGROUP = "groupadd";
	public static final String OPTION_CREATE_USERGROUP_GROUPS = "parentgroup";

	private static final String XML_STREAM_CHARSET = "utf-8";

	/**
	 * Shown as the last menu entry and also accepted as a based-on value; either way the new role
	 * becomes a Profile holding only a Name.
	 */
	private static final String UNCONFIGURED_ROLE = "Unconfigured Role";

	@Override
	public String getName() {
		return "create";
	}

	@Override
	public String getUsage() {
		return "[--useradd | --groupadd | --roleadd]";
	}

	@Override
	public String getDescription() {
		return "Capability of creating objects";
	}

	@Override
	public Options getOptions() {
		// None of these options is required by the parser. Which ones must be present is enforced
		// later by the getIbisUserEntity methods, depending on the chosen create mode.
		Options options = new Options();

		// Global options
		Option groupsOption = new Option(null, OPTION_CREATE_USER_GROUPS, true, "User group of the new Process Engine user");
		groupsOption.setArgName("name");
		options.addOption(groupsOption);

		Option emailOption = new Option(null, OPTION_CREATE_USER_EMAIL, true, "E-Mail address of the new Process Engine user");
		emailOption.setArgName("email");
		options.addOption(emailOption);

		Option pwOption = new Option(null, OPTION_CREATE_USER_PASSWORD, true, "Password of the new Process Engine user");
		options.addOption(pwOption);

		Option roleOption = new Option(null, OPTION_CREATE_USER_ROLE, true, "Role of the new Process Engine user");
		options.addOption(roleOption);

		Option processRoleOption = new Option(null, OPTION_CREATE_USER_PROCESS_ROLE, true, "Process role of the new Process Engine user");
		processRoleOption.setRequired(false);
		options.addOption(processRoleOption);

		options.addOption(null, OPTION_CREATE_USERGROUP_GROUPS, true, "Parent group of the a new Process Engine user group");

		Option basedOnOption =
				new Option(null, OPTION_CREATE_NEW_USER_ROLE_BASED_ON,
						true, "Role that new user role to be created should be based on");
		basedOnOption.setArgName("basedon");
		options.addOption(basedOnOption);

		Option showBasedOnListOption =
				new Option("o", FLAG_SHOW_EXISTING_ROLE_LIST_FOR_BASED_ON,
						false, "Flag whether to list existing user roles. Option for creating new Process Engine user role");
		showBasedOnListOption.setRequired(false);
		options.addOption(showBasedOnListOption);

		// Commons CLI allows at most one option of a group on a command line, so --useradd,
		// --groupadd and --roleadd cannot be combined. The group is not marked required, so a line
		// with none of them also parses.
		OptionGroup group = new OptionGroup();
		Option cuOption = new Option("cu", OPTION_CREATE_USER, true, "Create a new Process Engine user");
		cuOption.setArgName("name");
		group.addOption(cuOption);

		Option cugOption = new Option("cug", OPTION_CREATE_USERGROUP, true, "Create a new Process Engine user group");
		cugOption.setArgName("name");
		group.addOption(cugOption);

		Option curOption = new Option("cur", OPTION_CREATE_NEW_USER_ROLE, true, "Create a new Process Engine user role");
		curOption.setArgName("name");
		group.addOption(curOption);

		options.addOptionGroup(group);

		return options;
	}

	@Override
	public CommandResult execute(Session session, CommandLine line) {
		// Options are tested in the same order as the group, and if none is present nothing is
		// created while the result is still OK. Only VelnonexException becomes an ERROR result;
		// the RuntimeExceptions thrown for I/O failures in createUserRole propagate to the caller.
		try {
			if (line.hasOption(OPTION_CREATE_USER)) {
				createUser(session, line);
			} else if (line.hasOption(OPTION_CREATE_USERGROUP)) {
				createUserGroup(session, line);
			} else if (line.hasOption(OPTION_CREATE_NEW_USER_ROLE)) {
				createUserRole(session, line);
			}
			return new CommandResult("OK");
		} catch (VelnonexException ex) {
			return new CommandResult("ERROR", ex.getErrorKey());
		}
	}


	private void createUserGroup(Session session, CommandLine line) throws VelnonexException {
		IBISUserEntity ibisUserGroup = getIbisUserEntityForUserGroup(line);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("createUserGroup(): " + ibisUserGroup.getUserName());
		}

		// The object type string joins a fixed prefix and the session's client UID with "###". The
		// group name is passed both as the object name and inside the XML.
		session.getIBISClient().createObject(session.getUser(), ibisUserGroup.getUserName(),
					"user_group###" + session.getClientUID(), ibisUserGroup.toXMLString());
	}

	/**
	 * Both the group name and the parent group are mandatory and are checked in that order, so a
	 * command missing both reports only the group name.
	 */
	IBISUserEntity getIbisUserEntityForUserGroup(CommandLine line) throws VelnonexException {
		String userGroupName = line.getOptionValue(OPTION_CREATE_USERGROUP);
		if (StringUtil.isNotSet(userGroupName)) {
			throw new VelnonexException("User group name is missing!");
		}
		IBISUserEntity ibisUserGroup = new IBISUserEntity(userGroupName);

		String parentGroupName = line.getOptionValue(OPTION_CREATE_USERGROUP_GROUPS);
		if (StringUtil.isNotSet(parentGroupName)) {
			throw new VelnonexException("Parent user group name is missing!");
		}
		ibisUserGroup.setUserGroup(parentGroupName);

		ibisUserGroup.setUserType("group");

		return ibisUserGroup;
	}


	private void createUser(Session session, CommandLine line) throws VelnonexException {
		IBISUserEntity ibisUserEntity = getIbisUserEntityForUser(line);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("createUser(): " + ibisUserEntity.getUserName());
		}

		session
				.getIBISClient()
				.createObject(session.getUser(), ibisUserEntity.getUserName(), "user###" + session.getClientUID(), ibisUserEntity.toXMLString());
	}

	/**
	 * Checks name, password, group, email and role in that order and throws on the first one not
	 * set. Only the process role is optional; when it is absent, it is left unset on the entity.
	 */
	IBISUserEntity getIbisUserEntityForUser(CommandLine line) throws VelnonexException {
		String userName = line.getOptionValue(OPTION_CREATE_USER);
		if (StringUtil.isNotSet(userName)) {
			throw new VelnonexException("User name is missing!");
		}
		IBISUserEntity userEntity = new IBISUserEntity(userName);

		String password = line.getOptionValue(OPTION_CREATE_USER_PASSWORD);
		if (StringUtil.isNotSet(password)) {
			throw new VelnonexException("User password is missing!");
		}
		userEntity.setPassword(password);

		String userGroups = line.getOptionValue(OPTION_CREATE_USER_GROUPS);
		if (StringUtil.isNotSet(userGroups)) {
			throw new VelnonexException("User group is missing!");
		}
		userEntity.setUserGroup(userGroups);
		String email = line.getOptionValue(OPTION_CREATE_USER_EMAIL);
		if (StringUtil.isNotSet(email)) {
			throw new VelnonexException("User email is missing!");
		}
		userEntity.setEmail(email);
		String role = line.getOptionValue(OPTION_CREATE_USER_ROLE);
		if (StringUtil.isNotSet(role)) {
			throw new VelnonexException("User role is missing!");
		}
		userEntity.setRole(role);

		String processRole = line.getOptionValue(OPTION_CREATE_USER_PROCESS_ROLE);
		if (StringUtil.isSet(processRole)) {
			userEntity.setProcessRole(processRole);
		}
		// Every user created through this path gets the type "admin", whatever the role option
		// says.
		userEntity.setUserType("admin");

		return userEntity;
	}


	private void createUserRole(Session session, CommandLine line) throws VelnonexException {

		// Check if role is entered and throw exception if Role is missing in CLI Command line
		String roleName = line.getOptionValue(OPTION_CREATE_NEW_USER_ROLE);
		if (StringUtil.isNotSet(roleName)) {
			throw new VelnonexException("User role is missing!");
		}

		// Retrieve existing profile xml from server
		Document profileXMLDocument;

		try {
			// The whole profile document is loaded because a role is created by editing that
			// document and uploading it back, not by a dedicated create call.
			profileXMLDocument = CLIRolesUtils.getProfileData(session);
		} catch (IOException e) {
			throw new RuntimeException("Could not read profile data.", e);
		}

		// Check if new role already exists. If so, throw exception, else proceed.
		if (CLIRolesUtils.checkIfRoleAlreadyExists(profileXMLDocument, roleName)) {
			throw new VelnonexException("Role " + roleName + " already exists!");
		}

		// Check if option to list existing roles is set
		boolean isShowBasedOnRoleList = line.hasOption(FLAG_SHOW_EXISTING_ROLE_LIST_FOR_BASED_ON);

		// Check if based on option is entered while creating new user role
		String basedOnRoleName = line.getOptionValue(OPTION_CREATE_NEW_USER_ROLE_BASED_ON);

		// List to hold existing user roles
		List<String> roleList = CLIRolesUtils.getUserRoleList(profileXMLDocument);

		// If option for showing based on role list is set and based on option is not entered, show list of existing user roles
		if (StringUtil.isNotSet(basedOnRoleName) && isShowBasedOnRoleList) {

			String basedOnRoleNameOrIndex;

			// The ConsoleReader is closed by try-with-resources after one line is read. Menu
			// entries are numbered from 1, with the unconfigured entry always last, at
			// roleList.size() + 1.
			try (ConsoleReader consoleReader = new ConsoleReader()) {
				System.out.println("Please select 'Based on' role");
				int i = 0;
				for (String role : roleList) {
					System.out.println(++i + " -- " + role);
				}
				System.out.println(++i + " -- " + UNCONFIGURED_ROLE);
				basedOnRoleNameOrIndex = consoleReader.readLine();
			} catch (IOException e) {
				throw new RuntimeException("Could not initialize reader.", e);
			}
			if (StringUtil.isSet(basedOnRoleNameOrIndex)) {
				// Input that parses as a number is treated as a menu index, and anything else as a
				// role name typed directly. With three roles, 2 selects the second role and 4
				// selects Unconfigured Role. Other numbers leave basedOnRoleName unset, which
				// leads to the unconfigured branch below.
				int basedOnRoleNameSelectedIndex = StringUtil.parseAsInt(basedOnRoleNameOrIndex, -1);
				if (basedOnRoleNameSelectedIndex != -1) {
					if (basedOnRoleNameSelectedIndex >= 1 && basedOnRoleNameSelectedIndex <= roleList.size()) {
						basedOnRoleName = roleList.get(basedOnRoleNameSelectedIndex - 1);
					} else if (basedOnRoleNameSelectedIndex == roleList.size() + 1) {
						basedOnRoleName = UNCONFIGURED_ROLE;
					}
				} else {
					// A typed name is kept as entered and is checked against roleList below.
					basedOnRoleName = basedOnRoleNameOrIndex;
				}
			}
		}

		// Check based on role name entered, if it is empty, mark role as unconfigured role else check if it exists.
		if (StringUtil.isNotSet(basedOnRoleName) || UNCONFIGURED_ROLE.equals(basedOnRoleName)) {
			// The unconfigured role is a bare Profile element containing only the new Name,
			// appended to the document root.
			Element roleElement = profileXMLDocument.getRootElement().addElement("Profile");
			roleElement.addElement("Name").addText(roleName);
		} else {

			// Throw exception when invalid based on role name is entered
			if (!roleList.contains(basedOnRoleName)) {
				throw new VelnonexException("Invalid 'based on' role has been entered!");
			}

			// Retrieve data for 'based on' role
			Optional<Node> templateNode = Optional.of(getBasedOnRoleData(profileXMLDocument, basedOnRoleName));

			// Rename name of new role
			if (templateNode.isPresent()) {
				// The clone keeps every child of the based-on profile, so only Name changes and
				// all other settings carry over to the new role.
				templateNode.get().selectSingleNode("Name").setText(roleName);
			}

			// Only an Element can be appended here. Because the node is a clone without a parent,
			// dom4j accepts adding it to the root.
			if (templateNode.get() instanceof Element) {
				Element roleElement = (Element) templateNode.get();
				profileXMLDocument.getRootElement().add(roleElement);
			}
		}

		// Send new profile data to server
		callProfileChangeOnServer(session, profileXMLDocument, "profile");
	}

	/**
	 * Selects Profile children of the IBISProfile root whose Name child equals the given text, and
	 * returns a clone of the first match, or null when none matches. Cloning leaves the original
	 * profile untouched and yields a parentless node that can be added to the root again.
	 */
	private Node getBasedOnRoleData(Document profileXMLDocument, String basedOnRoleName) {

		List<Node> selNodes = profileXMLDocument.selectNodes("/IBISProfile/Profile[Name='" + basedOnRoleName + "']");
		Iterator iterator = selNodes.iterator();
		if (iterator.hasNext()) {
			Node node = (Node) iterator.next();
			return (Node) node.clone();
		}
		return null;
	}

	/**
	 * The full document, including all existing profiles, is uploaded uncompressed under the fixed
	 * file name profile.xml with the given upload type.
	 */
	private void callProfileChangeOnServer(Session session, Document profileXMLDocument, String uploadFileType) throws VelnonexException {
		I_IBISClientInterface client = session.getIBISClient();

		InputStream profileDataStream = marshall(profileXMLDocument);

		client.uploadFileUncompressed(session.getUser(), "profile.xml", uploadFileType, profileDataStream);
	}

	private InputStream marshall(Document profileXMLDocument) {

		// Serializes the whole document in memory and encodes it as UTF-8 for the upload stream.
		final String profileXMLString = profileXMLDocument.asXML().toString();

		return IOUtils.toInputStream(profileXMLString, Charset.forName(XML_STREAM_CHARSET));
	}
}
