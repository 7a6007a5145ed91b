package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.utils.CLITable;
import com.velnonex.ibis.cli.utils.CLITableColumn;
import com.velnonex.ibis.cli.utils.CLITableModel;
import com.velnonex.ibis.cli.utils.SortIgnoreCase;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;

/**
 * Command to modify the properties of a user account.
 * The current implementation of this command  modifies only the group or additional groups of a user.
 * Changing a user's credentials is not supported.
 * 
 */
public class UserCommand implements Command {

    private static final IBISTracer Tracer = IBISTracer.getTracer(UserCommand.class);

    private static final String NAME = "user";
    
    final static String OPTION_SET_GROUP = "setGroup";
    final static String OPTION_SHORT_SET_GROUP = "g";
    
    final static String OPTION_SET_ADDITIONAL_GROUPS = "setAdditionalGroups";
    final static String OPTION_SHORT_SET_ADDITIONAL_GROUPS = "G";
    
    final static String OPTION_ADD_ADDITIONAL_GROUPS = "addAdditionalGroups";
    final static String OPTION_SHORT_ADD_ADDITIONAL_GROUPS = "A";

    final static String OPTION_REMOVE_ADDITIONAL_GROUPS = "removeAdditionalGroups";
    final static String OPTION_SHORT_REMOVE_ADDITIONAL_GROUPS = "R";

    final static String GROUP_NAME_DELIMITER = ",";
    
    private static final String IBIS_OBJECT_TYPE_USER = "user";
    
    public static final String USERNAME_LABEL = "User name";
    public static final String PRIMARY_GROUP_LABEL = "User group";
    public static final String SUPER_GROUP_LABEL = "Super group";
    public static final String ADDITIONAL_GROUP_LABEL = "Additional user group";
    
    /**
     * This one instance collects warnings across helper calls. It is cleared at the start of every
     * execute, so warnings from a previous run never leak into the next output.
     */
    private final Warnings warnings = new Warnings();
    
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUsage() {
        return "[ --" + OPTION_SET_GROUP + " <group name>]\n" +
        		" [ --" + OPTION_SET_ADDITIONAL_GROUPS + " <group name>[" + GROUP_NAME_DELIMITER + "<group name>...]]\n" +
        		" [ --" + OPTION_ADD_ADDITIONAL_GROUPS + " <group name>[" + GROUP_NAME_DELIMITER + "<group name>...]]\n" +
        		" [ --" + OPTION_REMOVE_ADDITIONAL_GROUPS + " <group name>[" + GROUP_NAME_DELIMITER + "<group name>...]]\n" +
        		" [<user name>]";
    }

    @Override
    public String getDescription() {
        return "Command modifies a user's membership to a group and/or additional groups."
		+ " Without the user name argument the membership of the logged in user will be modified.\n"
		+ "Example: "
		+ NAME
		+ " --" + OPTION_SET_GROUP + " \"My New User Group\" peter";
    }

    @Override
    public Options getOptions() {
        Options opts = new Options();

        opts.addOption(OPTION_SHORT_SET_GROUP, OPTION_SET_GROUP, true,
                "Sets the primary group of the user.");

        opts.addOption(OPTION_SHORT_SET_ADDITIONAL_GROUPS, OPTION_SET_ADDITIONAL_GROUPS, true,
                "Assigns the given additional groups to the user. " +
                "Group names are separated by comma.");

        opts.addOption(OPTION_SHORT_ADD_ADDITIONAL_GROUPS, OPTION_ADD_ADDITIONAL_GROUPS, true,
        		"Adds the given additional groups to the additional groups the user already has. " +
        		"Group names are separated by comma.");
        
        opts.addOption(OPTION_SHORT_REMOVE_ADDITIONAL_GROUPS, OPTION_REMOVE_ADDITIONAL_GROUPS, true,
        		"Removes the given additional groups from the additional groups the user already has. " +
        		"Group names are separated by comma.");
        return opts;
    }

