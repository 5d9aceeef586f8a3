/*
 * Combines an AutoCompleteTextView with an image button inflated from a layout. While the text is
 * empty the button starts a search, and once there is text it opens an options menu. A text
 * watcher swaps the button icon and sets `textChanged`, so callers can run the validator only
 * after edits. The button, the menu and the hardware search key all call performSearch, which
 * forwards to the listener given to setOnClickSearchListener. A row id and a `dirty` flag are kept
 * beside the text, and setRowId resets `dirty`.
 */
package com.service.common.widgets;

import adapter.SuggestionAdapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.service.common.CommonUtils;

import util.ErrorReporter;
import util.StringUtils;

import res.DrawableIds;
import res.LayoutIds;
import res.MenuIds;
import ui.PopupMenuHelper;
import res.StringIds;
import res.StyleableIds;
import res.ViewIds;

public class EditTextAutoComplete extends RelativeLayout {
	final private ImageButton searchButton;
	public AutoCompleteTextView textView;
	/**
	 * Mirrors which icon is shown, so setBtnIcon can skip reloading the same drawable; starting
	 * true means the first swap happens when text becomes non-empty.
	 */
	private boolean searchIcon = true;
	public Context context;
	private View.OnLongClickListener longClickListener = null;
	private View.OnClickListener clickListener = null;
	/**
	 * Set by every edit, including the one setText itself causes; setText clears it afterwards so
	 * only later edits make validateIfChanged run the validator.
	 */
	public boolean textChanged;
	private AutoCompleteTextView.Validator validator;
	private long rowId = 0;
	public boolean dirty = false;
	private final String idPrefix = "Id_", textPrefix = "Text_", changedPrefix = "Changed_";

