/*
 * Checks a rule document's qualifier elements (Element nodes with type QL) against code lists
 * loaded from a qualifier document. The constructor keeps the rule document and calls init, which
 * fills qualifierList with each list's trimmed codes and restrictionList with each restriction's
 * non-blank codes. validate then visits every qualifier element and records its XPath for
 * getErrorElementXPath. For each one it checks, in order, the qRef, its code list, the qRestrict
 * ID, the minLength and maxLength bounds, and the restriction codes. Each failure depends on
 * RuleEditorPanel.publishRuleFileFolder: when false, a VelnonexException carrying one of the
 * constant keys is thrown; when true, the current rule document is added to
 * RuleEditorPanel.RULE_DOC_WITH_RESULT instead.
 */
package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.configuration.ruleeditor.RuleEditorPanel;
import com.velnonex.ibis.configuration.utils.edi.EDIRuleFile;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Qualifier consistency check with Rule file.
 *
 * <p>
 * The utility check the qualifier and restrictions consistency with rule based
 * file.
 * </p>
 *
 */
public class QualifierIntegrityValidator {

    /**
     * These constants are passed as the message of the thrown VelnonexException.
     */
    private static final String QUALIFIER_VALIDATOR_LIST_NOTSET =
            "QualifierValidatorListNotSet";
    /**
     * Thrown by handleInvalidFile, which outside publish mode is reached only from the minLength
     * and maxLength checks, including bounds that do not parse as integers.
     */
    private static final String QUALIFIER_LENGTH_INVALID = "QualifierLengthInvalid";
    private static final String QUALIFIER_VALIDATOR_CODE_LIST_LENGTH_INVALID
            = "QualifierValidatorCodeListLengthInvalid";
    private static final String QUALIFIER_VALIDATOR_RESTRICTIONS_LIST_NOT_FOUND =
            "QualifierValidatorRestrictionsListNotFound";
    private static final String QUALIFIER_VALIDATOR_CODE_LIST_IS_EMPTY =
            "QualifierValidatorCodeListIsEmpty";
    private static final String QUALIFIER_VALIDATOR_CODE_NOT_SET =
            "QualifierValidatorCodeNotSet";
    private static final String QUALIFIER_VALIDATOR_CODE_NOT_EXISTS =
            "QualifierValidatorCodeNotExists";

    private final Logger logger = LoggerFactory.getLogger(QualifierIntegrityValidator.class);

    /**
     * Maps a qualifier list id to its codes; a later list with the same id replaces the earlier
     * one.
     */
    private final Map<String, List<String>> qualifierList = new TreeMap<>();
    /**
     * Keyed by restriction id alone and shared by all qualifier lists, so equal restriction ids
     * under different lists overwrite each other and the last one loaded wins.
     */
    private final Map<String, List<String>> restrictionList = new TreeMap<>();

    /**
     * May be null in publish mode, in which case validate returns false without checking anything.
     */
    private final Document ruleDocument;
    // XPath of the element currently being validated.
    private String currentElementXpath = null;

    /**
     * Constructor to set the current rule document and Qualifier document.
     *
     * @param ruleDocument the rule document.
     * @param qualifierDocument the qualifier document.
     * @throws VelnonexException if a document is missing.
     */
    public QualifierIntegrityValidator(final Document ruleDocument,
                                       final Document qualifierDocument) throws VelnonexException {
        // Without a rule document, construction fails at once outside publish mode. In publish
        // mode the document is reported and construction continues, so the caller still gets an
        // instance.
        if (ruleDocument == null) {
            if (!RuleEditorPanel.publishRuleFileFolder) {
                throw new VelnonexException(QUALIFIER_VALIDATOR_LIST_NOTSET);
            } else {
                // add to error report.
                if (RuleEditorPanel.currentRuleDocumentNotYetSet(RuleEditorPanel.currentRuleDocument)) {
                    RuleEditorPanel.RULE_DOC_WITH_RESULT.add(new EDIRuleFile(false,
                            RuleEditorPanel.currentRuleDocument));
                }
            }
        }
        this.ruleDocument = ruleDocument;
        // A null qualifier document is handled inside init by checkForEmptyQualifierDocument.
        init(qualifierDocument);
    }

