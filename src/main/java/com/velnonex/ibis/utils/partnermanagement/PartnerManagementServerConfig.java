/*
 * Reads the partner management configuration, an XML document, and answers queries about the
 * protocols, their properties and the parameter types it lists. getInstance picks a subclass by
 * which controller is running. The client-side subclass downloads the file through the client
 * interface on first use and drops it when a TOOLSET_DESTRUCTOR event arrives. The server-side
 * subclass parses it once from the conf directory under the root directory. Every public query
 * runs an XPath expression against whatever getConfigurationDocument returns, so it behaves the
 * same on either side and yields null or an empty result on an empty document.
 */
package com.velnonex.ibis.utils.partnermanagement;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.portal.PortalController;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class provides methods to access the partner management configuration.
 */
public abstract class PartnerManagementServerConfig {

	/**
	 * Selects whether the XPath filters on the inbound or the outbound attribute of a Protocol
	 * element. Anything other than OUTBOUND, including null, is treated as inbound.
	 */
	public enum ProtocolType {
		INBOUND, OUTBOUND
	};

	private static IBISTracer Tracer = IBISTracer
			.getTracer(PartnerManagementServerConfig.class);
	
	/**
	 * Returns the instance matching the current environment (client, server or portal),
	 * or an instance with an empty configuration otherwise.
	 * 
	 * @return The configuration instance.
	 */
	public static PartnerManagementServerConfig getInstance() {
		// The checks run in this order, so a client configuration suite wins over a running server
		// controller. Each singleton is built only when its nested class is first touched here.
		// That is when the server side reads its file or the client side registers its observer.
		if (IBISConfigurationSuite.isInstantiated()) {
			return ClientSidePartnerManagementServerConfig.INSTANCE;
		} else if (IBISController.isControllerCreated()) {
			return ServerSidePartnerManagementServerConfig.INSTANCE;
		} else if (PortalController.isControllerCreated()){
			return ClientSidePartnerManagementServerConfig.INSTANCE;
		} else {
			// With no environment, every call returns a new anonymous instance backed by a fresh
			// empty document, so every query finds no nodes.
			return new PartnerManagementServerConfig() {
	
				@Override
				public Document getConfigurationDocument() {
					return DocumentHelper.createDocument();
				}
				
			};
		}
	}
	
	/**
	 * @return the configuration document.
	 */
	protected abstract Document getConfigurationDocument();

