/*
 * Compares strings ignoring case; a null first string throws NullPointerException.
 */
package com.velnonex.ibis.utils.query;

/**
 * Case-insensitive string comparisons.
 *
 */
public class EqualsIgnoreCaseOperator extends EqualsOperator
{
    @Override
    public boolean equals(String first, String second)
    {
        return first.equalsIgnoreCase(second);
    }
}
