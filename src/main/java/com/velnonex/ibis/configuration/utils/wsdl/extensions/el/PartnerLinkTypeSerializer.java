/*
 * Writes a PartnerLinkType to WSDL text and reads one back from a DOM element, choosing element
 * names and the role layout from the Version that ELConstants derives from the element's
 * namespace. Marshalling prints the partnerLinkType tag with its name, then each role through
 * printRoles. Unmarshalling builds the extension through the registry, then parses every child as
 * a role. EL4WS_10 and EL4WS_11 roles nest a portType child element; later versions put portType
 * in an attribute. Port types a role names but the definition lacks are created and added to the
 * definition.
 */
package com.velnonex.ibis.configuration.utils.wsdl.extensions.el;

import com.ibm.wsdl.util.xml.DOMUtils;
import com.ibm.wsdl.util.xml.QNameUtils;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl.RoleImpl;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Serializer/deserializer for PartnerLinkType instances.
 *
 */
public class PartnerLinkTypeSerializer implements ExtensionSerializer, ExtensionDeserializer, Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public void marshall(Class parentType, QName elementType,
            ExtensibilityElement extension, PrintWriter pw, Definition def,
            ExtensionRegistry extReg) throws WSDLException
    {
        PartnerLinkType partnerLinkType = (PartnerLinkType)extension;
        // The element's namespace must be one that getVersionFromNamespaceURI recognises, since
        // the returned Version is dereferenced without a null check below.
        ELConstants.Version elVersionConstants =
        		ELConstants.getVersionFromNamespaceURI(elementType.getNamespaceURI());

        if (partnerLinkType != null) {
            // Prefixes come from the definition's own namespace declarations, not from the prefix
            // stored in the constant QName.
            String tagName = getQualifiedValue(elVersionConstants.Q_ELEM_PARTNERLINKTYPE, def);
            pw.print("  <" + tagName);
            
            // Only the local part is written; on reading, the name is placed back in the
            // definition's target namespace.
            DOMUtils.printAttribute("name", partnerLinkType.getQName().getLocalPart(), pw);
            pw.println(">");
            printRoles(partnerLinkType.getRoles(), elVersionConstants, def, pw);
            pw.println("  </" + tagName + ">");
        }
    }

    /**
     * Example output for a role "buyer": older versions give <plnk:role name="buyer"> with a
     * nested <plnk:portType name="..."/>, later versions give <plnk:role name="buyer"
     * portType="..."/>.
     */
    private static void printRoles(List<Role> roles, ELConstants.Version elVersionConstants,
    		Definition def, PrintWriter pw) throws WSDLException
    {
    	if (roles != null) {
            for (Role role : roles)
            {
                String tagName = getQualifiedValue(elVersionConstants.Q_ELEM_ROLE, def);
                pw.print("    <" + tagName);
                
                DOMUtils.printAttribute("name", role.getName(), pw);
                // A role without a port type is still written, with an empty port type name.
                String portTypeName = (role.getPortType() != null) ?
                		PartnerLinkTypeSerializer.getQualifiedValue(role.getPortType().getQName(), def) : "";
                
                if (elVersionConstants == ELConstants.Version.EL4WS_10
                		|| elVersionConstants == ELConstants.Version.EL4WS_11)
                {
                	pw.println(">");
                	
                	String portTypeTagName = DOMUtils.getQualifiedValue(
                			elVersionConstants.NAMESPACE_PLNKTYPE, "portType", def);
                	pw.print("      <" + portTypeTagName);
                	DOMUtils.printAttribute("name", portTypeName, pw);
                	pw.println("/>");

                	// Closes the open role tag, which only older versions leave open.
                	pw.println("  </" + tagName + ">");
                }
                else
                {
                    DOMUtils.printAttribute("portType", portTypeName, pw);
                    pw.println("/>");
                }
            }
    	}
    }

    /**
     * Resolves a prefix for the QName's namespace from the definition and joins it with the local
     * part.
     */
    private static String getQualifiedValue(QName qName, Definition def) throws WSDLException
    {
   		return DOMUtils.getQualifiedValue(qName.getNamespaceURI(), qName.getLocalPart(), def);
    }

    @Override
    public ExtensibilityElement unmarshall(Class parentType, QName elementType,
            Element el, Definition def, ExtensionRegistry extReg)
            throws WSDLException
    {
	    //if we dont have the namespace yet, we add it
	    if( !def.getNamespaces().containsValue(el.getNamespaceURI())){
    		// Runs before anything else so the element's namespace is declared on the definition,
    		// under the element's own prefix, when no prefix maps to it yet.
    		DefinitionUtil.addNamespace(def, el.getNamespaceURI(), el.getPrefix());
    	    }

		
        ELConstants.Version elVersionConstants =
        		ELConstants.getVersionFromNamespaceURI(elementType.getNamespaceURI());
        // The registry must map this parent and element type to a PartnerLinkType implementation,
        // or the cast fails.
        PartnerLinkType partnerLinkType = (PartnerLinkType)extReg.createExtension(parentType, elementType);

        partnerLinkType.setElementType(elementType);

        Element tempEl;

        String attrValue;
        attrValue = DOMUtils.getAttribute(el, "name");
        // Without a name attribute the QName stays unset rather than failing.
        if (attrValue != null)
        {
        	partnerLinkType.setQName(new QName(def.getTargetNamespace(), attrValue));
        }

        tempEl = DOMUtils.getFirstChildElement(el);
        while (tempEl != null)
        {
            // Any child that is not a role in this version's namespace throws, so children from a
            // different version are rejected.
            if (QNameUtils.matches(elVersionConstants.Q_ELEM_ROLE, tempEl))
            {
                partnerLinkType.addRole
                    (parseRole(PartnerLinkType.class, 
                    		elVersionConstants.Q_ELEM_ROLE, tempEl, extReg, def, elVersionConstants));
            }
            else
            {
                DOMUtils.throwWSDLException(tempEl);
            }

            tempEl = DOMUtils.getNextSiblingElement(tempEl);
        }

        return partnerLinkType;
    }

    private static Role parseRole(Class parentType, QName elementType, Element el,
            ExtensionRegistry extReg, Definition def, ELConstants.Version elVersionConstants) throws WSDLException
    {
        Role role = new RoleImpl();

        role.setElementType(elementType);

        QName portTypeAttrValue;
        String attrValue = DOMUtils.getAttribute(el, "name");
        // A role without a name is invalid WSDL and aborts parsing.
        if (attrValue == null)
        {
            throw new WSDLException(WSDLException.INVALID_WSDL,
                                    "name attribute missing for role element");
        }

        role.setName(attrValue);

        portTypeAttrValue = null;
        if (elVersionConstants == ELConstants.Version.EL4WS_10
        		|| elVersionConstants == ELConstants.Version.EL4WS_11)
        {
        	// Only the first child element is examined; if it is not the version's portType
        	// element, the role has no port type.
        	Element portTypeElement = DOMUtils.getFirstChildElement(el);
        	if (portTypeElement != null &&
        		QNameUtils.matches(new QName(elVersionConstants.NAMESPACE_PLNKTYPE, "portType"),
        										portTypeElement))
        	{
        		portTypeAttrValue = DOMUtils.getQualifiedAttributeValue(portTypeElement, "name",
        				"portType (inside partnerLinkType/role)", true, def);
        	}
        }
        else
        {
        	portTypeAttrValue = DOMUtils.getQualifiedAttributeValue(el, "portType",
            	"role (inside partnerLinkType)", true, def);
        }

        if (portTypeAttrValue != null)
        {
            // Looking up first and creating only on a miss keeps one PortType per QName, so roles
            // read before the portType section still share the object later filled in.
            PortType portType = def.getPortType(portTypeAttrValue);
            if (portType == null)
            {
            	portType = def.createPortType();
            	portType.setQName(portTypeAttrValue);
            	
            	def.addPortType(portType);
            }
            role.setPortType(portType);
        }

        return role;
    }
}
