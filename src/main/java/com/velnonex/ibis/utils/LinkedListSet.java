package com.velnonex.ibis.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A linked list which ignores elements that are already contained.
 */
public class LinkedListSet<E> extends LinkedList<E> implements Set<E> {

	/**
	 * 
	 * creates an empty list
	 */
	public LinkedListSet() {

	}

	/**
	 * 
	 * creates a list containing the given elements
	 * 
	 * @param pC
	 *            the initial elements
	 */
	public LinkedListSet(Collection<? extends E> pC){
		// LinkedList's constructor adds through addAll, which is overridden here, so only the
		// first occurrence of each element in pC is kept.
		super(pC);
	}

	@Override
	public boolean add(E pE) {
		if(contains(pE)){
			return false;
		}else{
			return super.add(pE);
		}
	}

	@Override
	public void add(int pIndex, E pE) {
		// A duplicate is dropped without any signal, unlike add(E), which returns false.
		if(contains(pE)){
			return;
		}else{
			super.add(pIndex, pE);
		}
	}

	@Override
	public boolean addAll(Collection<? extends E> pC) {
		return addAll(size(),pC);
	}

	@Override
	public boolean addAll(int pIndex, Collection<? extends E> pC) {
		// Filters against this list and against earlier elements of pC, keeping the order of first
		// occurrences.
		List<E> l = new ArrayList<E>(pC.size());
		for (E o : pC) {
			if(!contains(o) && !l.contains(o)){
				l.add(o);
			}
		}
		return super.addAll(pIndex,l);
	}

	@Override
	public void addFirst(E pE) {
		if(contains(pE)){
			return;
		}else{
			super.addFirst(pE);
		}
	}

	@Override
	public void addLast(E pE) {
		if(contains(pE)){
			return;
		}else{
			super.addLast(pE);
		}
	}



}
