/*
 * Keeps beans in an ArrayList behind the Collection interface and records when the data was
 * retrieved. Every Collection method hands off to the private list, while get and sort add indexed
 * access and in-place ordering.
 */
package com.evnevo.CityLine2.Beans;

import com.evnevo.CityLine2.CLAPIUtil2;
import com.evnevo.Tools.XML._AbstractSubData;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

/**
 * class for storing arraylist data structure
 */
public class BeanArrayList<B extends _AbstractBaseBean> implements Collection<B>,
        Serializable {
    private ArrayList<B> alList = new ArrayList<B>();

    /**
     * Stays null after the no-argument constructor.
     */
    public Date dtRetrievalDate;

    public BeanArrayList() {
    }

    /**
     * Copies only the retrieval date from src; its elements are not copied, so the new list starts
     * empty.
     */
    public BeanArrayList(BeanArrayList<? extends B> src) {
        this.dtRetrievalDate = src.dtRetrievalDate;
    }

    /**
     * Parses the RESPONSETIME attribute with CLAPIUtil2.retrievalRespSdf and throws ParseException
     * when the text does not match that format.
     */
    public BeanArrayList(_AbstractSubData qr) throws ParseException {
        dtRetrievalDate = CLAPIUtil2.retrievalRespSdf.parse(qr
                .getAttribute("RESPONSETIME"));
    }

    public BeanArrayList(Date dtRetrievalDate) {
        this.dtRetrievalDate = dtRetrievalDate;
    }

    @Override
    public int size() {
        return alList.size();
    }

    @Override
    public boolean isEmpty() {
        return alList.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return alList.contains(o);
    }

    @Override
    public Iterator<B> iterator() {
        return alList.iterator();
    }

    @Override
    public Object[] toArray() {
        return alList.toArray();
    }

    @SuppressWarnings("hiding")
    @Override
    public <T> T[] toArray(T[] a) {
        return alList.toArray(a);
    }

    @Override
    public boolean add(B e) {
        return alList.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return alList.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return alList.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends B> c) {
        return alList.addAll(c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return alList.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return alList.retainAll(c);
    }

    @Override
    public void clear() {
        alList.clear();
    }

    /**
     * Zero-based; an index outside 0 to size()-1 throws IndexOutOfBoundsException.
     */
    public B get(int position) {
        return alList.get(position);
    }

    /**
     * Sorts in place and stably; a null comparator falls back to natural order, which throws
     * ClassCastException unless the beans are Comparable.
     */
    public void sort(Comparator comparator) {
        Collections.sort(alList, comparator);
    }
}
