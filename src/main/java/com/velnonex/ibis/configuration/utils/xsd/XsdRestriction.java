package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

/**
 * The single-facet getters each return one facet. getEnumerations and getAll return lists, and
 * getAll may contain the same facet kind more than once. Per their own docs, all these getters
 * carry meaning only when this derivation is a restriction. getAllFacetsAsPattern folds
 * enumerations, length bounds and pattern into one string.
 */
public interface XsdRestriction extends XsdDerivation {
	
	/**
	 * if it is a restriction, copies the children of the base
	 */
	public void copyChildsOfBase();

	/**
	 * @return if it is a restriction it will be all of the enumerations
	 */
	public List<XsdFacet> getEnumerations();

	/**
	 * @return if it is a restriction it will be minExclusive facet
	 */
	public XsdFacet getMinExclusive();

	/**
	 * @return if it is a restriction it will be maxExclusive facet
	 */
	public XsdFacet getMaxExclusive();

	/**
	 * @return if it is a restriction it will be minInclusive facet
	 */
	public XsdFacet getMinInclusive();

	/**
	 * @return if it is a restriction it will be the maxInclusive facet
	 */
	public XsdFacet getMaxInclusive();

	/**
	 * @return if it is a restriction it will be the totalDigits facet
	 */
	public XsdFacet getTotalDigits();

	/**
	 * @return if it is a restriction it will be the fractionDigits facet
	 */
	public XsdFacet getFractionDigits();

	/**
	 * @return if it is a restriction it will be the length facet
	 */
	public XsdFacet getLength();

	/**
	 * @return if it is a restriction it will be the minLength facet
	 */
	public XsdFacet getMinLength();

	/**
	 * @return if it is a restriction it will be the maxLength facet
	 */
	public XsdFacet getMaxLength();

	/**
	 * @return if it is a restriction it will be the whiteSpace facet
	 */
	public XsdFacet getWhitespace();

	/**
	 * @return if it is a restriction it will be the pattern facet
	 */
	public XsdFacet getPattern();

	/**
	 * @return if it is a restriction it will be all the possible facets -
	 *         includes doubles
	 */
	public List<XsdFacet> getAll();

	/**
	 * @return String representing the anonymous pattern for all the facets
	 *         combined as ENUM OR MAXLENGTH OR MINLENGTH OR PATTERN
	 */
	public String getAllFacetsAsPattern();

}
