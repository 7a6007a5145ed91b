/*
 * Rewrites workflow variable definitions and value assignments so that XML-typed variables, data
 * streams and base64Binary targets follow the conversion rules in the method docs.
 * migrateAnyTypeVarDefs4 only renames a type. migrateAssignments4 runs each assignment through a
 * fixed sequence of rule blocks that replace or edit its source. The variable definitions passed
 * in are the only source of type information, and is50XmlVariableType and isBase64BinaryType
 * classify those type names for the rules. Everything is changed in place and nothing is kept
 * between calls.
 */
package com.velnonex.ibis.utils.workflow.io;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromExpression;
import com.velnonex.ibis.utils.workflow.assignments.from.FromInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.from.FromOutputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.io.StringReader;

import javax.xml.namespace.QName;

import org.dom4j.Document;

/**
 * Workflow migration utilities
 * 
 *
 */
public class WorkflowMigrationUtil {

	/**
	 * Receives a debug line before and after each rewrite, and a warning when a static value fails
	 * to parse as XML.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowMigrationUtil.class);

	/**
	 * Replaces any occurence of QNAME(http://www.w3.org/2001/XMLSchema,anyType)
	 * with QNAME(http://velnonex.com/variables/types,any-element) respectively.
	 * @param wfVariables
	 */
	public static void migrateAnyTypeVarDefs4(WorkflowVariableDefinitions wfVariables) {

		// Null or empty definitions are a no-op. Otherwise each definition whose type name equals
		// xs:anyType is retyped to any-element, and every other definition is left as it is.
		if (wfVariables == null || wfVariables.isEmpty()) return;

		for (VariableDefinition varDef : wfVariables.getVariableDefinitionsList()) {
			if (varDef.getVariableType().getTypeName().equals(XsdConstants.QNAME_XSD_ANYTYPE)) {
				varDef.getVariableType().setTypeName(XsdConstants.QNAME_IS_ANYELEMENT);
			}
		}
	}

