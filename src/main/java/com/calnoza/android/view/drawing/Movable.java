/*
 * Operations an on-screen item supports: rotating, scaling, raising.
 */
package com.calnoza.android.view.drawing;

public interface Movable {
	void rotate(float angle);
	void resize(float scaleBy);
	void bringToFront();
}
