/*
 * Holds the state of one pointer. setX and setY report zero movement until setFirstX or setFirstY
 * marks the pointer placed; after that, each call stores the step from the previous coordinate.
 */
package com.galtenia.prospect;

/**
 * One touch pointer of ProspectView: its id, its current and first position, and the movement of
 * its last move.
 */
public class Pointer {

	private int id;
	private float x;
	private float y;
	private float firstX;
	private float dx;
	private float dy;
	private boolean placed;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public float getX() {
		return x;
	}

	/**
	 * After the first position is set, each new position records its move for dx().
	 */
	public void setX(float x) {
		// Example: once placed with x at 100, setX(112) leaves dx at 12.
		dx = placed ? x - this.x : 0;
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		dy = placed ? y - this.y : 0;
		this.y = y;
	}

	public void setFirstX(float firstX) {
		this.firstX = firstX;
		placed = true;
	}

	public void setFirstY(float firstY) {
		placed = true;
	}

	public float dx() {
		return dx;
	}

	public float dy() {
		return dy;
	}

	/**
	 * Total horizontal travel since setFirstX: a first value of 40 and a current x of 95 give 55.
	 */
	public float fullDx() {
		return x - firstX;
	}
}
