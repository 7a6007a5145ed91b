/*
 * Handles the getIBISProperty and setIBISProperty operations, matched ignoring case. It extracts
 * child elements from an Operation element and leaves the storage to the IBISController. A get
 * parses the stored property XML and returns its root element, while a set stores the Property
 * element's XML and returns null. checkUserRights is a separate gate that admits only a user whose
 * role is exactly "System Administrator". handleProperty does not call it.
 */
package com.velnonex.ibis.plugins.configuration;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;

import org.dom4j.Element;

public class IBISPropertyProvider {

    final static String SET_IBIS_PROPERTY = "setIBISProperty";
    final static String GET_IBIS_PROPERTY = "getIBISProperty";

    /**
     * A null name yields false, because equalsIgnoreCase returns false for null.
     */
    public static boolean isIBISPropertyOperation(String operationName) {
        return SET_IBIS_PROPERTY.equalsIgnoreCase(operationName) || GET_IBIS_PROPERTY.equalsIgnoreCase(operationName);
    }

    public Element handleProperty(String operationName, String userName, Element operationElement,
            IBISController controller) throws VelnonexException {

        if (operationName.equalsIgnoreCase(GET_IBIS_PROPERTY)) {

            // The PropertyName text is used as-is, so any surrounding whitespace becomes part of
            // the name.
            Element element = getChildElement(operationElement, "PropertyName", operationName);
            String propertyName = element.getText();

            String ibisPropertyXMLString = controller.getIBISProperty(userName, propertyName);
            // A null or empty result is reported as not found before any parse is attempted.
            if (ibisPropertyXMLString == null || ibisPropertyXMLString.isEmpty()) {
                throw new VelnonexException("Property '" + propertyName + "' not found");
            }
            return XmlUtil.getDocument(new StringReader(ibisPropertyXMLString)).getRootElement();
        } else if (operationName.equalsIgnoreCase(SET_IBIS_PROPERTY)) {

            Element propertyValueElement = getChildElement(operationElement, "PropertyValue", operationName);
            // The value must be nested as PropertyValue/Property. Only the Property element and
            // its content are stored, under the fixed key IBISProperty, with null as the first
            // argument.
            Element propertyElement = getChildElement(propertyValueElement, "Property", operationName);
            controller.setIBISProperty(null, userName, "IBISProperty", propertyElement.asXML());
            return null;
        } else {

            throw new VelnonexException("Unknown operation: " + operationName);
        }

    }

    private Element getChildElement(Element parentElement, String childName, String operationName)
            throws VelnonexException {
        // Searches only direct children, matching names ignoring case, and returns the first
        // match.
        for (Object object : parentElement.elements()) {
            if (object instanceof Element) {
                Element el = (Element) object;
                if (childName.equalsIgnoreCase(el.getName())) {
                    return el;
                }
            }
        }
        throw new VelnonexException(operationName + ": element '" + childName + "' not found");
    }

    //
    // security section
    //

    public void checkUserRights(String userOrUserGroup, IBISUserEngine userEngine) throws VelnonexException {
        IBISUserEntity user = userEngine.getUser(userOrUserGroup);
        // A name with no matching user is treated as a group and refused.
        if (user != null) {
            String role = user.getRole();

            // The role must match "System Administrator" exactly, including case.
            if (!"System Administrator".equals(role)) {
                throw new VelnonexException("The system administrator only can use this operation.");
            }
        } else {
            throw new VelnonexException(
                    "The operation can not be executed in a group. Please move this to a user that has system administrator rights.");
        }
    }
}