    @Override
    public CommandResult execute(Session session, CommandLine line) {
    	warnings.clear();
        CommandResult result;
        try {
        	String userName = getUserName(session, line);
        	String output;
        	// Any option at all means a modification. A bare user name, or nothing, only prints
        	// the membership table.
        	if(line.getOptions().length == 0) {
        		output = getUserMembershipDetails(session, userName);
        	}
        	else {
        		modifyUserMembership(session, line, userName);
        		output = "Membership modified successfully.";
        	}
        	// An empty warning list adds nothing. Otherwise each warning follows on its own line.
        	output = output + warnings.toString();
        	result = new CommandResult("OK", output);
        }
        catch(Exception ex) {
        	result = new CommandResult(ex);
        }
        return result;
    }

	/**
	 * Modifies the given user according to the command line options.
	 * 
	 * @param session the current <code>Session</code> object
	 * @param line the options parsed from the command line
	 */
	public void modifyUserMembership(Session session, CommandLine line, java.lang.String userName)
			throws VelnonexException {
		// This order matters. The primary group is changed before the additional groups, so the
		// conflict warnings compare against the new primary group. The user is saved once, at the
		// end, and only if no step threw.
		IBISUserEntity userEntity = getUserEntity(session, userName);
		
		updatePrimaryGroup(line, userEntity);
		
		updateAdditionalGroups(session, line, userEntity);
		
		saveUser(session, userEntity);
	}

	/**
	 * Sets the primary group of the given user according to the command line options.
	 * 
	 * @param line the options parsed from the command line
	 * @param user the <code>IBISUserEntity</code> to be updated
	 */
	protected void updatePrimaryGroup(CommandLine line,
			IBISUserEntity user) {
		if(line.hasOption(OPTION_SHORT_SET_GROUP)) {
			// The short and long names refer to the same commons-cli option, so checking -g and
			// reading --setGroup are consistent.
			String groupName = line.getOptionValue(OPTION_SET_GROUP);
			if (Tracer.isDebugEnabled()){
				Tracer.debug("new group for user=" + user.getUserName() + " group=" + groupName);
			}
			user.setUserGroup(groupName);
		}
	}

	/**
	 * Adds or sets the additional groups of the given user according to the command line options.
	 * 
	 * @param line the options parsed from the command line
	 * @param user the <code>IBISUserEntity</code> to be updated
	 * 
	 * @return A List of warnings that can be shown to the user. Empty if all operations were successful 
	 * 	without any anomalies.
	 */
	protected Warnings updateAdditionalGroups(Session session, CommandLine line,
			IBISUserEntity user) throws VelnonexException  {
		// The current additional groups are edited in a working list and written back to the
		// entity only at the end.
		List<String> additionalGroupNames = new ArrayList<>(user.getAdditionalUserGroups());
		String primaryGroup = user.getUserGroup();

		// This tracks which of set, add or remove has already run. Using a second one of them
		// throws, so the three options are mutually exclusive.
		String executedOption = null;

		if(isExclusiveOption(line, OPTION_SET_ADDITIONAL_GROUPS, executedOption)) {
			executedOption = OPTION_SET_ADDITIONAL_GROUPS;

			List<String> additionalGroupsToBeSet = getPassedGroupNames(line, executedOption);

			addWarnings(primaryGroup, additionalGroupsToBeSet);

			// Set replaces the whole list with the given names, in the order given.
			additionalGroupNames = new ArrayList<>(additionalGroupsToBeSet);
		}

		if(isExclusiveOption(line, OPTION_ADD_ADDITIONAL_GROUPS, executedOption)) {
			executedOption = OPTION_ADD_ADDITIONAL_GROUPS;

			List<String> additionalGroupNamesToAdd = getPassedGroupNames(line, executedOption);

			addWarnings(primaryGroup, additionalGroupNamesToAdd);

			// Names already present are appended again. There is no deduplication here.
			additionalGroupNames.addAll(additionalGroupNamesToAdd);
		}

		if(isExclusiveOption(line, OPTION_REMOVE_ADDITIONAL_GROUPS, executedOption)) {
			executedOption = OPTION_REMOVE_ADDITIONAL_GROUPS;

			List<String> additionalGroupsToRemove = getPassedGroupNames(line, executedOption);

			addWarnings(primaryGroup, additionalGroupsToRemove);

			for (String group : additionalGroupsToRemove) {
				// List.remove drops only the first occurrence. A name the user does not have
				// aborts the whole command before anything is saved.
				if(!additionalGroupNames.remove(group)) {
					throw new VelnonexException("AdditionalGroupToRemoveNotVisible", group);
				}
			}
		}

		if (Tracer.isDebugEnabled()){
			Tracer.debug("new additional groups for user=" + user.getUserName() +
					" additionalGroups=" + Arrays.toString(additionalGroupNames.toArray()));
		}

		user.setAdditionalUserGroups(additionalGroupNames);

		return warnings;
	}

