/*
 * Builds a single Widgets XML document from the top-level template, param and function elements of
 * one or more widget stylesheets. handle creates the empty document and dispatches: GET searches
 * the system widgets folder of the repository, and POST loads stylesheets from URLs listed in the
 * body. Both paths merge each stylesheet's namespace declarations into the root and move its
 * relevant elements over, then answer with the combined document and 200. The portal=bpc query
 * value selects the BPC stylesheet name in both paths.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.representation.InputRepresentation;

/**
 * Collects the templates, params and functions of the widget stylesheets
 * into one Widgets document and returns it.
 *
 */
public class WidgetsRestlet extends AbstractTaskRestlet {

	private static final IBISTracer Tracer = IBISTracer.getTracer(WidgetsRestlet.class);

	public WidgetsRestlet() {
		super(null);
	}

	@Override
	public void handle(Request request, Response response) {
		Tracer.debug("handle()");
		try{

			Method method =  request.getMethod();

			// create new document Widgets
			Document widgets = DocumentHelper.createDocument(DocumentHelper.createElement("Widgets"));
			Element widgetsRoot = widgets.getRootElement();

			// Methods other than POST and GET leave the response without an entity.
			if (Method.POST.equals(method)) {
				handlePost(request, response, widgets, widgetsRoot);
			} else if (Method.GET.equals(method)) {
				handleGet(request, response, widgets, widgetsRoot);
			}
		} catch (Exception e) {
			Tracer.error(e);
			showCustomErrorMessage(response, e, response.getStatus().getCode());
		}
	}

	private void handleGet(Request request, Response response, Document widgets, Element widgetsRoot)
			throws RepositoryException, VelnonexException {
		// The search runs in a workspace logged in as anonymous, starting from the system widgets
		// folder.
		IBISWorkspaceHandler workspaceHandler = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS("anonymous");
		IBISNode base = workspaceHandler.getIBISNodeByPath("/Global/System/Widgets");
		String widgetName;
		List<IBISNode> parents = new ArrayList<>();
		parents.add(base);

		Parameter parameter = request.getResourceRef().getQueryAsForm().getFirst("portal");
		// The comparison ignores case, so portal=BPC also selects Widget_bpc.xsl.
		if (parameter != null && parameter.getValue().equalsIgnoreCase("bpc")) {
			widgetName = "Widget_bpc.xsl";
		} else {
			widgetName = "Widget.xsl";
		}
		// The loop keeps only results whose name exactly equals widgetName; anything else the
		// search returns is skipped.
		List<RepositoryObject> list = workspaceHandler.searchObjects(parents, widgetName, null);

		for (RepositoryObject repositoryObject : list) {
			if (!repositoryObject.getName().equals(widgetName)) {
				continue;
			}
			// Each match is resolved to its node by path, downloaded and parsed. All matching
			// objects contribute to the same Widgets root.
			Document widget = XmlUtil.getDocument(workspaceHandler.downloadData(workspaceHandler.getObjectNodeByPath(repositoryObject.getPath())));
			// add namespaces to root
			Map<String, String> namespaces = XmlUtil.getNamespaces(widget.getRootElement());
			addNameSpaces(widgetsRoot, namespaces);

			List<Element> elements = widget.getRootElement().elements();
			addTemplatesParamsFunctions(widgetsRoot, elements);
		}


		response.setEntity(new InputRepresentation(XmlUtil.documentToInputStream(widgets), MediaType.TEXT_XML));
		response.setStatus(Status.SUCCESS_OK);
	}

	private void addNameSpaces(Element widgetsRoot, Map<String, String> namespaces) {
		for (Map.Entry<String, String> entry : namespaces.entrySet()) {
			// A prefix already declared on the root keeps its first URI, so later stylesheets
			// cannot override it and no duplicate declarations arise.
			if (widgetsRoot.getNamespaceForPrefix(entry.getKey()) == null) {
				widgetsRoot.add(DocumentHelper.createNamespace(entry.getKey(), entry.getValue()));
			}
		}
	}

	private void handlePost(Request request, Response response, Document widgets, Element widgetsRoot)
			throws IOException, VelnonexException {
		String urlString = request.getEntityAsText();
		// The body is read as a bracketed, comma-separated list: the first and last characters are
		// dropped and the rest is split on commas, so [a,b] yields a and b. Parts are not trimmed,
		// so a space after a comma stays in the URL. A body shorter than two characters makes
		// substring throw, which handle reports.
		List<String> urls = Arrays.asList(urlString.substring(1, urlString.length() - 1).split(","));

		for (String url : urls) {
			String widgetUrl;

			// The portal parameter is read on every pass but is the same for all URLs.
			Parameter parameter = request.getResourceRef().getQueryAsForm().getFirst("portal");
			if (parameter != null && parameter.getValue().equalsIgnoreCase("bpc")) {
				widgetUrl = url + "/Widget_bpc.xsl";
			} else {
				widgetUrl = url + "/Widget.xsl";
			}

			// Each URL, with the stylesheet name appended, is mapped to a repository file path and
			// read through the generic repository access.
			String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(widgetUrl);
			InputStream is = null;
			is = GenericRepositoryAccess.getInstance().getInputStream(repositoryFilePath, null);

			Document widget = XmlUtil.getDocument(is);
			// add namespaces to root
			Map<String, String> namespaces = XmlUtil.getNamespaces(widget.getRootElement());
			addNameSpaces(widgetsRoot, namespaces);

			List<Element> elements = widget.getRootElement().elements();
			addTemplatesParamsFunctions(widgetsRoot, elements);
		}


		// set the new document in response
		response.setEntity(new InputRepresentation(XmlUtil.documentToInputStream(widgets), MediaType.TEXT_XML));
		response.setStatus(Status.SUCCESS_OK);
	}

	private void addTemplatesParamsFunctions(Element widgetsRoot, List<Element> elements) {
		for (Element element : elements) {
			if (element.getName().equals("template") || element.getName().equals("function") || element.getName().equals("param")) {
				// detach removes the element from its source stylesheet before it is added, since
				// a dom4j node can have only one parent. Elements with any other name are not
				// copied.
				widgetsRoot.add(element.detach());
			}
		}
	}

}
