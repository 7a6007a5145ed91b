/*
 * Builds sample SOAP envelopes as text from a wsdl4j definition and an XmlBeans schema type
 * loader. Each build method picks a message of the operation, and body writes its parts, wrapped
 * in an operation element for rpc style. envelope then adds an Envelope with its namespace and an
 * empty Header. Each part is resolved through the loader to a schema element or type, and the
 * inner Writer walks its content model, writing indented elements with optional comments and
 * placeholder or example values. The option flags are read during each build, so a change takes
 * effect from the next build on.
 */
package com.velnonex.ibis.configuration.utils.xmlinst;

import com.velnonex.ibis.configuration.utils.xmlinst.soap.SoapVersion;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaAnnotation;
import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaLocalAttribute;
import org.apache.xmlbeans.SchemaLocalElement;
import org.apache.xmlbeans.SchemaParticle;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.XmlAnySimpleType;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

/**
 * Builds sample SOAP messages (request, response, fault) for the operations of a WSDL from the
 * schema types of their message parts. Options: comments with the documentation of the elements
 * (annotation comment) and with their types (type comment), example values instead of "?"
 * (example content), and leaving out optional elements and attributes (ignore optional).
 */
public class SoapMessageBuilder {

	/**
	 * The element depth, counted from 0 at the part element, at which content stops being
	 * expanded: an element reached at depth 12 is written as an empty tag, so recursive types end.
	 */
	private static final int MAX_DEPTH = 12;

	private final Definition definition;
	private final SoapVersion soapVersion;
	private final SchemaTypeLoader schemaTypes;
	private boolean annotationComment;
	private boolean exampleContent;
	private boolean typeComment;
	private boolean ignoreOptional;

	public SoapMessageBuilder(Definition definition, SoapVersion soapVersion, SchemaTypeLoader schemaTypes) {
		this.definition = definition;
		this.soapVersion = soapVersion;
		this.schemaTypes = schemaTypes;
	}

	public void setAnnotationComment(boolean annotationComment) {
		this.annotationComment = annotationComment;
	}

	public void setExampleContent(boolean exampleContent) {
		this.exampleContent = exampleContent;
	}

	public void setTypeComment(boolean typeComment) {
		this.typeComment = typeComment;
	}

	public void setIgnoreOptional(boolean ignoreOptional) {
		this.ignoreOptional = ignoreOptional;
	}

	public String buildSoapRequest(BindingOperation bindingOperation) throws VelnonexException {
		// Uses the operation's input message; an rpc wrapper takes the operation name.
		Message message = bindingOperation.getOperation().getInput().getMessage();
		return envelope(body(bindingOperation, message, bindingOperation.getName()));
	}

	public String buildSoapResponse(BindingOperation bindingOperation) throws VelnonexException {
		Message message = bindingOperation.getOperation().getOutput().getMessage();
		// For rpc style, the wrapper is the operation name plus Response; for example, getQuote
		// gives getQuoteResponse.
		return envelope(body(bindingOperation, message, bindingOperation.getName() + "Response"));
	}

	public String buildFault(BindingOperation bindingOperation, String faultName) throws VelnonexException {
		Fault fault = bindingOperation.getOperation().getFault(faultName);
		if (fault == null) {
			throw new VelnonexException("No fault " + faultName + " in operation " + bindingOperation.getName());
		}
		StringBuilder detail = new StringBuilder();
		// Fault parts are written as document-style parts, indented eight spaces, inside the
		// detail; the fault code and reason are fixed placeholders.
		for (Object part : fault.getMessage().getOrderedParts(null)) {
			writePart(detail, (Part) part, false, "        ");
		}
		StringBuilder body = new StringBuilder();
		// SOAP 1.2 faults use Code, Reason and Detail in the envelope namespace; SOAP 1.1 faults
		// use unqualified faultcode, faultstring and detail.
		if (soapVersion.isSoap12()) {
			body.append("    <soapenv:Fault>\n      <soapenv:Code><soapenv:Value>soapenv:Receiver</soapenv:Value></soapenv:Code>\n")
					.append("      <soapenv:Reason><soapenv:Text xml:lang=\"en\">?</soapenv:Text></soapenv:Reason>\n")
					.append("      <soapenv:Detail>\n").append(detail).append("      </soapenv:Detail>\n    </soapenv:Fault>\n");
		} else {
			body.append("    <soapenv:Fault>\n      <faultcode>soapenv:Server</faultcode>\n      <faultstring>?</faultstring>\n")
					.append("      <detail>\n").append(detail).append("      </detail>\n    </soapenv:Fault>\n");
		}
		return envelope(body.toString());
	}

