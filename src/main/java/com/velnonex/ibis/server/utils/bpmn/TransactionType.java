/*
 * Maps BPMN transaction method strings to three constants, accepting either the "##"-prefixed type
 * or the bare value. Each form is looked up in its own map, built once when the enum is
 * initialised, and unknown input falls back to Compensate.
 */
package com.velnonex.ibis.server.utils.bpmn;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum for Transaction Type Constants for BPMN Export.
 */
@SuppressWarnings("nls")
public enum TransactionType
{
    Compensate("##Compensate", "Compensate"),
    Image("##Image", "Image"),
    Store("##Store", "Store");

    private final String type;

    private final String value;

    private static final Map<String, TransactionType> TRANSACTION_TYPE_MAP = new HashMap<String, TransactionType>();

    private static final Map<String, TransactionType> TRANSACTION_VALUE_MAP = new HashMap<String, TransactionType>();

    /**
     * Runs after all constants are constructed, so values() is complete, and each constant is
     * indexed under both its type and its value.
     */
    static
    {
        for(final TransactionType transactionType : TransactionType.values())
        {
            TRANSACTION_TYPE_MAP.put(transactionType.getType(), transactionType);
            TRANSACTION_VALUE_MAP.put(transactionType.getValue(), transactionType);
        }
    }

    TransactionType(final String type, final String value)
    {
        this.type = type;
        this.value = value;
    }

    public String getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }

    public static TransactionType getByTransactionType(final String transactionType)
    {
        // "##Store" gives Store, while "Store" or null gives Compensate, because only the "##"
        // forms are keys here.
        return TRANSACTION_TYPE_MAP.get(transactionType) != null ? TRANSACTION_TYPE_MAP.get(transactionType) : Compensate;
    }

    public static TransactionType getByTransactionValue(final String transactionValue)
    {
        // "Image" gives Image, while "##Image" is not a value key and falls back to Compensate.
        return TRANSACTION_VALUE_MAP.get(transactionValue) != null ? TRANSACTION_VALUE_MAP.get(transactionValue) : Compensate;
    }
}
