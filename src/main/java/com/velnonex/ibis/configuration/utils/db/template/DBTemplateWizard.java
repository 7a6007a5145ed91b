/*
 * Builds a database query template over four wizard pages that share one model. Before the wizard
 * is shown, prepareModel serializes the first "query" element of the attached XmlPanel's document
 * into the "query" property, but only when it has a module attribute. After the pages edit that
 * property and the wizard finishes, load parses it, sorts its elements and wraps it in a new
 * "queries" document that is returned as XML data.
 */
package com.velnonex.ibis.configuration.utils.db.template;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.DataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.DefaultDataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoader;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.net.URI;

import javax.swing.Icon;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class DBTemplateWizard extends DefaultWizard implements XmlPanelLoader {
	
	/**
	 * The panel whose document supplies any existing query to edit.
	 */
	private final XmlPanel xmlPanel;

	public DBTemplateWizard(XmlPanel xmlPanel) {
		super(WizardMode.NEW);
		
		this.xmlPanel = xmlPanel;
		
		// These keys are what the pages' sequence manager refers to, for example
		// ConditionSelectPanel to SortOrderSelectPanel.
		addPanel("TablesSelectPanel", new TablesSelectPanel());
		addPanel("FieldSelectPanel", new FieldSelectPanel());
		addPanel("ConditionSelectPanel", new ConditionSelectPanel());
		addPanel("SortOrderSelectPanel", new SortOrderSelectPanel());
	}


	@Override
	public String getMenuEntry() {
		return BasePanel.getLangString("query.wizard.title");
	}
	
	@Override
	public Icon getMenuIcon() {
		return ImageServer.getInstance()
				.getImageIcon("14x14/colored/context-menu_db_14.png");
	}
	
	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("query.wizard.title");
	}
	
	@Override
	protected Dimension getWizardSize() {
		return new Dimension(550, 550);
	}
	
	@Override
	public void userInteraction() {
		prepareModel();
		super.showWizard();
	}
	
	@Override
	public void userInteraction(Component parentComponent) {
		prepareModel();
		// The parent must be a Frame, or the cast throws ClassCastException.
		super.showWizard((Frame)parentComponent);
	}
	
	private void prepareModel() {
		// Reset first so that a query from an earlier run is not reused when the document has no
		// usable one.
		getModel().setProperty("query", "");

		Node queryElement = getQueryElement();
		if (queryElement != null) {
			getModel().setProperty("query", XmlUtil.serialize(queryElement));
		}
		getModel().setProperty("meta", "");
	}

	private Node getQueryElement() {
		Document queryDocument = xmlPanel.getDocument();
		if (queryDocument != null) {
			Element root = queryDocument.getRootElement();
			// Only a root named "queries" whose first "query" child has a non-empty module
			// attribute qualifies; otherwise the wizard starts from an empty query.
			if (root != null && root.getName().equals("queries")) {
				if (root.element("query") != null
						&& !root.element("query").attributeValue("module", "")
								.equals("")) {
					return root.element("query");
				}
			}
		}
		return null;
	}


	@Override
	public DataContainer load() {
		if (this.finished()) {
			DefaultDataContainer result = new DefaultDataContainer();

			String _query = getModel().getProperty("query", "");

			Document query = null;

			// An empty property leaves query null, so the container is returned without data.
			if (!_query.equals(""))
				query = XmlUtil.parseTextAsDocument(_query);

			if (query != null)
				TemplateHelper.sortQueryElements(query);

			if (query != null) {

				// The root is detached from the parsed document before being added, since a dom4j
				// element can have only one parent.
				Document queries = DocumentHelper.createDocument(DocumentHelper
						.createElement("queries"));
				queries.getRootElement().add(
						query.getRootElement().detach());
				result.setDataAsDocument(queries);			
				result.setActiveMimeType("text/xml");
				result.setLocation(getLocationURI());
				result.setDocumentName(getDocumentName());
			}
			return result;
		} else {
			return new DefaultDataContainer();
		}
	}

	@Override
	public boolean isLicenced() {
		// Gated on the current user being allowed the named plugin.
		return CurrentUser.canUsePlugin("Database Connector");
	}


	@Override
	public URI getLocationURI() {
		return null;
	}


	@Override
	public String getDocumentName() {
		//the query element has got no identifier field...
		return getMenuEntry();
	}


	@Override
	public String getComponentName() {
		return "DBTemplate";
	}

}
