/*
 * Generic, serializable wrapper of a single value, with equality and hashing defined by that
 * value.
 */
package com.velnonex.ibis.server.utils;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of small immutable value types that wrap one value (node names, ETags, binary paths, ...).
 * Two objects are equal when they are of the same class and hold equal values. The value is
 * written as the element "value" when a subclass is marshalled with JAXB, which sets it through
 * the field using the subclass's no-argument constructor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class SimpleValueObject<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement
    private T value;

    /**
     * Leaves value null; JAXB uses this constructor and then sets the field.
     */
    protected SimpleValueObject() {
    }

    protected SimpleValueObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        // Compares exact runtime classes rather than using instanceof, so two different subclasses
        // that hold the same value are unequal. Two wrappers that both hold null are equal.
        return this == other
                || other != null && getClass() == other.getClass() && Objects.equals(value, ((SimpleValueObject<?>) other).value);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal values give equal hashes, and a null value hashes to 0.
        return Objects.hashCode(value);
    }
}
