/*
 * Property handler for the CLI that fetches a property from the server as an XML string and parses
 * it into an IBISProperty. Reads use the special client and user given at construction, or the
 * global IBISClient singleton and the current user when no special client was set. Failures in
 * fetching or parsing are traced and give null instead of an exception. Initialization, reloads
 * and change listeners do nothing here, and asXML is unsupported.
 */
package com.velnonex.ibis.cli;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.I_ServerConfigurationHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.beans.PropertyChangeListener;
import java.io.StringReader;

import org.dom4j.Document;

public class ServerConfigurationHandler implements I_ServerConfigurationHandler {
    private static final IBISTracer Tracer = IBISTracer.getTracer(ServerConfigurationHandler.class);
    
    private I_IBISClientInterface mySpecialClient;
    private String mySpecialUser;
    
    /**
     * Only seeds an empty user, which the public constructor then overwrites.
     */
    private ServerConfigurationHandler() {
        mySpecialUser = "";
    }
    public ServerConfigurationHandler(I_IBISClientInterface specialClient, String specialUser) {
        this();
        
        mySpecialClient = specialClient;
        mySpecialUser = specialUser;
    }
    

    public void initialize() throws VelnonexException { }

    public void reloadServerDetails(IBISProperty property) { }

    public void addPropertyChangeListener(PropertyChangeListener listener) { }

    public void removePropertyChangeListener(PropertyChangeListener listener) { }

    
    public IBISProperty getProperty(String propertyName) {
        String propertyAsXmlString = null;
        try {
            if (mySpecialClient == null)
            propertyAsXmlString = IBISClient.getInstance().getIBISProperty(CurrentUser.getName(), propertyName);
            else
            propertyAsXmlString = mySpecialClient.getIBISProperty(mySpecialUser, propertyName);
        }
        catch (Exception ex) {
            Tracer.errorf(ex, "Error fetching property '%s' from server", propertyName);
        }
        
        IBISProperty prop = null;
        // After a failed fetch the string is still null here, and this check decides whether
        // parsing runs at all.
        if (StringUtil.isSet(propertyAsXmlString)) {
            try {
                Document doc = XmlUtil.getDocument(new StringReader(propertyAsXmlString));
                prop = PropertyHelper.fromElement(doc.getRootElement());
            }
            catch (Exception ex) {
                Tracer.errorf(ex, "Error parsing property xml string for property '%s'", propertyName);
            }
        }
        
        return prop;
    }
    

    public String asXML() {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
    public <T extends IBISProperty> T getProperty(T defaultProperty) {
        // Fetches by the default's name and lets PropertyHelper combine the server value, which
        // may be null, with the default; the unchecked cast relies on the merge returning the
        // default's type.
        IBISProperty prop = getProperty(defaultProperty.getName());
        
        return (T)PropertyHelper.mergeProperties(prop, defaultProperty);
    }

    public void setProperty(IBISProperty property) throws VelnonexException {
        // Writes go through the special client only, under a key made from a fixed prefix plus the
        // current client UID.
        mySpecialClient.setIBISProperty(mySpecialUser, "IBISProperty###"+CurrentUser.getClientUID(), 
                PropertyHelper.toDocumentString(property));
    }
}
