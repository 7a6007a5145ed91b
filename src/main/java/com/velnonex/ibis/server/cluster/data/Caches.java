/*
 * Wraps an ArrayList of Cache so it can be marshalled as a Caches root with one Cache child per
 * element, while callers use it as an ordinary List. Every List method forwards unchanged to the
 * backing list, so order, duplicates, nulls and index errors follow ArrayList rules. getCacheNames
 * adds a projection of names on top.
 */
package com.velnonex.ibis.server.cluster.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Caches")
@XmlAccessorType(XmlAccessType.FIELD)
public class Caches implements List<Cache> {

    /**
     * This is the only state; JAXB reads and fills this field directly, so the items added through
     * the List methods are exactly the ones marshalled.
     */
    @XmlElement(name = "Cache")
    private List<Cache> caches = new ArrayList<Cache>();

    public int size() {
        return caches.size();
    }

    public boolean isEmpty() {
        return caches.isEmpty();
    }

    public boolean contains(Object o) {
        return caches.contains(o);
    }

    public Iterator<Cache> iterator() {
        return caches.iterator();
    }

    public Object[] toArray() {
        return caches.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return caches.toArray(a);
    }

    public boolean add(Cache cacheStruct) {
        return caches.add(cacheStruct);
    }

    public boolean remove(Object o) {
        return caches.remove(o);
    }

    public boolean containsAll(Collection<?> c) {
        return caches.containsAll(c);
    }

    public boolean addAll(Collection<? extends Cache> c) {
        return caches.addAll(c);
    }

    public boolean addAll(int index, Collection<? extends Cache> c) {
        return caches.addAll(index, c);
    }

    public boolean removeAll(Collection<?> c) {
        return caches.removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return caches.retainAll(c);
    }

    public void clear() {
        caches.clear();
    }

    public boolean equals(Object o) {
        return caches.equals(o);
    }

    public int hashCode() {
        return caches.hashCode();
    }

    public Cache get(int index) {
        return caches.get(index);
    }

    public Cache set(int index, Cache element) {
        return caches.set(index, element);
    }

    public void add(int index, Cache element) {
        caches.add(index, element);
    }

    public Cache remove(int index) {
        return caches.remove(index);
    }

    public int indexOf(Object o) {
        return caches.indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return caches.lastIndexOf(o);
    }

    public ListIterator<Cache> listIterator() {
        return caches.listIterator();
    }

    public ListIterator<Cache> listIterator(int index) {
        return caches.listIterator(index);
    }

    /**
     * Returns a view backed by the internal list, so changes made through it alter what is
     * marshalled.
     */
    public List<Cache> subList(int fromIndex, int toIndex) {
        return caches.subList(fromIndex, toIndex);
    }

    /**
	 * return a list of all cache names
	 */
	public List<String> getCacheNames() {
		// Builds a new list in iteration order with one name per Cache, keeping duplicates and
		// null names; an empty Caches gives an empty list.
		List<String> cacheNames = new ArrayList<>();
		for(Cache cache: caches) {
			cacheNames.add(cache.getName());
		}
		return cacheNames;
	}
}
