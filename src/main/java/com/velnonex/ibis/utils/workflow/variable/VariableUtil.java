package com.velnonex.ibis.utils.workflow.variable;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionHolderImpl;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.QNameHolder;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.cipherdecipher.CipherDecipherService;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.AbstractEncryptedStringProperty;
import com.velnonex.ibis.utils.property.type.BigIntegerProperty;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.DateProperty;
import com.velnonex.ibis.utils.property.type.DateTimeProperty;
import com.velnonex.ibis.utils.property.type.DoubleProperty;
import com.velnonex.ibis.utils.property.type.DurationProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.property.type.MaskedStringProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.property.type.XSDateProperty;
import com.velnonex.ibis.utils.property.type.XSDateTimeProperty;
import com.velnonex.ibis.utils.property.type.XSTimeProperty;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.schema.WSDLSchemas;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;
import javax.xml.validation.Schema;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;

public class VariableUtil {

	private static final IBISTracer Tracer = IBISTracer.getTracer(VariableUtil.class);

	private final static CipherDecipherService CIPHER_DECIPHER_SERVICE = new CipherDecipherService();

	public static Map<String, String> getNormalizedNamespaces(
			final List<VariableDefinition> varDefinitions, Map<String, String> existingNamespaces) {
		List<QNameHolder> objectsWithQName = new ArrayList<>(
				varDefinitions.size());
		for (final VariableDefinition varDef : varDefinitions) {
			// Each holder writes back into the variable's own type, so normalizing the namespaces
			// rewrites the type QNames of the passed definitions in place, not copies of them.
			QNameHolder varTypeQNameHolder = new QNameHolder() {
				@Override
				public QName getQName() {
					return varDef.getVariableType().getTypeName();
				}

				@Override
				public void setQName(QName name) {
					varDef.getVariableType().setTypeName(name);
				}
			};
			objectsWithQName.add(varTypeQNameHolder);
		}
		// The returned map is the prefix-to-URI set that the rewritten type names now rely on;
		// existingNamespaces is passed through to the normalizer unchanged.
		return XmlUtil.normalizeQNameNamespaces(objectsWithQName, existingNamespaces);
	}

	/**
	 * reads the properties from a VariableDefinitions and WorkflowVariableDefinitions and creates a List of
	 * VariableValues out of them (if they contain non-null values)
	 * 
	 * @param varDefs
	 *            the VariableDefinitions that contain the VariableDefinition and the type of a variable
	 * @param values
	 *            the IBISPropertyHandler that contain the variable values
	 * @param includeVarsWithNoValue
	 *            determines wheather Variables without a value should occur in the Result
	 * @return a list of {@link VariableValue}s
	 */
	public static List<VariableValue> getVariableValues(final VariableDefinitions varDefs,
			final IBISPropertyHandler values, final boolean includeVarsWithNoValue,
			final boolean includeUndefinedValues) {
		return new ArrayList<>(getVariableValuesMap(varDefs, values, includeVarsWithNoValue,
				includeUndefinedValues).values());
	}

