/*
 * Compiles a Schematron schema into reusable XSLT Templates and applies them to XML documents.
 * compileSchematronSchema must run first, and its Templates are passed to validateSchematron,
 * which returns the SVRL result. validateSchematronOutput takes that result, appends the error
 * report XML to the caller's StringBuilder and reports whether any assertion failed. Compilation
 * problems are logged and rethrown as VelnonexException with a fixed message key.
 */
package com.velnonex.ibis.plugins.xmlvalidator.schematron;

import com.helger.commons.io.stream.NonBlockingByteArrayInputStream;
import com.helger.schematron.api.xslt.ISchematronXSLTBasedProvider;
import com.helger.schematron.sch.SchematronResourceSCH;
import com.helger.schematron.svrl.SVRLMarshaller;
import com.helger.schematron.svrl.jaxb.SchematronOutputType;
import com.velnonex.ibis.plugins.xmlvalidator.schematron.util.ValidationErrorList;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.bind.JAXBException;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

public class SchematronValidator {
    private static final IBISTracer tracer = IBISTracer.getTracer(SchematronValidator.class);

    public static final String COMPILING_SCHEMATRON_SOURCE_FAILED = "Compiling Schematron source failed.";
    public static final String XML_VALIDATOR_CAN_NOT_COMPILE_SCHEMATRON_SCHEMA = "XMLValidatorCanNotCompileSchematronSchema";

    private final SchematronOutputHandler schematronOutputHandler = new SchematronOutputHandler();

    public Templates compileSchematronSchema(InputStream schematronStream, String key) throws VelnonexException {
        try {
            final SchematronResourceSCH schematronResourceSCH = SchematronResourceSCH.fromInputStream(key, schematronStream);
            // With caching turned off, each call compiles the schema anew instead of reusing a
            // cached result.
            schematronResourceSCH.setUseCache(false);
            
            final ISchematronXSLTBasedProvider xsltProvider = schematronResourceSCH.getXSLTProvider();

            // A null provider and an invalid schema both end in the same VelnonexException as a
            // transformer configuration failure.
            if (isValidSchematron(xsltProvider)) {
                final TransformerFactory tf = TransformerFactory.newInstance();
                // The XSLT DOM generated from the schema is compiled once into Templates, which
                // can be shared; validateSchematron makes a fresh Transformer from them for each
                // document.
                return tf.newTemplates(new DOMSource(xsltProvider.getXSLTDocument()));
            } else {
                tracer.error(COMPILING_SCHEMATRON_SOURCE_FAILED);
                throw new VelnonexException(XML_VALIDATOR_CAN_NOT_COMPILE_SCHEMATRON_SCHEMA);
            }
        } catch (TransformerConfigurationException e) {
            tracer.error(COMPILING_SCHEMATRON_SOURCE_FAILED, e);
            throw new VelnonexException(XML_VALIDATOR_CAN_NOT_COMPILE_SCHEMATRON_SCHEMA, e);
        }
    }

    public boolean isValidSchematron(ISchematronXSLTBasedProvider xsltProvider) {
        return xsltProvider != null && xsltProvider.isValidSchematron();
    }

    /**
     * The buffered input bytes are read from a copy, transformed into a DOM, and that DOM is read
     * back as SVRL. Any transform or parse error propagates as an Exception.
     */
    public SchematronOutputType validateSchematron(ByteArrayOutputStream inputXmlStream, Templates schematronXsltTemplates) throws Exception {
        final DOMResult domResult = new DOMResult();
        schematronXsltTemplates.newTransformer().transform(new StreamSource(new NonBlockingByteArrayInputStream(inputXmlStream.toByteArray())), domResult);
        return new SVRLMarshaller().read(domResult.getNode());
    }

    public boolean validateSchematronOutput(SchematronOutputType schematronOutputType, StringBuilder errorString) throws JAXBException {
        final ValidationErrorList validationErrorList = schematronOutputHandler.getValidationErrorList(schematronOutputType);
        errorString.append(schematronOutputHandler.convertObjectToXML(validationErrorList));
        // Returns true when at least one failed assertion was found, that is, when the document is
        // invalid. The error XML is appended to the builder even when the list is empty.
        return !validationErrorList.getErrorList().isEmpty();
    }
}
