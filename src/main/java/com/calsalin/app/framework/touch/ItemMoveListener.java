/*
 * Implemented by an adapter to hear drag moves between two adapter positions.
 */
package com.calsalin.app.framework.touch;

public interface ItemMoveListener {
	void onItemMove(int fromPosition, int toPosition);
}