	/**
	 * reads the properties from a VariableDefinitions and WorkflowVariableDefinitions and creates a Map of
	 * VariableValues out of them (if they contain non-null values)
	 * 
	 * @param varDefs
	 *            the VariableDefinitions that contain the VariableDefinition and the type of a variable
	 * @param values
	 *            the IBISPropertyHandler that contain the variable values
	 * @param includeVarsWithNoValue
	 *            determines wheather Variables without a value should occur in the Result
	 * @param includeUndefinedValues
	 *            determines, whether values for variables which are not defined in varDefs, should be returned
	 * @return a map with variable name as key and the corresponding {@link VariableValue} as value
	 */
	public static Map<String, VariableValue> getVariableValuesMap(final VariableDefinitions varDefs,
			final IBISPropertyHandler values, final boolean includeVarsWithNoValue,
			final boolean includeUndefinedValues) {
		// A HashMap, so the list built from it by getVariableValues has no defined order.
		Map<String, VariableValue> variableValues = new HashMap<>();
		Set<String> variablesWithValues = new HashSet<>();
		WorkflowVariableDefinitions wfds = GlobalVariableUtil.getGlobalVariableDefinitions();
		for (String propertyName : values.getPropertyNames()) {
			IBISProperty property = values.get(propertyName);
			VariableDefinition wfd = wfds != null ? wfds.getVariableDefinition(propertyName) : null;

			// Message values are initialized lazily here, before they are wrapped, and only when
			// the variable is declared in varDefs; otherwise they are passed on uninitialized.
			if (property instanceof WSDLMessageProperty) {
				WSDLMessageProperty wsdlMsgProperty = (WSDLMessageProperty) property;
				if (!wsdlMsgProperty.isInitialized()) {
					VariableDefinition messageVariable = varDefs.getVariableDefinition(property.getName());
					if (messageVariable != null) {
						wsdlMsgProperty.initialize(messageVariable, values);
					}
				}
			}

			// Every property name is recorded, even one that gets no entry below, so the
			// includeVarsWithNoValue pass never adds a null entry for a name that actually has a
			// value.
			variablesWithValues.add(propertyName);
			VariableDefinition variableDefinition = varDefs.getVariableDefinition(propertyName);
			// For values with no local definition, the global definition wins; only when there is
			// none is a definition derived from the property itself and marked as undefined and
			// transient.
			if (variableDefinition == null && includeUndefinedValues) {
				if (wfd == null) {
					variableDefinition = WorkflowVariableDefinitionFactory.newInstance(property);
					variableDefinition.setAttribute(WorkflowVariableDefinition.UndefinedAttribute.getInstance());
					variableDefinition.setAttribute(WorkflowVariableDefinition.TransientAttribute.getInstance());
				} else {
					variableDefinition = wfd;
				}
			}
			// Without includeUndefinedValues, values that varDefs does not declare are dropped
			// silently.
			if (variableDefinition != null) {
				variableValues.put(propertyName, new VariableValue(variableDefinition, values.get(propertyName)));
			}
		}
		if (includeVarsWithNoValue) {
			for (VariableDefinition variableDefinition : varDefs.getVariableDefinitionsList()) {
				if (!variablesWithValues.contains(variableDefinition.getName())) {
					variableValues.put(variableDefinition.getName(), new VariableValue(variableDefinition, null));
				}
			}
		}
		return variableValues;
	}

	public static VariableDefinitions createVariableDefinitionsForValues(IBISPropertyHandler values) {
		VariableDefinitions newVarDefs = new WorkflowVariableDefinitions();
		WorkflowVariableDefinitions wfds = GlobalVariableUtil.getGlobalVariableDefinitions();
		if (values != null) {
			for (String propertyName : values.getPropertyNames()) {
				VariableDefinition wfd = wfds != null ? wfds.getVariableDefinition(propertyName) : null;
				IBISProperty property = values.get(propertyName);
				// Message values are never turned into definitions here.
				if (property instanceof WSDLMessageProperty) {
					continue;
				}
				// As in getVariableValuesMap, a global definition is preferred over one derived
				// from the value's property type.
				if (wfd == null) {
					newVarDefs.put(WorkflowVariableDefinitionFactory.newInstance(property));
				} else {
					newVarDefs.put(wfd);
				}
			}
		}
		return newVarDefs;
	}
	
