/*
 * Date entry made of a free-text field and a calendar button, with the parsed value held in `date`
 * and the field rewritten from it by displayDate. Typing sets `changed`, and validateInput parses
 * the text only then. It runs on focus loss, editor actions, button clicks and validate calls, and
 * invalid text on focus loss or in getValidDate resets to an empty date. Picker results and
 * setters all go through displayDate, which clears `changed` and any error and then notifies the
 * change listener. saveState and restoreState pass the value through a Bundle under an id key.
 */
package com.service.common.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.preferences.LanguagePreference;

import util.ErrorReporter;
import util.StringUtils;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.StyleableIds;
import res.ViewIds;

public class EditTextDate extends RelativeLayout {
	final private EditText editText;
	final private ImageButton button;
	private DateUtils.DateValue date;
	private boolean changed;
	private Context context;
	private CommonUtils.ViewSelectListener onChangedListener = null;

	public EditTextDate(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		LayoutInflater inflater = LayoutInflater.from(ctx);
		inflater.inflate(LayoutIds.edit_text_date, this, true);
		editText = findViewById(ViewIds.txt_date);
		button = findViewById(ViewIds.btn_date);

		// Without the text field the constructor stops here, leaving `date` null; isEmptyDate and
		// getBaseline tolerate that.
		if (editText == null) {
			return;
		}

		if (attrs != null) {

			TypedArray a = ctx.obtainStyledAttributes(attrs, StyleableIds.EditTextAttrs);

			editText.setHint(a.getString(StyleableIds.EditTextAttrs_hint));
			a.recycle();
		}
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Also set by displayDate's own setText, which is why displayDate clears it right
				// after writing.
				changed = true;

			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

		});

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus loss, invalid text is replaced by an empty date; on focus gain with a
				// date, the day segment is selected for quick retyping.
				if (!hasFocus) {
					if (!validateInput())
						resetDate();
				} else if (!isEmptyDate()) {
					selectDaySegment();
				}
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Si la fecha no es válida se consume la acción.
				return !validateInput();
			}
		});

		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					// Both key events are consumed, and only the release opens the picker.
					if (button.isEnabled() && event.getAction() == KeyEvent.ACTION_UP)
						button.performClick();
					return true;
				}
				return false;
			}
		});

		// Assigned before resetDate because displayDate formats the date with this context.
		context = ctx;
		resetDate();

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pending typed text is parsed first so the picker opens on it; if invalid it
				// falls back to empty, and getCurrentDate then opens on today.
				if (!validateInput()) {
					resetDate();
				}
				DateUtils.showDatePicker(
						context,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(
									DatePicker view,
									int year, int month, int dayOfMonth) {
								date = new DateUtils.DateValue(year, month,
										dayOfMonth);
								displayDate();
							}
						}, getCurrentDate());
			}
		});

		button.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press empties the date and returns focus to the field for typing.
				resetDate();
				editText.requestFocus();
				return true;
			}
		});

	}

	private DateUtils.DateValue getCurrentDate() {
		DateUtils.DateValue newDate = date;
		if (isEmptyDate()) {
			newDate = DateUtils.today();
		}
		return newDate;
	}


	private void notifyChanged() {
		// Clearing here removes any invalid or required error as soon as a date is displayed.
		setError(null);
		if (onChangedListener != null) {
			onChangedListener.onViewSelected(this);
		}
	}

	/**
	 * Muestra la fecha en el EditText.
	 */
	private void displayDate() {
		editText.setText(date.toText(context));
		changed = false;
		notifyChanged();
	}

	private void selectDaySegment() {
		try {
			// Finds the day segment by summing earlier segment lengths plus one per slash. For
			// order month, day, year with a two-character first segment, start becomes 3 and the
			// selection covers the second segment. If the order has no 'd', i reaches 3 and
			// nothing is selected.
			char[] formats = LanguagePreference.getDateFormatOrder(context);
			if (formats.length == 3) {
				int i;
				String[] segments = editText.getText().toString().split("/");
				if (segments.length == 3) {
					int start = 0;
					for (i = 0; (i < 3); i++) {
						if (formats[i] == 'd') {
							break;
						}
						// Añadir 1 por /
						start = start + segments[i].length() + 1;
					}
					if (i < 3) {
						editText.setSelection(start, start + segments[i].length());
					}
				}
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}
	}

	/**
	 * Comprueba si la fecha introducida por el usuario es válida.
	 */
	private boolean validateInput() {
		// Untouched text is not reparsed, so the stored `date` stands.
		if (!changed) {
			return true;
		}
		boolean isEqual;
		DateUtils.DateValue newDate = new DateUtils.DateValue(editText.getText().toString(), context);
		// Compared before `date` is overwritten, so displayDate reformats the text and notifies
		// only when the value actually changed.
		isEqual = newDate.isSameDate(date);
		date = newDate;
		// An empty parse is valid only when the field is empty; text that parses to nothing fails.
		if (newDate.isEmpty()) {
			if (StringUtils.isEmpty(editText)) {
				if (!isEqual) {
					displayDate();
				}
				return true;
			}
		} else {
			// Accepts day 1 to 31, zero-based month 0 to 11 as delivered by the picker, and year 0
			// to 9999; the day is not checked against the month's length. On failure `date`
			// already holds the parsed value and `changed` stays set.
			if (((date.day >= 1) && (date.day <= 31)) && ((date.month >= 0) && (date.month <= 11)) && ((date.year >= 0) && (date.year <= 9999))) {
				if (!isEqual) {
					displayDate();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public int getBaseline() {
		if (editText == null)
			return getTop() + getHeight();
		return editText.getBaseline();
	}

	public void resetDate() {
		date = new DateUtils.DateValue();
		displayDate();
	}

	public DateUtils.DateValue getValidDate() {
		if (!validateInput()) {
			resetDate();
		}
		return date;
	}

	public void saveState(Bundle bundle) {
		saveState(bundle, "");
	}

	public void saveState(Bundle bundle, String id) {
		date.saveTo(bundle, id);
	}

	public boolean validate(boolean focus) {
		return validate(focus, false);
	}

	public void setDate(Long date) {
		this.date = new DateUtils.DateValue(date);
		displayDate();
	}

	@Override
	public void setEnabled(boolean enabled) {
		editText.setEnabled(enabled);
		button.setEnabled(enabled);
		CommonUtils.setImageButtonIcon(context, button, DrawableIds.ic_calendar, enabled);
	}

	public void setError(CharSequence error) {
		editText.setError(error);
	}

	public void setOnChangedListener(CommonUtils.ViewSelectListener listener) {
		onChangedListener = listener;
	}

	/**
	 * Checks run in order: unparseable text gives invalid_value, then an empty date gives
	 * field_required only when mandatory, and otherwise the error is cleared.
	 */
	public boolean validate(boolean focus, boolean mandatory) {

		if (!validateInput()) {

			setError(context.getString(StringIds.invalid_value));
			if (focus)
				requestFocus();
			return false;

		} else if (isEmptyDate()) {

			if (mandatory) {

				setError(context.getString(StringIds.field_required));
				if (focus)
					requestFocus();
				return false;
			} else {
				setError(null);
				return true;
			}

		} else {
			setError(null);
			return true;
		}
	}

	@Override
	public String toString() {
		return editText.getText().toString();
	}

	public boolean isEmptyDate() {
		return (date == null) ? true : date.isEmpty();
	}

	public void restoreState(Bundle bundle, String id) {
		date = new DateUtils.DateValue(bundle, id);
		displayDate();
	}

	public void clear() {
		// Unlike resetDate, this sets today's date rather than an empty one.
		date = DateUtils.today();
		displayDate();
	}

	public void setDate(Bundle bundle) {
		restoreState(bundle, "");
	}

	public void setDate(DateUtils.DateValue dateValue) {
		this.date = dateValue;
		displayDate();
	}

	public void setDate(String text) {
		// Writing the text marks it changed so validateInput parses it; invalid text stays in the
		// field and the result is ignored.
		editText.setText(text);
		validateInput();
	}
}