	private String envelope(String body) {
		// The body passed in must already be indented and end in a newline; only the soapenv
		// prefix is declared here.
		return "<soapenv:Envelope xmlns:soapenv=\"" + soapVersion.getEnvelopeNamespace() + "\">\n"
				+ "  <soapenv:Header/>\n  <soapenv:Body>\n" + body + "  </soapenv:Body>\n</soapenv:Envelope>\n";
	}

	private String body(BindingOperation bindingOperation, Message message, String wrapperName) throws VelnonexException {
		StringBuilder sb = new StringBuilder();
		// rpc parts sit one level deeper, inside the wrapper element, which is in the definition's
		// target namespace under the prefix ns.
		boolean rpc = "rpc".equals(getStyle(bindingOperation));
		String indent = rpc ? "      " : "    ";
		if (rpc) {
			sb.append("    <ns:").append(wrapperName).append(" xmlns:ns=\"").append(definition.getTargetNamespace()).append("\">\n");
		}
		for (Object part : message.getOrderedParts(null)) {
			writePart(sb, (Part) part, rpc, indent);
		}
		if (rpc) {
			sb.append("    </ns:").append(wrapperName).append(">\n");
		}
		return sb.toString();
	}

	private String getStyle(BindingOperation bindingOperation) {
		// The operation's own SOAP 1.1 or 1.2 style wins when it is set.
		for (Object o : bindingOperation.getExtensibilityElements()) {
			if (o instanceof SOAPOperation && ((SOAPOperation) o).getStyle() != null) {
				return ((SOAPOperation) o).getStyle();
			}
			if (o instanceof SOAP12Operation && ((SOAP12Operation) o).getStyle() != null) {
				return ((SOAP12Operation) o).getStyle();
			}
		}
		// Otherwise, the style comes from the first SOAP binding element of the binding that holds
		// this operation, even when that style is null, which body then treats as document.
		for (Object binding : definition.getAllBindings().values()) {
			if (((Binding) binding).getBindingOperations().contains(bindingOperation)) {
				for (Object o : ((Binding) binding).getExtensibilityElements()) {
					if (o instanceof SOAPBinding) {
						return ((SOAPBinding) o).getStyle();
					}
					if (o instanceof SOAP12Binding) {
						return ((SOAP12Binding) o).getStyle();
					}
				}
			}
		}
		return "document";
	}

	private void writePart(StringBuilder sb, Part part, boolean rpc, String indent) throws VelnonexException {
		// Each part gets a fresh Writer, so its top element starts with no default namespace in
		// scope.
		Writer writer = new Writer(sb);
		if (part.getElementName() != null) {
			SchemaGlobalElement element = schemaTypes.findElement(part.getElementName());
			if (element == null) {
				throw new VelnonexException("Element " + part.getElementName() + " not found in the schemas");
			}
			writer.element(element.getName(), element.getType(), element.getAnnotation(), indent, 0);
		} else if (part.getTypeName() != null) {
			SchemaType type = schemaTypes.findType(part.getTypeName());
			if (type == null) {
				throw new VelnonexException("Type " + part.getTypeName() + " not found in the schemas");
			}
			// an rpc part is an element without namespace named like the part
			writer.element(new QName(rpc ? "" : part.getTypeName().getNamespaceURI(), part.getName()), type, null, indent, 0);
		}
	}

	/** Writes sample elements; keeps track of the default namespace in scope. */
	private class Writer {
		private final StringBuilder sb;
		/**
		 * The top of the stack is the default namespace in scope. An element declares xmlns only
		 * when its namespace differs: an element in urn:a under one in urn:a declares none, while
		 * an unqualified child writes xmlns="".
		 */
		private final Deque<String> namespaces = new ArrayDeque<>();

		Writer(StringBuilder sb) {
			this.sb = sb;
			namespaces.push("");
		}

