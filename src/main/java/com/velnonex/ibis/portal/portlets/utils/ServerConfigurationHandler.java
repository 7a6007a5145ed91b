package com.velnonex.ibis.portal.portlets.utils;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.I_ServerConfigurationHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.beans.PropertyChangeListener;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.Element;

public class ServerConfigurationHandler implements I_ServerConfigurationHandler {

	static final IBISTracer Tracer = IBISTracer.getTracer(ServerConfigurationHandler.class);

	/**
	 * Per instance, created on every constructor call, so each instance keeps its own handler.
	 */
	private IBISPropertyHandler myPropertyHandler;
	private I_IBISClientInterface mySpecialClient;
	private String mySpecialUser = "";

	/**
	 * Only reached through this() from the public constructor.
	 */
	private ServerConfigurationHandler() {
		myPropertyHandler = new IBISPropertyHandler();
	}

	public ServerConfigurationHandler(I_IBISClientInterface specialClient, String specialUser) {
		this();
		mySpecialClient = specialClient;
		mySpecialUser = specialUser;

	}

	/**
	 * Fetches and parses the server configuration, then loads it into this instance's property handler.
	 * Fetch or parse failures arrive as VelnonexException.
	 */
	@Override
	public void initialize() throws VelnonexException {
		myPropertyHandler.read(getConfiguration());

	}

	@Override
	public void reloadServerDetails(IBISProperty property) {
		// not supported in portlets
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// not supported in portlets
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		// not supported in portlets

	}

	@Override
	public IBISProperty getProperty(String propertyName) {
		return myPropertyHandler.get(propertyName);
	}

	@Override
	public String asXML() {
		return myPropertyHandler.saveToString();
	}

	@Override
	public IBISProperty getProperty(IBISProperty defaultProperty) {
		return myPropertyHandler.get(defaultProperty);
	}

	@Override
	public synchronized void setProperty(IBISProperty property)
			throws VelnonexException {
		// not supported in portlets

	}

	public Element getConfiguration() throws VelnonexException {
		Document doc;
		try {
			// The remote call and the parse share one try block. Any failure, including a null
			// string rejected by StringReader, becomes ParseErrorServerProps.
			String propString = mySpecialClient.getIBISProperty(mySpecialUser, "ServerConfiguration");

			doc = XmlUtil.getDocument(new StringReader(propString));

		} catch (Exception ex) {
			throw new VelnonexException("ParseErrorServerProps", ex);
		}

		// A document without a root is reported separately from parse errors.
		Element confNode = doc.getRootElement();
		if (confNode == null) {
			String errMsg = "NoIBISConfigFound"; // Server level has not been configured yet
			throw new VelnonexException(errMsg);
		}
		return confNode;
	}
}
