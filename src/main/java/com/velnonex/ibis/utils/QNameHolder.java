package com.velnonex.ibis.utils;

import javax.xml.namespace.QName;

/**
 * Implemented by objects that expose a settable XML qualified name.
 */
public interface QNameHolder {
    QName getQName();
    void setQName(QName qName);
}
