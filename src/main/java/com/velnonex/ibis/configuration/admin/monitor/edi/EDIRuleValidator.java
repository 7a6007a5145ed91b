package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.configuration.ruleeditor.RuleEditorPanel;
import com.velnonex.ibis.configuration.ruleeditor.validation.RuleFileValidator;
import com.velnonex.ibis.configuration.ruleeditor.validation.ValidatorWorkerThread;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.plugins.edi.util.QualifierIntegrityValidator;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.io.File;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validate a EDI rule on multiple levels.
 * <ul>
 *     <li>validate the qualifier</li>
 *     <li>validate the rule agains the corresponding schema</li>
 * </ul>
 *
 */
public class EDIRuleValidator {

    /**
     * Logs through the EDIRuleValidator class logger regardless of the subclass.
     */
    private final Logger logger = LoggerFactory.getLogger(EDIRuleValidator.class);

    private final Component parent;
    private final ResourceManager bundle;

    public EDIRuleValidator(Component parent) {
        this.parent = parent;
        // UI texts for warning dialogs come from the "ediRuleManagement" bundle.
        this.bundle = ResourceManager.getInstance(EDIRuleValidator.class, "ediRuleManagement");
    }

    /**
     * Validates the given rule document against the provided qualifier and schema, following specific business rules.
     * <p>
     * The method proceeds as follows:
     * <ul>
     *     <li>Removes qualifiers from the rule document</li>
     *     <li>Extracts the qualifier document and processes it</li>
     *     <li>Verifies that the rule document's root element is {@code "Message"}</li>
     *     <li>Ensures optional {@code layout} and {@code standard} attributes are set</li>
     *     <li>Cleans empty {@code fillChar} attributes from the rule</li>
     *     <li>Determines the correct schema based on extracted standard and layout</li>
     *     <li>Validates the cleaned rule against the qualifier and schema</li>
     * </ul>
     *
     * @param doc          the EDI rule document to validate
     * @param filename     the original filename, used for inferring standard/layout
     * @param pQualifier   the qualifier document; will be replaced if {@code null}
     * @param ruleEditorPanel  with helper
     * @return {@code true} if validation succeeds, {@code false} otherwise
     */
    public boolean validate(Document doc, String filename, Document pQualifier, RuleEditorPanel ruleEditorPanel) {
        if (logger.isInfoEnabled()){
            logger.info("validate()");
        }
        if (doc == null) {
            if (logger.isDebugEnabled()){
                logger.debug("document is NULL!");
            }
            return false;
        }

        // 1. remove Qualifiers
        EDIUtils.removeQualifiers(doc);

        // 2. get Qualifier
        Element root = doc.getRootElement();
        // The qualifier is resolved before the root check, so a null or compact qualifier is
        // normalized even when validation fails at the next step.
        Document qualifier = this.getQualifier(pQualifier);

        // 3. check root element
        if (!root.getName().equals("Message")) {
            // A root other than "Message" stops validation here, before the license check or any
            // changes to the rule's attributes.
            IBISMessage.getInstance().showWarning(parent,
                    this.getLangString("Validator.Invalid.Rule"),
                    this.getLangString("Validator.Title.Invalid.Rule"));
            return false;
        }

        try {
            // A license failure shows an error dialog and returns false, so the schema validation
            // below never runs.
            LicenseUtil.validateRuleAgainstLicense(doc);
        } catch (VelnonexException pE) {
            IBISMessage.getInstance().showError(parent, pE);
            return false;
        }


        // 4. Optional: set standard and layout
        this.setStandardAndLayout(filename, root);

        // 5. remove Attribute fillChar from Fields that fillChar.length() == 0
        Element element = doc.getRootElement();
        // Empty fillChar attributes are removed before schema validation, so they are not handed
        // to the validator.
        ruleEditorPanel.removeEmptyFillCharAttributes(element);

        // 6. get Schema
        String layout = this.getMessageLayout(doc);
        // Layout and standard are read after setStandardAndLayout, so inferred values are used; a
        // value that is still missing becomes "".
        String standard = this.getMessageStandard(doc);
        String schemaFileName = ruleEditorPanel.getSchemaFileName(layout, standard);
        String schemaPath = ruleEditorPanel.createRepositorySchemaPath(schemaFileName);

        // 7. validate Qualifier and Rule document
        return ruleEditorPanel.validateQualifierAndRuleDocument(doc, qualifier, schemaPath, "");
    }

    /**
     * returns the layout entry from the rule document (root element).
     */
    private String getMessageLayout(Document doc) {
        // extract layout
        Element root = doc.getRootElement();
        if (root != null) {
            return root.attributeValue("layout", "");
        } else {
            return "";
        }
    }

    /**
     * returns the standard entry from the rule document (root element).
     */
    private String getMessageStandard(Document doc) {
        // extract standard
        Element root = doc.getRootElement();
        if (root != null) {
            return root.attributeValue("standard", "");
        } else {
            return "";
        }
    }

