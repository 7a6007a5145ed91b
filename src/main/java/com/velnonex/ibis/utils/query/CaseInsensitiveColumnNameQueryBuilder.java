/*
 * Query builder that compares table names exactly and column names case-insensitively through its
 * two operators.
 */
package com.velnonex.ibis.utils.query;

public class CaseInsensitiveColumnNameQueryBuilder extends QueryBuilder {

	@Override
	EqualsOperator getTableNameEqualsOperator() {
		return new EqualsOperator();
	}

	@Override
	EqualsOperator getColumnNameEqualsOperator() {
		return new EqualsIgnoreCaseOperator();
	}

}