	/**
	 * Returns the supported protocols.
	 */
	public String[] getSupportedProtocols(ProtocolType protocolType) {
		// get the supported protocols
		String supportedProtocolsXPath = "/Config/Protocols/Protocol"
				+ (protocolType == ProtocolType.OUTBOUND ? "[@outbound='true']"
						: "[@inbound='true']");
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getSupportedProtocols(protocolType=" + protocolType + ")");
			Tracer.debug("supported protocols XPath: " + supportedProtocolsXPath);
		}
		List<?extends Node> protocols = getConfigurationDocument()
				.selectNodes(supportedProtocolsXPath);
		// No matching protocols gives null rather than an empty array, so callers must check for
		// null. An empty array can still come back when every plugin is refused below.
		if (protocols == null || protocols.isEmpty()) {
			return null;
		} else {
			ArrayList<String> protocolNames = new ArrayList<String>();
			for (Node nprotocol : protocols) {
				Element protocol = (Element) nprotocol;
				String protocolName = protocol.attributeValue("name");
				String pluginName = protocol.attributeValue("plugin");

				// check whether the user has a right to use this plugin
				if (CurrentUser.canUsePlugin(pluginName)) {
					protocolNames.add(protocolName);
				} else { 
					// if not, skip this protocol
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("The user '" + CurrentUser.getName() +
								"' has no right to use the plugin:'" +
								pluginName + "'");
					} 
				}
			}
			return StringUtil.convertStringArray(protocolNames);
		}
	}

	/**
	 * Returns the properties for the specified protocol.
	 * 
	 * @param protocolName
	 * @return A map with all properties for that node.
	 */
	public MapProperty getProtocolProperties(String protocolName, ProtocolType protocolType) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getProperties(protocolName=" + protocolName + ", protocolType=" + protocolType + ")");
		}
		MapProperty result = new MapProperty();
		// The name is spliced into the XPath between single quotes and has to equal the name
		// attribute exactly.
		try {
			// get the protocol elements out of the config
			String protocolPropertiesXPath = "/Config/Protocols/Protocol[@name='"
				+ protocolName
				+ "' and "
				+ (protocolType == ProtocolType.OUTBOUND ? "@outbound='true'"
						: "@inbound='true'") + "]/Properties/Property";
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("protocol properties XPath: " + protocolPropertiesXPath);
			}
			List<?extends Node> propertyElements = getConfigurationDocument()
					.selectNodes(protocolPropertiesXPath);
			// putting them into the map
			for (Node propertyElement : propertyElements) {
				IBISProperty property = PropertyHelper
						.fromElement((Element) propertyElement);
				result.setProperty(property);
			}
		} catch (Exception ex) {
			Tracer.error("Could not create the properties map for the protocol:"
					+ protocolName, ex);
		}
		return result;
	}
	
	/**
	 * Returns the property elements with the given name for the specified protocol.
	 * 
	 * @param protocolName
	 * @return A list with the matching property nodes, or null on error.
	 */
	public List getProtocolProperty(String protocolName, ProtocolType protocolType, String propertyName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getProperties(protocolName=" + protocolName + ", protocolType=" + protocolType + ")");
		}
		// Stays null when the lookup throws, so a null result signals an error while an empty list
		// means no match.
		List<?extends Node> propertyElements = null;
		try {
			// get the protocol elements out of the config
			String protocolPropertiesXPath = "/Config/Protocols/Protocol[@name='"
				+ protocolName
				+ "' and "
				+ (protocolType == ProtocolType.OUTBOUND ? "@outbound='true'"
						: "@inbound='true'") + "]/Properties/Property[@name='" 
				+ propertyName + "']";
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("protocol properties XPath: " + protocolPropertiesXPath);
			}
			propertyElements = getConfigurationDocument()
					.selectNodes(protocolPropertiesXPath);
		} catch (Exception ex) {
			Tracer.error("Could not create the properties map for the protocol:"
					+ protocolName, ex);
		}
		return propertyElements;
	}

	/**
	 * Returns a list of the supported parameter types.
	 * 
	 * @return A list with the supported parameter types.
	 */
	public String[] getSupportedParameterTypes() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getSupportedParameterTypes()");
		}
		List<?extends Node> types = getConfigurationDocument().selectNodes(
				"/Config/ParameterTypes/Type");
		if (types == null || types.isEmpty()) {
			return null;
		} else {
			ArrayList<String> parameterTypes = new ArrayList<String>();
			for (Node ntype : types) {
				Element type = (Element) ntype;
				// Each type is read from the trimmed element text, not from an attribute.
				parameterTypes.add(type.getTextTrim());
			}
			return StringUtil.convertStringArray(parameterTypes);
		}
	}
	
	/**
	 * Stores a clientside instance.
	 *
	 */
	static class ClientSidePartnerManagementServerConfig extends PartnerManagementServerConfig implements ObservationObserver {
		
		/**
		 * Created when the nested class is first used; the constructor registers this instance for
		 * TOOLSET_DESTRUCTOR events.
		 */
		static final ClientSidePartnerManagementServerConfig INSTANCE = new ClientSidePartnerManagementServerConfig();
		
		private Document configuration;
		
		/**
		 * constructor.
		 */
		private ClientSidePartnerManagementServerConfig() {
			super();
			ObservationManager.register("TOOLSET_DESTRUCTOR", this);
		}
		
		/**
		 * @see com.velnonex.ibis.utils.partnermanagement.PartnerManagementServerConfig#getConfigurationDocument()
		 */
		@Override
		protected Document getConfigurationDocument() {
			// Loaded lazily. The second check inside the class lock keeps a thread that waited on
			// the lock from loading the file again.
			if (configuration == null) {
				synchronized (ClientSidePartnerManagementServerConfig.class) {
					if (configuration == null) {
						configuration = loadConfigurationDocument();
					}
				}
			}
			return configuration;
		}
		
		/**
		 * Returns an empty document when there is no client or when a VelnonexException is thrown
		 * while downloading or parsing. getConfigurationDocument caches that empty document like a
		 * real one, so loading is not retried until the next TOOLSET_DESTRUCTOR event clears the
		 * field.
		 */
		private static Document loadConfigurationDocument() {
			I_IBISClientInterface client = IBISClient.getInstance();
			if (client != null) {
				try {
					// load the configuration file
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					// The file is downloaded under the current user's name into memory and parsed
					// from those bytes.
					client.downloadFile(
							CurrentUser.getName(),
							"partnermanagement_config.xml",
							"license",
							outputStream);
					return XmlUtil.getDocument(outputStream.toByteArray());
				} catch (VelnonexException ex) {
					Tracer.error("Could not load the partner management configuration from the server.", ex);
				}
			}
			return DocumentHelper.createDocument();
		}

		/**
		 * @see com.velnonex.ibis.configuration.utils.observer.ObservationObserver#eventOccurred(java.lang.String,
		 *      java.lang.Object)
		 */
		@Override
		public void eventOccurred(String subject, Object object) {
			// Clearing the field makes the next getConfigurationDocument call download the file
			// again.
			if ("TOOLSET_DESTRUCTOR".equals(subject)) {
				this.configuration = null;
			}
		}
		
	}

	/**
	 * Stores a serverside instance.
	 *
	 */
	static class ServerSidePartnerManagementServerConfig extends PartnerManagementServerConfig {
		
		/**
		 * The file is parsed once in the constructor and this class never reloads it.
		 */
		static final ServerSidePartnerManagementServerConfig INSTANCE = new ServerSidePartnerManagementServerConfig();
		
		private final Document configuration;
		
		/**
		 * constructor.
		 */
		public ServerSidePartnerManagementServerConfig() {
			this.configuration = XmlUtil.getDocument(
					IBISController.getIBISRootDirectory() + File.separator + "conf" + File.separator + "partnermanagement_config.xml");
		}
		
		/**
		 * @see com.velnonex.ibis.utils.partnermanagement.PartnerManagementServerConfig#getConfigurationDocument()
		 */
		@Override
		protected Document getConfigurationDocument() {
			return this.configuration;
		}
		
	}

}
