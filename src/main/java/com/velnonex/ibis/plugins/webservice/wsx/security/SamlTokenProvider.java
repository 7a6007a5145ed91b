/*
 * Builds SAML 2.0 assertions for a security token service by overriding the default provider's
 * assertion factory method. The caller's claim map drives the result. A claim whose local name is
 * NameID becomes the assertion subject and is removed from that map. The remaining claims choose
 * between an authentication statement and an attribute statement. The first remaining claim value
 * is parsed as XML and added by addSamlAuthAttribute. That method round-trips the assertion
 * through DOM, so the subject is attached to the rebuilt object at the very end.
 */
package com.velnonex.ibis.plugins.webservice.wsx.security;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;
import com.sun.xml.ws.api.security.trust.WSTrustException;
import com.sun.xml.ws.security.trust.WSTrustVersion;
import com.sun.xml.ws.security.trust.impl.DefaultSAMLTokenProvider;
import com.sun.xml.ws.security.trust.logging.LogStringsMessages;
import com.sun.xml.ws.security.trust.util.WSTrustUtil;
import com.sun.xml.wss.saml.Assertion;
import com.sun.xml.wss.saml.AttributeStatement;
import com.sun.xml.wss.saml.AudienceRestriction;
import com.sun.xml.wss.saml.AuthnContext;
import com.sun.xml.wss.saml.AuthnStatement;
import com.sun.xml.wss.saml.Conditions;
import com.sun.xml.wss.saml.KeyInfoConfirmationData;
import com.sun.xml.wss.saml.NameID;
import com.sun.xml.wss.saml.SAMLAssertionFactory;
import com.sun.xml.wss.saml.Subject;
import com.sun.xml.wss.saml.SubjectConfirmation;
import com.sun.xml.wss.saml.internal.saml20.jaxb20.SubjectType;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.apache.xml.security.keys.KeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Overrides SAML 2.0 assertion creation. A claimed "NameID" attribute becomes the subject, and the
 * first other claim value is embedded as XML in an "velnonex_authorisation" attribute.
 */
public class SamlTokenProvider extends DefaultSAMLTokenProvider {

	static IBISTracer Tracer = IBISTracer
			.getTracer(SamlTokenProvider.class.getName() + "(WSX)");

	/**
	 * Returns a signed-ready assertion built from the supplied settings; any failure, including a
	 * ClassCastException or a NullPointerException raised inside, is logged and rethrown as a
	 * WSTrustException.
	 */
	@SuppressWarnings("unchecked")
    protected Assertion createSAML20Assertion(
			WSTrustVersion wstVer,
			int lifeSpan,
			String confirMethod,
			String assertionId,
			String issuer,
			String appliesTo,
			KeyInfo keyInfo,
			Map<QName, List<String>> claimedAttrs,
			String keyType,
			String authnCtx
			) throws WSTrustException {

		Assertion assertion = null;
		try {

			SAMLAssertionFactory samlFac = SAMLAssertionFactory
					.newInstance(SAMLAssertionFactory.SAML2_0);

			// set Creation and Expiry time
			TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
			GregorianCalendar issueInst = new GregorianCalendar(utcTimeZone);
			GregorianCalendar notOnOrAfter = new GregorianCalendar(utcTimeZone);
			// The lifetime is counted in milliseconds; for example, a lifeSpan of 3600000 sets the
			// expiry one hour after the issue instant.
			notOnOrAfter.add(GregorianCalendar.MILLISECOND, lifeSpan);

			// set AudienceRestriction
			List<AudienceRestriction> arc = null;

			// Set KeyInfoConfirmationData
			KeyInfoConfirmationData keyInfoConfData = null;

			// An explicit confirmation method skips this block, so no audience restriction and no
			// key confirmation data are added in that case.
			if (confirMethod == null) {

				// keyType must be non-null here; a null value throws and ends in the
				// WSTrustException below.
				if (keyType.equals(wstVer.getBearerKeyTypeURI())) {
					confirMethod = "urn:oasis:names:tc:SAML:2.0:cm:bearer";

					if (appliesTo != null) {

						arc = new ArrayList<AudienceRestriction>();
						List<String> au = new ArrayList<String>();
						au.add(appliesTo);
						arc.add(samlFac.createAudienceRestriction(au));
					}

				} else {

					confirMethod = "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key";

					// Holder-of-key without a KeyInfo still produces a holder-of-key confirmation,
					// only without confirmation data.
					if (keyInfo != null) {
						keyInfoConfData = samlFac.createKeyInfoConfirmationData(keyInfo
								.getElement());
					}

				}

			}

			Conditions conditions = samlFac.createConditions(
					issueInst,
					notOnOrAfter,
					null,
					arc,
					null,
					null);

			SubjectConfirmation subjectConfirm = samlFac.createSubjectConfirmation(null,
					keyInfoConfData,
					confirMethod);

			Subject subj = null;

			QName idName=null;
			Set<Map.Entry<QName, List<String>>>entries=claimedAttrs.entrySet();
			// The first entry with a NameID local name and a non-empty value list wins, and which
			// entry is first depends on the map's iteration order; any later NameID entries stay
			// in the map.
			for (Map.Entry<QName, List<String>>entry:entries) {
				final QName attrKey=entry.getKey();
				List<String>values=entry.getValue();
				if (values!=null && values.size()>0 && "NameID".equals(attrKey.getLocalPart())) {
					if (subj == null) {
						NameID nameId = samlFac.createNameID(values.get(0) , attrKey.getNamespaceURI(), null);
						subj = samlFac.createSubject(nameId, subjectConfirm);
						idName = attrKey;
					}
				}
			}
			if (subj == null) {
				subj = samlFac.createSubject((NameID) null, subjectConfirm);
			}
			if (idName!=null) {
				// This mutates the caller's map, so the checks below see only the non-subject
				// claims; for example, {NameID:[alice], role:[<r/>]} yields subject alice and
				// leaves {role}.
				claimedAttrs.remove(idName );
			}

			List<Object> statements = new ArrayList<Object>();

			// With no claims besides the subject, an authentication statement carries authnCtx and
			// the issue instant instead of attributes.
			if (claimedAttrs.isEmpty()) {
				//add AuthenticationStatement
				AuthnContext ctx = samlFac.createAuthnContext(authnCtx, null);
				AuthnStatement statement = samlFac.createAuthnStatement(issueInst, null, ctx, null, null);
				statements.add(statement);

			} else {
				// An empty attribute statement is created so that addSamlAuthAttribute finds an
				// existing element to append into.
				AttributeStatement statement = samlFac.createAttributeStatement(null);
				statements.add(statement);
			}
			NameID issuerID = samlFac.createNameID("velnonex STS", null, null);
			assertion = samlFac.createAssertion(
					assertionId,
					issuerID,
					issueInst,
					conditions,
					null,
					null,
					statements);

			if (!claimedAttrs.isEmpty()) {
				// Only the first remaining entry's first value is embedded; all other claims and
				// values are not written into the assertion.
				Iterator valueIt=claimedAttrs.values().iterator();
				if (valueIt.hasNext()) {
					// The value list must be an ArrayList, since any other List type fails this
					// cast.
					ArrayList ar=(ArrayList)valueIt.next();
					if (ar.size()>0 && ar.get(0)!=null) {
						Element assertionData=null;
						try {
							assertionData = XmlW3CUtil.convertFrom((String)ar.get(0)).getDocumentElement();
						} catch (java.lang.Throwable t) {
							// Input that cannot be parsed as XML is replaced by a fixed element,
							// so the attribute is still present.
							assertionData = XmlW3CUtil.convertFrom("<?xml version=\"1.0\" encoding=\"UTF-8\"?><authenticated>WorkflowResponse is not XML.</authenticated>").getDocumentElement();
						}
						// Passing false embeds the parsed element as a child node rather than as
						// escaped text.
						assertion = addSamlAuthAttribute(assertion,assertionData, false);
					}
				}
			}

			//Put subject without revalidation
			((com.sun.xml.wss.saml.assertion.saml20.jaxb20.Assertion)assertion).setSubject((SubjectType)(Object)subj);
		} catch (Throwable t) {
			Tracer.error(
					LogStringsMessages.WST_0032_ERROR_CREATING_SAML_ASSERTION(),
					t);
			throw new WSTrustException(LogStringsMessages
					.WST_0032_ERROR_CREATING_SAML_ASSERTION(), t);
		}

		return assertion;
	}