	/**
	 * This returns true when requestedOption is present. It throws if a different option was
	 * already executed.
	 */
	private boolean isExclusiveOption(CommandLine line, String requestedOption,
			String executedOption) throws VelnonexException {
		boolean isExclusiveOption = false;

		if(line.hasOption(requestedOption)) {
			if(executedOption != null) {
				throw new VelnonexException("Option --"+requestedOption+" can not be used in combination with --"+
						executedOption);
			}

			isExclusiveOption = true;
		}

		return isExclusiveOption;
	}

	private void addWarnings(String primaryGroup,
			List<String> additionalGroupNames) {
		String warningGroupConflict = "One of the new additional groups is the user's primary group: " +
				StringUtil.quoted(primaryGroup) +". This group will be ignored.";

		// The check is an exact, case-sensitive match against the primary group. It adds at most
		// one warning per call.
		if(additionalGroupNames.contains(primaryGroup)) {
			warnings.add(warningGroupConflict);
		}
	}

	private List<String> getPassedGroupNames(CommandLine line,
			String optionName) {
		String additionalGroupNamesAsString = line.getOptionValue(optionName);
		// Names are not trimmed, so "a, b" yields " b". String.split drops trailing empty strings,
		// so "a,b," yields [a, b], while "a,,b" keeps an empty name.
		String[] additionalGroupNamesAsArray = additionalGroupNamesAsString.split(GROUP_NAME_DELIMITER);
		// The returned list is fixed-size. Callers only read it or copy it.
		return Arrays.asList(additionalGroupNamesAsArray);
	}

	/**
	 * Saves the user using the command/objecttype/id variant of modify object.
	 * 
	 * @param session the current <code>Session</code> object
	 * @param userEntity the <code>IBISUserEntity</code> to be updated
	 * 
	 * @throws VelnonexException if saving the user failed
	 */
	protected void saveUser(Session session, IBISUserEntity userEntity)
			throws VelnonexException {
		I_IBISClientInterface client = session.getIBISClient();
		String userName = userEntity.getUserName();
		client.modifyObject(session.getUser(), userName, IBIS_OBJECT_TYPE_USER, userName, userEntity.toXMLString());
	}
	
	/**
	 * Gets the <code>IBISUserEntity</code> for the passed user name.
	 * 
	 * @param session the current <code>Session</code> object
	 * @param userName the name of the user that should be returned
	 * @return the <code>IBISUserEntity</code> of the user
	 * @throws VelnonexException if getting the IBISUserEntity failed
	 */
	protected IBISUserEntity getUserEntity(Session session, String userName) throws VelnonexException {
		I_IBISClientInterface client = session.getIBISClient();
		String userAsXml = client.getObject(session.getUser(), userName, "getUser");
		return IBISUserEntity.createFromXMLString(userAsXml);
	}
	
	/**
	 * Gets the <code>IBISUserEntity</code> for the passed group name.
	 * 
	 * @param session the current <code>Session</code> object
	 * @param groupName the name of the group that should be returned
	 * @return the <code>IBISUserEntity</code> of the group
	 * @throws VelnonexException if getting the IBISUserEntity failed
	 */
	protected IBISUserEntity getGroupEntity(Session session, String groupName) throws VelnonexException {
		I_IBISClientInterface client = session.getIBISClient();
		// This lookup can return either a user or a group, so the isGroup check below is required.
		String groupAsXml = client.getObject(session.getUser(), groupName, "getUserOrUserGroupWithCheck");
		IBISUserEntity userEntity = IBISUserEntity.createFromXMLString(groupAsXml);
		if(!userEntity.isGroup()) {
			throw new VelnonexException(groupName+" is not a group but a user");
		}
		return userEntity;
	}
	