    private void init(final Document qualifierDocument) throws VelnonexException {
        // In publish mode a null qualifier document leaves both maps empty, so every later qRef
        // lookup in validate fails and is reported.
        if (checkForEmptyQualifierDocument(qualifierDocument)) {
            return;
        }
        final List<Element> qualifierElementList =
                qualifierDocument.getRootElement().elements();
        for (final Element list : qualifierElementList) {
            final String id = list.attributeValue("id", "");
            final List<Element> codeElementList = list.elements("Code");
            final List<String> codeList = new ArrayList<>();
            for (final Element code : codeElementList) {
                // Codes are trimmed, but blank ones are kept here, unlike restriction codes.
                codeList.add(code.getTextTrim());
            }
            if (logger.isDebugEnabled()) {
                logger.debug("QualifierIntegrityValidator.init add list: {} with codes: {}", id, codeList);
            }
            qualifierList.put(id, codeList);
            // Add Restrictions List.
            final Element restrictions = list.element("Restrictions");
            // Restrictions are read per list but stored in the shared restrictionList.
            addRestriction(id, codeList, restrictions);
        }
    }

    private void addRestriction(final String id,
                                final List<String> codeList,
                                final Element restrictions) {
        if (restrictions != null) {
            final List<Element> restrictionElementList = restrictions.elements();
            for (final Element element : restrictionElementList) {
                final String restrictionId = element.attributeValue("id", "");
                final List<Element> rCodeElementList = element.elements("Code");
                final List<String> rCodeList = new ArrayList<>();
                for (final Element rCode : rCodeElementList) {
                    // Blank restriction codes are left out of the list and also detached from the
                    // qualifier document, so construction changes the caller's document.
                    if (StringUtil.isSet(rCode.getTextTrim())) {
                        rCodeList.add(rCode.getTextTrim());
                    } else {
                        rCode.detach();
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("QualifierIntegrityValidator.init add restriction: {} with codes: {}", id, codeList);
                }
                restrictionList.put(restrictionId, rCodeList);
            }
        }
    }

    /**
     * Returns true only in publish mode with a null document, which tells init to skip loading.
     * Outside publish mode a null document throws, and a non-null document returns false.
     */
    private boolean checkForEmptyQualifierDocument(final Document qualifierDocument) throws VelnonexException {
        if (qualifierDocument == null) {
            if (RuleEditorPanel.publishRuleFileFolder) {
                // add to error report.
                if (RuleEditorPanel.currentRuleDocumentNotYetSet(RuleEditorPanel.currentRuleDocument)) {
                    RuleEditorPanel.RULE_DOC_WITH_RESULT.add(new EDIRuleFile(false,
                            RuleEditorPanel.currentRuleDocument));
                }
                return true;
            } else {
                throw new VelnonexException(QUALIFIER_VALIDATOR_LIST_NOTSET);
            }
        }
        return false;
    }

    /**
     * Main method to validate the Rule based file with Qualifier document.
     *
     * @return true if valid otherwise false..
     * @throws VelnonexException if validation fails.
     */
    public boolean validate() throws VelnonexException {
        // Matches the constructor's publish-mode path, where a null rule document was already
        // reported.
        if (this.ruleDocument == null) {
            return false;
        }

        final List<? extends Node> qualifierTypeElements =
                this.ruleDocument.getRootElement().selectNodes("//Element[@type='QL']");
        for (final Node node : qualifierTypeElements) {
            final Element element = (Element) node;
            // Updated before any check, so after a thrown exception getErrorElementXPath names the
            // failing element, and after a full pass it names the last element visited.
            this.currentElementXpath = XmlUtil.getPathToRoot(element, new HashMap<>(), true);
            String restrictionID;
            String qualifierCode;
            List<String> codeList;

            // In publish mode the ensure* checks only record the failure and return, so checking
            // continues with the same element unless its code list is missing.
            qualifierCode = element.attributeValue("qRef", "");
            // qualifier_ref must not be empty
            ensureCodeIsValid(qualifierCode, element);

            // Null when qRef is blank or unknown, both of which ensureCodeIsValid has already
            // reported in publish mode.
            codeList = qualifierList.get(qualifierCode);

            // Valid code list must available
            ensureCodeListIsValid(codeList, qualifierCode, element);
            // In publish mode a missing list was only reported, so the element is skipped here; a
            // present but empty list carries on to the checks below.
            if (codeList == null) {
                continue;
            }
            restrictionID = element.attributeValue("qRestrict", "");
            //If there is not restriction ID skip the process otherwise go for restriction validation
            if (StringUtil.isSet(restrictionID)) {

                // restriction list must exist
                ensureRestrictionIDIsValid(restrictionID, qualifierCode, element);

                // validate the minlength and maxlength
                if (element.attribute("minLength") != null
                        && element.attribute("maxLength") != null) {

                    try {
                        final int minLength =
                                Integer.parseInt(element.attribute("minLength").getValue());
                        final int maxLength =
                                Integer.parseInt(element.attribute("maxLength").getValue());
                        // Both bounds must be non-negative and min strictly below max, so min 2
                        // with max 2 is rejected, as is min 3 with max 1. handleInvalidFile then
                        // ends the whole validation with false in publish mode.
                        if (minLength < 0
                                || maxLength < 0
                                || minLength >= maxLength) {
                            return handleInvalidFile();
                        }
                        // Compare min max length
                        ensureRestrictionLengthIsValid(qualifierCode, codeList, element);
                    } catch (final NumberFormatException e) {
                        // Non-numeric bounds such as "x" take the same path as out-of-range ones.
                        return handleInvalidFile();
                    }
                }
                final List<String> restrictionCodes = restrictionList.get(restrictionID);
                // Every restriction code must also appear in the element's code list: with codes
                // A, B, C and restriction codes A, D the check fails because D is missing. A
                // missing restriction list skips this check, since ensureRestrictionIDIsValid has
                // already handled it.
                if (restrictionCodes != null && !codeList.containsAll(restrictionCodes)) {
                    if (!RuleEditorPanel.publishRuleFileFolder) {
                        throw new VelnonexException(QUALIFIER_VALIDATOR_CODE_NOT_EXISTS,
                                qualifierCode, element.attributeValue("id"));
                    }
                    return handleInvalidFile();
                }
                checkRestrictionCodeValidity(codeList, restrictionID);
            }
        }
        // Failures that the ensure checks only reported in publish mode do not change this result;
        // false comes only from a null rule document or the handleInvalidFile paths.
        return true;
    }

    private void checkRestrictionCodeValidity(final List<String> codeList,
                                              final String restrictionID) {
        if (!restrictionList.isEmpty()) {
            final List<String> restrictionCodeList = restrictionList.get(restrictionID);
            if (restrictionCodeList == null) {
                return;
            }
            for (final String restrictionCode : restrictionCodeList) {
                ensureRestrictionCodeIsValid(restrictionCode, codeList);
            }
        }
    }

    /**
     * Shared exit for failures that stop validation: in publish mode it reports the document and
     * returns false for validate to pass on, otherwise it throws with QUALIFIER_LENGTH_INVALID.
     */
    private boolean handleInvalidFile() throws VelnonexException {
        if (RuleEditorPanel.publishRuleFileFolder) {
            // add to error report.
            if (RuleEditorPanel.currentRuleDocumentNotYetSet(
                    RuleEditorPanel.currentRuleDocument)) {
                RuleEditorPanel.RULE_DOC_WITH_RESULT.add(new EDIRuleFile(false,
                        RuleEditorPanel.currentRuleDocument));
            }
            return false;
        } else {
            throw new VelnonexException(QUALIFIER_LENGTH_INVALID);
        }
    }

    private void ensureRestrictionCodeIsValid(final String restrictionCode,
                                              final List<String> codeList) {
        // compare with valid code list
        if (!codeList.contains(restrictionCode)) {
            restrictionList.remove(restrictionCode);
        }
    }

    private void ensureRestrictionLengthIsValid(final String qualifierCode,
                                                final List<String> codeList,
                                                final Element element) throws VelnonexException {
        // compare code lengths with minLength and maxLength
        boolean isQualifierLengthValid = false;
        for (final String aCodeList : codeList) {
            if (aCodeList.length()
                    > Integer.parseInt(element.attribute("maxLength").getValue())
                    || aCodeList.length()
                    < Integer.parseInt(element.attribute("minLength").getValue())) {
                isQualifierLengthValid = false;
                break;
            } else {
                isQualifierLengthValid = true;
            }
        }
        // Length error: fail or add to error report.
        if (!isQualifierLengthValid) {
            if (!RuleEditorPanel.publishRuleFileFolder) {
                throw new VelnonexException(QUALIFIER_VALIDATOR_CODE_LIST_LENGTH_INVALID,
                        qualifierCode, element.attributeValue("id"));
            } else {
                // add to error report.
                if (RuleEditorPanel.currentRuleDocumentNotYetSet(
                        RuleEditorPanel.currentRuleDocument)) {
                    RuleEditorPanel.RULE_DOC_WITH_RESULT.add(new EDIRuleFile(false,
                            RuleEditorPanel.currentRuleDocument));
                }
            }
        }
    }

    /**
     * Only checks that the id was loaded from some Restrictions element; its codes are compared
     * later in validate.
     */
    private void ensureRestrictionIDIsValid(final String qualifierRestrictionID,
                                            final String qualifierCode,
                                            final Element element) throws VelnonexException {
        if (!restrictionList.containsKey(qualifierRestrictionID)) {
            if (!RuleEditorPanel.publishRuleFileFolder) {
                throw new VelnonexException(QUALIFIER_VALIDATOR_RESTRICTIONS_LIST_NOT_FOUND,
                        qualifierCode, element.attributeValue("id"));
            } else {
                // add to error report.
                if (RuleEditorPanel.currentRuleDocumentNotYetSet(
                        RuleEditorPanel.currentRuleDocument)) {
                    RuleEditorPanel.RULE_DOC_WITH_RESULT.add(new EDIRuleFile(false,
                            RuleEditorPanel.currentRuleDocument));
                }
            }
        }
    }

    /**
     * CollectionUtils.isEmpty treats a null list and an empty list alike, so both an unknown qRef
     * and a list with no Code children fail here.
     */
    private void ensureCodeListIsValid(final List<String> codeList,
                                       final String qualifierCode,
                                       final Element element) throws VelnonexException {
        // Empty list check
        if (CollectionUtils.isEmpty(codeList)) {
            if (!RuleEditorPanel.publishRuleFileFolder) {
                throw new VelnonexException(QUALIFIER_VALIDATOR_CODE_LIST_IS_EMPTY, qualifierCode,
                        element.attributeValue("id"));
            } else {
                // add to error report.
                if (RuleEditorPanel.currentRuleDocumentNotYetSet(
                        RuleEditorPanel.currentRuleDocument)) {
                    RuleEditorPanel.RULE_DOC_WITH_RESULT.add(new EDIRuleFile(false,
                            RuleEditorPanel.currentRuleDocument));
                }
            }
        }
    }

    /**
     * A blank qRef and an unknown qRef are reported separately, with different keys; only a known
     * qRef passes without a report.
     */
    private void ensureCodeIsValid(final String qualifierCode,
                                   final Element element) throws VelnonexException {
        // Empty check
        if (StringUtil.isNotSet(qualifierCode)) {
            if (RuleEditorPanel.publishRuleFileFolder) {
                // add to error report.
                if (RuleEditorPanel.currentRuleDocumentNotYetSet(
                        RuleEditorPanel.currentRuleDocument)) {
                    RuleEditorPanel.RULE_DOC_WITH_RESULT.add(new EDIRuleFile(false,
                            RuleEditorPanel.currentRuleDocument));
                }
            } else {
                throw new VelnonexException(QUALIFIER_VALIDATOR_CODE_NOT_SET, element.attributeValue("id"));
            }
        } else if (!qualifierList.containsKey(qualifierCode)) {
            if (!RuleEditorPanel.publishRuleFileFolder) {
                throw new VelnonexException(QUALIFIER_VALIDATOR_CODE_NOT_EXISTS, qualifierCode,
                        element.attributeValue("id"));
            } else {
                // add to error report.
                if (RuleEditorPanel.currentRuleDocumentNotYetSet(
                        RuleEditorPanel.currentRuleDocument)) {
                    RuleEditorPanel.RULE_DOC_WITH_RESULT.add(new EDIRuleFile(false,
                            RuleEditorPanel.currentRuleDocument));
                }
            }
        }
    }

    /**
     * Provide the Element XPath at which the error occurred.
     *
     * @return {@link String}
     */
    public String getErrorElementXPath() {
        // Null until validate has visited at least one qualifier element.
        return this.currentElementXpath;
    }

}
