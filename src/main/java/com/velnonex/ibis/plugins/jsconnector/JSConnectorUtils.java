/*
 * Turns a zipped web bundle into a portlet page. unzipRepositoryFileAndModifyJsp extracts the
 * archive under an output directory and, for a root-level index.html, calls modifyFileContent.
 * That method rewrites href and src values to go through the portlet context path and prepends the
 * directives from getJspImportToAppend, the script built by addJSObjectInitialization and a
 * placeholder div. It then renames the file to index.jsp. getJSConnectorModuleName separately
 * looks up a workflow's module whose plugin is named JS Connector. Failures during extraction,
 * rewriting and lookup are logged through the shared tracer rather than thrown to the caller.
 */
package com.velnonex.ibis.plugins.jsconnector;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * This Utility class provides methods for helper methods that are used in JS Connector.
 *
 */
public class JSConnectorUtils {
	/**
	 * Tracer initialization for JSConnectorUtils Class
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer(JSConnectorUtils.class);
    /**
     * Static Constant for Exception Message
     */
    public static final String EXCEPTION_OCCURRED = "Exception occurred : ";
    /**
     * Created eagerly when the class is initialised, so getInstance finds it already set and
     * returns this one object.
     */
    private static JSConnectorUtils instance = new JSConnectorUtils();

    private JSConnectorUtils() {
    	/* Do not let anyone instantiate this class */
    }

    /**
     * Method to get instance of JSConnectorUtils
     * @return singleton instance of Utility Class.
     */
    public static JSConnectorUtils getInstance() {
        if (instance == null) {
            synchronized (instance) {
                if (instance == null) {
                    instance = new JSConnectorUtils();
                }
            }
        }
        return instance;
    }

	/**
	 * Method to get the import string that needs to append to index.jsp file
	 * @return String to be appended to index.jsp.
	 */
	public String getJspImportToAppend() {
		// Returns a fixed block of page directives, taglib declarations and a jsPrefix setting,
		// which modifyFileContent writes at the very top of the generated index.jsp so the rest of
		// the page can use the portlet objects and core tags.
		StringBuffer indexJspString = new StringBuffer();
		indexJspString.append("<%@ page import=\"java.util.ResourceBundle\" %>\n" + 
						"<%@ page import=\"java.util.Enumeration\" %>" + 
						"<%@ page import=\"java.io.File\" %>" + 
						"<%@ page import=\"java.net.URL\" %>\n" + 
						"<%@ page import=\"java.util.Locale\" %>" + 
						"<%@ page import=\"java.util.Calendar\" %>\n" + 
						"<%@ page import=\"com.velnonex.ibis.portal.portlets.utils.PortletHelper\" %>" + 
						"<%@ page import=\"com.velnonex.ibis.portal.PortalUtil\" %>\n" +
 						"<%@ taglib uri=\"http://java.sun.com/jstl/core\" prefix=\"c\" %>" +
 						"<%@ taglib uri=\"http://java.sun.com/portlet\" prefix=\"portlet\" %>\n" +
 						"<%@ page language=\"java\" contentType=\"text/html; charset=UTF-8\" pageEncoding=\"UTF-8\" session=\"true\" %>" + 
 						"<portlet:defineObjects/>\n" + 
 						"<c:set var=\"jsPrefix\" value=\"/html\"/><%String jsPrefixCharts = \"/html\";%>\n");
		return indexJspString.toString();
	}
	
