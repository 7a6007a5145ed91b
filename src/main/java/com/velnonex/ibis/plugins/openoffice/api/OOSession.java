/*
 * Holds one URP bridge to a running office process, described by a connection string. connect
 * builds a local UNO context, opens the connection and creates the bridge. From the remote service
 * manager it then derives the remote context, a service factory and the desktop that documents are
 * loaded through, and the getters return null until connect has run. The session listens on the
 * bridge, so when the bridge is disposed, by close or by the remote side, isConnected turns false.
 */
package com.velnonex.ibis.plugins.openoffice.api;

import com.velnonex.ibis.utils.IBISTracer;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XBridge;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.XConnection;
import com.sun.star.connection.XConnector;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XEventListener;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

public class OOSession implements XEventListener {

	private static final IBISTracer Tracer = IBISTracer.getTracer(OOSession.class);
	
	private final String connectionString;

	private XComponentContext xRemoteContext;

	private XMultiComponentFactory xMultiComponentFactory;

	private XDesktop xDesktop;

	private XMultiServiceFactory xMultiServiceFactory;
	
	private XComponent xBridgeComponent;
	
	private boolean connected;

	
	/**
	 * Package-private, so sessions are made through OOSessionFactory, which passes a socket
	 * connection string.
	 */
	OOSession(String connectionString) throws Exception {	
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("OOSession " + connectionString);
		}
		
		this.connectionString = connectionString;		
	}
	
	public void connect() throws Exception {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("connecting... " + connectionString);
		}

		XComponentContext localContext = Bootstrap.createInitialComponentContext( null );
		XMultiComponentFactory localServiceManager = localContext.getServiceManager();

		
		XConnector connector = UnoRuntime.queryInterface(
			    XConnector.class,
			    localServiceManager.createInstanceWithContext(
			    	"com.sun.star.connection.Connector", localContext));
		
		// Opens the transport described by connectionString, for example
		// socket,host=localhost,port=2002,tcpNoDelay=1.
		XConnection connection = connector.connect(connectionString);

		
		XBridgeFactory bridgeFactory = UnoRuntime.queryInterface(
				XBridgeFactory.class,
				localServiceManager.createInstanceWithContext(
						"com.sun.star.bridge.BridgeFactory",
			        localContext));

		// Creates an unnamed bridge using the urp protocol; a null instance provider means this
		// side offers no objects to the office.
		XBridge xBridge = bridgeFactory.createBridge("", "urp", connection, null);
		xBridgeComponent = UnoRuntime.queryInterface(XComponent.class, xBridge);
		// Registering here makes disposing run when the bridge goes away.
		xBridgeComponent.addEventListener(this);
		
		xMultiComponentFactory = 
			    UnoRuntime.queryInterface(XMultiComponentFactory.class,
			    xBridge.getInstance("StarOffice.ServiceManager" ));

		XPropertySet properties = 
		    UnoRuntime.queryInterface(XPropertySet.class, xMultiComponentFactory);
		xRemoteContext = 
		    UnoRuntime.queryInterface(XComponentContext.class,
		    properties.getPropertyValue("DefaultContext"));
		
		xMultiServiceFactory = UnoRuntime.queryInterface(XMultiServiceFactory.class, xMultiComponentFactory);
		connected = true;

		Object desktop = xMultiComponentFactory.createInstanceWithContext("com.sun.star.frame.Desktop", xRemoteContext );
		xDesktop = UnoRuntime.queryInterface(XDesktop.class, desktop);
		Tracer.debug("connected.");
	}
	
	public void disposing(EventObject eventObject) {
		Tracer.debug("disconnect");
		// Called by the bridge on dispose, including the dispose triggered by close.
		connected = false;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public void close() {
		try {
			if(xBridgeComponent != null) {
				Tracer.debug("dispose bridge");
				// Any throwable during dispose is only logged, so close never throws.
				xBridgeComponent.dispose();
			}
		}
		catch(Throwable t) {
			Tracer.warn(t);
		}
	}

	public String getConnectionString() {
		return connectionString;
	}

	public XComponentContext getXRemoteContext() {
		return xRemoteContext;
	}

	public XMultiComponentFactory getXMultiComponentFactory() {
		return xMultiComponentFactory;
	}

	public XDesktop getXDesktop() {
		return xDesktop;
	}

	public XMultiServiceFactory getXMultiServiceFactory() {
		return xMultiServiceFactory;
	}
	
}