	/**
	 * validates the VariableValue against the given Schema
	 * 
	 * @param variableValue
	 *            the variable for which the value should be validated
	 * @param validationSchema
	 *            represents the Schema which should be used for validation
	 * @throws VelnonexException
	 *             if the value is invalid or an error occurs during the validation
	 */
	public static void validateVariableValue(VariableValue variableValue, Schema validationSchema)
			throws VelnonexException {
		IBISProperty variableValueProperty = variableValue.getValue();
		VariableDefinition variableDefinition = variableValue.getVariableDefinition();
		// first get the variable value (or if kind=message the soap body content) as a
		// document to validate
		Document docToBeValidated;
		// Builds one document per variable kind. Every rejection uses the FAULT_INVALID_VARIABLES
		// code with the details in the cause.
		if (variableDefinition.getVariableType().isOfMessageKind()) {
			// it is a wsdl message
			if (variableValueProperty instanceof WSDLMessageProperty) {
				docToBeValidated = (Document) variableValueProperty.getValue();
			} else {
				throw new VelnonexException(ELConstants.FAULT_INVALID_VARIABLES.toString(), new VelnonexException(
						"Illegal value for WSDL Message Variable " + variableDefinition.getName() + ":"
								+ variableValueProperty.getStringValue()));
			}
		} else if (variableDefinition.getVariableType().isOfSchemaTypeKind()) {
			// it is a xml schema type (or element)
			if (variableValueProperty instanceof XMLDocumentProperty) {
				Document varValueDoc = (Document) variableValueProperty.getValue();
				if (varValueDoc == null) {
					throw new VelnonexException(ELConstants.FAULT_INVALID_VARIABLES.toString(), new VelnonexException(
							"Value for Variable " + variableDefinition.getName() + " is null"));
				}
				// The document is cloned because the xsi namespace and xsi:type attribute are
				// added to its root below, which would otherwise change the stored variable value.
				docToBeValidated = (Document) varValueDoc.clone();
			} else {
				// Part variables hold already string values
				// Create a document and add the string value to it
				docToBeValidated = DocumentHelper.createDocument();
				// Simple values have no element of their own, so they are wrapped in a temporary
				// root that the xsi:type attribute can type.
				Element rootElement = DocumentHelper.createElement("simpleTypeValidationTmpRootElement");
				if (variableValueProperty instanceof AbstractEncryptedStringProperty) {
					Element pwPropertyValueElement = PropertyHelper.toElement(variableValueProperty);
					// Only a value marked encrypted="true" is accepted; its ciphertext is
					// deciphered into the temporary root. Any other encrypted-string value is
					// rejected.
					if (pwPropertyValueElement != null && "true".equals(pwPropertyValueElement.attributeValue("encrypted"))) {
						String pwPropertyEncryptedValue = pwPropertyValueElement.getText();
						CIPHER_DECIPHER_SERVICE.processCipheredValue(pwPropertyEncryptedValue,
								rootElement);
					} else {
						throw new VelnonexException(ELConstants.FAULT_INVALID_VARIABLES.toString(),
								new VelnonexException("Illegal value for Variable "
										+ variableDefinition.getName() + " with type is:password"));
					}
				} else {
					rootElement.addText(variableValueProperty.getStringValue());
				}
				docToBeValidated.add(rootElement);
			}
			// add the xsi:type attribute to root to specify the correct type
			docToBeValidated.getRootElement().addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			org.dom4j.QName xsiTypeAttributeName = new org.dom4j.QName("type", // NOI18N
					new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
			QName typeQName = variableDefinition.getVariableType().getTypeName();
			// The requested prefix may already be bound to another URI on the root, so the prefix
			// actually used is taken from the helper. Example: if "ns" is taken and "ns1" is
			// returned, the attribute must read ns1:Type or it would resolve to the wrong
			// namespace.
			String addedTypePrefix = XmlUtil.addNamespacePrefixSafe(docToBeValidated.getRootElement(),
					typeQName.getPrefix(), typeQName.getNamespaceURI());
			if (!addedTypePrefix.equals(typeQName.getPrefix())) {
				typeQName = new QName(
						typeQName.getNamespaceURI(),
						typeQName.getLocalPart(),
						addedTypePrefix);
			}
			docToBeValidated.getRootElement().addAttribute(xsiTypeAttributeName,
					XmlUtil.getQNameString(typeQName));
		} else {
			// it is a variable with a non-schema-type (like a string, an integer, ...)
			if (variableValueProperty instanceof XMLDocumentProperty) {
				// Only XML document values can be validated for other kinds; strings, numbers and
				// the like are rejected.
				docToBeValidated = (Document) variableValueProperty.getValue();
			} else {
				throw new VelnonexException(ELConstants.FAULT_INVALID_VARIABLES.toString(), new VelnonexException(
						"Illegal value for Variable " + variableDefinition.getName() + ":"
								+ variableValueProperty.getStringValue()));
			}
		}
		
		// document to be validated is created now, so validate the result
		if (docToBeValidated != null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("validateVariable(): doc to be validated:\n" + StringUtil.getStringValueForTrace(docToBeValidated));
			}
			ByteArrayOutputStream errorOutputStream = new ByteArrayOutputStream();
			boolean valid;
			try {
				valid = Validator.validate(docToBeValidated, errorOutputStream, validationSchema);
			} catch (VelnonexException e) {
			    // Unlike the other failures, an error inside the validator carries no fault code,
			    // only a wrapped cause.
			    throw new VelnonexException("Error during validation", e);
			}
			if (!valid) {
				// The fault detail is a <Validation> envelope holding the validator output
				// followed by the document that was checked, so both can be read from one string.
				StringBuilder validationDocumentStringBuffer = new StringBuilder();
				validationDocumentStringBuffer.append("<Validation>");
				String validationErrors = errorOutputStream.toString();
				if (validationErrors != null) {
					validationDocumentStringBuffer.append(validationErrors);
				}
				validationDocumentStringBuffer.append("\n<OriginalDocument>\n");
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				OutputFormat format = XmlUtil.createOriginalFormat(docToBeValidated);
				format.setSuppressDeclaration(true);
				try {
					// If serialization fails, OriginalDocument is left empty rather than hiding
					// the validation fault.
					XmlUtil.documentToOutputStream(docToBeValidated, outputStream, format);
				} catch (Exception e) {
				  // just add an empty document, nothing more we can do here...
				}
				validationDocumentStringBuffer.append(outputStream.toString());
				validationDocumentStringBuffer.append("\n</OriginalDocument>\n");
				validationDocumentStringBuffer.append("</Validation>");
				throw new VelnonexException(
						ELConstants.FAULT_INVALID_VARIABLES.toString(),
						new VelnonexException("Validate.VariableValueInvalid", variableDefinition
								.getName(), validationDocumentStringBuffer.toString()));
			}
		} else {
			// Reached when a message or XML document value holds no document.
			throw new VelnonexException(ELConstants.FAULT_INVALID_VARIABLES.toString(), new VelnonexException(
					"Value of variable " + variableDefinition.getName() + " is null or invalid"));
		}
	}

