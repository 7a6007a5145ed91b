package com.velnonex.ibis.utils.query;

import org.apache.commons.lang3.StringUtils;

/**
 * Splits a possibly qualified column name at its last dot, so "s.t.c" yields table "s.t" and name
 * "c".
 */
public class ColumnName
{
    private final String qualifiedColumnName;
    private String unqualifiedName;
    private TableName tableName;
    private String enclosureToken;

    public String getEnclosureToken() {
		return enclosureToken;
	}

	/**
	 * Kept apart from the name. The validator uses it to strip quotes before the column lookup.
	 */
	public void setEnclosureToken(String enclosureToken) {
		this.enclosureToken = enclosureToken;
	}

	/**
     * @param qualifiedColumnName a possibly qualified column name. Must not be empty
     * @throws IllegalArgumentException if <code>qualifiedColumnName</code> is empty or null.
     */
    public ColumnName(String qualifiedColumnName) throws IllegalArgumentException
    {
        this.qualifiedColumnName = qualifiedColumnName;
        // The field is assigned before split validates the input, but a null or blank name still
        // makes the constructor throw.
        split(qualifiedColumnName);
    }

    /** Returns the name unmodified, may be qualified */
    public String getQualifiedName()
    {
        return qualifiedColumnName;
    }

    /** Returns the unqualified name.
     * There is no guarantee that the returned name is in stored case or case insensitive,
     * or that the column actually exists.
     */
    public String getName()
    {
        return unqualifiedName;
    }

    /**
     * Returns the table name or null if the column is not qualified.
     */
    public TableName getTableName()
    {
        // TODO getTableName / isQualified design is weak ("DC" - Bad Practice)
        return tableName;
    }

    public boolean isQualified()
    {
        // Agrees with getTableName() being non-null, because split creates a TableName exactly
        // when a dot is present.
        return qualifiedColumnName.contains(".");
    }

    private void split(String qualifiedColumnName)
    {
        if (qualifiedColumnName == null)
            throw new IllegalArgumentException("Column name must not be null: '" + qualifiedColumnName + "'");

        int positionOfDot = qualifiedColumnName.lastIndexOf(".");

        if (positionOfDot == -1)
            unqualifiedName = qualifiedColumnName;
        else
        {
            unqualifiedName = qualifiedColumnName.substring(positionOfDot + 1);
            tableName = new TableName(qualifiedColumnName.substring(0, positionOfDot));
        }

        // Catches "" and trailing-dot input such as "t.", which leaves an empty unqualified part.
        if (StringUtils.isBlank(unqualifiedName))
            throw new IllegalArgumentException("Column name must not be empty: '" + qualifiedColumnName + "'");
    }

    /**
     * Gives only the unqualified part. Use getQualifiedName() for the text as given.
     */
    @Override public String toString()
    {
        return getName();
    }
}