	/**
	 * @param session the current <code>Session</code> object
	 * @param userName the name of the user whose memberships are to be returned
	 * @return a table containing the user group memeberships of the passed user.
	 * @throws VelnonexException
	 */
	protected String getUserMembershipDetails(Session session, String userName) throws VelnonexException {
		IBISUserEntity userEntity = getUserEntity(session, userName);
		// The super group is the primary group of the user's own primary group.
		String superGroup = getUserSuperGroup(session, userEntity.getUserGroup());
		return getMembershipTable(userEntity, superGroup);
	}
	
	/**
	 * @param session the current <code>Session</code> object
	 * @param groupName the name of the group whose parent is to be returned
	 * @return the name of the given group's parent
	 * @throws VelnonexException if the parent could not be retrieved
	 */
	protected String getUserSuperGroup(Session session, String groupName) throws VelnonexException {
		try {
			IBISUserEntity groupEntity = getGroupEntity(session, groupName);
			return groupEntity.getUserGroup();
		}
		catch (VelnonexException e) {
			// The failure is rethrown with the group name, so the message shows which parent
			// lookup failed.
			throw new VelnonexException("Failed to retrieve parent group for group "+groupName, e);
		}
	}
	
	/**
	 * @param userEntity the <code>IBISUserEntity</code> of the user 
	 * @param superGroup the name of the user's parent group
	 * @return a human readable table containing the group memberships of the passed user
	 */
	protected String getMembershipTable(IBISUserEntity userEntity, String superGroup) {
		CLITableModel model = new CLITableModel();
		model.addColumn(new CLITableColumn("Attribute"));
		model.addColumn(new CLITableColumn("Value"));
		
		model.addRow(USERNAME_LABEL, userEntity.getUserName());
		model.addRow(PRIMARY_GROUP_LABEL, userEntity.getUserGroup());
		model.addRow(SUPER_GROUP_LABEL, superGroup);
		
		Vector<String> additionalUserGroups = userEntity.getAdditionalUserGroups();
		// Groups are sorted ignoring case, so "abc" and "ABC" end up next to each other.
		Collections.sort(additionalUserGroups, new SortIgnoreCase());
		for (String groupName : additionalUserGroups) {
			model.addRow(ADDITIONAL_GROUP_LABEL, groupName);
		}
		
		StringWriter writer = new StringWriter();
		CLITable t = new CLITable(model);
		// Each row is a label/value pair, and every additional group gets its own row with the
		// same label.
		t.setPrintColumnHeadings(false);
		try {
			t.print(writer);
		}
		catch (IOException e) {
			// print declares IOException. It is wrapped as unchecked, and the catch in execute
			// still reports it.
			throw new RuntimeException("Failed to write user membership table", e);
		}
		
		return writer.toString();
	}

	/**
	 * Parses the user name argument from the command line.
	 * 
	 * If no user name is supplied, user name is taken from the session. 
	 * 
	 * @param session the current <code>Session</code> object
	 * @param line the parsed command line
	 * @return the user name supplied on command line or from the session.
	 * 
	 * @throws VelnonexException if more than one user name is supplied
	 */
	protected String getUserName(Session session, CommandLine line) throws VelnonexException {
		@SuppressWarnings("unchecked") List<String> args = line.getArgList();
		// Only one positional argument is allowed. A name containing spaces must be quoted on the
		// command line.
		if(args.size() > 1) {
			throw new VelnonexException("Too many arguments. "
					+ "Only one user name may be supplied.");
		}
		// With no argument, the logged-in user from the session is used.
		if(args.isEmpty()) {
			return session.getUser();
		}
		return args.get(0);
	}
	
	/**
	 * Class to collect warnings in a user-presentable form during {@link com.velnonex.ibis.cli.cmds.UserCommand#execute} for later presentation.  
	 */
	public static class Warnings extends ArrayList<String> {
		@Override
		public String toString() {
			String result = "";
			// An empty list yields "", so the command output is unchanged. Otherwise a leading
			// line separator starts the first warning on a new line.
			if(!isEmpty()) {
				result = System.lineSeparator();
				result += StringUtils.join(this, System.lineSeparator());
			}
			return result;
		}
	}
}
