/*
 * Gives each wizard panel its query and metadata documents: prepareComponents reads both from the
 * model's "query" and "meta" text properties, and savePanel writes only the query back as XML
 * text.
 */
package com.velnonex.ibis.configuration.utils.db.template;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.utils.XmlUtil;

import org.dom4j.Document;

/**
 *
 * Base class for all panels of the template wizard.
 *
 */
public abstract class TemplateWizardBasePanel extends DefaultWizardBasePanel {

	private Document metadata = null;
	private Document query = null;

	protected Document getMetadata() {
		return metadata;
	}

	protected void setMetadata(Document metadata) {
		this.metadata = metadata;
	}

	protected Document getQuery() {
		return query;
	}

	protected void setQuery(Document query) {
		this.query = query;
	}

	@Override
	protected void prepareComponents() {
		String _query = getModel().getProperty("query", "");
		Document query = null;
		if (!_query.equals("")) {
			query = XmlUtil.parseTextAsDocument(_query);
		}

		// Covers both an empty property and a parse that yields null, so getTableElement always
		// finds the tables/table skeleton.
		if (query == null) {
			query = TemplateHelper.createQuery();
		}
		setQuery(query);
		String _meta = getModel().getProperty("meta", "");
		Document meta = null;
		if (!_meta.equals("")) {
			meta = XmlUtil.parseTextAsDocument(_meta);
		}
		// Stays null when "meta" is empty; subclasses must check before use.
		setMetadata(meta);
	}

	@Override
    public void savePanel() {
		getModel().setProperty("query", XmlUtil.serialize(getQuery()));
	}
}
