/*
 * Holds an X.509 certificate as the property value: setValue stores certificates as given, and
 * decodes strings into a certificate through setValueFromElementText.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class X509Property extends IBISProperty {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(X509Property.class);
	
	private static final long serialVersionUID = 1L;

	public X509Property(){
		super();
		setType(X509Property.class);
	}
	
	public X509Property(String name){
		this();
		setName(name);
	}
	
	public X509Property( String name, X509Certificate value ) {
		this( name );
		setValue( value );
	}	
	
	@Override
	public void setValue( Object value ) {
		// Null clears the value; any other non-certificate, non-string object goes to
		// setValueFromElement.
		if( value == null){
			super.setValue( null );
		}else if ( value instanceof X509Certificate ) {
			super.setValue( value );
		} else if ( value instanceof String ) {
			// A decoded certificate comes back through setValue and is stored by the
			// X509Certificate branch.
			this.setValueFromElementText( value.toString() );
		} else {
			this.setValueFromElement( value );
		}

	}
	
	public X509Certificate getCertificate(){
		return (X509Certificate) getValue();
	}

	/**
	 * Decodes the encoded certificate text and sets it as value.
	 */
	@Override
	protected void setValueFromElementText(String elementText)
			throws IllegalValueException {
		try{
			// Unset text leaves the current value unchanged.
			if( StringUtil.isSet(elementText) ){
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				Certificate cert = cf.generateCertificate(new FastByteArrayInputStream(Encoder.decode(elementText)));
				setValue( cert );
			} 
		}catch ( CertificateException ce ) {
			// A parse failure is only logged, so the previous value stays in place and no
			// exception reaches the caller.
			Tracer.warn( ce );
		}
	}
}