	public static String serializeVariableDefinition(VariableDefinition variableDefinition) {
		WorkflowVariableDefinitions varDefs = new WorkflowVariableDefinitions();
		varDefs.put(variableDefinition);
		// Namespaces are normalized before the element is built because normalizing can change the
		// type's prefix, and the element must use the final prefix.
		Map<String, String> namespaces = VariableUtil.getNormalizedNamespaces(
				varDefs.getVariableDefinitionsList(), null);
		Element element = variableDefinition.asDom4JElement();
		// A definition that yields no element serializes to an empty string.
		if (element == null) {
			return "";
		}
		for (Map.Entry<String, String> entry : namespaces.entrySet()) {
			element.addNamespace(entry.getKey(), entry.getValue());
		}
		Document document = DocumentHelper.createDocument(element);
		// Compact output without an XML declaration, so the result is a single fragment.
		OutputFormat outputFormat = OutputFormat.createCompactFormat();
		outputFormat.setSuppressDeclaration(true);
		return XmlUtil.serialize(document, outputFormat);
	}
	
	/**
	 * Returns an ordered map of all parts in the given message.
	 * For every part, the corresponding XSD type is determined from the passed WSDL and its included schemas (if any). If the
	 * XSD type is a simple type, its basetype is returned.
	 * @param wsdlDefinition The WSDL. May be <code>null</code>, in this case the result map will always have a <code>null</code> 
	 *                                   value for every part.
	 * @param message The message from which to collect the parts
	 * @return An ordered Map of all parts in the given message, with the following properties:
	 *            <li>the key set is equal to the set of parts in the given message</li>
	 *            <li> the value is the simple type base type of the corresponding part. The value may be null.</li>
	 *            <li> the map maintains the insertion order of the parts.</li>
	 */
	public static LinkedHashMap<Part, QName> getMessagePartsTypeMap(Message message, WSDLDefinition wsdlDefinition) {
		LinkedHashMap<Part, QName> messagePartsMap = new LinkedHashMap<Part, QName>();
		// The parts keep the message's order, and the LinkedHashMap keeps that order in the
		// result.
		List<Part> partsList = PartImpl.getStrippedPartsList(DefinitionUtil.getOrderedMessageParts(message));
		List<SchemaWrapper> allSchemas = null;
		if (wsdlDefinition != null) {
			allSchemas = new ArrayList<SchemaWrapper>(1);
			allSchemas.add(new WSDLSchemas(new WSDLDefinitionHolderImpl(wsdlDefinition), "", false));
		}
		for (Part part : partsList) {
			QName partSimpleTypeBaseType = null;
			// Parts without a type name, or any part when no WSDL is given, map to null.
			if (part.getTypeName() != null && allSchemas != null) {
				partSimpleTypeBaseType = getSimpleTypeBaseType(part.getTypeName(), allSchemas);
			}
			messagePartsMap.put(part, partSimpleTypeBaseType);
		}
		return messagePartsMap;
	}
	
