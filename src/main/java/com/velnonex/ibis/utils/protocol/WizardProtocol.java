/*
 * Collects error, warning and information results for a wizard run and converts them to and from a
 * Protocol XML element with Date, Type, AffectedFile and Results children. A protocol can travel
 * inside a VelnonexException. getException serializes asXML into an exception message under the
 * ImportData key. The exception constructors reverse this: they find the exception that carries
 * that key, cut the XML out of its short message and parse it. All results sit in one mutable list
 * that getResultList, addReport and clear share, and asXML sets a missing report date to the
 * current time as a side effect.
 */
package com.velnonex.ibis.utils.protocol;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WizardProtocol {
	private static final IBISTracer Tracer = IBISTracer.getTracer(WizardProtocol.class);
	/**
	 * This one formatter is shared by parse and asXML here and by WizardProtocolResult for its own
	 * Date element, so both levels read and write the same day.month.year pattern with 24-hour
	 * time to the second.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm:ss");

	private static final String ELEMENT_DATE = "Date";
	private static final String ELEMENT_PROTOCOL = "Protocol";
	private static final String ELEMENT_TYPE = "Type";
	private static final String ELEMENT_AFFECTED_FILE = "AffectedFile";
	private static final String ELEMENT_RESULTS = "Results";

	public static final String ERROR_KEY_IMPORT_DATA = "ImportData";
	public static final String ERROR_KEY_START_IMPORT_DATA = "@Start@"
			+ ERROR_KEY_IMPORT_DATA + "@@@";

	/**
	 * This list is never reassigned, and getResultList returns this same list, so any change a
	 * caller makes to it changes the protocol.
	 */
	private final List<WizardProtocolResult> resultList = new ArrayList<WizardProtocolResult>();
	private String reportTypeKey = "";
	private String affectedFile = "";
	/**
	 * Stays null until it is parsed or set, and asXML replaces null with the current time before
	 * writing.
	 */
	private Date reportDate = null;
	private String user = "";

	public WizardProtocol() {

	}

	/**
	 * Rebuilds a protocol from an exception of the kind getException produces, and throws if no
	 * Protocol root can be parsed from it.
	 */
	public WizardProtocol(VelnonexException exception) throws VelnonexException {
		processException(exception);
	}

	/**
	 * Works like the single-argument form, but when serverURL is set it overwrites the target
	 * system of every parsed result.
	 */
	public WizardProtocol(VelnonexException importEx, String serverURL) throws VelnonexException {
		processException(importEx, serverURL);
	}

	/**
	 * The empty URL means that the target systems already stored in the XML are kept.
	 */
	public static WizardProtocol fromElement(Document wizardProtocolDocument)
			throws VelnonexException {
		WizardProtocol protocol = new WizardProtocol();
		protocol.parse(wizardProtocolDocument, "");
		return protocol;
	}

	/**
	 * The order matters: first find the exception that carries the ImportData key, then trim its
	 * message down to the XML, and only then parse.
	 */
	private void processException(VelnonexException exception, String targetSystemURL)
			throws VelnonexException {
		VelnonexException ex = getProtocolException(exception);
		String xml = getProtocolContent(ex);
		Document doc = XmlUtil.getDocument(new StringReader(xml));
		parse(doc, targetSystemURL);
	}

	private void processException(VelnonexException exception) throws VelnonexException {
		processException(exception, "");
	}

	/**
	 * The short message may wrap the XML in other text. For example, "Error:
	 * <Protocol>...</Protocol> (x)" is trimmed to "<Protocol>...</Protocol>".
	 */
	String getProtocolContent(VelnonexException ex) {
		String shortMessage = ex.getShortMessage();
		shortMessage = removePrefixFromProtocolContent(shortMessage);
		shortMessage = removeSuffixFromProtocolContent(shortMessage);
		return shortMessage;
	}

	/**
	 * Cuts from the XML declaration when there is one, otherwise from the opening Protocol tag.
	 */
	private String removePrefixFromProtocolContent(String content) {
		String prefix = "<?xml";
		int idx = content.indexOf(prefix);
		if (idx == -1) {
			idx = content.indexOf("<" + ELEMENT_PROTOCOL + ">");
		}
		return content.substring(idx);
	}

	/**
	 * Keeps everything up to and including the first closing Protocol tag, and returns content
	 * without that tag unchanged.
	 */
	private String removeSuffixFromProtocolContent(String content) {
		String suffix = "</" + ELEMENT_PROTOCOL + ">";
		if (content.contains(suffix)) {
			int idx = content.indexOf(suffix) + suffix.length();
			return content.substring(0, idx);
		}
		return content;
	}

	/**
	 * A missing root and a root with another name raise the same error. Unknown children are
	 * skipped. If a child repeats, the last Date, Type or AffectedFile wins, while each Results
	 * element appends its entries.
	 */
	private void parse(Document doc, String serverURL) throws VelnonexException {
		if ((doc == null) || (doc.getRootElement() == null)) {
			throw new VelnonexException("No protocol found!");
		}

		Element root = doc.getRootElement();
		if (!ELEMENT_PROTOCOL.equals(root.getName())) {
			throw new VelnonexException("No protocol found!");
		}

		List<Element> elements = root.elements();
		for (Element element : elements) {
			String name = element.getName();
			if (ELEMENT_DATE.equals(name)) {
				setReportDate(element);
			} else if (ELEMENT_TYPE.equals(name)) {
				setReportType(element);
			} else if (ELEMENT_AFFECTED_FILE.equals(name)) {
				setAffectedFile(element);
			} else if (ELEMENT_RESULTS.equals(name)) {
				setResultList(element, serverURL);
			}
		}
	}

	/**
	 * Only children named Result are read, and they are appended to any results already in the
	 * list.
	 */
	private void setResultList(Element resultListElement, String serverURL)
			throws VelnonexException {
		if (resultListElement != null) {
			List<Element> resultElementList = resultListElement
					.elements(WizardProtocolResult.ELEMENT_RESULT);
			for (Element resultElement : resultElementList) {
				WizardProtocolResult result = WizardProtocolResult
						.parse(resultElement);
				if (StringUtil.isSet(serverURL)) {
					result.setTargetSystem(serverURL);
				}
				addResult(result);
			}
		}
	}

	/**
	 * Empty text leaves the current value unchanged, which is the empty string by default.
	 */
	private void setAffectedFile(Element affectedFileElement) {
		if ((affectedFileElement != null)
				&& StringUtil.isSet(affectedFileElement.getText())) {
			setAffectedFile(affectedFileElement.getText());
		}
	}

	/**
	 * Stores the raw key exactly as it appears in the XML; getReportType translates it later.
	 */
	private void setReportType(Element typeElement) {
		if ((typeElement != null) && StringUtil.isSet(typeElement.getText())) {
			setReportType(typeElement.getText());
		}
	}

	/**
	 * A date that cannot be parsed aborts the whole parse with a VelnonexException that wraps the
	 * ParseException.
	 */
	private void setReportDate(Element dateElement) throws VelnonexException {
		if ((dateElement != null) && StringUtil.isSet(dateElement.getText())) {
			try {
				setReportDate(DATE_FORMAT.parse(dateElement.getText()));
			} catch (ParseException e) {
				throw new VelnonexException("Cannot parse protocol date!", e);
			}
		}
	}

	/**
	 * Type and AffectedFile are always written, even when empty. The Results element is left out
	 * when there are no results, and parse accepts that.
	 */
	public Element asXML() throws VelnonexException {
		Element protocolElement = DocumentHelper.createElement(ELEMENT_PROTOCOL);

		if (getReportDate() == null) {
			setReportDate(new Date());
		}
		protocolElement.addElement(ELEMENT_DATE).setText(
				DATE_FORMAT.format(getReportDate()));
		protocolElement.addElement(ELEMENT_TYPE).setText(getReportTypeKey());
		protocolElement.addElement(ELEMENT_AFFECTED_FILE).setText(getAffectedFile());

		List<WizardProtocolResult> results = getResultList();
		if (!results.isEmpty()) {
			Element resultsElement = protocolElement.addElement(ELEMENT_RESULTS);
			for (WizardProtocolResult result : results) {
				resultsElement.add(result.asXML());
			}
		}

		return protocolElement;
	}

	String getReportTypeKey() {
		return reportTypeKey;
	}

	public void setReportType(String reportTypeKey) {
		this.reportTypeKey = reportTypeKey;
	}

	public void addErrorToReport(Exception e) {
		addErrorToReport(e, null, null);
	}

	/**
	 * A null URL or user keeps the result's defaults: the server URL set by its constructor and an
	 * empty user. For an encoded VelnonexException the decoded exception's short message becomes
	 * the key. For other VelnonexExceptions the error key and params are used, and for any other
	 * exception its message is used.
	 */
	public void addErrorToReport(Exception e, String targetSystemURL, String userName) {
		WizardProtocolResult error = new WizardProtocolResult(
				WizardProtocolResult.RESULT_TYPE_ERROR);

		if (targetSystemURL != null) {
			error.setTargetSystem(targetSystemURL);
		}

		if (userName != null) {
			error.setUser(userName);
		}

		if (e instanceof VelnonexException) {
			VelnonexException velnonexEx = (VelnonexException) e;
			if (VelnonexException.isEncodedMessage(velnonexEx.errorKey)) {
				VelnonexException velnonexExEncoded = velnonexEx
						.getExceptionFromEncodedMessage();
				error.setDescription(velnonexExEncoded.getShortMessage());
			} else {
				error.setDescription(velnonexEx.getErrorKey(), velnonexEx.getParams());
			}

		} else {
			error.setDescription(e.getMessage());
		}
		// The exception is stored so that WizardProtocolResult.asXML can serialize it into the
		// Exception element.
		error.setException(e);
		addResult(error);
	}

	public void addErrorToReport(VelnonexException e) {
		addErrorToReport(e, null, null);
	}

	/**
	 * If the exception carries a protocol, its results are merged in instead of adding one error,
	 * and the URL and user are not used. If that protocol fails to parse, only a warning is logged
	 * and nothing is added.
	 */
	public void addErrorToReport(VelnonexException e, String targetSystemURL, String userName) {
		if (isReport(e)) {
			try {
				addReport(new WizardProtocol(e));
			} catch (Exception ex) {
				Tracer.warn("addErrorToReport()", e);
			}
		} else {
			// The cast selects the Exception overload, so this call does not come back into this
			// method.
			addErrorToReport((Exception) e, targetSystemURL, userName);
		}
	}

	public void addErrorToReport(String errorMessageKey) {
		WizardProtocolResult error = new WizardProtocolResult(
				WizardProtocolResult.RESULT_TYPE_ERROR);
		error.setDescription(errorMessageKey);
		addResult(error);
	}

	public void addErrorToReport(String errorMessageKey, String[] params) {
		WizardProtocolResult error = new WizardProtocolResult(
				WizardProtocolResult.RESULT_TYPE_ERROR);
		error.setDescription(errorMessageKey, params);
		addResult(error);
	}

	public void addInfoToReport(VelnonexException e) {
		// The exception's short message is used as the information key.
		addInfoToReport(e.getShortMessage());
	}

	public void addInfoToReport(String infoMessageKey) {
		WizardProtocolResult info = new WizardProtocolResult(
				WizardProtocolResult.RESULT_TYPE_INFORMATION);
		info.setDescription(infoMessageKey);
		addResult(info);
	}

	public void addInfoToReport(String infoMessageKey, String[] params) {
		WizardProtocolResult info = new WizardProtocolResult(
				WizardProtocolResult.RESULT_TYPE_INFORMATION);
		info.setDescription(infoMessageKey, params);
		addResult(info);
	}

	public void addResult(WizardProtocolResult result) {
		resultList.add(result);
	}

	public void addWarningToReport(VelnonexException e) {
		// Uses getMessage, whereas addInfoToReport uses getShortMessage.
		addWarningToReport(e.getMessage());
	}

	public void addWarningToReport(String warningMessageKey) {
		WizardProtocolResult warn = new WizardProtocolResult(
				WizardProtocolResult.RESULT_TYPE_WARNING);
		warn.setDescription(warningMessageKey);
		addResult(warn);
	}

	public void addWarningToReport(String warningMessageKey, String[] params) {
		WizardProtocolResult warn = new WizardProtocolResult(
				WizardProtocolResult.RESULT_TYPE_WARNING);
		warn.setDescription(warningMessageKey, params);
		addResult(warn);
	}

	public String getAffectedFile() {
		return affectedFile;
	}

	public Date getReportDate() {
		return reportDate;
	}

	public List<WizardProtocolResult> getResultList() {
		return resultList;
	}

	public String getReportType() {
		return BasePanel.getLangString(getReportTypeKey());
	}

	public void setAffectedFile(String affectedFile) {
		this.affectedFile = affectedFile;
	}

	public void setReportDate(Date reportDate) {
		this.reportDate = reportDate;
	}

	/**
	 * Only the results are removed; the date, type, affected file and user stay as they are.
	 */
	public void clear() {
		resultList.clear();

	}

	public void throwException() throws VelnonexException {
		throw getException();
	}

	/**
	 * The pretty-printed Protocol document becomes the unlocalized message, which the exception
	 * constructors read back. Because asXML is called, a missing report date is set here.
	 */
	public VelnonexException getException() throws VelnonexException {
		String xml = XmlUtil.serializePretty(DocumentHelper
				.createDocument(asXML()));
		return VelnonexException.newInstanceWithUnlocalizedMsg(ERROR_KEY_IMPORT_DATA,
				xml);
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	/**
	 * Copies only the results, and the same result objects are shared. The other report's date,
	 * type and file are ignored.
	 */
	public void addReport(WizardProtocol report) {
		if (report == null) {
			return;
		}

		List<WizardProtocolResult> results = report.getResultList();
		for (WizardProtocolResult result : results) {
			addResult(result);
		}
	}

	/**
	 * Checks at most four exceptions in this order: the given one, the exception decoded from its
	 * message, that one's nested exception, and the nested exception one level deeper. A nested
	 * cause that is not a VelnonexException ends the search with false.
	 */
	public static boolean isReport(VelnonexException exception) {
		if (isCorrectErrorKey(exception)) {
			return true;
		}

		if (exception != null) {
			VelnonexException e = exception.getExceptionFromEncodedMessage();
			if (isCorrectErrorKey(e)) {
				return true;
			}

			if (e != null) {
				Throwable nested = e.getNestedException();
				if (nested instanceof VelnonexException) {
					e = (VelnonexException) nested;
					if (isCorrectErrorKey(e)) {
						return true;
					}

					Throwable innerNested = e.getNestedException();
					if (innerNested instanceof VelnonexException) {
						e = (VelnonexException) innerNested;
						return isCorrectErrorKey(e);
					}
				}
			}
		}

		return false;
	}

	private static boolean isCorrectErrorKey(VelnonexException exception) {
		if (exception == null) {
			return false;
		}

		String errorKey = exception.getErrorKey();
		return isCorrectErrorKey(errorKey);
	}

	/**
	 * Returns false for a blank or null key. Returns true for exactly ImportData or for any key
	 * that contains the start marker.
	 */
	public static boolean isCorrectErrorKey(String errorKey) {
		if (StringUtils.isNotBlank(errorKey)) {
			return (WizardProtocol.ERROR_KEY_IMPORT_DATA.equals(errorKey) || (errorKey
					.contains(WizardProtocol.ERROR_KEY_START_IMPORT_DATA)));
		}
		return false;
	}

	/**
	 * Follows the same order as isReport, but the fourth level is returned without checking its
	 * key.
	 */
	private VelnonexException getProtocolException(VelnonexException exception) {
		if (isCorrectErrorKey(exception)) {
			return exception;
		}

		VelnonexException e = exception.getExceptionFromEncodedMessage();
		if (isCorrectErrorKey(e)) {
			return e;
		}

		e = (VelnonexException) e.getNestedException();
		if (isCorrectErrorKey(e)) {
			return e;
		}

		return (VelnonexException) e.getNestedException();
	}
}
