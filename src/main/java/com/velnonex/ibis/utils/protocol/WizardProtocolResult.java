/*
 * One entry of a wizard protocol, holding a type (1 error, 2 warning, 3 information), an i18n
 * description key with optional params, a date, target system, user, an optional exception and an
 * optional affected element path. asXML writes the entry as a Result element, and the private
 * Element constructor, reached through parse, reads that form back; WizardProtocol uses both for
 * its Results section. asProtocolXML instead produces a flat, translated Protocol element with the
 * type name, description text, module and user.
 */
package com.velnonex.ibis.utils.protocol;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WizardProtocolResult {

	/**
	 * These numbers are written into the Type element and mapped to names in getMessageByType.
	 */
	public final static int RESULT_TYPE_ERROR = 1;
	public final static int RESULT_TYPE_WARNING = 2;
	public final static int RESULT_TYPE_INFORMATION = 3;

	static final String ELEMENT_RESULT = "Result";
	static final String ELEMENT_PROTOCOL = "Protocol";
	private static final String ELEMENT_DESCRIPTION = "Description";
	private static final String ELEMENT_DATE = "Date";
	private static final String ELEMENT_TYPE = "Type";
	private static final String ELEMENT_TARGETSYSTEM = "TargetSystem";
	private static final String ELEMENT_USER = "User";
	private static final String ELEMENT_EXCEPTION = "Exception";
	private static final String ELEMENT_MODULE = "Module";
	private static final String ATTRIBUTE_KEY = "key";

	/**
	 * Params are joined with this separator in asXML and split on it when parsing, so a param that
	 * contains a comma reads back as two params.
	 */
	private static final String NEEDLE_DESCRIPTIONPARAMS = ",";

	/**
	 * Defaults to the time the object was created, unless a Date element overrides it.
	 */
	private Date fDate = new Date(); // date of report
	private int fResultType = RESULT_TYPE_ERROR; // result type
	private WizardProtocolResultElementPath fAffectedElementPath = null;
	private Exception fException = null;
	private String fDescriptionKey = ""; // key of i18n-label
	private String[] fDescriptionParams = null; // params of unspecific message
	private String fUser = "";
	private String fTargetSystem = "";

	/**
	 * The target system defaults to the server URL from EndpointWSDLDefinition, and callers may
	 * overwrite it later.
	 */
	public WizardProtocolResult(int resultType) {
		fResultType = resultType;
		setTargetSystem(EndpointWSDLDefinition.getServerUrl());
	}

	/**
	 * Returns null for a null element or for an element with another name.
	 */
	protected static WizardProtocolResult parse(Element resultElement) throws VelnonexException {
		if ((resultElement != null) && resultElement.getName().equals(ELEMENT_RESULT)) {
			return new WizardProtocolResult(resultElement);
		} else {
			return null;
		}
	}

	/**
	 * This constructor does not run the public one, so the target system stays empty unless a
	 * TargetSystem element supplies it, and the type stays ERROR unless a Type element is present.
	 * Unknown children are ignored, and a ToolsetElementPath child becomes the affected element.
	 */
	private WizardProtocolResult(Element resultElement) throws VelnonexException {
		List<Element> elements = resultElement.elements();
		for (Element element : elements) {
			String name = element.getName();
			if (ELEMENT_DESCRIPTION.equals(name)) {
				setDescription(element);
			} else if (ELEMENT_DATE.equals(name)) {
				setResultDate(element);
			} else if (ELEMENT_TYPE.equals(name)) {
				setResultType(element);
			} else if (ELEMENT_TARGETSYSTEM.equals(name)) {
				setTargetSystem(element);
			} else if (ELEMENT_USER.equals(name)) {
				setUser(element);
			} else if (ELEMENT_EXCEPTION.equals(name)) {
				setException(element);
			} else if ("ToolsetElementPath".equals(name)) {
				setAffectedElement(element);
			}
		}
	}

	private void setAffectedElement(Element affectedElement) {
		if (affectedElement != null) {
			WizardProtocolResultElementPath path = WizardProtocolResultElementPath.parse(affectedElement);
			setAffectedElement(path);
		}
	}

	/**
	 * Deserializes the first child element with XStream, which matches how asXML wraps the
	 * serialized exception's root inside Exception.
	 */
	private void setException(Element exceptionElement) {
		if (exceptionElement != null) {
			Exception exception = (Exception) XStreamUtil
					.getDeserializedObject(exceptionElement
							.elements().get(0).asXML());
			setException(exception);
		}
	}

	private void setUser(Element userElement) {
		if ((userElement != null) && StringUtil.isSet(userElement.getText())) {
			setUser(userElement.getText());
		}
	}

	private void setTargetSystem(Element targetSystemElement) {
		if ((targetSystemElement != null)
				&& StringUtil.isSet(targetSystemElement.getText())) {
			setTargetSystem(targetSystemElement.getText());
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException for non-numeric text, and this method does not
	 * catch it.
	 */
	private void setResultType(Element typeElement) {
		if ((typeElement != null) && StringUtil.isSet(typeElement.getText())) {
			fResultType = Integer.parseInt(typeElement.getText());
		}
	}

	private void setResultDate(Element dateElement) throws VelnonexException {
		if ((dateElement != null) && StringUtil.isSet(dateElement.getText())) {
			try {
				fDate = WizardProtocol.DATE_FORMAT.parse(dateElement.getText());
			} catch (ParseException e) {
				throw new VelnonexException("Cannot parse protocol date!", e);
			}
		}
	}

	/**
	 * The key comes from the key attribute, defaulting to empty when it is missing. If the element
	 * has no text, the params are left as they were.
	 */
	private void setDescription(Element descriptionElement) {
		if (descriptionElement != null) {
			fDescriptionKey = descriptionElement.attributeValue(ATTRIBUTE_KEY, "");
			if (StringUtil.isSet(descriptionElement.getText())) {
				List<String> paramList = StringUtil.explode(
						NEEDLE_DESCRIPTIONPARAMS, descriptionElement.getText());
				fDescriptionParams = paramList.toArray(new String[paramList.size()]);
			}
		}
	}

	/**
	 * The children are written as Description, then an optional Exception and affected path, then
	 * Date, Type, TargetSystem and User. Parsing matches children by name, so this order is not
	 * required for reading. A DocumentException from serializing the exception is wrapped in a
	 * VelnonexException.
	 */
	public Element asXML() throws VelnonexException {
		try {
			Element resultElement = DocumentHelper.createElement(ELEMENT_RESULT);
			Element descrElement = resultElement.addElement(ELEMENT_DESCRIPTION);
			descrElement.addAttribute(ATTRIBUTE_KEY, getDescriptionKey());
			if ((fDescriptionParams != null) && (fDescriptionParams.length > 0)) {
				descrElement.setText(StringUtil.implode(NEEDLE_DESCRIPTIONPARAMS, fDescriptionParams));
			}
			if (null != getException()) {
				Document exDoc = XStreamUtil.getSerializedDocument(getException());
				resultElement.addElement(ELEMENT_EXCEPTION).add(exDoc.getRootElement().detach());
			}
			if (null != getAffectedElement()) {
				resultElement.add(getAffectedElement().asXML());
			}
			resultElement.addElement(ELEMENT_DATE).setText(WizardProtocol.DATE_FORMAT.format(getResultDate()));
			resultElement.addElement(ELEMENT_TYPE).setText(String.valueOf(getResultType()));
			resultElement.addElement(ELEMENT_TARGETSYSTEM).setText(getTargetSystem());
			resultElement.addElement(ELEMENT_USER).setText(getUser());
			return resultElement;
		} catch (DocumentException e) {
			throw new VelnonexException("IError", e);
		}
	}

	/**
	 * The module text is "workflow/module" when both are set, "/module" when only the module is
	 * set, "workflow" when only the workflow is set, and empty otherwise.
	 */
	public Element asProtocolXML() throws VelnonexException {
		String resultType = getMessageByType(this.getResultType());
		// getDescription() already gives the text of the description key (an error's from the error texts)
		String descriptionValue = this.getDescription();

		String diagramModule = "";
		if (null != this.getAffectedElement()) {
			if (StringUtil.isSet(this.getAffectedElement().getWorkflow())) {
				diagramModule = this.getAffectedElement().getWorkflow();
			}
			if (StringUtil.isSet(this.getAffectedElement().getModule())) {
				diagramModule = diagramModule + "/"
						+ this.getAffectedElement().getModule();
			}
		}

		Element protocolElement = DocumentHelper.createElement(ELEMENT_PROTOCOL);
		protocolElement.addElement(ELEMENT_TYPE).setText(resultType);
		protocolElement.addElement(ELEMENT_DESCRIPTION).setText(descriptionValue);
		protocolElement.addElement(ELEMENT_MODULE).setText(diagramModule);
		protocolElement.addElement(ELEMENT_USER).setText(this.getUser());
		return protocolElement;
	}

	public WizardProtocolResultElementPath getAffectedElement() {
		return fAffectedElementPath;
	}

	/**
	 * For errors, the error texts are tried first with the params. If that gives nothing, the
	 * general language strings are tried, and if those are empty too, the raw key is returned. For
	 * example, an unknown key "Foo" returns "Foo".
	 */
	public String getDescription() {
		String langString = null;
		if (getResultType() == RESULT_TYPE_ERROR) {
			langString = IBISUtilsHandler
					.getErrorLangString(getDescriptionKey(), getDescriptionParams());
			if (StringUtil.isSet(langString)) {
				return langString;
			}
		}
		langString = BasePanel.getLangString(getDescriptionKey(), getDescriptionParams());
		if (StringUtil.isNotSet(langString)) {
			return getDescriptionKey();
		}
		return langString;
	}

	public String getDescriptionKey() {
		return fDescriptionKey;
	}

	public String[] getDescriptionParams() {
		return fDescriptionParams;
	}

	public Date getResultDate() {
		return fDate;
	}

	public int getResultType() {
		return fResultType;
	}

	public void setAffectedElement(WizardProtocolResultElementPath path) {
		fAffectedElementPath = path;
	}

	public void setDescription(String i18nKey) {
		fDescriptionKey = i18nKey;
	}

	public void setDescription(String i18nKey, String[] params) {
		fDescriptionKey = i18nKey;
		fDescriptionParams = params;
	}

	public void setException(Exception e) {
		fException = e;
	}

	public Exception getException() {
		return this.fException;
	}

	public void setUser(String user) {
		this.fUser = user;
	}

	public String getUser() {
		return this.fUser;
	}

	public void setTargetSystem(String targetSystem) {
		this.fTargetSystem = targetSystem;
	}

	public String getTargetSystem() {
		return this.fTargetSystem;
	}

	/**
	 * Maps 1, 2 and 3 to names, and returns "-" for any other value.
	 */
	private String getMessageByType(int type) {
		String typeStr = "-";
		switch (type) {
		case 1: {
			typeStr = "ERROR";
			break;
		}
		case 2: {
			typeStr = "WARNING";
			break;
		}
		case 3: {
			typeStr = "INFORMATION";
			break;
		}
		default:
			break;
		}
		return typeStr;
	}
}
