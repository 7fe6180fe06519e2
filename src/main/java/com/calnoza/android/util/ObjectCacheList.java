/*
 * Keeps its entries unique, with the most recently pushed entry last.
 */
package com.calnoza.android.util;

import java.util.ArrayList;

public class ObjectCacheList<T> extends ArrayList<T> {

	public void push(T object) {
		// Removes an existing equal entry so the object moves to the end.
		if (contains(object)) {
			remove(object);
		}

		add(object);
	}

	public T getLastItem() {
		return (size() > 0) ?  get(size() - 1) : null;
	}

	/**
	 * Throws IndexOutOfBoundsException when the list is empty.
	 */
	public void pop() {
		remove(get(size()-1));
	}

}