    /**
     * Set standard and layout.
     */
    private void setStandardAndLayout(String file, Element root) {
        // The file name is consulted only if at least one of the two attributes is missing, and
        // then both are set. Tests run in order and the first match wins: "edifact_x12.xml" gives
        // EDIFACT/hwed. If no keyword matches, the root stays unchanged. Lowercasing makes
        // matching case-insensitive, and a null name throws here.
        if (root.attributeValue("standard") == null || root.attributeValue("layout") == null) {
            String filename = file.toLowerCase();
            if (filename.contains("bemis")) {
                root.addAttribute("standard", "BEMIS");
                root.addAttribute("layout", "hwed");
            } else if (filename.contains("edifact")) {
                root.addAttribute("standard", "EDIFACT");
                root.addAttribute("layout", "hwed");
            } else if (filename.contains("odette")) {
                root.addAttribute("standard", "ODETTE");
                root.addAttribute("layout", "hwed");
            } else if (filename.contains("x12")) {
                root.addAttribute("standard", "X12");
                root.addAttribute("layout", "hwed");
            } else if (filename.contains("vda")) {
                root.addAttribute("standard", "VDA");
                root.addAttribute("layout", "hwfpe");
            } else if (filename.contains("gdv")) {
                root.addAttribute("standard", "GDV");
                root.addAttribute("layout", "hwfpe");
            } else if (filename.contains("datanorm")) {
                root.addAttribute("standard", "DATANORM");
                root.addAttribute("layout", "mswed");
            } else if (filename.contains("hl7")) {
                root.addAttribute("standard", "HL7");
                root.addAttribute("layout", "hwed");
            }
        }
    }

    /**
     * Get Qualifier document and convert it to common qualifier document if it is a compact qualifier document.
     */
    private Document getQualifier(Document pQualifier) {

        Document qualifier = pQualifier;
        if (qualifier == null) {
            // A null qualifier is replaced by an empty "Qualifier" document so the later steps
            // always get a document.
            qualifier = DocumentHelper.createDocument(DocumentHelper.createElement("Qualifier"));
        }

        // Compact qualifiers are expanded into the list form before use.
        if (EDIUtils.isCompactQualifier(qualifier.getRootElement())) {
            qualifier = DocumentHelper.createDocument(EDIUtils.convertCompact2QualifierList(qualifier.getRootElement()));
        }
        return qualifier;
    }

    /**
     * This overload never shows dialogs. Every failure is returned in the result instead of being
     * thrown.
     */
    public ValidatedEDIRuleFile validate(final File file) {
        return toEDIFile(file);
    }

    private ValidatedEDIRuleFile toEDIFile(final File file) {
        try {
            // The qualifier is checked first, and the first exception ends validation, so a bad
            // qualifier hides any rule errors. Each step parses the file separately.
            validateQualifier(file);
            validateEDIRule(file);
            // if no exception, the file was validated successfully
            return new ValidatedEDIRuleFile(file, true, Optional.empty());
        } catch (VelnonexException pE) {
            // The result is invalid only when an VelnonexException was thrown; other exceptions
            // propagate.
            return new ValidatedEDIRuleFile(file, false, Optional.of(pE));
        }
    }

    private void validateQualifier(final File file) throws VelnonexException {
        // try to read the file as XML document
        // this will throw an exception if the file is not a valid XML document
        Document ediRuleDocument = XmlUtil.getDocumentThrowing(file);

        Optional<Document> qualifierDocument = getQualifierDocument(ediRuleDocument);
        // if no qualifier document present (empty) there is nothing to validate
        if (qualifierDocument.isEmpty()) {
            return;
        }

        // this will throw an exception if the qualifier is not valid
        QualifierIntegrityValidator validator = new QualifierIntegrityValidator(ediRuleDocument, qualifierDocument.get());
        if (!validator.validate()) {
            throw new VelnonexException("EDI rule qualifier validation failed");
        }
    }

    private Optional<Document> getQualifierDocument(Document ediRuleDocument) {
        Document qualifierDoc = EDIUtils.getQualifierDocumentFromRule(ediRuleDocument);
        // A null qualifier document from the rule maps to an empty Optional.
        return Optional.ofNullable(qualifierDoc)
                .map(this::getCompactQualifierDocument);
    }

    private Document getCompactQualifierDocument(@NotNull Document qualifierDocument) {
        Element qualifierRoot = qualifierDocument.getRootElement();
        if (EDIUtils.isCompactQualifier(qualifierRoot)) {
            Element rootElement = EDIUtils.convertCompact2QualifierList(qualifierRoot);
            return DocumentHelper.createDocument(rootElement);
        }
        return qualifierDocument;
    }

    private void validateEDIRule(final File file) throws VelnonexException {
        // try to read the file as XML document
        // this will throw an exception if the file is not a valid XML document
        Document ediRuleDocument = XmlUtil.getDocumentThrowing(file);
        Element root = ediRuleDocument.getRootElement();
        String layout = root.attributeValue("layout", "");
        String standard = root.attributeValue("standard", "");
        Optional<String> schemaFilePath = new EDIRuleSchemaNameGenerator(layout, standard).generateForRepository();
        // Without a matching schema the rule cannot be validated, so this counts as a failure and
        // names the file, layout and standard.
        if (schemaFilePath.isEmpty()) {
            String msg = String.format("No schema for EDI rule file %s with layout=%s and standard=%s found", file.getAbsolutePath(), layout, standard);
            throw new VelnonexException(msg);
        }

        // this will throw an exception if the EDI rule is not valid
        RuleFileValidator validator = new RuleFileValidator(ediRuleDocument, schemaFilePath.get());
        ValidatorWorkerThread thread = validator.getValidationThread();
        // A missing worker thread is reported as a validation failure rather than as success.
        if (thread == null) {
            throw new VelnonexException("EDI rule validation thread failed");
        }

        try {
            // Starting and then joining runs validation synchronously and blocks the caller.
            // isValid is read only after join, so the result is complete.
            thread.start();
            thread.join();
            if (!thread.isValid()) {
                throw new VelnonexException("EDI rule validation failed: " + thread.getErrorMessage());
            }
        } catch (InterruptedException pE) {
            // The interrupt flag is restored before the exception is wrapped, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new VelnonexException("EDI rule validation thread interrupted", pE);
        }
    }

    private String getLangString(final String key) {
        return this.bundle.getString(key);
    }

}
