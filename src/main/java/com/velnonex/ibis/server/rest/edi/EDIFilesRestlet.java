/*
 * Serves GET requests for a single EDI rule and returns it as XML to users in the system role.
 * handle reads the rulename request attribute, loads the rule stream through the EDI data facade,
 * parses it and serializes it back to text. Any other HTTP method leaves the response untouched.
 */
package com.velnonex.ibis.server.rest.edi;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class EDIFilesRestlet extends AbstractVelnonexRestlet {

	/**
	 * Tracer object for this class
	 */
	private static final IBISTracer TRACER = IBISTracer
			.getTracer(EDIFilesRestlet.class);

	@Override
	public void handle(Request request, Response response) {

		Method method = request.getMethod();
		ProcessUserContext userContext = getProcessEngineUserContext(request);
		
		if(method.equals(Method.GET)){
			try {
			String userName = userContext.getUserName();
			CompareHelper compareServer = new CompareHelper();
			// Access depends on CompareHelper.isSystemRole for the authenticated process engine
			// user name. Other users get 401 with a message that names them.
			if(compareServer.isSystemRole(userName)) {
				String ruleName = (String) request.getAttributes().get("rulename");
				InputStream inputStream = ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRule(ruleName);
				Document messageDocument = XmlUtil.getDocument(inputStream);
				// The serialized bytes are decoded with the platform default charset before being
				// set as the XML entity.
				String content = new String(XmlUtil.documentToByteArray(messageDocument));
				response.setEntity(content, MediaType.TEXT_XML);
				response.setStatus(Status.SUCCESS_OK);
			} else {
				response.setEntity(userName + " - do not have access to read EDI info", MediaType.TEXT_XML);
				response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
			}
			} catch (IOException | VelnonexException e) {
				TRACER.debug("Issue in fetching EDI compare files data: ", e);
				response.setEntity("Issue in fetching EDI compare files data", MediaType.TEXT_PLAIN);
				response.setStatus(Status.SERVER_ERROR_INTERNAL);
			}
		}
	}

}