    /**
     * Serializes the assertion to DOM, appends an Attribute holding authData to its first
     * AttributeStatement, and builds a new Assertion from the changed DOM; the caller must use the
     * returned object.
     */
    public static Assertion addSamlAuthAttribute(Assertion assertion,Element authData, boolean addAsTextNode) throws WSTrustException  {
    	try {
			SAMLAssertionFactory samlFac = SAMLAssertionFactory.newInstance(SAMLAssertionFactory.SAML2_0);
			Element assertionEle=assertion.toElement(null);
			String samlNS=assertionEle.getNamespaceURI();
			String samlPrefix=assertionEle.getPrefix();
			Node   as=null;
			NodeList asList=assertionEle.getElementsByTagNameNS(samlNS,"AttributeStatement");
			// When it is called from createSAML20Assertion, a statement is always present, because
			// an attribute statement is added whenever claims remain.
			if (asList.getLength()>0) as=asList.item(0);
			Document doc=null;
			if (null != as) {
				doc=as.getOwnerDocument();
			} else {
				doc = WSTrustUtil.newDocument();
				as = doc.createElementNS(samlNS, samlPrefix+":AttributeStatement");
				doc.appendChild(as);
			}

			// The new elements reuse the assertion's own namespace and prefix so that they match
			// the surrounding SAML markup.
			Element attrEle=doc.createElementNS(samlNS, samlPrefix+":Attribute");
			attrEle.setAttribute("Name", "velnonex_authorisation");
			attrEle.setAttribute("NameFormat", "urn:com:sun:xml:wss:attribute");
			Element attrValueEle=doc.createElementNS(samlNS, samlPrefix+":AttributeValue");
            if (addAsTextNode) {
                // Text mode serializes authData without an XML declaration, so the markup ends up
                // as character content.
                attrValueEle.setTextContent(XmlW3CUtil.convertToStringWithNoXMLDeclaration(
                        authData));
            } else {
                Document ownerDoc = attrValueEle.getOwnerDocument();
                // authData belongs to another document, and appending it without adoption would
                // raise a wrong-document DOM error; adoption also detaches it from its original
                // document.
                ownerDoc.adoptNode(authData);
                attrValueEle.appendChild(authData);
            }
			attrEle.appendChild(attrValueEle);
			as.appendChild(attrEle);
			return samlFac.createAssertion(assertionEle);
		} catch (Throwable ex) {
			Tracer.error(ex);
			ex.printStackTrace();
            // Only the message is carried over, so the original exception is not attached as the
            // cause.
            throw new WSTrustException(ex.getMessage());
		}

	}


}
