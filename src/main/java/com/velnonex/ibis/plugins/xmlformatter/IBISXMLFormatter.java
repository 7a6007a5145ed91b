/*
 * Reformats one XML input stream into an output stream as an IBIS plugin. execute checks the
 * stream arrays and reads settings from the first property stream into fields. makeUnformattedXML
 * then reads the whole input as ISO-8859-1, collapses whitespace between tags, records newline and
 * tag counts, keeps the text in xmlData and swaps the first input stream for the collapsed bytes.
 * processExecution parses that stream, optionally rewrites namespaces, and writes it with a dom4j
 * XMLWriter whose format is built from the fields. The fields carry state between these steps, so
 * they must run in this order, and each run overwrites them.
 */
package com.velnonex.ibis.plugins.xmlformatter;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * IBIS plugin for formatting XML-data.
 */
public class IBISXMLFormatter implements I_IBISPluginInterface {
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISXMLFormatter.class);

	private boolean indenting;
	private int indentingSize;
	private boolean trimWhiteSpaces;
	private boolean trimTrailingAndLeadingWhiteSpaces;
	private boolean newlines;
	/**
	 * Collapsed input text, set by makeUnformattedXML and parsed again by getDocument for the
	 * "duplicated" namespace option.
	 */
	private String xmlData;
	private String characterEncoding;
	private String winLineSeparator;
	/**
	 * Number of '\n' characters in the raw input before collapsing; compared with tagCount in
	 * createOutputFormat.
	 */
	private int lfCount;
	/**
	 * Number of "><" boundaries in the collapsed text after all whitespace is stripped.
	 */
	private int tagCount;

	@Override
	public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
		Tracer.debug("IBISXMLFormatter.execute");

		// Runs before anything indexes element 0 of the arrays.
		validateInput(inputMessages, propertyMessages, outputMessages);
		IBISPropertyHandler propertyHandler = new IBISPropertyHandler(propertyMessages[0]);
		collectProperties(propertyHandler);
		// Replaces inputMessages[0], so processExecution reads the collapsed stream, not the
		// caller's original one.
		makeUnformattedXML(inputMessages);
		processExecution(inputMessages[0], outputMessages[0], propertyHandler);
	}

	/**
	 * Throws if the property array is null, or if the input or output array is null, empty or has
	 * a null first element.
	 */
	private void validateInput(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages) throws VelnonexException {
		if (propertyMessages == null) {
			throw new VelnonexException("MissingPropertyMessage");
		}

		if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
			throw new VelnonexException("MissingInputMessage");
		}

		if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
			throw new VelnonexException("MissingOutputMessage");
		}
	}

	private void collectProperties(IBISPropertyHandler ph) {
		// Only the output format and the error message use this; the input is always read as
		// ISO-8859-1.
		characterEncoding = ph.getProperty("characterEncoding", "ISO-8859-1");
		Tracer.debug("character encoding for output: " + characterEncoding);
		indenting = ph.getBoolProperty(Options.INDENTING, Defaults.INDENTING);
		// A non-numeric size makes parseInt throw NumberFormatException, which is not wrapped in
		// VelnonexException.
		indentingSize = Integer.parseInt(ph.getProperty(Options.INDENTING_SIZE, String.valueOf(Defaults.INDENTING_SIZE)));
		trimWhiteSpaces = ph.getBoolProperty(Options.TRIM_TEXT, Defaults.TRIM_TEXT);
		trimTrailingAndLeadingWhiteSpaces = ph.getBoolProperty(Options.TRIM_LEADING_AND_TRAILING_WHITESPACES, Defaults.TRIM_LEADING_AND_TRAILING_WHITESPACES);
		newlines = ph.getBoolProperty(Options.NEWLINES, Defaults.NEWLINES);
		// Applied only when os.name contains "win".
		winLineSeparator = ph.getProperty(Options.WIN_LINE_SEPARATOR, Defaults.WIN_LINE_SEPARATOR);
	}

	private void processExecution(InputStream inputMessage, OutputStream outputMessage, IBISPropertyHandler propertyHandler) throws VelnonexException {

		try {
			NamespaceAware na = new NamespaceAware(inputMessage);

			if (na.getDocument() == null) {
				throw new VelnonexException("Cannot parse input data.");
			}
			Document document = optimizeNamespaces(na, propertyHandler);

			OutputFormat outputFormat = createOutputFormat();

			XMLWriter xmlWriter = new XMLWriter(outputMessage, outputFormat);

			// Optional trimming comes first, then the empty-line trimming always runs before
			// writing.
			if (trimTrailingAndLeadingWhiteSpaces) {
				document = XmlUtil.trimWhiteSpaces(document);
			}

			document = XmlUtil.trimWhiteSpacesWithEmptyLine(document);
			xmlWriter.write(document);
			// Flushes so the bytes reach outputMessage; the stream itself is not closed here.
			xmlWriter.flush();

		} catch (UnsupportedEncodingException ex) {
			Tracer.log(ex);
			// The XMLWriter constructor throws this for an encoding name it does not know, and the
			// configured name is reported.
			throw new VelnonexException("UnsupportedCharacterEncoding", characterEncoding);
		} catch (Exception ex) {
			Tracer.log(ex);
			// Any other failure is wrapped with its cause as InternalPluginError.
			throw new VelnonexException("InternalPluginError", ex, "XMLFormatter");
		}

	}

	private void makeUnformattedXML(InputStream[] inputMessages) throws VelnonexException {
		// The "\\A" delimiter makes next() return the whole stream as one token; an empty stream
		// gives "".
		Scanner sc = new Scanner(inputMessages[0], "ISO-8859-1").useDelimiter("\\A");
		String xmlString = sc.hasNext() ? sc.next() : "";

		// Counted before collapsing, which removes newlines between tags; "<a>\n  <b/>\n</a>"
		// gives lfCount 2 and then becomes "<a><b/></a>".
		lfCount = getStringOccurrenceCount(xmlString, "\n");

		// Only runs of pure whitespace between '>' and '<' are removed, so text such as "<a> x
		// </a>" keeps its spaces.
		xmlString = xmlString.replaceAll(">[\\s]*<", "><");

		BufferedReader bufR = new BufferedReader(new StringReader(xmlString));
		String line = "";
		StringBuilder xml = new StringBuilder();

		try {
			while ((line = bufR.readLine()) != null) {
				// Lines ending in '>' are joined without a separator; empty lines and lines ending
				// inside text keep a platform line separator.
				if (!line.isEmpty() && line.trim().endsWith(">")) {
					xml.append(line);
				} else {
					xml.append(line).append(System.lineSeparator());
				}
			}
			// Storing the unformatted XML
			xmlData = xml.toString();
			// Storing the same again in input messages of inputstream type
			inputMessages[0] = new ByteArrayInputStream(xml.toString().getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			Tracer.log(e);
			throw new VelnonexException("UnsupportedEncoding", characterEncoding);
		} catch (IOException e) {
			Tracer.log(e);
		}
		// Counted from the collapsed text, even if reading stopped on an IOException.
		setTagCount(xml.toString());

	}

	/**
	 * StringUtils.countMatches counts literal, non-overlapping occurrences; the argument is not
	 * treated as a regular expression.
	 */
	private int getStringOccurrenceCount(String st, String regEx) {
		return StringUtils.countMatches(st, regEx);
	}

	private void setTagCount(String st) {
		// Stripping all whitespace makes "> <" count too; "<a><b/></a>" gives 2.
		st = st.replaceAll("\\s", "");
		tagCount = getStringOccurrenceCount(st, "><");

	}

	/**
	 * Returns the document unchanged when it declares no namespaces; otherwise the option value
	 * picks the action, and "none" or any unknown value changes nothing.
	 */
	private Document optimizeNamespaces(NamespaceAware na, IBISPropertyHandler ph) {

		Document document = na.getDocument();
		List<String> defaultNS = na.getDefaultNamepaces();
		Map<String, String> namespacesByUri = na.getNamespacesByUri();

		if (defaultNS == null) {
			defaultNS = new ArrayList<>();
		}

		if (namespacesByUri == null) {
			namespacesByUri = new HashMap<>();
		}

		if (defaultNS.isEmpty() && namespacesByUri.isEmpty()) {
			return document;
		}

		String opAction = ph.getProperty(Options.OPTIMIZE_NAMESPACES, Defaults.OPTIMIZE_NAMESPACES_NONE);

		if (opAction.equals(Defaults.OPTIMIZE_NAMESPACES_ALL)) {
			XmlUtil.removeAllDeclaratedNamespaces(document.getRootElement());
		} else if (opAction.equals(Defaults.OPTIMIZE_NAMESPACES_LISTED)) {
			optimizingListedNamespaces(ph, document, namespacesByUri);
		} else if (opAction.equals(Defaults.OPTIMIZE_NAMESPACES_DUPLICATED)) {
			// "duplicated" re-parses xmlData with XMLBeans instead of editing the dom4j tree.
			document = getDocument(document);
		}
		return document;
	}

	/**
	 * Removes only the URIs that the user listed and that also appear as keys in namespacesByUri;
	 * a missing property or no match leaves the document as it is.
	 */
	private void optimizingListedNamespaces(IBISPropertyHandler ph, Document document, Map<String, String> namespacesByUri) {
		// Assumes the property is a ListProperty whose entries are StringProperty values holding
		// URI strings.
		ListProperty lp = (ListProperty) ph.get(Options.OPTIMIZE_NAMESPACES_LIST);
		List selectedNamespacesList = new ArrayList();
		if (lp != null) {
			for (int j = 0; j < lp.size(); j++) {
				StringProperty sp = (StringProperty) lp.get(j);
				String nsURI = (String) sp.getValue();
				// Checking valid namespaces from the namespaceList(configured by user)
				if (namespacesByUri.keySet().contains(nsURI)) {
					selectedNamespacesList.add(nsURI);
				}
			}
		}

		if (!selectedNamespacesList.isEmpty()) {
			removeListedNamespaces(document.getRootElement(), selectedNamespacesList);
		}
	}

	/**
	 * Parses xmlData with XMLBeans, optimizes its namespaces, joins the printed lines and reads
	 * the result back with dom4j; on any of the caught failures it logs and returns the given
	 * document unchanged.
	 */
	private Document getDocument(Document document) {
		XmlObject xml;
		String line = "";
		BufferedReader bufR;
		XmlObject returnedXml;
		try {
			xml = XmlObject.Factory.parse(xmlData);
			returnedXml = XmlNamespaceOptimizer.optimizeNamespaces(xml);
			bufR = new BufferedReader(new StringReader(returnedXml.toString()));
			StringBuilder xmlFormatted = new StringBuilder();
			// Lines are concatenated with no separator, so the optimizer's line breaks vanish,
			// including any that fall inside text content.
			while ((line = bufR.readLine()) != null) {
				if (!line.isEmpty()) {
					xmlFormatted.append(line);
				}
			}
			SAXReader reader = XMLProcessorUtil.getSaxReader();
			// Encoded as ISO-8859-1, the same charset used to read the input.
			document = reader.read(new ByteArrayInputStream(xmlFormatted.toString().getBytes(StandardCharsets.ISO_8859_1)));
		} catch (XmlException | DocumentException | IOException e) {
			Tracer.log(e);
		}
		return document;
	}

	private OutputFormat createOutputFormat() {
		OutputFormat outputFormat = new OutputFormat();
		try {
			// Forces newlines on when the raw input has at least half as many '\n' as tag
			// boundaries; lfCount 2 and tagCount 2 give 2 >= 1.0. It never turns newlines off, and
			// with tagCount 0 the test always passes.
			if (lfCount >= tagCount * 0.5) {
				newlines = true;
			}
			// If os.name is unset, toLowerCase throws, and the catch keeps OutputFormat's default
			// separator.
			String os = System.getProperty("os.name").toLowerCase();
			if (os.contains("win")) {
				outputFormat.setLineSeparator(winLineSeparator);
			}
		} catch (Exception e) {
			Tracer.log("Unexpected Exception: So Line Seperator (EOL) is used as linux specific - LF");
		}
		outputFormat.setNewlines(newlines);
		outputFormat.setTrimText(trimWhiteSpaces);
		outputFormat.setIndent(indenting);
		// The size is applied only when indenting.
		if (indenting) {
			outputFormat.setIndentSize(indentingSize);
		}
		outputFormat.setEncoding(characterEncoding);
		return outputFormat;
	}

	/**
	 * Walks the tree depth-first: it clears the element's own listed namespace, recurses into the
	 * children, rewrites the attributes, then drops the listed declarations.
	 */
	private void removeListedNamespaces(Element element, List namespaceURIs) {
		Namespace ns = element.getNamespace();
		if (null != ns) {
			String nsURI = ns.getURI();
			if (nsURI != null) {
				// Removing the namespace from elements
				if (namespaceURIs.contains(nsURI)) {
					// A QName with a null namespace keeps the local name but puts the element in
					// no namespace.
					element.setQName(new QName(element.getName(), null));
				}
			}

		}
		for (Iterator iterator = element.elementIterator(); iterator.hasNext();) {
			Element child = (Element) iterator.next();
			removeListedNamespaces(child, namespaceURIs);
		}
		// Adding the same attribute with out namespace to elements after removing their namespace
		addingAttributesToElement(element, namespaceURIs);

		List dns = element.declaredNamespaces();
		for (int i = 0; i < dns.size(); i++) {
			Namespace declaredNs = (Namespace) dns.get(i);
			String nsURI = declaredNs.getURI();
			if (nsURI != null) {
				// Removing the selected namespaces
				if (namespaceURIs.contains(nsURI)) {
					element.remove(declaredNs);
				}
			}
		}
	}

	private void addingAttributesToElement(Element element, List namespaceURIs) {
		// Copied because detach changes the element's live attribute list during the loop.
		List attributes = new ArrayList(element.attributes());
		for (int i = 0; i < attributes.size(); i++) {
			Attribute attr = (Attribute) attributes.get(i);
			// Only prefixed attributes are handled; unprefixed attributes are in no namespace
			// already.
			if (attr.getNamespacePrefix() != null && !attr.getNamespacePrefix().equals("")) {
				try {
					String nsURI = attr.getNamespaceURI();
					if (nsURI != null) {
						if (namespaceURIs.contains(nsURI)) {
							String name = attr.getName();
							String value = attr.getValue();
							attr.detach();
							// Re-added under its local name with no namespace; if an unprefixed
							// attribute with that name exists, dom4j replaces its value, so
							// x:id="1" next to id="2" yields id="1".
							element.addAttribute(name, value);
						}
					}
				} catch (Exception e) {
					Tracer.log(e);
				}
			}
		}
	}

	/**
	 * Property keys read by collectProperties and optimizeNamespaces.
	 */
	public static final class Options {
		public static final String INDENTING = "xmlFormatterIndenting";
		public static final String INDENTING_SIZE = "xmlFormatterIndentingSize";
		public static final String TRIMMING = "xmlFormatterTrimming";
		public static final String TRIM_TEXT = "xmlFormatterTextTrim";
		public static final String TRIM_LEADING_AND_TRAILING_WHITESPACES = "xmlTrimWhiteSpaces";
		public static final String NEWLINES = "xmlFormatterNewlines";
		public static final String OPTIMIZE_NAMESPACES = "xmlFormatterOptimizeNamespaces";
		public static final String OPTIMIZE_NAMESPACES_LIST = "xmlFormatterOptimizeNamespacesList";
		public static final String WIN_LINE_SEPARATOR = "xmlFormatterWinLineSeparator";

		private Options() {
		}
	}

	/**
	 * Fallback values for the properties, plus the values accepted for the namespace optimization
	 * option.
	 */
	public static final class Defaults {
		public static final boolean INDENTING = true;
		public static final int INDENTING_SIZE = 2;
		public static final boolean TRIMMING = false;
		public static final boolean TRIM_TEXT = false;
		public static final boolean TRIM_LEADING_AND_TRAILING_WHITESPACES = false;
		public static final boolean NEWLINES = true;
		public static final String OPTIMIZE_NAMESPACES_NONE = "none";
		public static final String OPTIMIZE_NAMESPACES_DUPLICATED = "duplicated";
		public static final String OPTIMIZE_NAMESPACES_LISTED = "listed";
		public static final String OPTIMIZE_NAMESPACES_ALL = "all";
		public static final String WIN_LINE_SEPARATOR = "\r\n";

		private Defaults() {
		}
	}
}