    public static QName getSimpleTypeBaseType(QName simpleOrComplexType, List<SchemaWrapper> allSchemas) {
        // Returns null when the type cannot be found in the given schemas.
        XsdBit xsdBit = SchemaHelper.getXsdType(simpleOrComplexType, allSchemas);
        if (xsdBit != null) {
            return XsdHelper.getSimpleTypeBaseType(xsdBit);
        }
        return null;
    }

	public static IBISPropertyHandler getExampleValues(VariableDefinitions varDefs,
			List<SchemaWrapper> schemas, Map<String, String> suggestedNamespaces) {
		IBISPropertyHandler variableValues = new IBISPropertyHandler();
		for (VariableDefinition varDef : varDefs.getVariableDefinitionsList()) {
			variableValues.setProperty(getExampleValue(varDef, schemas, suggestedNamespaces));
		}
		return variableValues;
	}
	
    public static IBISProperty getExampleValue(VariableDefinition varDef, List<SchemaWrapper> schemas,
            Map<String, String> suggestedNamespaces) {
        if (varDef instanceof WorkflowVariableDefinition) {
            WorkflowVariableDefinition wfVarDef = (WorkflowVariableDefinition) varDef;
            // A default value is returned as a copy, so editing the example never changes the
            // definition's default.
            if (wfVarDef.getDefaultValue() != null) {
                return wfVarDef.getDefaultValue().copy();
            }
        }
        IBISProperty initedProperty = PropertyFactory.createProperty(varDef.getVariableType().getBaseType(), varDef.getName());
        if (initedProperty instanceof XMLDocumentProperty) {
            Document sampleDocForType = null;
            try {
                if (schemas != null) {
                    XsdBit xsdBit = varDef.getVariableType().getXsdBit(schemas);
                    if (xsdBit != null) {
                        sampleDocForType = XsdHelper.createSampleDocForType(xsdBit, suggestedNamespaces);
                    }
                }
            } catch (XsdException ex) {
                Tracer.debug("getExampleValue()", ex);
            }
            // With no schemas, an unresolved type or an XsdException, the example falls back to a
            // document with a single XMLContent root.
            if (sampleDocForType == null) {
                sampleDocForType = DocumentHelper.createDocument();
                sampleDocForType.addElement("XMLContent"); // NOI18N
            }
            initedProperty.setValue(sampleDocForType);
        } else if (initedProperty instanceof StringProperty) {
            initedProperty.setValue(IBISConfigurationSuite.getLangString(
                    "VariableUtil.ExampleContentForStringVariable", new String[] { varDef.getName() }));
        } else if (initedProperty instanceof BooleanProperty) {
            initedProperty.setValue(true);
        } else if (initedProperty instanceof IntegerProperty) {
            initedProperty.setValue(10);
        } else if (initedProperty instanceof BigIntegerProperty) {
            initedProperty.setValue(new BigInteger("10000"));
        } else if (initedProperty instanceof LongProperty) {
            initedProperty.setValue(100L);
        } else if (initedProperty instanceof DoubleProperty) {
            initedProperty.setValue(2.5);
        } else if (initedProperty instanceof XSDateProperty) {
            initedProperty.setValue("2001-01-01+01:00");
        } else if (initedProperty instanceof XSDateTimeProperty) {
            initedProperty.setValue("2001-01-01T10:11:12.130+01:00");
        } else if (initedProperty instanceof XSTimeProperty) {
            initedProperty.setValue("10:11:12.130+01:00");
        } else if (initedProperty instanceof DurationProperty) {
            initedProperty.setValue("P1Y2M3DT10H30M");
        } else if (initedProperty instanceof DateProperty) {
            initedProperty.setValue("2001-01-01");
        } else if (initedProperty instanceof DateTimeProperty) {
            // This example uses the current time, so it differs on each call, unlike the fixed
            // samples above.
            initedProperty.setValue(new Date());
        } else if (initedProperty instanceof InternalDocumentProperty) {
            initedProperty.setValue(IBISConfigurationSuite.getLangString(
                    "VariableUtil.ExampleContentForStringVariable", new String[] { varDef.getName() }));
        } else if (initedProperty instanceof MaskedStringProperty) {
            initedProperty.setValue("maskedString");
        } else if (initedProperty instanceof PasswordProperty) {
            initedProperty.setValue("password");
        }
        // Property types not listed above are returned with no example value set.
        return initedProperty;
    }
	
