/*
 * Holds one protected endpoint, its URI and certificate, as public mutable fields that the edit
 * dialog writes and the table model reads.
 */
package com.velnonex.ibis.plugins.webservice.wsx.trust.panels.table;

import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.security.cert.X509Certificate;

public class STSProtectedEndpointData extends IBISProperty{

    public String uri =null;
    public X509Certificate certificate = null;

    public STSProtectedEndpointData()
    {

    }

    public STSProtectedEndpointData(String uriIn, X509Certificate certificateIn)
    {
        uri = uriIn;
        certificate = certificateIn;
    }
}
