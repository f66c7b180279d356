/*
 * Holds an immutable keyboard setup made of four parts: key kinds, text font, on-screen box
 * position and input rules. Each nested class pairs its stored values with accessors and an
 * equals. Keys also translates its stored integer codes into Android input type and editor action
 * constants. A configuration starts from the all-default constructor, and each change builds a new
 * configuration from a base plus one or two replacement parts, keeping the other parts by
 * reference. Two configurations are equal when their four parts are equal in turn.
 */
package com.mz.jix;

import android.graphics.Color;
import android.graphics.Point;

import androidx.annotation.FloatRange;
import androidx.annotation.Nullable;

public final class KeyboardConfiguration {
	/**
	 * Each of the four parts is set once in a constructor and is never null once construction
	 * succeeds, since the default constructor uses the DEFAULT instances and the other
	 * constructors reject null.
	 */
	private final Keys _keys;
	private final Font _font;
	private final BoxPosition _boxPosition;
	private final Input _input;

	/**
	 * Stores two raw integer codes and maps them on demand, so the raw codes can be read back
	 * unchanged while getType and getReturnKeyType give the platform values.
	 */
	public static final class Keys {
		/**
		 * Both codes are 0, which fall to the default branches: multi-line plain text with no
		 * editor action.
		 */
		public static final Keys DEFAULT = new Keys(0, 0);

		// Ix Type Values
		private final int _ixType;
		
		// Ix Return Key Type Values
		private final int _ixReturnKeyType;

		public Keys(int ixType, int ixReturnKeyType) {
			this._ixType = ixType;
			this._ixReturnKeyType = ixReturnKeyType;
		}

		public final int getIxType() {
			return _ixType;
		}
		/**
		 * Code 1 and any unlisted value, including 0, give multi-line text; 2, 4 and 8 give the
		 * number class; 5 and 6 the phone class; 3 and 7 add the URI and email address variations
		 * to text. For example code 9 is unlisted and yields text plus the multi-line flag.
		 */
		public final int getType() {
			switch (_ixType) {
				case 1:
				default:
					return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE;

				case 2:
				case 4:
				case 8:
					return android.text.InputType.TYPE_CLASS_NUMBER;

				case 3:
					return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI;

				case 5:
				case 6:
					return android.text.InputType.TYPE_CLASS_PHONE;

				case 7:
					return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			}
		}
		public final int getIxReturnKeyType() {
			return _ixReturnKeyType;
		}
		/**
		 * Unlisted codes share the branch of 0 and 3 and yield IME_ACTION_NONE; 1 and 2 both yield
		 * GO, while 4, 6, 7 and 9 each map to one action. For example code 5 is unlisted and gives
		 * NONE.
		 */
		public final int getReturnKeyType() {
			switch (_ixReturnKeyType) {
				case 0:
				case 3:
				default:
					return android.view.inputmethod.EditorInfo.IME_ACTION_NONE;		
				case 1:
				case 2:
					return android.view.inputmethod.EditorInfo.IME_ACTION_GO;
				case 4:
					return android.view.inputmethod.EditorInfo.IME_ACTION_NEXT;
				case 7:
					return android.view.inputmethod.EditorInfo.IME_ACTION_SEND;
				case 9:
					return android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
				case 6:
					return android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH;
			}
		}

		// Public controls
		@Override
		public final boolean equals(@Nullable final Object other) {
			// Compares the raw codes, so Keys with codes 2 and 4 are unequal even though both map
			// to the number input class.
			return (other instanceof Keys) && ((Keys)other)._ixType == _ixType && ((Keys)other)._ixReturnKeyType == _ixReturnKeyType;
		}
	}

	public static final class Font {
		public static final Font DEFAULT = new Font(Color.BLACK, 10, false, "");

		// Properties
		private final int _argb;
		private final int _size;
		private final boolean _bold;
		private final String _name;

