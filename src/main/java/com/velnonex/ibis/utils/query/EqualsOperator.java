package com.velnonex.ibis.utils.query;

/**
 * Case-sensitive string comparisons of table and column names.
 */
public class EqualsOperator
{
    /**
     * first must not be null. A null second yields false.
     */
    public boolean equals(String first, String second)
    {
        return first.equals(second);
    }
}
