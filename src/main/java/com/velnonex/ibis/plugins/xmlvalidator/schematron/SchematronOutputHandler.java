/*
 * Turns Schematron SVRL output into an XML error report. getValidationErrorList keeps only the
 * failed assertions from the SVRL result and renders each one as an <Error> string.
 * convertObjectToXML then marshals the resulting ValidationErrorList with JAXB into formatted XML
 * text. Active patterns, fired rules and all other SVRL entries are dropped, so a result with no
 * failed assertion gives an empty list.
 */
package com.velnonex.ibis.plugins.xmlvalidator.schematron;

import com.helger.schematron.svrl.jaxb.FailedAssert;
import com.helger.schematron.svrl.jaxb.SchematronOutputType;
import com.helger.schematron.svrl.jaxb.Text;
import com.velnonex.ibis.plugins.xmlvalidator.schematron.util.ValidationErrorList;

import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class SchematronOutputHandler {

    ValidationErrorList getValidationErrorList(SchematronOutputType schematronOutputType) {

        List<String> errors = schematronOutputType.getActivePatternAndFiredRuleAndFailedAssert()
                .stream()
                .filter(FailedAssert.class::isInstance)
                .map(FailedAssert.class::cast)
                .map(this::convertToValidationError)
                .toList();

        ValidationErrorList list = new ValidationErrorList();
        list.setErrorList(errors);
        return list;
    }

    String convertObjectToXML(ValidationErrorList validationErrorList) throws JAXBException {
        // A new JAXBContext is built on every call, based on the runtime class of the list.
        JAXBContext context = JAXBContext.newInstance(validationErrorList.getClass());
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        StringWriter writer = new StringWriter();
        marshaller.marshal(validationErrorList, writer);
        return writer.toString();
    }

    /**
     * Joins the assertion's text children with single spaces, then appends the location and the
     * test expression. For example, text "Name missing", location "/a/b" and test "b/name" give
     * <Error>Name missing /a/b b/name</Error>.
     */
    private String convertToValidationError(FailedAssert failedAssert) {

        String failedAssertContent = failedAssert.getDiagnosticReferenceOrPropertyReferenceOrText()
                .stream()
                .filter(Text.class::isInstance)
                .map(Text.class::cast)
                .map(this::getErrorString)
                .collect(Collectors.joining(" ")).trim();

        return "<Error>" +
                failedAssertContent + " "
                + failedAssert.getLocation() + " "
                + failedAssert.getTest()
                + "</Error>";
    }

    /**
     * The content's string form is cleaned by removing every square bracket, wherever it appears,
     * and the result is then trimmed. An empty text is returned unchanged.
     */
    private String getErrorString(Text errorTextRef){
        final String errorText = errorTextRef.getContent().toString();

        if (!errorText.isEmpty()) {
            return errorText
                    .replace("[", "")
                    .replace("]", "").trim();
        }

        return errorText;
    }
}