	/**
	 * Adds neccessary operations to make the I_Assignments compatible with
	 * the 5.0 behavior.
	 * Currently, this means:
	 * <ul>
	 * <li>Every variable assignment will be rendered with ignoreUninitializedFromVariable = true</li>
	 * <li>Assignments from and to XML variables are converted between string and element</li>
	 * <li>Data stream sources get a content type deduced from the target</li>
	 * <li>Sources assigned to base64Binary variables are wrapped in isxp:encode()</li>
	 * </ul>
	 * 
	 * @param assignments
	 * @param wfVariables Necessary to access the variable type, might be null if not workflow variables are accessible
	 */
	public static void migrateAssignments4(I_Assignments assignments, WorkflowVariableDefinitions wfVariables) {

		// Null or empty assignment lists are a no-op. When wfVariables is null, only the flag
		// below and the data-stream content-type defaults still apply, because every other rule
		// needs the variable types.
		if (assignments == null || assignments.isEmpty()) return;

		Tracer.debug("migrateAssignments4()");

		for (I_SingleAssignment assignment : assignments.getAssignmentList()) {

			// Set on every assignment, whatever its source or target type, before any rule block
			// runs.
			assignment.setIgnoreUninitializedFromVariable(true);

			//FromStaticValue to Variable of AnyType
			if ((assignment.getFromType() == I_SingleAssignment.From.Type.STATIC_VALUE) &&
					(assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE) &&
					(wfVariables != null)) {

				//convert the "from" String to Document if the variable is untyped
				FromStaticValue fromSV = (FromStaticValue)assignment.getFrom();
				String toVarName = ((ToVariable)assignment.getTo()).getName();
				VariableDefinition targetVarDef = wfVariables.getVariableDefinition(toVarName);
				// Parsed only when the target variable is defined and XML-typed, the static value
				// has no element value yet, and the whole variable is assigned without an XPath.
				// An element value that is already present is left alone, so a second run does not
				// parse again.
				if (targetVarDef != null &&
						is50XmlVariableType(targetVarDef.getVariableType().getTypeName()) &&
						(fromSV.getElementValue() == null) &&
						StringUtil.isNotSet(((ToVariable)assignment.getTo()).getXPath())) {

					Tracer.debug("migrateAssignments4(): " + assignment.toString() + " source value will be treated as XML");

					// On a parse failure the text value stays the source and only a warning is
					// logged; the assignment is not otherwise changed.
					try {
						Document document = XmlUtil.getDocument(new StringReader(fromSV.getTextValue()));
						fromSV.setElementValue(document);
					} catch (VelnonexException ie) {
						Tracer.warn("migrateAssignments4(): " + assignment.toString() + ": source value cannot be parsed as xml", ie);
					}
				}

			}

			//Variable (xs:string) to Variable of AnyType
			if ((assignment.getFromType() == I_SingleAssignment.From.Type.VARIABLE) &&
					(assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE) &&
					(wfVariables != null)) {

				//convert the "from" String variable to a expression returning an element if the target variable is untyped
				String fromVarName = ((FromVariable)assignment.getFrom()).getName();
				String toVarName = ((ToVariable)assignment.getTo()).getName();

				VariableDefinition srcVarDef = wfVariables.getVariableDefinition(fromVarName);
				VariableDefinition targetVarDef = wfVariables.getVariableDefinition(toVarName);

				// Only an xs:string source used whole, without an XPath, qualifies.
				if (srcVarDef != null &&
						srcVarDef.getVariableType().getTypeName().equals(XsdConstants.QNAME_XSD_STRING) &&
						StringUtil.isNotSet(((FromVariable)assignment.getFrom()).getXPath()) &&
						(targetVarDef != null) &&
						is50XmlVariableType(targetVarDef.getVariableType().getTypeName()) &&
						StringUtil.isNotSet(((ToVariable)assignment.getTo()).getXPath())) {

					Tracer.debug("migrateAssignments4(): found String-Var to XML-Var Assignment: " + assignment);

					// The string variable is replaced by an expression that deserializes it, e.g.
					// source variable msg becomes isxp:deserialize($msg).
					I_SingleAssignment.From newFrom = new FromExpression("isxp:deserialize($"+fromVarName+")");
					assignment.setFrom(newFrom);

					Tracer.debug("migrateAssignments4(): String-Var to XML-Var Assignment changed to " + assignment);
				}
			}

			//Variable(anyType) to String
			if ((assignment.getFromType() == I_SingleAssignment.From.Type.VARIABLE) &&
					(wfVariables != null)) {

				String fromVarName = ((FromVariable)assignment.getFrom()).getName();
				VariableDefinition srcVarDef = wfVariables.getVariableDefinition(fromVarName);

				// Applies to an XML-typed source variable used whole, whatever the target; a
				// source with an XPath is left unchanged by this block.
				if (srcVarDef != null &&
						is50XmlVariableType(srcVarDef.getVariableType().getTypeName()) &&
						StringUtil.isNotSet(((FromVariable)assignment.getFrom()).getXPath())) {

					if (assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE) {
						String toVarName = ((ToVariable)assignment.getTo()).getName();
						VariableDefinition targetVarDef = wfVariables.getVariableDefinition(toVarName);

						// Serialized when the target is defined, is not base64Binary (the last
						// block encodes those instead), and is either not XML-typed or written
						// through an XPath. For example, anyType variable doc assigned to string
						// variable s becomes isxp:serialize($doc). An undefined target is left
						// unchanged.
						if (targetVarDef != null &&
								!isBase64BinaryType(targetVarDef.getVariableType().getTypeName()) &&
								(!is50XmlVariableType(targetVarDef.getVariableType().getTypeName()) || StringUtil.isSet(((ToVariable)assignment.getTo()).getXPath()))) {

							Tracer.debug("migrateAssignments4(): found XML-Var to String-Var (or XML-Var with XPath) Assignment: " + assignment);

							I_SingleAssignment.From newFrom = new FromExpression("isxp:serialize($"+fromVarName+")");
							assignment.setFrom(newFrom);

							Tracer.debug("migrateAssignments4(): XML-Var to String-Var (or XML-Var with XPath) Assignment changed to " + assignment);
						}
					}
					else if (assignment.getToType() == I_SingleAssignment.To.Type.MODULE_PROPERTY) {

						Tracer.debug("migrateAssignments4(): found XML-Var to ModuleProperty Assignment: " + assignment);

						I_SingleAssignment.From newFrom = new FromExpression("isxp:serialize($"+fromVarName+")");
						assignment.setFrom(newFrom);

						Tracer.debug("migrateAssignments4(): XML-Var to ModuleProperty Assignment changed to " + assignment);
					}
				}
			}

			//InputStream

			if (assignment.getFromType() == I_SingleAssignment.From.Type.INPUT_DATASTREAM) {

				Tracer.debug("migrateAssignments4(): " + assignment.toString() + " setting the contentType...");
				// The content type is chosen in this order. A source XPath gives text/xml.
				// Otherwise a variable target decides: an undefined or base64Binary variable gives
				// application/octet-stream, an XML-typed variable assigned whole gives text/xml,
				// and any other type gives text/plain with UTF-8. A non-variable target, or
				// missing definitions, gives application/octet-stream.
				FromInputDataStream fromDS = ((FromInputDataStream)assignment.getFrom());

				//if from has xPath, -> text/xml
				if (StringUtil.isSet(fromDS.getXPath())) {
					fromDS.setContentType("text/xml");

				} else {

					if (assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE && wfVariables != null) {

						//retrieve the variable type
						String toVarName = ((ToVariable)assignment.getTo()).getName();
						VariableDefinition targetVarDef = wfVariables.getVariableDefinition(toVarName);

						if (targetVarDef == null) {
							fromDS.setContentType("application/octet-stream");
						} else {

							Tracer.debug("migrateAssignments4(): using variable [" + targetVarDef + "] to deduce the contentType...");

							//if target var is base64Binary, -> application/octet-stream
							if (isBase64BinaryType(targetVarDef.getVariableType().getTypeName())) {

								fromDS.setContentType("application/octet-stream");

								//if target is a XML-Var, -> text/xml
							} else if (is50XmlVariableType(targetVarDef.getVariableType().getTypeName()) && StringUtil.isNotSet(((ToVariable)assignment.getTo()).getXPath())) {

								fromDS.setContentType("text/xml");

								//else -> text/plain; charset=UTF-8
							} else {

								// Only this branch sets an encoding; every other branch sets the
								// type alone.
								fromDS.setContentType("text/plain");
								fromDS.setContentEncoding("UTF-8");
							}
						}

					} else {

						fromDS.setContentType("application/octet-stream");
					}

				}

				// The encoding part is appended to the log line only when one is set.
				Tracer.debug("migrateAssignments4(): " + assignment.toString() + " contentType set to " + fromDS.getContentType() + (StringUtil.isSet(fromDS.getContentEncoding()) ? "; contentEncoding: " + fromDS.getContentEncoding() : ""));

			}

			//OutputStream

			if (assignment.getFromType() == I_SingleAssignment.From.Type.OUTPUT_DATASTREAM) {

				Tracer.debug("migrateAssignments4(): " + assignment.toString() + " setting the contentType...");
				// Chooses the content type by the same rules, in the same order, as the input data
				// stream block above.
				FromOutputDataStream fromDS = ((FromOutputDataStream)assignment.getFrom());

				//if from has xPath, -> text/xml
				if (StringUtil.isSet(fromDS.getXPath())) {
					fromDS.setContentType("text/xml");

				} else {

					if (assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE && wfVariables != null) {

						//retrieve the variable type
						String toVarName = ((ToVariable)assignment.getTo()).getName();
						VariableDefinition targetVarDef = wfVariables.getVariableDefinition(toVarName);

						if (targetVarDef == null) {
							fromDS.setContentType("application/octet-stream");
						} else {

							Tracer.debug("migrateAssignments4(): using variable [" + targetVarDef + "] to deduce the contentType...");

							//if target var is base64Binary, -> application/octet-stream
							if (isBase64BinaryType(targetVarDef.getVariableType().getTypeName())) {

								fromDS.setContentType("application/octet-stream");

								//if target is a XML-Var, -> text/xml
							} else if (is50XmlVariableType(targetVarDef.getVariableType().getTypeName()) && StringUtil.isNotSet(((ToVariable)assignment.getTo()).getXPath())) {

								fromDS.setContentType("text/xml");

								//else -> text/plain; charset=UTF-8
							} else {

								fromDS.setContentType("text/plain");
								fromDS.setContentEncoding("UTF-8");
							}
						}

					} else {

						fromDS.setContentType("application/octet-stream");
					}

				}

				Tracer.debug("migrateAssignments4(): " + assignment.toString() + " contentType set to " + fromDS.getContentType() + (StringUtil.isSet(fromDS.getContentEncoding()) ? "; contentEncoding: " + fromDS.getContentEncoding() : ""));

			}
			
			//using isxp:encode() if the target variable type is a base64Binary variable

			if (assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE && wfVariables != null) {

				// The last rule for each assignment: a source assigned to a defined base64Binary
				// variable is wrapped in isxp:encode(); assignments with any other target are not
				// touched here.
				String toVarName = ((ToVariable)assignment.getTo()).getName();
				VariableDefinition targetVarDef = wfVariables.getVariableDefinition(toVarName);

				if (targetVarDef != null && isBase64BinaryType(targetVarDef.getVariableType().getTypeName())) {

					Tracer.debug("migrateAssignments4(): " + assignment.toString() + " target is base64Binary variable; checking if source is text...");

					//simply use isxp:encode(),
					//no matter if the source is of type xml or not
					if (assignment.getFromType() == I_SingleAssignment.From.Type.INPUT_DATASTREAM) {

						String xPath = ((FromInputDataStream)assignment.getFrom()).getXPath();
						// An XPath is wrapped as a string before encoding, e.g. /a/b becomes
						// isxp:encode(string(/a/b)). The prefix check keeps an already wrapped
						// XPath from being wrapped twice on a repeated run. A data stream without
						// an XPath is left as it is, having been given application/octet-stream
						// above.
						if (StringUtil.isSet(xPath) && !xPath.startsWith("isxp:encode(")) {

							((FromInputDataStream)assignment.getFrom()).setXPath("isxp:encode(string("+xPath+"))");

							Tracer.debug("migrateAssignments4(): using isxp:encode() on the source: " + assignment.toString());

						}

					} else if (assignment.getFromType() == I_SingleAssignment.From.Type.OUTPUT_DATASTREAM) {

						String xPath = ((FromOutputDataStream)assignment.getFrom()).getXPath();
						// Same wrapping rule as for input data streams.
						if (StringUtil.isSet(xPath) && !xPath.startsWith("isxp:encode(")) {

							((FromOutputDataStream)assignment.getFrom()).setXPath("isxp:encode(string("+xPath+"))");

							Tracer.debug("migrateAssignments4(): using isxp:encode() on the source: " + assignment.toString());

						}

					} else if (assignment.getFromType() == I_SingleAssignment.From.Type.VARIABLE) {

						String fromVarName = ((FromVariable)assignment.getFrom()).getName();
						VariableDefinition srcVarDef = wfVariables.getVariableDefinition(fromVarName);

						// A base64Binary source variable is copied unchanged, as is a source
						// variable with no definition.
						if (srcVarDef != null && !isBase64BinaryType(srcVarDef.getVariableType().getTypeName())) {

							String xPath = ((FromVariable)assignment.getFrom()).getXPath();
							if (StringUtil.isSet(xPath) && !xPath.startsWith("isxp:encode(")) {

								((FromVariable)assignment.getFrom()).setXPath("isxp:encode(string("+xPath+"))");

								Tracer.debug("migrateAssignments4(): using isxp:encode() on the source: " + assignment.toString());

							} else if (!StringUtil.isSet(xPath)) {

								// Without an XPath, the whole variable is replaced by an
								// expression. An XML-typed source reaches this point unchanged,
								// because the serialization block above skips base64Binary
								// targets, so it is serialized first: doc becomes
								// isxp:encode(isxp:serialize($doc)). Any other type uses string(),
								// e.g. count becomes isxp:encode(string($count)).
								if (is50XmlVariableType(srcVarDef.getVariableType().getTypeName())) {

									I_SingleAssignment.From newFrom = new FromExpression("isxp:encode(isxp:serialize($"+fromVarName+"))");

									assignment.setFrom(newFrom);

								} else {

									I_SingleAssignment.From newFrom = new FromExpression("isxp:encode(string($"+fromVarName+"))");

									assignment.setFrom(newFrom);

								}

								Tracer.debug("migrateAssignments4(): using isxp:encode() on the source: " + assignment.toString());

							}
						}

					} else if (assignment.getFromType() == I_SingleAssignment.From.Type.STATIC_VALUE) {

						// The static text is turned into an XPath string literal by XPathUtil and
						// placed inside isxp:encode(); an empty or unset static value is left
						// unwrapped.
						String staticValue = ((FromStaticValue)assignment.getFrom()).getTextValue();
						if (StringUtil.isSet(staticValue)) {

							I_SingleAssignment.From newFrom = new FromExpression("isxp:encode(" + XPathUtil.getXPathStringLiteral(staticValue) + ")");

							assignment.setFrom(newFrom);

							Tracer.debug("migrateAssignments4(): using isxp:encode() on the source: " + assignment.toString());

						}

					} else if (assignment.getFromType() == I_SingleAssignment.From.Type.EXPRESSION) {

						// An existing expression is wrapped as a string unless it already starts
						// with isxp:encode(, e.g. concat($a,$b) becomes
						// isxp:encode(string(concat($a,$b))).
						String xPath = ((FromExpression)assignment.getFrom()).getStringValue();
						if (StringUtil.isSet(xPath) && !xPath.startsWith("isxp:encode(")) {

							((FromExpression)assignment.getFrom()).setStringValue("isxp:encode(string("+xPath+"))");

							Tracer.debug("migrateAssignments4(): using isxp:encode() on the source: " + assignment.toString());

						}

					}

				}

			}
		}
	}

	/**
	 * A null type name counts as not base64Binary, so it never triggers the encoding rules.
	 */
	private static boolean isBase64BinaryType(QName typeName) {
		if (typeName == null) {
			return false;
		}
		return typeName.equals(XsdConstants.QNAME_XSD_BASE64BINARY);
	}
	
	/**
	 * xs:anyType and any-element count as XML. Any other type in the XML Schema namespace or the
	 * variable-types namespace does not, e.g. xs:string or xs:base64Binary. A type from any other
	 * namespace, such as a QName in urn:orders, counts as XML, and a null name does not.
	 */
	private static boolean is50XmlVariableType(QName variableTypeName){
		if (variableTypeName == null) {
			return false;
		} else if (variableTypeName.equals(XsdConstants.QNAME_XSD_ANYTYPE) || variableTypeName.equals(XsdConstants.QNAME_IS_ANYELEMENT)) {
			return true;
		} else if ("http://www.w3.org/2001/XMLSchema".equals(variableTypeName.getNamespaceURI()) || "http://velnonex.com/variables/types".equals(variableTypeName.getNamespaceURI())){
			return false;
		} else {
			return true;
		}
	}
}