		// Constructor
		public Font(final int argb, int size, boolean bold, final String name) {
			// The color is stored already packed as one ARGB int, and both other constructors
			// reduce to this one.
			this._argb = argb;
			this._size = size;
			this._bold = bold;
			this._name = name;
		}
		/**
		 * Bytes are signed in Java, so channel values above 127 must be passed as their wrapped
		 * negative values; each is read back as 0..255.
		 */
		public Font(byte a, byte r, byte g, byte b, int size, boolean bold, final String name) {
			// Masking with 0xff turns each signed byte back into 0..255 before packing; without it
			// a channel such as 200, held as byte -56, would reach Color.argb as a negative value.
			this(Color.argb(a & 0xff, r & 0xff, g & 0xff, b & 0xff), size, bold, name);
		}
        /**
         * Floats in 0..1 are scaled to bytes and then go through the byte constructor: 1.0 gives
         * 255, held as byte -1 and read back as 255, while 0.5 gives 127.5, truncated to 127.
         */
        public Font(
				@FloatRange(from = 0.0f, to = 1.0f) float a,
				@FloatRange(from = 0.0f, to = 1.0f) float r,
				@FloatRange(from = 0.0f, to = 1.0f) float g,
				@FloatRange(from = 0.0f, to = 1.0f) float b,
				int size,
				boolean bold,
				final String name) {
			this(
				convertChannelFloatToByte(a),
				convertChannelFloatToByte(r),
				convertChannelFloatToByte(g),
				convertChannelFloatToByte(b),
				size, bold, name);
        }

		// Public accessors
		public final int getARGB() {
			return _argb;
		}
		public final int getSize() {
			return _size;
		}
		public final String getName() {
			return _name;
		}
		public final boolean isBold() {
			return _bold;
		}

		// Public controls
		@Override
		public final boolean equals(@Nullable final Object other) {
			// Names are compared with Objects.equals, so two null names count as equal and a null
			// name does not throw.
			return (other instanceof Font) && ((Font)other)._argb == _argb &&
				((Font)other)._size == _size && java.util.Objects.equals(((Font)other)._name, _name) && ((Font)other)._bold == _bold;
		}

		/**
		 * The cast to byte wraps values above 127 to negative numbers; the byte constructor reads
		 * them back as 0..255.
		 */
		private static byte convertChannelFloatToByte(@FloatRange(from = 0.0f, to = 1.0f) float channel) {
            // The cast truncates toward zero instead of rounding, and nothing here clamps the
            // input, so callers must keep channel within 0..1.
            return (byte)(255.0f * channel);
        }
	}

	public static final class BoxPosition {
		public static final BoxPosition DEFAULT = new BoxPosition(0, 0, 100, 15, false);

		// Properties
		private final Point _position;
		private final int _width;
		private final int _height;
		private final boolean _visible;

		// Constructor
		public BoxPosition(final int x, final int y, final int width, final int height, boolean visible) {
			this._position = new Point(x, y);
			this._width = width;
			this._height = height;
			this._visible = visible;
		}

		// Public accessors
		public final int getX() {
			return _position.x;
		}
		public final int getY() {
			return _position.y;
		}
		/**
		 * Returns the stored Point itself rather than a copy, so a caller that changes it changes
		 * this position and what equals compares.
		 */
		public final Point getPosition() {
			return _position;
		}
		public final int getWidth() {
			return _width;
		}
		public final int getHeight() {
			return _height;
		}
		public final boolean isVisible() {
			return _visible;
		}
		// Public controls
		@Override
		public final boolean equals(@Nullable final Object other) {
			return (other instanceof BoxPosition) &&
				((BoxPosition)other)._position.x == _position.x && ((BoxPosition)other)._position.y == _position.y &&
				((BoxPosition)other)._width == _width && ((BoxPosition)other)._height == _height;
		}
	}

	public static final class Input {
		public static final Input DEFAULT = new Input(0, true, false, false, false, false);

		// Properties
		private final int _maxLength;
		private final boolean _singleLine;
		private final boolean _autoCorrect;
		private final boolean _customEmojiBar;
		private final boolean _customEmojiPalette;
        private final boolean _password;

		// Constructor
		public Input(
				final int maxLength,
				final boolean singleLine,
				final boolean autoCorrect,
				final boolean password,
				final boolean customEmojiBar,
				final boolean customEmojiPalette) {
			// The parameter order puts password before the two emoji flags, unlike the field
			// order, so positional calls must follow the parameter list.
			this._maxLength = maxLength;
			this._singleLine = singleLine;
			this._autoCorrect = autoCorrect;
			this._password = password;
			this._customEmojiBar = customEmojiBar;
			this._customEmojiPalette = customEmojiPalette;
		}

