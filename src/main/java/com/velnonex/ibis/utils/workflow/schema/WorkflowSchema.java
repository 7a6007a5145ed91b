/*
 * Declares a schema used by a workflow. It carries a location and namespace, a read-only flag, a
 * local-copy lifecycle (create, commit, discard) and several views of the content: parsed
 * document, raw stream, dom4j and W3C DOM. The nested comparator orders schemas by location,
 * ignoring case. The nested Factory reads targetNamespace from the given document's root and
 * builds a WorkflowSchemaImpl for one of three origins: embedded, repository or external.
 */
package com.velnonex.ibis.utils.workflow.schema;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Comparator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.w3c.dom.Node;

public interface WorkflowSchema extends SchemaWrapper  {

	/**
	 * Shared stateless comparator, also Serializable, so collections sorted with it can be
	 * serialized.
	 */
	public static final Comparator<WorkflowSchema> NAME_CASE_INSENSITIVE_ORDER = new WorkflowSchemaDocumentComparator();

	public String getFileName();

	public String getLocation();

	public URI getSchemaURI();

	public void setLocation(String location);

	public String getNamespace();

	public abstract boolean isReadOnly();

	public boolean isUsingRepositoryURL();

	public String getTagName();

	public RepositoryObject getRepositoryObject();

	public boolean isLocalCopy();

	public void createLocalCopy();

	public void commitLocalCopy(String comment) throws VelnonexException;

	public void discardLocalCopy(boolean deleteLocalCopy);

	public String getLocalCopyVersion();

	public WorkflowSchema copy(final WorkflowSchemaLocator xsdLocator);

	public String getXsdParsingErrors();

	public void setSchemaDocument(final Document schemaDocument) throws XsdException;
	public XsdDocument getXsdDocument();

	/**
	 * gets the raw content of this schema as inputstream
	 *
	 * do not forget to close this stream after using it!
	 */
	public InputStream getXsdDocumentInputStream();

	public void unloadReferencedSchema();

	public Element asDom4JElement();

	public org.w3c.dom.Element asW3cDomElement(final org.w3c.dom.Document ownerDocument);

	public Node getDomNode();

	public static class WorkflowSchemaDocumentComparator implements
			Comparator<WorkflowSchema>, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(WorkflowSchema wfSchemaDoc1, WorkflowSchema wfSchemaDoc2) {
			// Compares locations only, so two schemas at "A.xsd" and "a.xsd" count as equal. A
			// null location makes compare throw NullPointerException.
			return String.CASE_INSENSITIVE_ORDER.compare(wfSchemaDoc1.getLocation(),
					wfSchemaDoc2.getLocation());
		}
	}

	public static class Factory {

		public static WorkflowSchema newEmbeddedSchemaInstance(
				final String schemaName, final Document document,
				final WorkflowSchemaLocator xsdLocator) {

			// dom4j returns null when the root has no targetNamespace attribute, so a schema
			// without one gets a null namespace.
			final String namespace = document.getRootElement().attributeValue(
					"targetNamespace");

			// Embedded schemas keep their content as the serialized document text, with the schema
			// name used as the location.
			return new WorkflowSchemaImpl(schemaName, namespace, XmlUtil
					.serialize(document), null, xsdLocator);
		}

		public static WorkflowSchema newRepositorySchemaInstance(
				final String repositoryPath,
				final Document document,
				final WorkflowSchemaLocator xsdLocator) {

			final String namespace = document.getRootElement().attributeValue(
					"targetNamespace");

			// The repository path is turned into a URL-style location by a fixed scheme prefix;
			// for example, "dir/a.xsd" becomes that prefix followed by "dir/a.xsd".
			final String location = "inubitrepository://" + repositoryPath;
			WorkflowSchemaImpl workflowSchemaImpl = new WorkflowSchemaImpl(
					location, namespace, xsdLocator);

			// Unlike the embedded case, the parsed document is handed over as is rather than
			// serialized.
			workflowSchemaImpl.setSchemaDocument(document);
			return workflowSchemaImpl;
		}


		public static WorkflowSchema newExternalSchemaInstance(
				final String location,
				final Document document,
				final WorkflowSchemaLocator xsdLocator) {

			final String namespace = document.getRootElement()
					.attributeValue("targetNamespace");

			// Same as the repository case, except that the caller's location is used unchanged.
			WorkflowSchemaImpl workflowSchemaImpl = new WorkflowSchemaImpl(
					location, namespace, xsdLocator);

			workflowSchemaImpl.setSchemaDocument(document);

			return workflowSchemaImpl;

		}
	}
}