	public static IBISPropertyHandler getFilteredVariableValues(IBISPropertyHandler variableValues) {
		// The filter runs on a new handler, so names are removed there and not from the caller's
		// handler.
		IBISPropertyHandler variableValuesCopy = new IBISPropertyHandler(variableValues);
		filterVariableValues(variableValuesCopy);
		return variableValuesCopy;
	}

	public static void filterVariableValues(IBISPropertyHandler variableValues) {
		for (String propertyName : variableValues.getPropertyNames()) {
			// Any property whose name starts with "_hidden" is removed.
			if (propertyName.startsWith("_hidden")) {
				variableValues.removeProperty(propertyName);
			}
		}
	}
	
	/**
	 * Retrieves the XSD schemas that are used by the passed variables.
	 * Only schemas that define a type used by at least one of the passed variables are returned.
	 * If no schemas are found (e.g. if all passed variables are using basic types only),
	 * an empty list will be returned.
	 * @param variableDefinitions
	 * @param workflowSchemas
	 * @return a list with all distinct input schemas that are used for the given variable definitions
	 */
	public static List<WorkflowSchema> getSchemasForVariables(List<VariableDefinition> variableDefinitions, WorkflowSchemas workflowSchemas) {
		// Either input empty gives an immutable empty list.
		if (variableDefinitions.isEmpty() || workflowSchemas.isEmpty()) return Collections.emptyList();
		Set<WorkflowSchema> schemasForVariables = new HashSet<WorkflowSchema>();
		List<SchemaWrapper> allSchemas = new ArrayList<SchemaWrapper>();
		allSchemas.addAll(workflowSchemas.getSchemas());  
		// Maps each schema document back to the workflow schema that owns it. Schemas without a
		// document can still resolve types but can never be reported.
		Map<XsdDocument, WorkflowSchema> allSchemasMap = new HashMap<XsdDocument, WorkflowSchema>();
		for (WorkflowSchema workflowSchema : workflowSchemas.getSchemas()) {
			XsdDocument xsdDoc = workflowSchema.getXsdDocument();
			if (xsdDoc != null) {
				allSchemasMap.put(xsdDoc, workflowSchema);
			}
		}
		for (VariableDefinition variableDefinition : variableDefinitions) {
			// Built-in XML Schema types need no workflow schema and are skipped.
			if (!"http://www.w3.org/2001/XMLSchema".equals(variableDefinition.getVariableType().getTypeName().getNamespaceURI())) {
				XsdBit xsdBit = variableDefinition.getVariableType().getXsdBit(allSchemas);
				// A type found in a document that belongs to none of the workflow schemas is not
				// reported.
				if (xsdBit != null && allSchemasMap.get(xsdBit.getSchema()) != null) {
					schemasForVariables.add(allSchemasMap.get(xsdBit.getSchema()));
				}
			}
		}
		// The set removes duplicates when several variables use one schema; the list order is
		// unspecified.
		return new ArrayList<WorkflowSchema>(schemasForVariables);
	}