		// Public accessors
		public final int getMaxLength() {
			return _maxLength;
		}
		public final boolean isSingleLine() {
			return _singleLine;
		}
		public final boolean isAutoCorrect() {
			return _autoCorrect;
		}
		public final boolean isCustomEmojiBar() {
			return _customEmojiBar;
		}
		public final boolean isCustomEmojiPalette() {
			return _customEmojiPalette;
		}
		public final boolean isPassword() {
			return _password;
		}

		// Public controls
		@Override
		public boolean equals(@Nullable final Object other) {
			return (other instanceof Input) &&
				((Input)other)._maxLength == _maxLength && ((Input)other)._singleLine == _singleLine &&
				((Input)other)._autoCorrect == _autoCorrect && ((Input)other)._password == _password &&
				((Input)other)._customEmojiBar == _customEmojiBar;
		}
	}
	
	// Constructors
	public KeyboardConfiguration() {
		// Starts from the shared DEFAULT instance of each part; the constructors below derive
		// changed configurations from a base such as this one.
		this._keys = Keys.DEFAULT;
		this._font = Font.DEFAULT;
		this._boxPosition = BoxPosition.DEFAULT;
		this._input = Input.DEFAULT;
	}
	public KeyboardConfiguration(@androidx.annotation.NonNull final KeyboardConfiguration base, @androidx.annotation.NonNull final Keys keys) throws NullPointerException {
		// The NonNull annotations are not enforced at run time, so nulls are checked by hand and
		// fail before any field is set.
		if (base == null || keys == null) {
			throw new NullPointerException();
		}
		this._keys = keys;
		this._font = base._font;
		this._boxPosition = base._boxPosition;
		this._input = base._input;
	}
	public KeyboardConfiguration(@androidx.annotation.NonNull final KeyboardConfiguration base, @androidx.annotation.NonNull final Font font) throws NullPointerException {
		if (base == null || font == null) {
			throw new NullPointerException();
		}
		this._keys = base._keys;
		this._font = font;
		this._boxPosition = base._boxPosition;
		this._input = base._input;
	}
	public KeyboardConfiguration(@androidx.annotation.NonNull final KeyboardConfiguration base, @androidx.annotation.NonNull final BoxPosition boxPosition) throws NullPointerException {
		if (base == null || boxPosition == null) {
			throw new NullPointerException();
		}
		this._keys = base._keys;
		this._font = base._font;
		this._boxPosition = boxPosition;
		this._input = base._input;
	}
	public KeyboardConfiguration(@androidx.annotation.NonNull final KeyboardConfiguration base, @androidx.annotation.NonNull final Input input) throws NullPointerException {
		if (base == null || input == null) {
			throw new NullPointerException();
		}
		this._keys = base._keys;
		this._font = base._font;
		this._boxPosition = base._boxPosition;
		this._input = input;
	}
	/**
	 * Replaces both position and input at once, building one new object instead of chaining two
	 * single-part copies.
	 */
	public KeyboardConfiguration(@androidx.annotation.NonNull final KeyboardConfiguration base, @androidx.annotation.NonNull final BoxPosition boxPosition, @androidx.annotation.NonNull final Input input) throws NullPointerException {
		if (base == null || boxPosition == null || input == null) {
			throw new NullPointerException();
		}
		this._keys = base._keys;
		this._font = base._font;
		this._boxPosition = boxPosition;
		this._input = input;
	}
	
	// Public controls
	@Override
	public final boolean equals(@Nullable final Object other) {
		// Delegates to each part's equals; all four fields are non-null after construction, so
		// none of these calls is made on null.
		return (other instanceof KeyboardConfiguration) &&
			((KeyboardConfiguration)other)._keys.equals(_keys) &&
			((KeyboardConfiguration)other)._font.equals(_font) &&
			((KeyboardConfiguration)other)._boxPosition.equals(_boxPosition) &&
			((KeyboardConfiguration)other)._input.equals(_input);
	}

	// Public accessors
	public @androidx.annotation.NonNull
	final Keys getKeys() {
		return _keys;
	}
	public @androidx.annotation.NonNull
	final Font getFont() {
		return _font;
	}
	public @androidx.annotation.NonNull
	final BoxPosition getBoxPosition() {
		return _boxPosition;
	}
	public @androidx.annotation.NonNull
	final Input getInput() {
		return _input;
	}
	
}
