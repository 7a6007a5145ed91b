/*
 * Lists user and password policy settings as copies in a fixed order. One visibility setting is
 * appended only for a particular role.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerUserTreeNode extends ServerConfigurationTreeNode
{

	public ServerUserTreeNode()
	{
		super(BasePanel.getLangString("ServerConfigurationNodeUser"));
	}
	
	@Override
	public List<IBISProperty> getProperties()
	{
		// Sixteen entries are always added. Most come as a switch followed by its value: inactive
		// lock and limit, inactive deletion and limit, initial password and value, password
		// timeout and value, client port filter and allowed ports, and password limit and its
		// pattern. No editability link between the members of a pair is set here.
		List<IBISProperty> props = new ArrayList<IBISProperty>();
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserFailedLoginLimit).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserInactiveLock).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserInactiveLockLimit).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserInactiveDeletion).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserInactiveDeletionLimit).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserInitialPassword).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserInitialPasswordValue).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserPasswordTimeout).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserPasswordTimeoutValue).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserPasswordExtendedLimit).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserClientPortFilter).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserClientPortAllowed).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserClientPasswordStoring).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimit).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimitPattern).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimitNegative).copy());
		// The role comparison is an exact, case-sensitive string match. Only a "System
		// Administrator" who is not using an additional user group gets the seventeenth entry, the
		// extended-visibility setting. Every other user sees sixteen entries.
		if (CurrentUser.getRole().equals("System Administrator") && !CurrentUser.isUsingAdditionalUserGroup())
		{
			addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.UserExtendVisibilty).copy());
		}
		return props;
	}
}
