package com.velnonex.ibis.utils.ssl.validators;

import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Special SSL socket factory that delegate its methods calls to the specified wrapped factory.
 * This class gives access to the SSL properties used to build the wrapped factory.
 */
public class CertsProvidingSSLSocketFactory extends SSLSocketFactory {

	/**
	 * These properties describe how the wrapped factory was built. They are only handed out
	 * through the getters and never affect socket creation.
	 */
	private SSLSocketFactory wrappedFactory;
	private KeyStoreProperty keyStoreProperty;
	private PasswordProperty keyStorePassProperty;
	private KeyStoreProperty trustStoreProperty;

	/**
	 * Default constructor
	 * @param wrappedFactory the wrapped factory, will delegate methods calls to it
	 * @param keyStoreProperty SSL key store property
	 * @param keyStorePassProperty SSL key store password property
	 * @param trustStoreProperty SSL trust store property
	 */
	public CertsProvidingSSLSocketFactory(SSLSocketFactory wrappedFactory, KeyStoreProperty keyStoreProperty, PasswordProperty keyStorePassProperty, KeyStoreProperty trustStoreProperty) {
		// Arguments are not checked, so a null wrapped factory fails with a NullPointerException
		// on the first delegated call.
		this.wrappedFactory = wrappedFactory;
		this.keyStoreProperty = keyStoreProperty;
		this.keyStorePassProperty = keyStorePassProperty;
		this.trustStoreProperty = trustStoreProperty;
	}

	/**
	 * Every method forwards unchanged to the wrapped factory. Dropping an override falls back to
	 * the base class: there, createSocket() and the InputStream variant throw instead of opening a
	 * socket.
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		return wrappedFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return wrappedFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return wrappedFactory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(Socket socket, InputStream inputStream, boolean autoClose) throws IOException {
		return wrappedFactory.createSocket(socket, inputStream, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return wrappedFactory.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return wrappedFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return wrappedFactory.createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return wrappedFactory.createSocket(address, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return wrappedFactory.createSocket(address, port, localAddress, localPort);
	}

	/**
	 * The getters return the references given to the constructor, which may be null.
	 */
	public KeyStoreProperty getKeyStoreProperty() {
		return keyStoreProperty;
	}

	public PasswordProperty getKeyStorePassProperty() {
		return keyStorePassProperty;
	}

	public KeyStoreProperty getTrustStoreProperty() {
		return trustStoreProperty;
	}
}
