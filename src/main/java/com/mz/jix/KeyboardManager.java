/*
 * Drives an Android soft keyboard on behalf of native code: static setters called from other
 * threads build a new KeyboardConfiguration from the old one under a lock, then queue a UI-thread
 * runnable that hands it to the resumed KeyboardFragment. beginKeyboardInput adds a fullscreen
 * translucent dialog fragment whose EditText is moved by translation over the native text box, and
 * dismissKeyboard removes it. Edits go through input filters that let native code accept or reject
 * each change, and a TextWatcher feeds the result back through textDidChange and the emoji
 * toolbar. A global layout listener measures the keyboard height into _status, and return-key
 * actions end input through sendKeyboardResult. All UI work is skipped until enable supplies a
 * FragmentManager.
 */
package com.mz.jix;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mz.jix.report.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class KeyboardManager
{
	/**
	 * Used only by UTF8Length, which does not count the code point that follows this joiner.
	 */
	private static final int kZeroWidthJoiner = 8205;

	/**
	 * Both counts are read from native code once, when the class initializes, so the native
	 * library must already be loaded when the class is first used.
	 */
	private final static int kNumOfCustomEmojis = nativeNumberOfCustomEmojis();
	/**
	 * Passed to nativeGetLastWords to choose how much trailing text is matched against custom
	 * emojis.
	 */
	private final static int kNumOfWordsToFetch = nativeNumberOfWordsToFetch();
	/**
	 * The single tag under which begin, dismiss, update and disable look up the one keyboard
	 * fragment.
	 */
	private static final String kKeyboardFragmentTag = "km_keyboard_tag";
	/**
	 * Posted through EventManager each time the measured keyboard height changes.
	 */
	private static final String kKeyboardUpdateNote = "keyboard_docked";
	/**
	 * Translation applied by positionEditText when the box is not visible, which pushes the
	 * EditText off the screen.
	 */
	private static final Point kOffscreenOffset = new Point(-1000, -1000);

	/**
	 * Serializes the copy-and-replace in every setter so that two threads setting different parts
	 * do not lose each other's change.
	 */
	@NonNull
	private static final Object _configurationWriteLock = new Object();

	@NonNull
	private static KeyboardConfiguration _configuration = new KeyboardConfiguration();
	private static final int kCustomEmojiFontSize = 25;
	/**
	 * Set on the calling thread before any UI work runs, so isKeyboardActive and
	 * getActiveTextViewText reflect a begin or dismiss call immediately.
	 */
	private static boolean _visible = false;
	/**
	 * Both toolbar flags are written by updateKeyboardLayout from the Input part and read by the
	 * global layout listener and textDidChange.
	 */
	private static boolean _emojiToolbarVisible = false;
	private static boolean _emojiPaletteVisible = false;
	@NonNull
	private static KeyboardStatus _status = KeyboardStatus.DEFAULT;
	/**
	 * Null until enable and again after disable; every UI-thread runnable returns early while it
	 * is null, so those calls then do nothing on screen.
	 */
	private static FragmentManager _fragmentManager = null;
	/**
	 * Last known field text, written by the setters, textDidChange and onPause, and sent to native
	 * code by sendKeyboardResult.
	 */
	private static String _text;
	/**
	 * Maps each shown emoji string to its source word for logging on a tap; created in
	 * createEmojiToolBar and refilled by updateEmojiToolbar.
	 */
	private static Map<String, String > _emojiWordMapping;
	/**
	 * Toolbar buttons whose index matches the index of the CustomEmojiInfo array filled by native
	 * code.
	 */
	private static ArrayList<Button> _emojis;

	@UiThread
	public static void enable(@NonNull FragmentManager fm)
	{
		_fragmentManager = fm;
	}

	@UiThread
	public static void disable()
	{
		// Removes the fragment synchronously before clearing the manager, so a later enable starts
		// without a stale dialog and queued runnables become no-ops.
		if (_fragmentManager != null)
		{
			KeyboardFragment fragment = (KeyboardFragment) _fragmentManager.findFragmentByTag(kKeyboardFragmentTag);
			if (fragment != null)
			{
				_fragmentManager.beginTransaction().remove(fragment).commit();
				_fragmentManager.executePendingTransactions();
			}

			_fragmentManager = null;
		}
	}

	/*
	 * Other Threads
	 */

	/**
	 * Sends result to native components and dismisses the keyboard.
	 *
	 * @param reason the reason the keyboard result is being sent ({@link KeyboardResult KeyboardResult} values are to be
	 * used here)
	 */
	private static void sendKeyboardResult(int reason)
	{
		// Reports the text first and then dismisses, so native code receives the text as it was
		// when input ended.
		nativeSetKeyboardResult(_text, reason);
		dismissKeyboard();
	}

	/**
	 * Whether or not the keyboard is active.
	 *
	 * @return whether or not a keyboard is active
	 */
	public static boolean isKeyboardActive()
	{
		return _visible;
	}

	public static int getKeyboardHeight()
	{
		// Height comes from the global layout listener and is clamped there to zero or more.
		return _status.getHeight();
	}

	/**
	 * Updates which keyboard type should be displayed for subsequent keyboard input.
	 *
	 * @param ixType the native representation of the keyboard type ({@link KeyboardType KeyboardType} values are to be used here)
	 */
	public static void setKeyboardType(int ixType)
	{
		synchronized (_configurationWriteLock)
		{
			// Only the keyboard type changes; the current return key type is carried over into the
			// new Keys.
			_configuration = new KeyboardConfiguration(_configuration, new KeyboardConfiguration.Keys(ixType, _configuration.getKeys().getIxReturnKeyType()));
		}
		queueKeyboardUpdate();
	}

	/**
	 * Updates which keyboard return key type should be displayed for subsequent keyboard input.
	 *
	 * @param ixReturnKeyType the native representation of the return key type ({@link ActionType ActionType} values are to be used here)
	 */
	public static void setReturnKeyType(int ixReturnKeyType)
	{
		synchronized (_configurationWriteLock)
		{
			_configuration = new KeyboardConfiguration(_configuration, new KeyboardConfiguration.Keys(_configuration.getKeys().getIxType(), ixReturnKeyType));
		}
		queueKeyboardUpdate();
	}

	/**
	 * Sets the position and size of the active text view.
	 *
	 * @param left x position
	 * @param top y position
	 * @param width width
	 * @param height height
	 */
	public static void setActiveTextViewPosition(float left, float top, float width, float height)
	{
		synchronized (_configurationWriteLock)
		{
			// Visible is true here, so positionEditText moves the EditText to these coordinates;
			// the casts truncate, so 10.9 becomes 10.
			_configuration = new KeyboardConfiguration(_configuration, new KeyboardConfiguration.BoxPosition((int)left, (int)top, (int)width, (int)height, true));
		}
		queueKeyboardUpdate();
	}

	public static void setActiveTextView(float width, float height, String text, int maxLength, boolean isPassword, boolean isAutocorrectionEnable, boolean singleLine, boolean show_emoji_palette, boolean show_custom_emoji_palette)
	{
		synchronized (_configurationWriteLock)
		{
			// A box at (0, 0) marked not visible sends the EditText off screen by kOffscreenOffset
			// until setActiveTextViewPosition supplies a visible position.
			KeyboardConfiguration.BoxPosition boxPosition = new KeyboardConfiguration.BoxPosition(0, 0, (int)width, (int)height, false);

			// Autocorrection needs both the caller's flag and native permission to show
			// suggestions.
			boolean allowsAutoCorrection = isAutocorrectionEnable && nativeAllowShowSuggestions();

			KeyboardConfiguration.Input input = new KeyboardConfiguration.Input(maxLength, singleLine, allowsAutoCorrection, isPassword, show_emoji_palette, show_custom_emoji_palette);
			_configuration = new KeyboardConfiguration(_configuration, boxPosition, input);
		}
		// Written outside the lock; onResume passes it to updateText when the fragment next
		// resumes.
		_text = text;
		queueKeyboardUpdate();
	}

	/**
	 * Sets the text format of the active text view.
	 *
	 * @param r Red
	 * @param g Green
	 * @param b Blue
	 * @param a Alpha
	 * @param size font size
	 * @param isBold Whether is bold
	 * @param path Font path
	 */
	public static void setActiveTextViewFormat(float r, float g, float b, float a, int size, boolean isBold, String path)
	{
		synchronized (_configurationWriteLock)
		{
			// Font takes alpha first, so the arguments are reordered from this method's r, g, b, a
			// order.
			_configuration = new KeyboardConfiguration(_configuration, new KeyboardConfiguration.Font(a, r, g, b, size, isBold, path));
		}
		queueKeyboardUpdate();
	}

	public static void setActiveTextViewText(String string)
	{
		// Stored on the calling thread; the runnable reads _text when it runs, so if several calls
		// queue up the latest value is applied.
		_text = string;

		// Update text in keyboard fragment if it's active.
		Core.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Core.logd("KeyboardManager.setActiveTextViewText");

				if (_fragmentManager == null)
					return;

				KeyboardFragment keyboardFragment = (KeyboardFragment) _fragmentManager.findFragmentByTag(kKeyboardFragmentTag);
				// A fragment that is not yet resumed gets the text in onResume, which calls
				// updateText(_text) itself.
				if (keyboardFragment == null || !keyboardFragment.isResumed())
					return;

				keyboardFragment.updateText(_text);
			}
		});
	}

	public static int getActiveTextViewLineCount()
	{
		return _status.getLineCount();
	}

	public static String getActiveTextViewText()
	{
		// Returns an empty string while no keyboard is shown, whatever _text holds.
		if (!_visible)
		{
			return "";
		}

		return _text;
	}

	/**
	 * Begin Keyboard input and place the text cursor at the end.
	 *
	 * @param utf8Text text content to input
	 */
	public static void beginKeyboardInput(String utf8Text)
	{
		Core.logd("KeyboardManager.beginKeyboardInput");

		_visible = true;

		Core.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (_fragmentManager == null)
					return;

				Core.logd("KeyboardManager.beginKeyboardInput (UI)");

				// Flushing pending transactions first, such as a queued removal from
				// dismissKeyboard, lets findFragmentByTag see the current state.
				_fragmentManager.executePendingTransactions();

				FragmentTransaction transaction = _fragmentManager.beginTransaction();

				// Remove keyboard fragment if it still exists.
				Fragment keyboardFragment = _fragmentManager.findFragmentByTag(kKeyboardFragmentTag);
				// The old fragment is removed and the new one added in one transaction, so only
				// one fragment ever holds the tag.
				if (keyboardFragment != null)
				{
					transaction.remove(keyboardFragment);
				}

				keyboardFragment = new KeyboardFragment();
				transaction.add(keyboardFragment, kKeyboardFragmentTag);
				transaction.commit();

				// Use the order:
				// 1. updateConfiguration()
				// 2. updateText()
				_fragmentManager.executePendingTransactions();
				((KeyboardFragment)keyboardFragment).updateConfiguration(_configuration);
				((KeyboardFragment)keyboardFragment).updateText(utf8Text);
			}
		});
	}

	/**
	 * Hides the keyboard.
	 * When combined with {@link #beginKeyboardInput(String)}, effectively moves the text cursor from
	 * one textfield to another.
	 */
	public static void dismissKeyboard()
	{
		Core.logd("KeyboardManager.dismissKeyboard");

		// Cleared at once on the calling thread; the fragment itself is removed later on the UI
		// thread.
		_visible = false;

		Core.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (_fragmentManager == null)
					return;

				Core.logd("KeyboardManager.dismissKeyboard (UI)");

				Fragment keyboardFragment = _fragmentManager.findFragmentByTag(kKeyboardFragmentTag);
				if (keyboardFragment != null)
				{
					_fragmentManager.beginTransaction().remove(keyboardFragment).commit();
					_fragmentManager.executePendingTransactions();
				}
			}
		});
	}

	public static void hideActiveTextView()
	{
		// Sends result reason 0 only while a keyboard is active, so a second call does nothing.
		if (isKeyboardActive())
		{
			sendKeyboardResult(0);
		}
	}

	/**
	 * Returns native code's verdict on replacing the range [replaceStart, replaceEnd) of
	 * textFieldText with keytext; _externalFilter turns false into a rejected edit.
	 */
	private static boolean updateKeyboardInput(String keytext, String textFieldText, int replaceStart, int replaceEnd)
	{
		return nativeUpdateKeyboardResult(keytext, textFieldText, replaceStart, replaceEnd);
	}

	/*
	 * Native Thread
	 */

	private static native void nativeSetKeyboardResult(String text, int state);

	private static native void nativeLogEmojiWords(String word, String emoji, String remaining_string, String complete_string);

	private static native void nativeShowEmojiPalette(boolean on);

	private static native boolean nativeAllowShowSuggestions();

	private static native boolean nativeUpdateKeyboardResult(String keytext, String textFieldText, int replaceStart, int replaceEnd);

	private static native int nativeNumberOfCustomEmojis();

	private static native int nativeNumberOfWordsToFetch();

	/**
	 * Native code fills the preallocated array in place; updateEmojiToolbar stops at the first
	 * entry with an empty emoji.
	 */
	private static native void nativeFetchCustomEmojis(String word, KeyboardManager.CustomEmojiInfo[] emojiInfoList);

	private static native void nativeTextDidChange(String text, int length);

	private static native void nativeRefreshTextPosition();

	private static native String nativeGetLastWords(String text, int nb_words_to_fetch);

	/*
	 * Internal
	 */

	public static final class KeyboardFragment extends DialogFragment
	{
		/**
		 * Last configuration applied; null until the first updateConfiguration after
		 * onViewCreated, and compared by reference and then part by part.
		 */
		private KeyboardConfiguration _currentConfiguration;
		private EditText _editText;
		private LinearLayout _emojiToolbar;
		private Button _emojiPaletteButton;
		/**
		 * Both listeners are kept so that onPause and onDestroyView can remove exactly the
		 * instances they added.
		 */
		private ViewTreeObserver.OnPreDrawListener _preDrawListener;
		private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener;

		/**
		 * Added in onResume and removed in onPause; only afterTextChanged acts, passing the whole
		 * new text on.
		 */
		private final TextWatcher _updatedTextWatcher = new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				KeyboardFragment.this.onTextDidChange(s.toString());
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		};

		/**
		 * Scratch buffer refilled by getLocationOnScreen in positionEditText and the pre-draw
		 * listener.
		 */
		private final int[] _screenLocation = new int[2];
		private final int[] _screenLocationLast = new int[2];

		/**
		 * Shared by the layout-change and pre-draw listeners so that at most one posted
		 * requestLayout runnable is pending at a time.
		 */
		private boolean _requestLayoutPosted = false;

		@UiThread
		public void updateConfiguration(@NonNull KeyboardConfiguration configuration) throws NullPointerException
		{
			if (configuration == null) throw new NullPointerException();
			if (configuration == _currentConfiguration)
				return;

			boolean firstUpdate = (_currentConfiguration == null);

			// Font
			KeyboardConfiguration.Font font = configuration.getFont();
			if (firstUpdate || !font.equals(_currentConfiguration.getFont()))
			{
				_editText.setTextColor(font.getARGB());
				_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getSize());

				// Text font path
				String name = font.getName();
				// An empty font name falls back to a shared typeface cached in a static field; if
				// that is still null, the current typeface is left as is.
				if (name.isEmpty())
				{
					if (fixupTypeface == null)
					{
						fixupTypeface = PlatformText.LazyFontInitialization.font;
					}

					if (fixupTypeface != null)
					{
						_editText.setTypeface(fixupTypeface);
					}
				}
				else
				{
					// Bold is chosen by name, so "Foo" becomes "Foo-Bold", while a name already
					// containing "-Bold" is used unchanged.
					if (font.isBold() && !name.contains("-Bold"))
					{
						name += "-Bold";
					}
					Typeface t = PlatformText.LazyFontInitialization.getCustomFont(name);
					_editText.setTypeface(t);
				}
			}

			// Position
			KeyboardConfiguration.BoxPosition boxPosition = configuration.getBoxPosition();
			if (firstUpdate || !boxPosition.equals(_currentConfiguration.getBoxPosition()))
			{
				// Marks the last known screen location as unknown whenever the box changes.
				_screenLocationLast[0] = Integer.MIN_VALUE;
				_screenLocationLast[1] = Integer.MIN_VALUE;

				updateEditTextLayout(boxPosition);
			}

			// Input
			KeyboardConfiguration.Input input = configuration.getInput();
			// Computed separately because an Input change rebuilds both the key layout and the
			// input filters.
			boolean isInputUpdated = (firstUpdate || !input.equals(_currentConfiguration.getInput()));

			// Keys
			KeyboardConfiguration.Keys keys = configuration.getKeys();
			// updateKeyboardLayout reads the password, single-line and autocorrect flags as well
			// as the keys, so a change to either part triggers it.
			if (firstUpdate || isInputUpdated || !keys.equals(_currentConfiguration.getKeys()))
			{
				updateKeyboardLayout(keys, input);
			}

			// Runs on every update; the integer division rounds down, so a 100 px box with 24 px
			// lines allows 4 lines.
			if (!input.isSingleLine())
			{
				_editText.setMaxLines(boxPosition.getHeight() / _editText.getLineHeight());
				_editText.setVerticalScrollBarEnabled(true);
			}
			else
			{
				_editText.setHorizontallyScrolling(true);
			}

			// Filters are rebuilt only when Input changes, since they depend on nothing else.
			if (firstUpdate || isInputUpdated)
			{
				updateInputFilters(input);
			}

			// Stored last, so the next call compares against everything that was just applied.
			_currentConfiguration = configuration;
		}

		@UiThread
		private void updateEditTextLayout(@NonNull KeyboardConfiguration.BoxPosition boxPosition)
		{
			// After resizing, the selection is collapsed to the end of the current text.
			_editText.setWidth(boxPosition.getWidth());
			_editText.setHeight(boxPosition.getHeight());

			// Always place the cursor at the end (if there's already a selection, clear it).
			int end = _editText.length();
			Selection.setSelection(_editText.getText(), end);
		}

		@UiThread
		public void updateText(@Nullable String text)
		{
			// Skipping equal text avoids resetting the cursor and firing the TextWatcher for no
			// change.
			if (!_editText.getText().toString().equals(text))
			{
				SpannableStringBuilder sb = new SpannableStringBuilder(text);
				PlatformText.fixCustomEmojiFont(sb);

				_editText.setText(sb, TextView.BufferType.EDITABLE);
				_editText.setSelection(_editText.getText().length());
			}
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// No title and a translucent fullscreen theme, so the dialog overlays the whole screen
			// without a frame of its own.
			this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		}

		@NonNull
		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
		{
			// The layout must provide the R.id.EditText and R.id.emojiToolbar views that
			// onViewCreated looks up.
			return inflater.inflate(R.layout.keyboarddialog, container);
		}

		/**
		 * Static, so the fallback typeface is looked up once and shared by later fragment
		 * instances.
		 */
		private static Typeface fixupTypeface = null;
		/**
		 * Added last in updateInputFilters, so it sees the text the earlier filters produced;
		 * returning null keeps that text and returning "" drops the whole insertion.
		 */
		private static final InputFilter _externalFilter = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				String keytext = source.subSequence(start, end).toString();
				String textFieldText = dest.toString();

				if (updateKeyboardInput(keytext, textFieldText, dstart, dend))
					return null;
				else
					return "";
			}
		};

		/**
		 * Copies the inserted range with its spans and deletes each newline one at a time, so
		 * "a\nb" becomes "ab"; it always returns a new builder, even when nothing changed.
		 */
		private static final InputFilter _singleLineFilter = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend)
			{
				SpannableStringBuilder builder = new SpannableStringBuilder(src.subSequence(start, end));

				if (src instanceof Spanned)
				{
					TextUtils.copySpansFrom((Spanned)src, start, end, null, builder, 0);
				}

				String result = builder.toString();
				while (true)
				{
					int i = result.indexOf('\n');
					if (i == -1)
					{
						break;
					}

					builder.delete(i, i + 1);
					result = builder.toString();
				}

				return builder;
			}
		};

		/**
		 * Touches on the dialog's root view go to InputDispatcher, so native UI still receives
		 * them while the dialog covers the screen.
		 */
		private static final View.OnTouchListener _touchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean processed = InputDispatcher.instance().processTouchEvent(v, event);
				if (processed && event.getAction() == MotionEvent.ACTION_UP)
				{
					// Perform the click whenever the touch is processed to ensure there is a
					// touch -> click pair.
					v.performClick();
				}

				return processed;
			}
		};

		/**
		 * Enforces a maximum length measured by UTF8Length; a max of 0 means no limit.
		 */
		private static final class CustomLengthFilter implements InputFilter
		{
			private int _max = 0;

			public CustomLengthFilter(int max)
			{
				this._max = max;
			}

			@Override
			public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend)
			{
				if (this._max == 0)
				{
					return null;
				}

				// New length is the whole dst plus src minus the replaced range; replacing "b" in
				// "abc" with "xy" gives 3 + 2 - 1 = 4, which a max of 4 accepts and a max of 3
				// rejects.
				int newLength = UTF8Length(dst) + UTF8Length(src) - UTF8Length(dst.subSequence(dstart, dend));

				if (newLength <= this._max)
				{
					return null;
				}
				else
				{
					return "";
				}
			}
		}

		@Override
		public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			// Reset so that the first updateConfiguration on this view applies every part.
			_currentConfiguration = null;
			_editText = view.findViewById(R.id.EditText);

			createEmojiToolBar(view);
			// Listens on the activity's decor view, whose visible display frame shrinks when the
			// soft keyboard opens.
			final View decorView = Core.getActivity().getWindow().getDecorView();
			final ViewTreeObserver vto = decorView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(_globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					if (_editText == null)
					{
						_editText = decorView.findViewById(R.id.EditText);
					}

					if (_emojiToolbar == null)
					{
						_emojiToolbar = decorView.findViewById(R.id.emojiToolbar);
					}

					Rect rect = new Rect();
					decorView.getWindowVisibleDisplayFrame(rect);

					// Keyboard height is the part of the real screen below the visible frame; a
					// 2400 px screen with the frame ending at 1500 gives 900.
					int bottom = Device.realDeviceHeight() - rect.bottom;
					// on devices with unsafe edges, bottom is instead the height to the bottom of the safe area
					if (Device.hasUnsafeEdges())
					{
						bottom -= Device.safeAreaBottom();
					}
					// When the emoji toolbar is shown, its height is added to the reported
					// keyboard height and it is placed at the bottom of the visible frame.
					if (_emojiToolbar != null && PlatformText.LazyFontInitialization.getCustomEmojiFont() != null && _emojiToolbarVisible)
					{
						if (_emojiPaletteVisible)
							_emojiPaletteButton.setVisibility(View.VISIBLE);
						else
							_emojiPaletteButton.setVisibility(View.INVISIBLE);

						bottom += _emojiToolbar.getHeight();
						_emojiToolbar.setY(rect.height() - _emojiToolbar.getHeight());
						_emojiToolbar.setVisibility(View.VISIBLE);
					}
					// Only a real change in height updates _status and posts the note.
					if (bottom != _status.getHeight())
					{
						if (bottom < 0)
						{
							bottom = 0;
						}

						_status = _status.updateHeight(bottom);
						updateKeyboard();
					}
				}
			});

			_editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				@UiThread
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					// positionEditText returns true only when the EditText already sits at the
					// target; otherwise one more layout pass is posted to check the new
					// translation.
					boolean couldPosition = positionEditText(_currentConfiguration.getBoxPosition());

					// Take another pass at the layout if positioning failed and one hasn't been
					// scheduled.
					if (!couldPosition && !_requestLayoutPosted)
					{
						_requestLayoutPosted = true;
						v.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (_editText != null)
									_editText.requestLayout();
								if (_emojiToolbarVisible && _emojiToolbar != null)
								{
									_emojiToolbar.requestLayout();
								}

								_requestLayoutPosted = false;
							}
						});
					}
				}
			});

			// Wrap-content size with zero margins and padding keeps the EditText's screen location
			// equal to its text origin, which positionEditText compares against the box.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 0, 0);
			_editText.setLayoutParams(layoutParams);

			_editText.setBackgroundColor(Color.TRANSPARENT);
			_editText.setGravity(Gravity.TOP);
			_editText.setPadding(0, 0, 0, 0);

			Window window = getDialog().getWindow();
			// Not-touch-modal lets touches outside the dialog window reach the windows behind it.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			view.setOnTouchListener(_touchListener);

			DisplayMetrics metrics = new DisplayMetrics();
			window.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			WindowManager.LayoutParams attrParams = window.getAttributes();
			// The window is stretched to the full display size taken from the default display
			// metrics.
			attrParams.height = metrics.heightPixels;
			attrParams.width = metrics.widthPixels;
			window.setAttributes(attrParams);

			// Returning false from onCreateActionMode cancels the action mode, so no text
			// selection toolbar appears; the invalidate calls redraw the field.
			ActionMode.Callback actionModeCallback = new ActionMode.Callback()
			{
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu)
				{
					_editText.invalidate();
					return false;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu)
				{
					_editText.invalidate();
					return false;
				}

				public boolean onActionItemClicked(ActionMode mode, MenuItem item)
				{
					return false;
				}

				public void onDestroyActionMode(ActionMode mode)
				{
				}
			};

			_editText.setCustomSelectionActionModeCallback(actionModeCallback);
			_editText.setCursorVisible(true);
			_editText.requestFocus();
			// Keeps the soft keyboard shown and pans the window rather than resizing it.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		@Override
		public void onResume()
		{
			super.onResume();

			updateConfiguration(_configuration);
			// The text is set before the TextWatcher is added, so restoring it does not call back
			// into textDidChange.
			updateText(_text);

			_editText.addTextChangedListener(_updatedTextWatcher);

			// Request another layout whenever the EditText is drawn somewhere other than the
			// configured box position.
			final View rootView = _editText.getRootView();
			// Compares the drawn screen location with the configured box each frame and posts at
			// most one relayout; returning true lets the frame draw.
			_preDrawListener = new ViewTreeObserver.OnPreDrawListener()
			{
				@Override
				public boolean onPreDraw()
				{
					if (_editText != null && !_requestLayoutPosted)
					{
						_editText.getLocationOnScreen(_screenLocation);
						if (_screenLocation[0] != _currentConfiguration.getBoxPosition().getX() ||
						        _screenLocation[1] != _currentConfiguration.getBoxPosition().getY())
						{
							_requestLayoutPosted = true;
							_editText.post(new Runnable()
							{
								@Override
								public void run()
								{
									if (_editText != null)
									{
										_editText.requestLayout();
									}

									_requestLayoutPosted = false;
								}
							});
						}
					}

					return true;
				}
			};
			rootView.getViewTreeObserver().addOnPreDrawListener(_preDrawListener);
		}

		@Override
		public void onPause()
		{
			_editText.getRootView().getViewTreeObserver().removeOnPreDrawListener(_preDrawListener);
			_editText.removeTextChangedListener(_updatedTextWatcher);
			// Saves the field text, so native code and the next onResume get what the user typed.
			_text = _editText.getText().toString();
			super.onPause();
		}

		@Override
		public void onDestroyView()
		{
			// Nulling the views makes the listener guards and posted runnables skip work after the
			// view is gone.
			getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(_globalLayoutListener);
			_editText = null;
			_emojiToolbar = null;
			super.onDestroyView();
		}

		@UiThread
		private void updateKeyboardLayout(@NonNull KeyboardConfiguration.Keys keys, @NonNull KeyboardConfiguration.Input input)
		{
			// Single-line input turns IME_ACTION_NONE into IME_ACTION_DONE.
			int actionType = keys.getReturnKeyType();
			// A single-line field with no action gets Done, so its return key still ends input.
			if (input.isSingleLine() && actionType == EditorInfo.IME_ACTION_NONE)
			{
				actionType = EditorInfo.IME_ACTION_DONE;
			}

			// No-extract-UI keeps the IME from opening its own fullscreen editor, for example in
			// landscape.
			actionType |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			_editText.setImeOptions(actionType);

			// The listener is installed only when the masked action is not none; otherwise it is
			// null and editor actions do not end input.
			_editText.setOnEditorActionListener((actionType & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_NONE ? new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
				{
					// With IME_ACTION_NONE only an Enter key press ends the input.
					if (actionId == EditorInfo.IME_ACTION_NONE)
					{
						if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER)
						{
							return false;
						}
					}

					// Ends input with the return key type as the result reason and dismisses the
					// keyboard.
					endKeyboardInput();
					return true;
				}
			} : null);

			int inputType;
			// Password input ignores the requested keyboard type and the autocorrect and
			// multi-line flags.
			if (input.isPassword())
			{
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
			else
			{
				inputType = keys.getType();
				if (inputType != InputType.TYPE_CLASS_NUMBER)
				{
					if (input.isAutoCorrect())
					{
						inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
					}
					else
					{
						// Without autocorrection the keyboard type stays and suggestions are
						// turned off; number keyboards are left as they are.
						inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
					}

					if (!input.isSingleLine())
					{
						inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
					}
				}
			}

			// Stored in static fields because the global layout listener and textDidChange read
			// them.
			_emojiToolbarVisible = input.isCustomEmojiBar();
			_emojiPaletteVisible = input.isCustomEmojiPalette();

			_editText.setRawInputType(inputType);
			_editText.setInputType(inputType);
		}

		@UiThread
		private void updateInputFilters(@NonNull KeyboardConfiguration.Input input)
		{
			// Order matters: newlines are removed first, then the length is checked, and
			// _externalFilter always runs last.
			ArrayList<InputFilter> filters = new ArrayList<InputFilter>();

			// Password fields get no single-line or length filter, only the external one.
			if (input.isPassword())
			{
				_editText.setEllipsize(TextUtils.TruncateAt.END);
				_editText.setSingleLine();
				_editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			else
			{
				if (input.isSingleLine())
				{
					filters.add(_singleLineFilter);
				}
				if (input.getMaxLength() > 0)
				{
					filters.add(new CustomLengthFilter(input.getMaxLength()));
				}
			}

			filters.add(_externalFilter);
			_editText.setFilters(filters.toArray(new InputFilter[filters.size()]));
		}

		@UiThread
		private boolean positionEditText(@NonNull KeyboardConfiguration.BoxPosition boxPosition)
		{
			if (_editText == null)
			{
				return false;
			}

			_editText.getLocationOnScreen(_screenLocation);
			if (!Arrays.equals(_screenLocation, _screenLocationLast))
			{
				System.arraycopy(_screenLocation, 0, _screenLocationLast, 0, _screenLocation.length);
			}
			Point delta = MathUtil.subtract(boxPosition.getPosition(), MathUtil.toPoint(_screenLocation));

			if (!boxPosition.isVisible())
			{
				delta = kOffscreenOffset;
			}

			if (delta.x == 0 && delta.y == 0)
			{
				return true;
			}

			float newX = _editText.getTranslationX();
			float newY = _editText.getTranslationY();

			// Scale is current translation over screen y, treated as 1.0 when y is 0 or the ratio
			// is not positive.
			float scale = (_screenLocation[1] != 0 ? (newY / _screenLocation[1] ) : 1.0f);
			if (scale <= 0)
			{
				scale = 1.0f;
			}

			newX += delta.x;

			int boxY = (boxPosition.getY() != 0 ? boxPosition.getY() : 1);
			// Within 5 % of the target the delta is added, so y 500 toward 502 gains 2; otherwise
			// y is recomputed: translation 250 at y 300 toward 600 gives round(600 × 0.833) = 500.
			if ((float) _screenLocation[1] / boxY < 1.05f &&
			    (float) _screenLocation[1] / boxY > 0.95f)
			{
				newY += delta.y;
			}
			else
			{
				newY = Math.round(boxPosition.getY() * scale);
			}

			// Compensate for the difference between the real device size and the rendering surface.
			newX += Device.realDeviceWidth() - Device.surfaceWidth();
			newY += Device.realDeviceHeight() - Device.surfaceHeight();

			_editText.setTranslationX(newX);
			_editText.setTranslationY(newY);
			return false;
		}

		@UiThread
		private void onTextDidChange(String utf8string)
		{
			// Line count is recorded before native code is notified, so getActiveTextViewLineCount
			// is current during that callback.
			_status = _status.updateLineCount(_editText.getLineCount());

			KeyboardManager.textDidChange(utf8string);
		}

		private void createEmojiToolBar(View view)
		{
			// Returns early if the toolbar is already built; onDestroyView nulls it so a new view
			// builds its own.
			if (_emojiToolbar != null)
				return;
			_emojiToolbar = view.findViewById(R.id.emojiToolbar);
			_emojiToolbar.setVisibility(View.INVISIBLE);
			int i = 0;
			// One button per native emoji slot, plus a trailing "..." palette button whose id is
			// the slot count.
			_emojis = new ArrayList<>(KeyboardManager.kNumOfCustomEmojis);
			LinearLayout.LayoutParams params =
			    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
			params.weight = 1.0f;
			params.gravity = Gravity.CENTER;
			for (i = 0; i < kNumOfCustomEmojis; ++i)
			{
				Button button = new Button(getContext());
				button.setLayoutParams(params);
				button.setGravity(Gravity.CENTER);
				button.setId(i);
				button.setTypeface(PlatformText.LazyFontInitialization.getCustomEmojiFont());
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, kCustomEmojiFontSize);
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						Button btn = ((Button) view);
						// The tag holds end minus start index from the emoji info, set in
						// updateEmojiToolbar.
						int nb_words_to_remove = 0;
						if (btn.getTag() != null)
							nb_words_to_remove = (int) btn.getTag();
						String emoji = btn.getText().toString();
						int length = _editText.length();
						int index = _editText.length() - 1;
						String text = _editText.getText().toString();
						if (length > 0 && _editText.getText().charAt(length - 1) != ' ')
						{
							while (nb_words_to_remove-- >= 0)
								index =
								    text.lastIndexOf(' ', index - 1);
						}
						String remaining_string = text.substring(index + 1);
						SpannableStringBuilder sb =
						    new SpannableStringBuilder(text.substring(0, index + 1) + emoji +
						                               " ");
						PlatformText.fixCustomEmojiFont(sb);

						// Log signal information
						String signal_word = _emojiWordMapping.get(emoji);
						// signal_word is null for an emoji that the last updateEmojiToolbar did
						// not map.
						nativeLogEmojiWords(signal_word, emoji, remaining_string, sb.toString());

						_editText.setText(sb);
						// Replacing the text moves the cursor, so it is put back at the end.
						Selection.setSelection(_editText.getText(), _editText.length());
					}
				});
				_emojiToolbar.addView(button);
				_emojis.add(button);
			}
			_emojiPaletteButton = new Button(getContext());
			_emojiPaletteButton.setLayoutParams(params);
			_emojiPaletteButton.setGravity(Gravity.CENTER);
			_emojiPaletteButton.setId(i);
			_emojiPaletteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, _configuration.getFont().getSize());
			_emojiPaletteButton.setBackgroundColor(Color.TRANSPARENT);
			_emojiPaletteButton.setTextColor(Color.BLACK);
			_emojiPaletteButton.setText("...");
			_emojiPaletteButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					nativeShowEmojiPalette(true);
				}
			});
			_emojiToolbar.addView(_emojiPaletteButton);
			_emojiWordMapping = new HashMap<>();
		}
	}

	/**
	 * Counts code points rather than chars, so a surrogate pair counts once, and a joiner and the
	 * code point after it add nothing; "a", joiner, "b" counts 1.
	 */
	private static int UTF8Length(CharSequence text)
	{
		String str = text.toString();

		int length = 0;
		// The code point following a zero width joiner is not counted.
		boolean skipNext = false;

		for (int i = 0; i < text.length(); )
		{
			int pt = str.codePointAt(i);

			i += Character.charCount(pt);

			if (skipNext)
			{
				skipNext = false;
			}
			else if (pt == kZeroWidthJoiner)
			{
				skipNext = true;
			}
			else
			{
				++length;
			}
		}

		return length;
	}

	/**
	 * Updates _text and native code, then refreshes the emoji toolbar from the last words when it
	 * is shown.
	 */
	private static void textDidChange(String currentText)
	{
		_text = currentText;
		nativeTextDidChange(currentText, UTF8Length(currentText));

		if (_emojiToolbarVisible)
		{
			// Empty text clears every button first; the toolbar is still refreshed from the native
			// lookup afterwards.
			if (currentText.isEmpty())
				resetEmojiToolbar();
			updateEmojiToolbar(nativeGetLastWords(currentText, kNumOfWordsToFetch));
		}
	}

	/**
	 * Slot filled by nativeFetchCustomEmojis; the empty-string defaults let updateEmojiToolbar
	 * detect unused slots.
	 */
	private static class CustomEmojiInfo
	{
		String _emoji;
		String _word;
		int _start_index;
		int _end_index;

		CustomEmojiInfo()
		{
			_emoji = "";
			_word = "";
			_start_index = 0;
			_end_index = 0;
		}
		public String getWord()
		{
			return _word;
		}

		public String getEmoji()
		{
			return _emoji;
		}

		public int getStartIndex()
		{
			return _start_index;
		}

		public int getEndIndex()
		{
			return _end_index;
		}

		public void setWord(String word)
		{
			_word = word;
		}

		public void setEmoji(String emoji)
		{
			_emoji = emoji;
		}

		public void setStartIndex(int start_index)
		{
			_start_index = start_index;
		}

		public void setEndIndex(int end_index)
		{
			_end_index = end_index;
		}
	}

	/**
	 * Fills the toolbar in slot order from native results, stopping at the first empty emoji and
	 * blanking the remaining buttons.
	 */
	private static void updateEmojiToolbar(String word)
	{
		CustomEmojiInfo [] custom_emoji_infos = new CustomEmojiInfo[kNumOfCustomEmojis];
		for (int i = 0; i < kNumOfCustomEmojis; ++i)
			custom_emoji_infos[i] = new CustomEmojiInfo();

		// The word is lowercased with the current locale before the native lookup.
		KeyboardManager.nativeFetchCustomEmojis(word.toLowerCase(Core.getCurrentLocale()), custom_emoji_infos);
		_emojiWordMapping.clear();
		int i = 0;
		for (i = 0; i < kNumOfCustomEmojis; ++i)
		{
			String emoji = custom_emoji_infos[i].getEmoji();
			if (emoji.isEmpty())
				break;
			// An emoji is space-separated groups of "___"-joined code point tokens; "U+" becomes
			// "0x" for Integer.decode, so "U+41___U+42" yields "AB".
			String [] split_emoji_tmp = emoji.split(" ");
			String emoji_string = "";
			for (String split : split_emoji_tmp)
			{
				String [] split_emoji = split.split("___");
				for (int j = 0; j < split_emoji.length; ++j)
					split_emoji[j] = split_emoji[j].replace("U+","0x");
				int [] emoji_utf_16 = new int[split_emoji.length];
				for (int j = 0; j < emoji_utf_16.length; ++j)
					emoji_utf_16[j] = Integer.decode(split_emoji[j]);
				emoji_string += new String(emoji_utf_16, 0, emoji_utf_16.length);
			}
			_emojis.get(i).setText(emoji_string);
			_emojiWordMapping.put(emoji_string, custom_emoji_infos[i].getWord());
			// The end minus start span is kept as the button tag and read back by its click
			// handler.
			_emojis.get(i).setTag((custom_emoji_infos[i].getEndIndex() - custom_emoji_infos[i].getStartIndex()));
		}
		for (; i < kNumOfCustomEmojis; ++i)
			_emojis.get(i).setText("");
	}

	private static void resetEmojiToolbar()
	{
		for (int i = 0; i < kNumOfCustomEmojis; ++i)
		{
			_emojis.get(i).setText("");
		}
	}

	private static void updateKeyboard()
	{
		Core.logd("KeyboardManager.updateKeyboard");

		// Called only when the measured height changes; native code is then asked to reposition
		// its text.
		EventManager.instance().postIxNote(kKeyboardUpdateNote);

		// Refresh the text position since the keyboard status changed.
		nativeRefreshTextPosition();
	}

	/**
	 * Queues the current configuration to be applied to the keyboard fragment on the UI thread.
	 */
	private static void queueKeyboardUpdate()
	{
		// Reads _configuration when the runnable runs; a fragment that is missing or not resumed
		// is skipped, because onResume applies the configuration itself.
		Core.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (_fragmentManager == null)
					return;

				KeyboardFragment keyboardFragment = (KeyboardFragment)_fragmentManager.findFragmentByTag(kKeyboardFragmentTag);
				if (keyboardFragment == null || !keyboardFragment.isResumed())
					return;

				keyboardFragment.updateConfiguration(_configuration);
			}
		});
	}

	private static void endKeyboardInput()
	{
		Core.logd("endKeyboardInput");

		// The return key type serves as the result reason, unlike hideActiveTextView, which sends
		// 0.
		sendKeyboardResult(_configuration.getKeys().getIxReturnKeyType());
	}
}
