/*
 * Answers GET requests on the reports route with an XML ReportsList that lets clients browse
 * reports as a folder tree. handle passes the decoded path and the full request URL to
 * getResponse. getResponse trims the route prefix, gets module-name and property-text pairs from
 * the workflow engine, and keeps top-level reports at or below the requested folder through
 * getReportConfig. addElements then writes a Report element for each report that sits directly in
 * that folder. It also writes one Folder element, with a link from getHref, for each distinct
 * subfolder. A null result becomes 204 No Content.
 */
package com.velnonex.ibis.server.rest.report;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * This Restlet returns reports which can be used as diagrams
 *
 *
 */
public class ReportRestlet extends AbstractVelnonexRestlet implements WadlDescribable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ReportRestlet.class);
	/**
	 * Charset name passed to URLEncoder when getHref encodes path segments and folder names.
	 */
	public static final String UTF_8 = "UTF-8";
	static public final String NAME_TRACER = ", name = ";//$NON-NLS-1$

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handle(final Request request, final Response response) {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("handle:"); //$NON-NLS-1$
		}
		// get the user context for authentication
		final ProcessUserContext userContext = getUserContext(request);

		try {
			final Method method = request.getMethod();
			// Only GET is answered. Failures caught inside getResponse yield null and therefore
			// 204. Exceptions that reach the catch below are reported with whatever status code
			// the response already holds, since no status is set first.
			if (method.equals(Method.GET)) {
				Tracer.debug("handle: getPath = " + request.getResourceRef().getPath());//$NON-NLS-1$
				Tracer.debug("handle: getRemainingPart = " + request.getResourceRef().getRemainingPart());//$NON-NLS-1$
				final Reference ref = new Reference(request.getRootRef(), request.getResourceRef());
				final String path = ref.getRemainingPart(true, false);
				// get language
				final String lang = request.getResourceRef().getQueryAsForm().getFirstValue("lang", false, "en");
				// The decoded full identifier, query included, is passed on so getHref can build
				// subfolder links from the URL the client actually used.
				final String s = getResponse(request, userContext.getUserName(), userContext.getTenantName(), path, lang, request.getResourceRef().getIdentifier(true));
				Tracer.debug("handle: s = " + s);//$NON-NLS-1$
				if (s != null) {
					final Representation representation = new StringRepresentation(s);
					representation.setCharacterSet(CharacterSet.UTF_8);
					representation.setMediaType(MediaType.TEXT_XML);
					response.setEntity(representation);
				} else {
					response.setStatus(Status.SUCCESS_NO_CONTENT);
				}
			}
		} catch (final Exception e) {
			Tracer.error(e);
			showCustomErrorMessage(response,e,response.getStatus().getCode());
		}
	}

	private String getResponse(final Request request, final String user, final String tenant, final String path, final String lang, final String url) {
		final boolean debug = Tracer.isDebugEnabled();
		if (debug) {
			Tracer.debug("getResponse: lang = " + lang + ", path = " + path);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		String s = null;
		final List<String> reports = new ArrayList<String>();
		final List<ReportConfig> reportConfigs = new ArrayList<ReportConfig>();
		// Worked example: /reports/Sales becomes /Sales, and /reports alone becomes the empty
		// string, which later steps treat as the top level. A path shorter than the prefix throws
		// StringIndexOutOfBoundsException. That exception is not among the types caught here, so
		// it reaches handle.
		final String path2 = path.substring("/reports".length());
		Tracer.debug("getResponse: path = " + path2);//$NON-NLS-1$
		try {
			IBISController.getInstance().getWorkflowEngine().addReportsForPortalObjectList(request,reports,user,tenant);
			if (debug) {
				Tracer.debug("getResponse: reports.size = " + reports.size());//$NON-NLS-1$
			}
			for(int i = 0;i < reports.size();i+=2){
				final String moduleName = reports.get(i);
				final ReportConfig config = new ReportConfig( new IBISPropertyHandler(new StringReader(reports.get(i+1))));
				config.setID(moduleName);
				final String folder = config.getReportFolder();
				if (debug) {
					Tracer.debug("getResponse: folder = " + folder + NAME_TRACER + config.getTranslatableName().getText(lang));//$NON-NLS-1$
				}
				getReportConfig(path2, lang, debug, reportConfigs, config, folder);
			}
			if (debug) {
				Tracer.debug("getResponse: reportConfigs.size() = " + reportConfigs.size());//$NON-NLS-1$
			}
			// With no kept report, s stays null and the client gets 204 instead of an empty list.
			// The names set is passed through addElements so each subfolder is listed once per
			// response.
			if(!reportConfigs.isEmpty()) {
				// set of folder names already added
				final HashSet<String> names = new HashSet<String>();
				final Document document = DocumentHelper.createDocument();
				document.addElement("ReportsList");
				final Element root = document.getRootElement();
                addElements(path2, lang, url, debug, reportConfigs, names, root);
                s = XmlUtil.serializeUTF8(document);
            }
		} catch (final VelnonexException ex) {
			Tracer.error("getAllReports:",ex);//$NON-NLS-1$
		} catch (UnsupportedEncodingException | MalformedURLException ex) {
			Tracer.error("getResponse:", ex);
		}
		return s;
	}

    /**
     * Worked example with path /Sales: folders /Sales and /Sales/Q1 pass. /SalesX fails because
     * the prefix test includes the slash. An empty path admits the empty folder and every folder
     * beginning with a slash.
     */
    private void getReportConfig(String path, String lang, boolean debug,
			List<ReportConfig> reportConfigs, ReportConfig config,
			String folder) {
		// Keeps only top-level reports (no parent) whose folder is the requested path or lies below it.
		// Reports of subfolders are kept too, so they can become folder entries.
		if(folder.equals(path) || folder.startsWith(path + "/")){
			// does it belong to the folder in question?
			if(config.getParentID() == null) {
				// no parent module
				if(debug){
					Tracer.debug("getResponse:add name = "+config.getTranslatableName().getText(lang));//$NON-NLS-1$
				}
				reportConfigs.add(config);
			}
		}
	}

	/**
	 * Walks the kept configs in engine order and removes the requested path from the front of each
	 * folder. Worked example for path /Sales: folder /Sales leaves the empty string and produces a
	 * Report element. /Sales/Q1/Mar leaves /Q1/Mar and contributes folder Q1. getReportConfig
	 * guarantees each folder starts with the path, which the substring relies on.
	 */
	private void addElements(String path, String lang, String url, boolean debug,
			List<ReportConfig> reportConfigs, HashSet<String> names, Element root)
			throws UnsupportedEncodingException, MalformedURLException {
		for (ReportConfig reportConfig : reportConfigs) {
		    String folder = reportConfig.getReportFolder();
		    if(debug){
		    	Tracer.debug("getResponse: folder = " + folder);//$NON-NLS-1$
		    }
		    // strip the path to create the folder names
		    folder = folder.substring(path.length());
		    if(debug){
		    	Tracer.debug("getResponse: substring folder = " + folder + NAME_TRACER + reportConfig.getTranslatableName().getText(lang));//$NON-NLS-1$
		    }
		    // is this the path we are looking for ?
		    if(isFolderExists(path, folder)) {
		    	if(debug){
		    		Tracer.debug("getResponse: folder.length name = " +reportConfig.getTranslatableName().getText(lang));//$NON-NLS-1$
		    	}
		        final String id = reportConfig.getID();
		        final Element element = root.addElement("Report");
		        element.addAttribute("id", id);
		        element.addAttribute("type", ReportConfig.getReportTypeGroup(reportConfig));
		        element.addAttribute("name", reportConfig.getTranslatableName().getText(lang));
		    } else {
		    	if(debug){
			        Tracer.debug("getResponse: substring folder = " + folder + NAME_TRACER + reportConfig.getTranslatableName().getText(lang));//$NON-NLS-1$
			    }
		        // is not the folder we are looking for!
		        // but it could be some subfolder.
		        // so check which one
		    	addFolderElement(lang, url, names, root, folder);
			}
		}
	}

	private void addFolderElement(String lang, String url, HashSet<String> names,
			Element root, String folder) throws UnsupportedEncodingException,
			MalformedURLException {
		// Takes the first segment after the leading slash. For /Q1/Mar, the next slash is at index
		// 3, giving Q1. For /Q1 there is no further slash, so everything after the first character
		// is used.
		int index = folder.indexOf( "/", 1 );//$NON-NLS-1$
		if( index == -1 ){
		    // source at root level
		    index = folder.length();
		}
		final String name = folder.substring( 1, index );
		// Several reports under Q1 therefore yield a single Folder element, placed where the first
		// of them appears.
		if(!names.contains(name)){
		    // this folder is new
		    final Element element = root.addElement("Folder");
		    element.addAttribute("href", getHref(url, name, lang));
		    element.addAttribute("name", name);
		    names.add(name);
		}
	}

	/**
	 * Checks if the folder specified is the matching one.
	 *
	 * @param path
	 * @param folder
	 * @return
	 */
	private boolean isFolderExists(String path, String folder) {
		// An empty remainder means the report's folder is exactly the requested one. At the top
		// level, where path is empty, a report stored in folder / also counts as direct. Otherwise
		// addFolderElement would cut that folder down to an empty name.
		return folder.isEmpty() || (path.isEmpty() && folder.equals("/"));
	}

	/**
	 * Builds the link a client follows to open a subfolder. It takes the request URL without its
	 * query, URL-encodes each path segment, then appends the encoded folder name and the lang
	 * parameter, which is added unencoded. Worked example: request path /report/reports/Sales,
	 * folder name Q 1 and lang de give a link ending in /report/reports/Sales/Q+1?lang=de.
	 */
	private String getHref( final String url, final String last, final String lang )
			throws UnsupportedEncodingException, MalformedURLException {
		final StringBuilder sb = new StringBuilder();
		int index = url.indexOf( "?" );//$NON-NLS-1$
		if( index == -1 ){
		    index = url.length();
		}
		final URL u = new URL( url.substring( 0, index ) );
		final String path = u.getPath();
		// Everything before the first occurrence of the path is the scheme and authority.
		// StringTokenizer skips empty segments, so doubled slashes collapse into one.
		index = url.indexOf( path );

		// StringTokenizer is necessary for url encoding the path
		final StringTokenizer st2 = new StringTokenizer( path, "/" );//$NON-NLS-1$
		sb.append( url.substring( 0, index ) );
		while( st2.hasMoreTokens() ){
		    sb.append( "/" );//$NON-NLS-1$
		    sb.append( URLEncoder.encode( st2.nextToken(), UTF_8 ) );
		}
		sb.append( "/" );//$NON-NLS-1$
		sb.append( URLEncoder.encode( last, UTF_8)  );
		sb.append( "?lang=" );//$NON-NLS-1$
		sb.append( lang );
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResourceInfo getResourceInfo(final ApplicationInfo applicationInfo) {
		return getResourceInfo();
	}

	public ResourceInfo getResourceInfo() {
		final ResourceInfo result = new ResourceInfo();
		// The WADL description carries only the Report identifier.
		result.setIdentifier("Report");
		return result;
	}
}
