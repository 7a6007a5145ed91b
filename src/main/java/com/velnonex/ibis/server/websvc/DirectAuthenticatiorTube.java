/*
 * Client-side JAX-WS filter tube that may set HTTP basic credentials on each outgoing request
 * packet before passing it to the next tube. Credentials are added only when the Auth property is
 * true and AuthScheme is absent or basic. They come either from a stored alias, looked up through
 * the server component registry with its password deciphered, or from the plain Login and Password
 * properties. Responses, exceptions and destruction pass straight through, and copy clones the
 * rest of the tubeline and reuses the same property handler.
 */
package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.NextAction;
import com.sun.xml.ws.api.pipe.Tube;
import com.sun.xml.ws.api.pipe.TubeCloner;
import com.sun.xml.ws.api.pipe.helper.AbstractFilterTubeImpl;
import com.sun.xml.ws.api.pipe.helper.AbstractTubeImpl;

import javax.xml.ws.BindingProvider;

/**
 * 
 * {@link DirectAuthenticatiorTube} inserts authentication headers into a SOAP
 * message before an it gets sent to the requested service
 * 
 * 
 */
public class DirectAuthenticatiorTube extends AbstractFilterTubeImpl {

	private final IBISPropertyHandler myProps;

	DirectAuthenticatiorTube(Tube nextTube, IBISPropertyHandler props) {
		super(nextTube);
		myProps = props;
	}

	@Override
	public NextAction processRequest(Packet request) {
		addAuthHeaderIfNecessary(request);
		return next.processRequest(request);
	}
	
	/**
	 * When Auth is missing or false, this returns without touching the packet, so the request goes
	 * out with no credentials from this tube.
	 */
	private void addAuthHeaderIfNecessary(Packet request){
		boolean _Auth = myProps.getBoolProperty("Auth", false);
		if (!_Auth) {
			return;
		}
		// A scheme other than basic, compared ignoring case, leaves the packet unchanged.
		if (myProps.getProperty("AuthScheme") == null || myProps.getProperty("AuthScheme").equalsIgnoreCase("basic")) {
			String login = "";
	
			String password = "";
			// The alias path applies only when IsAliasSelected is true and Alias is set. If no
			// stored data matches the alias, login and password stay empty strings.
			if (myProps.getBoolProperty("IsAliasSelected", false) && StringUtil.isSet(myProps.getProperty("Alias"))){
				String alias = myProps.getProperty("Alias", "");
				PasswordManagerData data = ServerComponentRegistry.getInstance()
						.getDataFacade().getConfigurationDataFacade()
						.getPasswordDataFromAlias(alias);
				if (data != null){
					login = data.getUserName();
					password = PropertyHelper.decipherPassword(data.getPassword());
				}
			} else {
				login = myProps.getProperty("Login");
				password = myProps.getProperty("Password");
			}
			
			// Both values go into the invocation properties under the standard BindingProvider
			// keys, where the HTTP transport reads basic credentials.
			request.asMapIncludingInvocationProperties().put(BindingProvider.USERNAME_PROPERTY, login);
			request.asMapIncludingInvocationProperties().put(BindingProvider.PASSWORD_PROPERTY, password);
		}
	}

	@Override
	public NextAction processException(Throwable t) {
		return next.processException(t);
	}

	@Override
	public NextAction processResponse(Packet response) {
		return next.processResponse(response);
	}

	@Override
	public void preDestroy() {
		next.preDestroy();
	}

	@Override
	public AbstractTubeImpl copy(TubeCloner cloner) {
		AbstractTubeImpl clone = (AbstractTubeImpl) next.copy(cloner);
		return new DirectAuthenticatiorTube(clone, myProps);
	}

}
