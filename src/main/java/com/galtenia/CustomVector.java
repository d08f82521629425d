/*
 * A size-bounded Vector: addLast drops the element at index 0 and addFirst drops the last one
 * whenever the size then exceeds maxSize.
 */
package com.galtenia;

import java.util.Vector;

public class CustomVector<E> extends Vector<E> {

	private static final long serialVersionUID = 1L;

	private int maxSize;

	public CustomVector(int maxSize) {
		this.maxSize = maxSize;
	}

	public boolean addLast(E e) {

		super.addElement(e);

		if (this.size() > this.maxSize)
			this.removeElementAt(0);

		return true;
	}

	public boolean addFirst(E e) {

		super.add(0, e);

		if (this.size() > this.maxSize)
			this.removeElementAt(this.size() - 1);

		return true;
	}

}