	public EditTextAutoComplete(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		context = ctx;

		LayoutInflater inflater = LayoutInflater.from(ctx);
		inflater.inflate(LayoutIds.edit_text_auto_complete, this, true);

		textView = findViewById(ViewIds.txt_auto_complete);
		searchButton = findViewById(ViewIds.btn_search);

		// A threshold of 1 shows suggestions as soon as one character is typed.
		textView.setThreshold(1);
		textView.setOnFocusChangeListener(new AutoCompleteTextView.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus runs the validator passed to setValidator, if any.
				if (!hasFocus)
					((AutoCompleteTextView) v).performValidation();

			}
		});

		if (attrs != null) {

			TypedArray a = ctx.obtainStyledAttributes(attrs, StyleableIds.EditTextAttrs);

			// An absent inputType attribute yields 0.
			textView.setInputType(a.getInt(StyleableIds.EditTextAttrs_inputType, 0));
			textView.setHint(a.getString(StyleableIds.EditTextAttrs_hint));

			// Disables the control if necessary.
			boolean enabled = a.getBoolean(StyleableIds.EditTextAttrs_enabled, true);
			if (!enabled) {
				setEnabled(false);
			}

			a.recycle();
		}

		textView.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textChanged = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text shows the search icon and any text shows the more icon; setBtnIcon
				// ignores calls that don't change the state.
				setBtnIcon(StringUtils.isEmpty(textView.getText()));
			}
		});
		textView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// onKey fires for both ACTION_DOWN and ACTION_UP, so returning true for each stops
				// the framework from handling either half of the search key.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					// Both key events are consumed, and only the release searches.
					if (event.getAction() == KeyEvent.ACTION_UP)
						performSearch();
					return true;
				} else
					return false;
			}
		});

	}

	private void setBtnIcon(boolean searchIcon) {
		if (this.searchIcon != searchIcon) {
			this.searchIcon = searchIcon;
			searchButton.setImageResource(getImageResource());
		}
	}

	private int getImageResource() {
		return searchIcon ? DrawableIds.ic_search : DrawableIds.ic_more;

	}

	public boolean isTextEmpty() {
		return StringUtils.isEmpty(textView);
	}

	/**
	 * An id of 0 counts as no selection: the field_required error is shown, focus is optionally
	 * requested, and false is returned; any other id clears the error.
	 */
	public boolean validateRowId(boolean focus, long id) {
		if (id == 0) {
			setError(context.getString(StringIds.field_required));
			if (focus)
				requestFocus();
			return false;
		} else {
			setError(null);
			return true;
		}
	}

	public void hideDropDown() {
		textView.dismissDropDown();
	}

	@Override
	public View findFocus() {
		return textView.findFocus();
	}

	public void hideSearchButton() {
		searchButton.setVisibility(View.GONE);

	}

	/**
	 * Reports the inner text baseline so this layout lines up with other widgets in
	 * baseline-aligned parents.
	 */
	@Override
	public int getBaseline() {
		return textView.getBaseline();
	}

	public CharSequence getHint() {
		return textView.getHint();
	}

	public long getRowId() {
		return rowId;
	}

	public CharSequence getText() {
		return textView.getText();
	}

	public EditText getTextView() {
		return textView;
	}

	public void validateIfChanged() {
		if (textChanged)
			textView.performValidation();

	}

	public void performSearch() {
		// Returns silently with no listener or with a disabled button, so the search key and menu
		// also honour setEnabled(false).
		if ((clickListener == null) || (!searchButton.isEnabled())) {
			return;
		}
		clickListener.onClick(searchButton);
	}


	@Override
	public boolean isEnabled() {
		return textView.isEnabled();
	}


	public void setAdapter(SuggestionAdapter adapter) {
		textView.setAdapter(adapter);
		// Notifies after attaching so the dropdown reflects the adapter's current data.
		adapter.notifyDataSetChanged();
	}


	/**
	 * Only the inner views change state, and isEnabled reads them back; the icon is re-tinted with
	 * whichever drawable getImageResource currently selects.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		textView.setEnabled(enabled);
		searchButton.setEnabled(enabled);
		CommonUtils.setImageButtonIcon(context, searchButton,
				getImageResource(), enabled);
	}

	public void setError(CharSequence error) {
		textView.setError(error);
	}

	public void setHint(int resid) {
		textView.setHint(resid);
	}

	public void setInputType(int type) {
		textView.setInputType(type);

	}

	public void setOnClickSearchListener(View.OnClickListener listener) {
		clickListener = listener;
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Empty text searches directly; otherwise a popup offers search, the alternative
				// search and clear.
				if (StringUtils.isEmpty(textView.getText())) {
					performSearch();
				} else {
					PopupMenuHelper menu = new PopupMenuHelper(context,
							searchButton, MenuIds.search_options,
							Gravity.END);
					// The alternative item is only shown when a long-click listener exists, since
					// choosing it calls that listener.
					if (longClickListener == null) {
						menu.getMenu().findItem(ViewIds.item_search_alternative).setVisible(
								false);
					} else {
						menu.getMenu().findItem(ViewIds.item_search_alternative)
								.setTitle(
										context.getString(StringIds.search_alternative_title,
												""));
					}
					menu.setCallback(
							new PopupMenuHelper.MenuItemCallback() {

								@Override
								public boolean onMenuItemClick(MenuItem item) {
									// Listener failures are reported through ErrorReporter instead
									// of propagating out of the menu callback.
									try {
										int id = item.getItemId();
										if (id == ViewIds.item_search) {
											performSearch();
										} else {
											if (id == ViewIds.item_search_alternative) {
												longClickListener.onLongClick(searchButton);
											} else {
												if (id == ViewIds.item_clear) {
													// Clearing fires the text watcher, which switches
													// the button back to the search icon.
													textView.getText()
															.clear();
												}
											}
										}
									} catch (Exception e) {
										ErrorReporter.report(e, context);
									}
									return false;
								}
							});
					menu.show();
				}
			}
		});
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		textView.setOnItemClickListener(listener);
	}

	public void setOnLongClickSearchListener(View.OnLongClickListener listener) {
		longClickListener = listener;
		// The same listener serves both a long press on the button and the menu's alternative
		// item.
		searchButton.setOnLongClickListener(listener);

	}

	public void setRowId(long id) {
		rowId = id;
		dirty = false;
	}

	public void setText(CharSequence text) {
		textView.setText(text);
		textView.dismissDropDown();
		// Must follow setText, because the write above has just set the flag through the watcher.
		textChanged = false;
	}

	public void setValidator(AutoCompleteTextView.Validator valid) {
		validator = valid;
		// Kept in a field and also handed to the text view, which applies it in performValidation.
		textView.setValidator(valid);
	}

	public void setHint(CharSequence text) {
		textView.setHint(text);
	}

}