	/**
	 * Method used to extract the zipped repository files
	 * @param zipFilePath - path of the zip file
	 * @param outputDir - path of the output directory
	 * @param portletContext - Portlet Context
	 * @param divId - div ID of the component
	 * @param jsObject - JS Object className
	 * @param jsObjectPropertiesList - Properties of JS Object
	 */
	public void unzipRepositoryFileAndModifyJsp(String zipFilePath, String outputDir, String portletContext, 
			String divId, String jsObject, ArrayList<String> jsObjectPropertiesList) {
		ZipFile zipFile;
		try {
			// Any failure from here on, including the path check below, lands in the catch at the
			// end and is only logged; entries extracted before the failure stay on disk.
			zipFile = new ZipFile(new File(zipFilePath));
			String canonicalDestDirPath = new File(outputDir).getCanonicalPath();
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
				ZipEntry entry = (ZipEntry) e.nextElement();
		        File entryDestination = new File(outputDir, entry.getName());
		        String canonicalDestFile = entryDestination.getCanonicalPath();
		        // Resolves each entry against the canonical output directory and rejects names
		        // that would land outside it, such as ../x or an absolute path. The separator is
		        // appended so that a sibling such as /out2 does not pass the prefix test for /out.
		        if (!canonicalDestFile.startsWith(canonicalDestDirPath + File.separator)) {
		        	throw new VelnonexException("Entry is trying to leave the target dir: " + entry.getName());
		        }
		        if (entry.isDirectory()) {
		        	entryDestination.mkdirs();
		        } else {
		        	// Parent directories are created here because an archive need not list
		        	// directory entries before the files inside them.
		        	entryDestination.getParentFile().mkdirs();
		        	InputStream in = zipFile.getInputStream(entry);
		        	OutputStream out = new FileOutputStream(entryDestination);
		        	IOUtils.copy(in, out);
		        	IOUtils.closeQuietly(in);
		        	out.close();
		        	// Only an entry named exactly index.html, at the archive root, is rewritten; a
		        	// nested path such as app/index.html does not match. The output stream is
		        	// closed first so the rewrite reads the complete file.
		        	if (entry.getName().equals("index.html"))	modifyFileContent(entryDestination.getAbsolutePath(),portletContext, 
		        														divId, jsObject, jsObjectPropertiesList);
		        }
		      }
			zipFile.close();
		} catch (Exception e) {
			TRACER.error(EXCEPTION_OCCURRED + e.getMessage());
		}
		
	}
	
	/**
	 * Method to rewrite the links of the given index.html file for the portlet and rename it to index.jsp
	 * @param filePath - path of the file to modify
	 * @param portletContext - Portlet Context
	 * @param divId - div ID of the component
	 * @param jsObject - JS Object name
	 * @param jsObjectPropertiesList - Properties of JS Object
	 */
	public void modifyFileContent(String filePath, String portletContext, String divId, String jsObject, 
							ArrayList<String> jsObjectPropertiesList) {
	    File fileToBeModified = new File(filePath);
	    String newFileContent = "";
	    String line, jspImportString;

		BufferedReader reader = null;
	    Writer writer = null;
	    // The target name sits beside the source file; the rename at the end moves index.html
	    // there after its content has been rewritten in place.
	    File jspFileName = new File(fileToBeModified.getParent()+ "/" + "index.jsp");

	    try {
	        reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileToBeModified), StandardCharsets.UTF_8));
	      
	        /* reading each line*/
	        line = null;
	        // Group 1 is the whole attribute value: a double-quoted value with both quotes, a
	        // single-quoted value, or an unquoted run. Group 2 is set only for double quotes and
	        // holds the text after the opening quote, including the closing quote. Group 3 is set
	        // only for unquoted values, and (?i) makes the attribute name case-insensitive.
	        String patternHref = "\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))";
		    // Prefix for resources, classic and modern links: the encoded context path followed by
		    // the portletContext folder.
		    String textToAppend = "<%=renderResponse.encodeURL(renderRequest.getContextPath())%>" + "/" + portletContext + "/";
	        while ((line = reader.readLine()) != null) {
	        	Pattern hrefPattern = Pattern.compile(patternHref);
		        Matcher hrefMatcher= hrefPattern.matcher(line);
		        // Only the first href on a line is looked at, and src is checked only when a line
		        // has no href at all.
		        if (hrefMatcher.find()) {
			        // Example with portletContext app: href="../resources/css/a.css" gives group 2
			        // ../resources/css/a.css plus the closing quote. That is cut to start at
			        // resources and becomes
			        // <%=renderResponse.encodeURL(renderRequest.getContextPath())%>/app/resources/css/a.css,
			        // with the quote kept.
			        if( hrefMatcher.group(2) != null && hrefMatcher.group(2).contains("resources") && !line.contains("classic") && !line.contains("modern")) {
						String srcUrl = hrefMatcher.group(2);
						int index = srcUrl.indexOf("resources");
						srcUrl = srcUrl.substring(index);
						String updatedUrl = textToAppend + srcUrl;
						// String.replace swaps every occurrence of the matched text in the line,
						// not only the matched position.
						line=line.replace(hrefMatcher.group(2), updatedUrl);
					} else if(line.contains("classic")) {
						String srcUrl = hrefMatcher.group(2);
						int index = srcUrl.indexOf("classic");
						srcUrl = srcUrl.substring(index);
						String updatedUrl = textToAppend + srcUrl;
						line=line.replace(hrefMatcher.group(2), updatedUrl);
					} else if(line.contains("modern")) {
						String srcUrl = hrefMatcher.group(2);
						int index = srcUrl.indexOf("modern");
						srcUrl = srcUrl.substring(index);
						String updatedUrl = textToAppend + srcUrl;
						line=line.replace(hrefMatcher.group(2), updatedUrl);
					} else {
						// Removes the quotes of a quoted value, and then adds double quotes back
						// after the rewrite. For example, "img/a.png" becomes
						// "<%=...%>/app/img/a.png".
						StringBuilder srcUrl = new StringBuilder(hrefMatcher.group(1));
						// Group 3 is null for quoted values, so the surrounding quotes are
						// stripped before rewriting; unquoted values are used as they are.
						if (hrefMatcher.group(3) == null) {
		        	    srcUrl.deleteCharAt(0) ;
		    			srcUrl.deleteCharAt(srcUrl.length()-1);
						}
						String url = String.valueOf(srcUrl);
						String updatedUrl = "";
						// When the value already contains the portlet context, everything before
						// it is dropped instead of adding the folder again, so ../app/img/a.png
						// becomes app/img/a.png before the prefix.
						int index = url.indexOf(portletContext);
						if(index != -1) {
							url = url.substring(index);
							String contextPrefix = "<%=renderResponse.encodeURL(renderRequest.getContextPath())%>" + "/";
							updatedUrl = contextPrefix + url;
							updatedUrl = "\"" + updatedUrl + "\"";
						} else {
							String contextPrefix = "<%=renderResponse.encodeURL(renderRequest.getContextPath())%>" + "/";
							updatedUrl = contextPrefix + portletContext + "/" + url;
							updatedUrl = "\"" + updatedUrl + "\"";
						}
						// Replacing group 1 also turns single quotes or a bare value into the
						// double-quoted result.
						line=line.replace(hrefMatcher.group(1), updatedUrl);
					}
			     } else {
				     String patternSrc = "\\s*(?i)src\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))";
				     Pattern srcPattern = Pattern.compile(patternSrc);
				     Matcher srcMatcher= srcPattern.matcher(line);
				     if (srcMatcher.find()) {
				    	 // Unlike the href case, a src containing resources is rewritten this way
				    	 // even when the line also mentions classic or modern.
				    	 if(srcMatcher.group(2) != null && srcMatcher.group(2).contains("resources")) {
							String srcUrl = srcMatcher.group(2);
							int index = srcUrl.indexOf("resources");
							srcUrl = srcUrl.substring(index);
							String updatedUrl = textToAppend + srcUrl;
							line=line.replace(srcMatcher.group(2), updatedUrl);
						} else if(line.contains("classic")) {
							String srcUrl = srcMatcher.group(2);
							int index = srcUrl.indexOf("classic");
							srcUrl = srcUrl.substring(index);
							String updatedUrl = textToAppend + srcUrl;
							line=line.replace(srcMatcher.group(2), updatedUrl);
						} else if(line.contains("modern")) {
							String srcUrl = srcMatcher.group(2);
							int index = srcUrl.indexOf("modern");
							srcUrl = srcUrl.substring(index);
							String updatedUrl = textToAppend + srcUrl;
							line=line.replace(srcMatcher.group(2), updatedUrl);
						} else {
				        	StringBuilder srcUrl = new StringBuilder(srcMatcher.group(1));
				        	if (srcMatcher.group(3) == null) {
				    	    srcUrl.deleteCharAt(0) ;
				 			srcUrl.deleteCharAt(srcUrl.length()-1);
				        	}
				    	    String url = String.valueOf(srcUrl);
				    	    String updatedUrl = "";
				    	    int index = url.indexOf(portletContext);
				    	    if(index != -1) {
				    	    	url = url.substring(index);
				    	    	String contextPrefix = "<%=renderResponse.encodeURL(renderRequest.getContextPath())%>" + "/";
				    	    	updatedUrl = contextPrefix + url;
				    	    	updatedUrl = "\"" + updatedUrl + "\"";
				    	    } else {
				    	    	String contextPrefix = "<%=renderResponse.encodeURL(renderRequest.getContextPath())%>" + "/";
				    	    	updatedUrl = contextPrefix + portletContext + "/" + url;
				    	    	updatedUrl = "\"" + updatedUrl + "\"";
				    	    }
				    	    line=line.replace(srcMatcher.group(1), updatedUrl);
				     	}
				     }
			       }
		    	// Each line, changed or not, is kept with the platform line separator.
		    	newFileContent += line + System.lineSeparator();
	        }
	        // The same file is opened for writing only after the whole input has been read, since
	        // opening it truncates the content.
	        writer = new OutputStreamWriter(new FileOutputStream(fileToBeModified), StandardCharsets.UTF_8);

	        jspImportString = getInstance().getJspImportToAppend();
	        String divText = "<div id=\"" + divId + "\" class=\"" + divId +"\"></div>";
	        String jsObjectText = addJSObjectInitialization(jsObject, jsObjectPropertiesList);
	        // The page is assembled as directives, then the script block (empty when the JS object
	        // name is empty), then the div whose id and class are both divId, then the rewritten
	        // HTML.
	        writer.write(jspImportString + "\n" + jsObjectText + "\n"+ divText + "\n" + newFileContent);
	    } catch (IOException e) {
	    	TRACER.error(EXCEPTION_OCCURRED + e.getMessage());
	    } finally {
	        try {
	        	if (reader != null) {
	        		reader.close();
	        	}
	        	if (writer != null) {
	        		writer.close();
	        	}
	        } catch (IOException e) {
	        	TRACER.error(EXCEPTION_OCCURRED + e.getMessage());
	        }    
	      }
	    
	    // The rename runs even when reading or writing failed above, because those errors are only
	    // logged; its result is only traced.
	    boolean isRenamed = fileToBeModified.renameTo(jspFileName);
	    TRACER.debug("File renamed : " + isRenamed);
	}
	
	/**
	 * Method to add JS Object Initialization Strings
	 * @param jsObjectName - JSObject Name
	 * @param jsObjectPropertiesList - Properties of JS Object
	 * @return - Returns the JS Object initialization string
	 */
	public String addJSObjectInitialization(String jsObjectName, ArrayList<String> jsObjectPropertiesList) {
		String extjsString = "";
		StringBuffer indexJspString = new StringBuffer();
		// Only the exact empty string skips the block and yields an empty result. Example: name
		// chart with properties [data] reads the jsObject request attribute into a quoted string,
		// decodes it with Ext.JSON.decode into chart, and then declares var data =
		// JSON.parse(JSON.stringify(chart.data));
		if(!"".equals(jsObjectName)) {
			indexJspString.append("<script type=\"text/javascript\">\n var jsObject = '<%=renderRequest.getAttribute(\"jsObject\")%>';\n" + 
		    		" var " + jsObjectName + " = jsObject;\n");
			indexJspString.append(jsObjectName + " = JSON.parse(JSON.stringify(Ext.JSON.decode(jsObject)));\n");
			// One variable per property, in list order, each a copy taken through a JSON round
			// trip of the matching field.
			for (String obj: jsObjectPropertiesList)
			{
				indexJspString.append("var " + obj + " = " + "JSON.parse(JSON.stringify(" + jsObjectName + "." + obj + "));\n");
			}
			indexJspString.append("\n</script>\n");
			extjsString = indexJspString.toString();
		}
		return extjsString;
	}
	
	/**
	 * Method to get the name of the JS Connector module of a workflow
	 * @param workflowName - Workflow name
	 * @return - returns the JS Connector module name, or an empty string if none is found
	 */
	public String getJSConnectorModuleName(String workflowName) {
		// Stays empty when no module matches or the lookup throws.
		String jsModuleName = "";
		try	{
			Vector<WorkflowModuleData> moduleList = IBISController.getInstance().getWorkflowEngine()
					.getWorkflowData(workflowName).getModuleList();
			for (WorkflowModuleData moduleData : moduleList) {
				String pluginName = moduleData.getGlobalModuleData().getPluginName();
				// The plugin name must equal JS Connector exactly; if several modules match, the
				// last one in the list wins.
				if(pluginName.equals("JS Connector")){
					jsModuleName = moduleData.getModuleNameObject().toString();
				}
			}
		}catch (Exception e) {
			// Any exception from the workflow lookup is swallowed and only logged at debug level,
			// so the method returns the name found so far.
			if(TRACER.isDebugEnabled())	{
				TRACER.debug(e.getMessage());
			}
		}
		return jsModuleName;
		
	}
	
}
