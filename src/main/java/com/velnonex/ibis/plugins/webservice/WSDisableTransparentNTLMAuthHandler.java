/*
 * A JAX-WS logical handler that, on Windows, stops the JDK's HTTP connection from trying
 * transparent NTLM authentication on outbound web service calls. addInstanceToHandlerChainIfNeeded
 * puts one instance into a binding's chain. For each outbound message, handleMessage takes the
 * current packet from the running Fiber and wraps its endpoint URL in a URL whose stream handler
 * opens connections through the original URL. That new URL is then written back into the
 * EndpointAddress by reflection. Each connection opened this way has its tryTransparentNTLMServer
 * and tryTransparentNTLMProxy fields set to false. Failures at each reflective step are logged as
 * warnings, and the message goes on unchanged.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.sun.xml.ws.api.EndpointAddress;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.Fiber;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Binding;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

public class WSDisableTransparentNTLMAuthHandler implements LogicalHandler<LogicalMessageContext>
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(WSDisableTransparentNTLMAuthHandler.class);

	/**
	 * Does nothing off Windows. setHandlerChain is called after the add so the binding receives
	 * the list, including a freshly created one when getHandlerChain returned null.
	 */
	public static void addInstanceToHandlerChainIfNeeded(Binding binding)
	{
		if (!IBISUtilsHandler.isWindowsPlatform())
		{
			return;
		}

		List<Handler> handlerChain = binding.getHandlerChain();
		if (handlerChain == null)
		{
			handlerChain = new ArrayList<Handler>();
		}

		// A binding that is used again, such as a pooled dispatch, keeps its one instance.
		for (Handler handler : handlerChain)
		{
			if (handler instanceof WSDisableTransparentNTLMAuthHandler)
			{
				return;
			}
		}
		handlerChain.add(new WSDisableTransparentNTLMAuthHandler());

		binding.setHandlerChain(handlerChain);
	}

	/**
	 * Returning true lets fault processing continue through the rest of the chain.
	 */
	@Override
	public boolean handleFault(LogicalMessageContext context)
	{
		return true;
	}

	@Override
	public void close(MessageContext context)
	{
	}

	@Override
	public boolean handleMessage(LogicalMessageContext context)
	{
		// The property may be absent, hence the null check. Only outbound request messages are
		// adapted; inbound ones pass through untouched.
		Boolean outboundProperty = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

		if (outboundProperty != null && outboundProperty.booleanValue())
		{
			adaptEndpointURLStreamHandler();
		}

		return true;
	}


	/**
	 * Replaces the packet's endpoint URL for this request only. With no current packet, nothing is
	 * changed.
	 */
	private void adaptEndpointURLStreamHandler()
	{
		Packet currentPacket = getCurrentPacket();
		if (currentPacket == null)
		{
			return;
		}

		EndpointAddress endpointAddress = currentPacket.endpointAddress;
		URL newURL = createURLWithCustomURLStreamHandler(endpointAddress.getURL());

		updateEndpointAddressURL(endpointAddress, newURL);
	}

	/**
	 * Any exception from reaching the running fiber, for example when this thread is not
	 * processing one, is logged and turned into null.
	 */
	private Packet getCurrentPacket()
	{
		try
		{
			return Fiber.current().getPacket();
		}
		catch (Exception e)
		{
			Tracer.warn("error getting packet", e); //$NON-NLS-1$

			return null;
		}
	}

	/**
	 * The new URL keeps the same text but carries the custom handler. If parsing fails, the
	 * original URL is returned, so the call still proceeds with default behaviour.
	 */
	private URL createURLWithCustomURLStreamHandler(final URL origURL)
	{
		try
		{
			return new URL(null, origURL.toString(), createCustomURLStreamHandler(origURL));
		}
		catch (MalformedURLException e)
		{
			Tracer.warn("createURLWithCustomURLStreamHandler", e); //$NON-NLS-1$

			return origURL; // do not interfere; simply return orig. URL
		}
	}

	/**
	 * Both overloads ignore the URL they are given and open through origURL. The protocol's
	 * default handler therefore still builds the connection, and only the NTLM flags are changed
	 * afterwards.
	 */
	private URLStreamHandler createCustomURLStreamHandler(final URL origURL)
	{
		return new URLStreamHandler()
		{
			@Override
			protected URLConnection openConnection(URL u) throws IOException
			{
				URLConnection urlConnection = origURL.openConnection();
				adaptURLConnection(urlConnection);

				return urlConnection;
			}

			@Override
			protected URLConnection openConnection(URL u, Proxy p) throws IOException
			{
				URLConnection urlConnection = origURL.openConnection(p);
				adaptURLConnection(urlConnection);

				return urlConnection;
			}
		};
	}

	/**
	 * Matching by class name leaves every other URLConnection implementation class untouched.
	 */
	void adaptURLConnection(URLConnection urlConnection)
	{
		// adapt only sun.net.www.protocol.http.HttpURLConnection
		// hidden NTLM authentication for windows platfom is only included for this class
		if (urlConnection.getClass().getName().equals("sun.net.www.protocol.http.HttpURLConnection")) //$NON-NLS-1$
		{
			try
			{
				// setAccessible can fail on runtimes that restrict reflective access. That lands
				// in the catch, and the connection is left as it was.
				Class<?> httpURLConnectionClass = Class.forName("sun.net.www.protocol.http.HttpURLConnection"); //$NON-NLS-1$

				// set tryTransparentNTLMServer to false
				{
					Field field = httpURLConnectionClass.getDeclaredField("tryTransparentNTLMServer"); //$NON-NLS-1$
					field.setAccessible(true);
					field.setBoolean(urlConnection, false);
				}

				// set tryTransparentNTLMProxy to false
				{
					Field field = httpURLConnectionClass.getDeclaredField("tryTransparentNTLMProxy"); //$NON-NLS-1$
					field.setAccessible(true);
					field.setBoolean(urlConnection, false);
				}

				Tracer.debug("adapted NTLM flags"); //$NON-NLS-1$
			}
			catch (Exception e)
			{
				Tracer.warn("adaptURLConnection", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Overwrites the field reflectively. On failure the packet keeps its original URL, and
	 * transparent NTLM stays at its default.
	 */
	private void updateEndpointAddressURL(EndpointAddress endpointAddress, URL newURL)
	{
		try
		{
			Field field = EndpointAddress.class.getDeclaredField("url"); //$NON-NLS-1$
			field.setAccessible(true);
			field.set(endpointAddress, newURL);
		}
		catch (Exception e)
		{
			Tracer.warn("updateEndpointAddressURL", e); //$NON-NLS-1$
		}
	}
}
