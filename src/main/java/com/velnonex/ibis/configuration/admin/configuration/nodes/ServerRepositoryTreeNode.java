/*
 * Lists the repository settings for one tree node, labelled with the literal "Repository" instead
 * of a language-string lookup like the other nodes. It holds only plain copies, with no
 * editability rules between them.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerRepositoryTreeNode extends ServerConfigurationTreeNode
{

	public ServerRepositoryTreeNode()
	{
		super("Repository");
	}
	
	@Override
	public List<IBISProperty> getProperties()
	{
		// Six copies are appended in display order: the WebDAV switch, the HTTP switch and
		// directory listing, garbage-collection start and interval, and the UTStorage entry.
		List<IBISProperty> props = new ArrayList<IBISProperty>();
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryWebdavActive).copy());
		
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryHTTPActive).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryHTTPDirList).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryGCStart).copy());
		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryGCInterval).copy());

		addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryUTStorage).copy());		
		return props;
	}
}