	/**
	 * Retrieves the WSDLs that are used by the passed variables.
	 * If all passed variables are using basic types only, or if there are no WSDLs passed, an empty list will be returned.
	 * @param variableDefinitions
	 * @param workflowWSDLs
	 * @return a list with all distinct WSDLs that are used for the given variable definitions
	 */
	public static List<WorkflowWSDL> getWSDLsForVariables(List<VariableDefinition> variableDefinitions, WorkflowWSDLs workflowWSDLs) {
		if (variableDefinitions.isEmpty() || workflowWSDLs.isEmpty()) return Collections.emptyList();
		boolean containsMsgVars = false;
		for (VariableDefinition variableDefinition : variableDefinitions) {
	        if (variableDefinition.getVariableType().isOfMessageKind()) {
	            containsMsgVars = true;
	            break;
	        }
        }
		// Without any message variable the result is empty, even if other variables use types from
		// the WSDLs' embedded schemas.
		if (!containsMsgVars) return Collections.emptyList();
		Set<WorkflowWSDL> wsdlsForVariables = new HashSet<WorkflowWSDL>();
		List<SchemaWrapper> allSchemas = new ArrayList<SchemaWrapper>(); 
		Map<XsdDocument, WorkflowWSDL> allSchemasMap = new HashMap<XsdDocument, WorkflowWSDL>();
		for (WorkflowWSDL workflowWsdl : workflowWSDLs.getWorkflowWSDLs()) {
			// Every schema embedded in a WSDL is mapped back to its WSDL, so a type found in one
			// of them reports that WSDL.
			WSDLSchemas wsdlSchemas = new WSDLSchemas(workflowWsdl, workflowWsdl.getFileName(), true);
			allSchemas.add(wsdlSchemas);
			for (XsdDocument xsdDoc : wsdlSchemas.getXsdDocuments()) {
				if (xsdDoc != null) {
					allSchemasMap.put(xsdDoc, workflowWsdl);
				}				
			}
		}
		for (VariableDefinition variableDefinition : variableDefinitions) {
			if (!"http://www.w3.org/2001/XMLSchema".equals(variableDefinition.getVariableType().getTypeName().getNamespaceURI())) {
                if (variableDefinition.getVariableType().isOfMessageKind()) {
    			    // message variables are matched by the namespace of the WSDL
    			    for (WorkflowWSDL workflowWsdl : workflowWSDLs.getWorkflowWSDLs()) {
    			        // Message variables match on the WSDL namespace, and only the first WSDL
    			        // with that namespace is taken.
    			        if (variableDefinition.getVariableType().getTypeName().getNamespaceURI().equals(workflowWsdl.getNamespace())) {
    			            wsdlsForVariables.add(workflowWsdl);
    	                    break;
    			        }
    			    }
                } else {
    				XsdBit xsdBit = variableDefinition.getVariableType().getXsdBit(allSchemas);
    				if (xsdBit != null && allSchemasMap.get(xsdBit.getSchema()) != null) {
    					wsdlsForVariables.add(allSchemasMap.get(xsdBit.getSchema()));
    				}
                }
			}
		}
		return new ArrayList<WorkflowWSDL>(wsdlsForVariables);
	}
	
    public static String getMessageVariableNameForPartVariable(VariableDefinition varDef) {
        if (isMessagePartVariable(varDef)) {
            // The message variable name is everything before the last dot. Example: "order.body"
            // gives "order".
            int index = varDef.getName().lastIndexOf('.');
            return varDef.getName().substring(0, index);
        }
        // Returns null for any variable whose type is not a MessagePartType.
        return null;
    }

    private static boolean isMessagePartVariable(VariableDefinition varDef) {
        return varDef.getVariableType() instanceof MessagePartType;
    }
	
    /**
     * removes all attributes of the given attribute class from all variables in the given
     * variable definitions
     * 
     * @param variableDefinitions Variables
     * @param attributeClass Class for matching Attributes
     */
    public static void removeVariableDefinitionAttribute(VariableDefinitions variableDefinitions,
            Class<? extends VariableDefinitionAttribute> attributeClass) {
        // The attribute is removed from the passed definitions in place.
        for (VariableDefinition varDef : variableDefinitions.getVariableDefinitionsList()) {
            varDef.removeAttribute(attributeClass);
        }
    }	
}
