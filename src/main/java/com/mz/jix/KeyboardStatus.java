/*
 * Holds an immutable pair of keyboard height and line count. The update methods return a new
 * status only when the value differs and otherwise return the same instance, so a caller can tell
 * by reference whether anything changed.
 */
package com.mz.jix;

public final class KeyboardStatus {
	// Class properties
	@androidx.annotation.NonNull
	public static final KeyboardStatus DEFAULT = new KeyboardStatus(0, 0);

	// Instance properties
	private final int _height;
	private final int _lineCount;
	
	// Constructors
	public KeyboardStatus(final int height, final int lineCount) {
		this._height = height;
		this._lineCount = lineCount;
	}
	
	// Public updaters
	public @androidx.annotation.NonNull
	final KeyboardStatus updateHeight(final int newHeight) {
		// For example updateHeight(300) on a status of height 300 returns this, while 250 returns
		// a new status with the same line count.
		return newHeight != this._height ? new KeyboardStatus(newHeight, this._lineCount) : this;
	}
	public @androidx.annotation.NonNull
	final KeyboardStatus updateLineCount(final int newLineCount) {
		return newLineCount != this._lineCount ? new KeyboardStatus(this._height, newLineCount) : this;
	}
	
	// Public accessors
	public final int getHeight() {
		return _height;
	}
	public final int getLineCount() {
		return _lineCount;
	}
	
	@Override
	public final boolean equals(Object other) {
		return (other instanceof KeyboardStatus) &&
				((KeyboardStatus) other)._height == _height && ((KeyboardStatus) other)._lineCount == _lineCount;
	}
}
