/*
 * Serves a file from the web application, located by the request path, as a JNLP response after
 * replacing server and port placeholders with the values of the current request. GET is routed
 * through doPost, which strips the context path, maps the rest to a real file path and reads it
 * with getContents. A missing or unreadable file produces no body at all.
 */
package com.velnonex.ibis.servlets;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet allows the client application to be downloaded via the "Java Network Launching Protocol" (JNLP) technology
 * 
 *
 */
public class JNLPDownloadServlet extends HttpServlet {

	private static final IBISTracer Tracer = IBISTracer.getTracer(JNLPDownloadServlet.class);
	
	/**
	 * Constructor
	 */
	public JNLPDownloadServlet(){
	}

	/**
	 * doGet the same as doPost
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String serverName = request.getServerName();
		Tracer.debug("serverName = " + serverName);
		int serverPort = request.getServerPort();
		Tracer.debug("serverPort = " + serverPort);
		String contextPath = request.getContextPath();
		Tracer.debug("contextPath = " + contextPath);
		String uri = request.getRequestURI();
		Tracer.debug("uri = " + uri);
		// Strips the context path, e.g. "/app/client.jnlp" with context "/app" becomes
		// "/client.jnlp"; the root context "" leaves the URI unchanged.
		if(contextPath != null)
			uri = uri.substring(contextPath.length());
		if(uri == null)
			uri = request.getServletPath();
		if(uri == null)
			uri = "/";	
		uri = uri.trim();
		Tracer.debug("uri = " + uri);
		
		String fileSystemPath =  getServletContext().getRealPath(uri);
		Tracer.debug("fileSystemPath = " + fileSystemPath);
		
		if(uri == null )
		return;
		File jnlpFile = new File(fileSystemPath);
		
		if(jnlpFile.exists() && jnlpFile.canRead()){
			String jnlpFileContent = getContents(jnlpFile); 
			Tracer.debug("jnlpFileContent read = " + jnlpFileContent);
			// Replaces every occurrence, so one template can contain the host several times.
			jnlpFileContent = jnlpFileContent.replaceAll("@@@server@@@", serverName);
			jnlpFileContent = jnlpFileContent.replaceAll("@@@port@@@", String.valueOf(serverPort));
			Tracer.debug("jnlpFileContent write = " + jnlpFileContent);
			// The content type is set before any text is printed, so it reaches the header.
			ServletOutputStream op = response.getOutputStream();
			response.setContentType("application/x-java-jnlp-file"); 
			response.setContentLength(jnlpFileContent.length());
			op.print(jnlpFileContent);
			op.flush();
			op.close();
		}
	}


	/**
	 * Reads the file line by line with the platform default charset and appends the platform line
	 * separator after each line. Every line ending, including the last, is therefore rewritten to
	 * that separator, and an empty file gives "".
	 */
	public static String getContents(File aFile) throws IOException{

		final StringBuffer contents = new StringBuffer();

		BufferedReader input = null;

		try {
			input = new BufferedReader( new FileReader(aFile) );

			String line = null; //not declared within while loop
			/*
			 * readLine is a bit quirky :
			 * it returns the content of a line MINUS the newline.
			 * it returns null only for the END of the stream.
			 * it returns an empty String if two newlines appear in a row.
			 */
			while (( line = input.readLine()) != null){
				contents.append(line);
				contents.append(System.getProperty("line.separator"));
			}
		}
		finally {
			// A failure on close is swallowed, so it can't replace the returned text or an
			// exception already thrown while reading.
			try {
				if (input != null) input.close();
			}
			catch (IOException exception) {

			}
		}

		return contents.toString();
	}
}
