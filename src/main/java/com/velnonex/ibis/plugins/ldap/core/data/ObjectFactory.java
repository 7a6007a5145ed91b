/*
 * Creates the DSML v2 data objects and declares the elements that JAXB holds as JAXBElement
 * wrappers. Each wrapped element pairs a private QName with a create method whose XmlElementDecl
 * names the same element and scope. Batch responses use one group, filter sets use the other.
 * Because several elements share one Java type, the QName inside the JAXBElement is what tells
 * them apart in both directions.
 */
package com.velnonex.ibis.plugins.ldap.core.data;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory for the DSML v2 classes of this package, and the registry of the elements that are
 * held as {@link JAXBElement}: the responses in a batch response and the filters in a filter set.
 * LDAPSearchFilter reads the _FilterSetAnd_QNAME, _FilterSetOr_QNAME and _FilterSetNot_QNAME fields
 * by name.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Every QName and XmlElementDecl below uses this namespace, so changing it moves all declared
     * elements out of the DSML v2 core namespace.
     */
    public static final String DSML_NS = "urn:oasis:names:tc:DSML:2:0:core";

    /**
     * Each QName's local part must equal the name in its create method's XmlElementDecl. The QName
     * decides the tag that is written, while the annotation decides what is recognised when
     * reading.
     */
    private final static QName _BatchResponseSearchResponse_QNAME = new QName(DSML_NS, "searchResponse");
    private final static QName _BatchResponseAuthResponse_QNAME = new QName(DSML_NS, "authResponse");
    private final static QName _BatchResponseAddResponse_QNAME = new QName(DSML_NS, "addResponse");
    private final static QName _BatchResponseModifyResponse_QNAME = new QName(DSML_NS, "modifyResponse");
    private final static QName _BatchResponseModDNResponse_QNAME = new QName(DSML_NS, "modDNResponse");
    private final static QName _BatchResponseDelResponse_QNAME = new QName(DSML_NS, "delResponse");
    private final static QName _BatchResponseCompareResponse_QNAME = new QName(DSML_NS, "compareResponse");
    private final static QName _BatchResponseExtendedResponse_QNAME = new QName(DSML_NS, "extendedResponse");
    /**
     * These three are private, so outside code can reach them only reflectively, which ties that
     * code to these exact field names.
     */
    private final static QName _FilterSetAnd_QNAME = new QName(DSML_NS, "and");
    private final static QName _FilterSetOr_QNAME = new QName(DSML_NS, "or");
    private final static QName _FilterSetNot_QNAME = new QName(DSML_NS, "not");
    private final static QName _FilterSetEqualityMatch_QNAME = new QName(DSML_NS, "equalityMatch");
    private final static QName _FilterSetSubstrings_QNAME = new QName(DSML_NS, "substrings");
    private final static QName _FilterSetGreaterOrEqual_QNAME = new QName(DSML_NS, "greaterOrEqual");
    private final static QName _FilterSetLessOrEqual_QNAME = new QName(DSML_NS, "lessOrEqual");
    private final static QName _FilterSetPresent_QNAME = new QName(DSML_NS, "present");
    private final static QName _FilterSetApproxMatch_QNAME = new QName(DSML_NS, "approxMatch");
    private final static QName _FilterSetExtensibleMatch_QNAME = new QName(DSML_NS, "extensibleMatch");

    /**
     * JAXB instantiates the registry through this public no-argument constructor; the factory
     * keeps no instance state.
     */
    public ObjectFactory() {
    }

    /**
     * Plain creators return fresh, unset objects. For example, the list of a new SearchResponse is
     * built only on its first getSearchResultEntry() call.
     */
    public LDAPResult createLDAPResult() {
        return new LDAPResult();
    }

    public ExtendedResponse createExtendedResponse() {
        return new ExtendedResponse();
    }

    public SearchResponse createSearchResponse() {
        return new SearchResponse();
    }

    public ResultCode createResultCode() {
        return new ResultCode();
    }

    /**
     * Scope BatchResponse.class limits this declaration to children of a batch response, so a
     * searchResponse tag elsewhere is not mapped by it.
     */
    @XmlElementDecl(namespace = DSML_NS, name = "searchResponse", scope = BatchResponse.class)
    public JAXBElement<SearchResponse> createBatchResponseSearchResponse(SearchResponse value) {
        // The JAXBElement arguments are the QName, the declared type and the scope; the scope must
        // equal the one in the annotation.
        return new JAXBElement<SearchResponse>(_BatchResponseSearchResponse_QNAME, SearchResponse.class, BatchResponse.class, value);
    }

    /**
     * authResponse, addResponse, modifyResponse, modDNResponse, delResponse and compareResponse
     * all wrap a plain LDAPResult. Code reading a batch must therefore check the JAXBElement's
     * name, not the value's class.
     */
    @XmlElementDecl(namespace = DSML_NS, name = "authResponse", scope = BatchResponse.class)
    public JAXBElement<LDAPResult> createBatchResponseAuthResponse(LDAPResult value) {
        return new JAXBElement<LDAPResult>(_BatchResponseAuthResponse_QNAME, LDAPResult.class, BatchResponse.class, value);
    }

    @XmlElementDecl(namespace = DSML_NS, name = "addResponse", scope = BatchResponse.class)
    public JAXBElement<LDAPResult> createBatchResponseAddResponse(LDAPResult value) {
        return new JAXBElement<LDAPResult>(_BatchResponseAddResponse_QNAME, LDAPResult.class, BatchResponse.class, value);
    }

    @XmlElementDecl(namespace = DSML_NS, name = "modifyResponse", scope = BatchResponse.class)
    public JAXBElement<LDAPResult> createBatchResponseModifyResponse(LDAPResult value) {
        return new JAXBElement<LDAPResult>(_BatchResponseModifyResponse_QNAME, LDAPResult.class, BatchResponse.class, value);
    }

    @XmlElementDecl(namespace = DSML_NS, name = "modDNResponse", scope = BatchResponse.class)
    public JAXBElement<LDAPResult> createBatchResponseModDNResponse(LDAPResult value) {
        return new JAXBElement<LDAPResult>(_BatchResponseModDNResponse_QNAME, LDAPResult.class, BatchResponse.class, value);
    }

    @XmlElementDecl(namespace = DSML_NS, name = "delResponse", scope = BatchResponse.class)
    public JAXBElement<LDAPResult> createBatchResponseDelResponse(LDAPResult value) {
        return new JAXBElement<LDAPResult>(_BatchResponseDelResponse_QNAME, LDAPResult.class, BatchResponse.class, value);
    }

    @XmlElementDecl(namespace = DSML_NS, name = "compareResponse", scope = BatchResponse.class)
    public JAXBElement<LDAPResult> createBatchResponseCompareResponse(LDAPResult value) {
        return new JAXBElement<LDAPResult>(_BatchResponseCompareResponse_QNAME, LDAPResult.class, BatchResponse.class, value);
    }

    /**
     * ExtendedResponse is the subtype that LDAPResult lists in XmlSeeAlso, so it has its own
     * declared type here.
     */
    @XmlElementDecl(namespace = DSML_NS, name = "extendedResponse", scope = BatchResponse.class)
    public JAXBElement<ExtendedResponse> createBatchResponseExtendedResponse(ExtendedResponse value) {
        return new JAXBElement<ExtendedResponse>(_BatchResponseExtendedResponse_QNAME, ExtendedResponse.class, BatchResponse.class, value);
    }

    /**
     * and/or wrap a nested FilterSet, so filters nest to any depth. For example,
     * (&(a=1)(|(b=2)(c=3))) becomes an and-element whose FilterSet holds an equalityMatch and an
     * or-element.
     */
    @XmlElementDecl(namespace = DSML_NS, name = "and", scope = FilterSet.class)
    public JAXBElement<FilterSet> createFilterSetAnd(FilterSet value) {
        return new JAXBElement<FilterSet>(_FilterSetAnd_QNAME, FilterSet.class, FilterSet.class, value);
    }

    @XmlElementDecl(namespace = DSML_NS, name = "or", scope = FilterSet.class)
    public JAXBElement<FilterSet> createFilterSetOr(FilterSet value) {
        return new JAXBElement<FilterSet>(_FilterSetOr_QNAME, FilterSet.class, FilterSet.class, value);
    }

    /**
     * not wraps a single Filter rather than a FilterSet, so it takes exactly one operand.
     */
    @XmlElementDecl(namespace = DSML_NS, name = "not", scope = FilterSet.class)
    public JAXBElement<Filter> createFilterSetNot(Filter value) {
        return new JAXBElement<Filter>(_FilterSetNot_QNAME, Filter.class, FilterSet.class, value);
    }

    /**
     * equalityMatch, greaterOrEqual, lessOrEqual and approxMatch share AttributeValueAssertion, so
     * only the element name tells which comparison is meant.
     */
    @XmlElementDecl(namespace = DSML_NS, name = "equalityMatch", scope = FilterSet.class)
    public JAXBElement<AttributeValueAssertion> createFilterSetEqualityMatch(AttributeValueAssertion value) {
        return new JAXBElement<AttributeValueAssertion>(_FilterSetEqualityMatch_QNAME, AttributeValueAssertion.class, FilterSet.class, value);
    }

    @XmlElementDecl(namespace = DSML_NS, name = "substrings", scope = FilterSet.class)
    public JAXBElement<SubstringFilter> createFilterSetSubstrings(SubstringFilter value) {
        return new JAXBElement<SubstringFilter>(_FilterSetSubstrings_QNAME, SubstringFilter.class, FilterSet.class, value);
    }

    @XmlElementDecl(namespace = DSML_NS, name = "greaterOrEqual", scope = FilterSet.class)
    public JAXBElement<AttributeValueAssertion> createFilterSetGreaterOrEqual(AttributeValueAssertion value) {
        return new JAXBElement<AttributeValueAssertion>(_FilterSetGreaterOrEqual_QNAME, AttributeValueAssertion.class, FilterSet.class, value);
    }

    @XmlElementDecl(namespace = DSML_NS, name = "lessOrEqual", scope = FilterSet.class)
    public JAXBElement<AttributeValueAssertion> createFilterSetLessOrEqual(AttributeValueAssertion value) {
        return new JAXBElement<AttributeValueAssertion>(_FilterSetLessOrEqual_QNAME, AttributeValueAssertion.class, FilterSet.class, value);
    }

    /**
     * present carries only an attribute description and no value, as in (mail=*).
     */
    @XmlElementDecl(namespace = DSML_NS, name = "present", scope = FilterSet.class)
    public JAXBElement<AttributeDescription> createFilterSetPresent(AttributeDescription value) {
        return new JAXBElement<AttributeDescription>(_FilterSetPresent_QNAME, AttributeDescription.class, FilterSet.class, value);
    }

    @XmlElementDecl(namespace = DSML_NS, name = "approxMatch", scope = FilterSet.class)
    public JAXBElement<AttributeValueAssertion> createFilterSetApproxMatch(AttributeValueAssertion value) {
        return new JAXBElement<AttributeValueAssertion>(_FilterSetApproxMatch_QNAME, AttributeValueAssertion.class, FilterSet.class, value);
    }

    /**
     * extensibleMatch is the only filter that takes a MatchingRuleAssertion.
     */
    @XmlElementDecl(namespace = DSML_NS, name = "extensibleMatch", scope = FilterSet.class)
    public JAXBElement<MatchingRuleAssertion> createFilterSetExtensibleMatch(MatchingRuleAssertion value) {
        return new JAXBElement<MatchingRuleAssertion>(_FilterSetExtensibleMatch_QNAME, MatchingRuleAssertion.class, FilterSet.class, value);
    }
}
