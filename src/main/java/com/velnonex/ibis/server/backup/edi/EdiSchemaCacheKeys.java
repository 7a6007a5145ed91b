/*
 * Derives the two schema cache keys of a rule and iterates them short first, then long.
 */
package com.velnonex.ibis.server.backup.edi;

import com.google.common.collect.Lists;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class EdiSchemaCacheKeys implements Iterable<String> {

    private final String keyPrefix;

    public EdiSchemaCacheKeys(final String ruleName) {
        // Cuts at the last ".xml" in the name, and a name without it is kept whole. So "ORDERS"
        // also gives "ORDERS-shortTags.xsd".
        this.keyPrefix = StringUtils.substringBeforeLast(ruleName, ".xml");
    }

    public String getShortKey() {
        return keyPrefix + EdiFileConstants.RULE_SCHEMA_SHORT_TAG_EXTENSION;
    }

    public String getLongKey() {
        return keyPrefix + EdiFileConstants.RULE_SCHEMA_LONG_TAG_EXTENSION;
    }

    @Override
    public Iterator<String> iterator() {
        return Lists.newArrayList(getShortKey(), getLongKey()).iterator();
    }
}
