/*
 * Registers a new plugin from the plugin tree. A dialog collects the names, classes, comments and
 * image, and these become one PluginData stamped with the current user and date. That single entry
 * is rendered as plugin XML and uploaded to the server as plugin.xml. The tree is then flagged
 * changed, refreshed, and the new plugin selected. The action is enabled only while the license
 * still offers at least one plugin that is neither a feature nor already registered, and
 * subclasses supply the PluginTreeData it works on.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.PluginTreeData;
import com.velnonex.ibis.configuration.admin.PluginTreeNode;
import com.velnonex.ibis.configuration.admin.dialogs.PluginNewDialog;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.licensing.License;
import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.io.IOUtils;

public abstract class CreateNewPluginAction extends
		AppendTreeNodeAction<PluginTreeNode> {
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(CreateNewPluginAction.class);

	public CreateNewPluginAction() {
		super(BasePanel.getLangString("NewPlugin"));
	}

	@Override
	protected PluginTreeNode createNewNode() throws VelnonexException {
		// The selected node only supplies the preset group for the dialog; createNewPlugin
		// dereferences it without a null check.
		final PluginTreeNode node = getPluginTree().getSelectedNode();

        final I_IBISClientInterface client = IBISClient.getInstance();
        // Without a client connection no dialog opens and nothing is uploaded.
        if (client == null) {
            return null;
        }

        createNewPlugin(node, client);
        // Returns null in every case, so no node object is handed back; the new plugin reaches the
        // tree through the refresh and selection in createNewPlugin.
        return null;
	}

	private void createNewPlugin(PluginTreeNode node,
			final I_IBISClientInterface client) throws VelnonexException {
		// show dialog
		PluginNewDialog dialog = new PluginNewDialog(getBaseTree(), getPluginTree(), node.getPluginGroup());
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
		
		// The values are read only after the dialog closes; a cancel leaves the server and tree
		// untouched.
		if (dialog.isCanceled()) {
			return;
		}

		String newPluginName = dialog.getPluginName();
		String newPluginGroup = dialog.getPluginGroup();
		String newPluginComment = dialog.getPluginComment();
		String newPluginClientClass = dialog.getClientPluginClass();
		String newPluginClientComment = dialog.getClientPluginComment();
		String newPluginClientImage = dialog.getClientPluginImage();
		String newPluginServerClass = dialog.getServerPluginClass();
		String newPluginServerComment = dialog.getServerPluginComment();
		// correct image if necessary
		if (newPluginClientImage.length() == 0) {
			// A blank image name is filled in from the client plugin class, so the registered
			// entry still carries an image.
			newPluginClientImage = PluginTreeData
					.readImageNameFormClientPlugin(newPluginClientClass);
		}
		
		// create plugin
		Date currentDate = new Date();
		PluginData pluginData = new PluginData(newPluginName, newPluginGroup,
				newPluginServerClass, newPluginServerComment,
				newPluginClientClass, newPluginClientComment, newPluginClientImage,
				newPluginComment, CurrentUser.getName(), TimestampValidatorUtil.getDateFormatted(currentDate));
		
		// create XML syntax file from plugin data
		String pluginXMLString = IBISPluginEngine
				.getPluginsAsXMLString(Collections.singletonList(pluginData));
		// The XML string is encoded as UTF-8 bytes for the upload stream.
		InputStream inStream = IOUtils.toInputStream(pluginXMLString,StandardCharsets.UTF_8);
	
		// upload XML syntax file to server
		client.uploadFileUncompressed(
				CurrentUser.getName(), "plugin.xml",
				"plugin", inStream);
		
		// The order matters: the data is flagged changed and refreshed, and only then is the new
		// plugin looked up by name and group for selection.
		getPluginTree().setTreeDataChanged();
		getPluginTree().refresh();
		// select treenode
		getPluginTree().showPluginNode(newPluginName, newPluginGroup);
		
	}

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			// Passing null means no old name is prepended, so the list holds only licensed,
			// unregistered, non-feature plugins; an empty list disables the action.
			Vector<String> availabelLicensedPlugins = getAvailablePluginNames(null);
			if(availabelLicensedPlugins.isEmpty()) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
    /**
     * method to generate all plugin names that are available for
     * registration with this server
     * Filtered is:
     * <ul>
     * <li>the plugin is part of the licensed plugin list</li>
     * <li>the plugin is not already registered</li>
     * <li>the plugin is not a licence feature</li>
     * </ul>
     * @return sorted list of plugin names
     */
    private static Vector<String> getAvailablePluginNames(String oldPluginName) {
        // When oldPluginName is non-null, it is added without any filtering and is then sorted in
        // with the rest.
        Vector<String> result = new Vector<String>();
        License license = License.getInstance();

        if (oldPluginName != null) {
            result.add(oldPluginName);
        }

        for (String pluginName : license.getPluginList()) {
            if (!license.isFeature(pluginName)
                    && !PluginManager.getInstance().existsPlugin(pluginName)) {
                result.add(pluginName);
            }
        }

        // The order is case-insensitive, e.g. alpha, Beta, gamma, rather than Beta, alpha, gamma
        // in natural String order.
        Collections.sort(result, new Comparator<String>() {
            @Override
            public int compare(String string1, String string2) {
                return string1.compareToIgnoreCase(string2);
            }
        });

        return result;
    }

	@Override
	public AbstractBaseTree<PluginTreeNode> getBaseTree() {
		return getPluginTree();
	}

	/**
	 * Subclasses supply the tree; every tree access here, including getBaseTree, goes through it.
	 */
	public abstract PluginTreeData getPluginTree();

}