		void element(QName name, SchemaType type, SchemaAnnotation annotation, String indent, int depth) {
			if (annotationComment) {
				// The element's own annotation is preferred, and the type's annotation is the
				// fallback.
				String documentation = documentation(annotation != null ? annotation : type.getAnnotation());
				if (documentation != null) {
					// XML comments may not contain a double hyphen, so each -- is written as - -.
					sb.append(indent).append("<!--").append(documentation.replace("--", "- -")).append("-->\n");
				}
			}
			// Anonymous types have no name and get no type comment.
			if (typeComment && type.getName() != null) {
				sb.append(indent).append("<!--type: ").append(type.getName().getLocalPart()).append("-->\n");
			}
			String namespace = name.getNamespaceURI();
			sb.append(indent).append('<').append(name.getLocalPart());
			if (!namespace.equals(namespaces.peek())) {
				sb.append(" xmlns=\"").append(namespace).append('"');
			}
			// The namespace is pushed before the children are written and popped after the element
			// closes, so siblings compare against the parent's namespace again.
			namespaces.push(namespace);
			for (SchemaLocalAttribute attribute : type.getAttributeModel() == null ? new SchemaLocalAttribute[0]
					: type.getAttributeModel().getAttributes()) {
				// With ignoreOptional set, only required attributes are written; otherwise, every
				// attribute of the model is written.
				if (!ignoreOptional || attribute.getUse() == SchemaLocalAttribute.REQUIRED) {
					sb.append(' ').append(attribute.getName().getLocalPart()).append("=\"").append(value(attribute.getType()))
							.append('"');
				}
			}
			// Simple types and simple content write their value inline, between tags on one line.
			if (type.isSimpleType() || type.getContentType() == SchemaType.SIMPLE_CONTENT) {
				sb.append('>').append(value(type)).append("</").append(name.getLocalPart()).append(">\n");
			} else if (type.getContentType() == SchemaType.EMPTY_CONTENT || type.getContentModel() == null
					|| depth >= MAX_DEPTH) {
				sb.append("/>\n");
			} else {
				sb.append(">\n");
				particle(type.getContentModel(), indent + "  ", depth + 1);
				sb.append(indent).append("</").append(name.getLocalPart()).append(">\n");
			}
			namespaces.pop();
		}

		private void particle(SchemaParticle particle, String indent, int depth) {
			// An optional particle is dropped whole when ignoreOptional is set, so an entire
			// optional sequence or choice disappears.
			if (particle.getIntMinOccurs() == 0 && ignoreOptional) {
				return;
			}
			switch (particle.getParticleType()) {
			case SchemaParticle.ELEMENT:
				SchemaLocalElement element = (SchemaLocalElement) particle;
				element(element.getName(), element.getType(), element.getAnnotation(), indent, depth);
				break;
			case SchemaParticle.CHOICE:
				// a sample takes the first choice
				if (particle.countOfParticleChild() > 0) {
					// If the first option is itself optional and ignoreOptional is set, the choice
					// writes nothing.
					particle(particle.getParticleChild(0), indent, depth);
				}
				break;
			case SchemaParticle.SEQUENCE:
			case SchemaParticle.ALL:
				for (SchemaParticle child : particle.getParticleChildren()) {
					particle(child, indent, depth);
				}
				break;
			default:
				// Wildcards are the remaining particle type and get a placeholder comment.
				sb.append(indent).append("<!--any element-->\n");
			}
		}

		private String value(SchemaType type) {
			if (!exampleContent) {
				return "?";
			}
			// A complex type with simple content takes its value from the simple type that content
			// is based on; when there is none, ? is used.
			SchemaType simple = type.isSimpleType() ? type : type.getContentBasedOnType();
			if (simple == null) {
				return "?";
			}
			XmlAnySimpleType[] enumeration = simple.getEnumerationValues();
			if (enumeration != null && enumeration.length > 0) {
				// The first enumeration value is always a valid value for the type.
				return enumeration[0].getStringValue();
			}
			SchemaType primitive = simple.getPrimitiveType();
			// A missing primitive type is handled like a string. Example: a named restriction of
			// xs:int has decimal as its primitive and gives 0, while a restriction of xs:string
			// named Code gives Code.
			switch (primitive == null ? SchemaType.BTC_STRING : primitive.getBuiltinTypeCode()) {
			case SchemaType.BTC_BOOLEAN:
				return "true";
			case SchemaType.BTC_DECIMAL:
			case SchemaType.BTC_FLOAT:
			case SchemaType.BTC_DOUBLE:
				return "0";
			case SchemaType.BTC_DATE_TIME:
				return "2000-01-01T00:00:00";
			case SchemaType.BTC_DATE:
				return "2000-01-01";
			case SchemaType.BTC_TIME:
				return "00:00:00";
			default:
				return simple.getName() != null ? simple.getName().getLocalPart() : "string";
			}
		}

		private String documentation(SchemaAnnotation annotation) {
			if (annotation == null) {
				return null;
			}
			StringBuilder text = new StringBuilder();
			// Each documentation entry is trimmed and appended with no separator; when none has
			// text, null is returned and no comment line is written.
			for (XmlObject information : annotation.getUserInformation()) {
				try (XmlCursor cursor = information.newCursor()) {
					text.append(cursor.getTextValue().trim());
				}
			}
			return text.length() == 0 ? null : text.toString();
		}
	}
}
