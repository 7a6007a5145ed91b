/*
 * Tubeline assembly decorator that inserts the authentication filters. On the server it wraps the
 * head tube in an InterceptAuthenticationTube bound to a web service endpoint. On the client it
 * wraps the tube in a DirectAuthenticatiorTube that reads a property handler. The endpoint is set
 * only by the package-private constructor and the property handler only by the public one.
 */
package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.sun.xml.ws.api.Component;
import com.sun.xml.ws.api.pipe.Tube;
import com.sun.xml.ws.assembler.dev.ClientTubelineAssemblyContext;
import com.sun.xml.ws.assembler.dev.ServerTubelineAssemblyContext;
import com.sun.xml.ws.assembler.dev.TubelineAssemblyDecorator;

/**
 * 
 *
 * {@link InterceptTubelineDecorator} adds the authentication tubes to server
 * and client tubelines
 *
 *
 */
public class InterceptTubelineDecorator extends TubelineAssemblyDecorator implements Component {
	
	private IBISPropertyHandler myProps;
	
	private WebServiceEndpoint myEndpoint;
	
	InterceptTubelineDecorator(WebServiceEndpoint theEndpoint){
		myEndpoint = theEndpoint;
	}
	
	public InterceptTubelineDecorator(IBISPropertyHandler props){
		myProps = props;
	}
	
	@Override
    public Tube decorateServerHead(Tube tube, ServerTubelineAssemblyContext context) {
        // ONLY for server endpoints
		final InterceptAuthenticationTube authTube = new InterceptAuthenticationTube(tube, myEndpoint);
		return super.decorateServerHead(authTube, context);
    }
	
	@Override
    public Tube decorateClient(Tube tube, ClientTubelineAssemblyContext context) {
        final DirectAuthenticatiorTube authTube = new DirectAuthenticatiorTube(tube, myProps);
        return super.decorateClient(authTube, context);
    }

	/**
	 * This exposes the decorator as an SPI when the requested type is this class or one of its
	 * supertypes or interfaces, such as Component. Any other type yields null.
	 */
	public <S> S getSPI(Class<S> spiType) {
		if (spiType.isAssignableFrom(InterceptTubelineDecorator.class)) {
			return spiType.cast(this);
		}
		return null;
	}

}
