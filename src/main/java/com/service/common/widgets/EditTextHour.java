/*
 * Hour entry made of a text field plus an AM/PM radio group, which is hidden unless the language
 * preference asks for 12-hour format. Typing sets `changed`, and validateOnFocus then parses the
 * text with DateUtils.parseHour. After a successful parse it rewrites the field through applyHour,
 * which in 12-hour mode also picks AM or PM, and notifies the listener. getHour turns the text and
 * the radio choice back into 24-hour time. Unparseable text is cleared when focus is lost.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.preferences.LanguagePreference;

import util.StringUtils;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class EditTextHour extends RelativeLayout {
	private EditText editText;
	private RadioGroup ampmGroup;
	private Context context;
	private boolean use12Hour;

	CommonUtils.ViewSelectListener onChangedListener = null;

	public EditTextHour(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		context = ctx;
		LayoutInflater inflater = LayoutInflater.from(ctx);
		inflater.inflate(LayoutIds.edit_text_hour, this, true);
		editText = findViewById(ViewIds.txt_hour);
		ampmGroup = findViewById(ViewIds.rg_am_pm);

		if (editText == null) {
			return;
		}
		// Read once here, so later preference changes don't affect an existing widget.
		use12Hour = LanguagePreference.UseFormat12H(context);
		if (!use12Hour) {
			ampmGroup.setVisibility(View.GONE);
		}
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit sets it, including applyHour's setText; setHour leaves it set, so the
				// next validateOnFocus also reparses programmatic text.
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
				// Focus loss clears unparseable text; focus gain selects existing text for
				// overwriting.
				if (!hasFocus) {
					if (!validateOnFocus())
						clear();
				} else if (!isEmpty()) {
					selectAll();
				}
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Si la hora no es válida se consume la acción.
				return !validateOnFocus();
			}
		});

		clear();

	}

	private void notifyChanged() {

		if (onChangedListener != null) {
			onChangedListener.onViewSelected(this);
		}
	}

	/**
	 * Selecciona todo el texto del editText.
	 */
	private void selectAll() {
		editText.selectAll();

	}

	private void setHour(String value){
		applyHour(value, false);
	}
	/**
	 * In 12-hour mode an unparseable value clears the radio group and a valid one is rewritten as
	 * hourValue.toText(). For user input the radio is left alone when the value is PM with hour 12
	 * or AM with hour below 12; programmatic values always set it. In 24-hour mode the value is
	 * written unchanged.
	 */
	private void applyHour(String value, boolean fromUserInput) {
		if (use12Hour) {
			DateUtils.HourValue hourValue = new DateUtils.HourValue(value);
            if (!hourValue.valid) {
                ampmGroup.clearCheck();
            } else {
                if (hourValue.pm) {
                    if (hourValue.hour != 12 || !fromUserInput) {
						ampmGroup.check(ViewIds.rb_pm);
					}
				} else {
					if (hourValue.hour >= 12 || !fromUserInput) {
						ampmGroup.check(ViewIds.rb_am);
					}
				}
				value = hourValue.toText();
			}
		}
		editText.setText(value);
	}
	/**
	 * Borra el contenido del editText.
	 */
	public void clear() {
		editText.getText().clear();
		changed = false;
	}

	private boolean changed;

	/**
	 * Comprueba si la hora introducida por el usuario es válida y lo despliega
	 */
	public boolean validateOnFocus() {
		if (!changed) {
			return true;
		}
		String fieldHour = DateUtils.parseHour(editText.getText().toString(), context);
		if (fieldHour == null) {
			// A null parse counts as valid only for an empty field, and in that case no listener
			// is notified.
			return isEmpty();
		} else {
			applyHour(fieldHour, true);
			changed = false;
			notifyChanged();
			return true;
		}
	}

	public boolean validate(boolean focus) {
		return validate(focus, false);
	}


	/**
	 * Devuelve el string de la hora sin formatear. Ejemplo para nuestro caso 20:00
	 *
	 * @return hour
	 */
	public String getHour() {

		// Null when the text can't be parsed; in 24-hour mode, or when splitting on ':' doesn't
		// give two parts, the parsed value is returned as is.
		String value = DateUtils.parseHour(editText.getText().toString(), context);
		// Converts to 24-hour time in 12-hour mode. With PM, hours 1 to 11 gain 12 (03:30 becomes
		// 15:30) and 12 stays 12. With AM, 12 becomes 0 (12:30 becomes 00:30).
		if (use12Hour) {
			if (!StringUtils.isNullOrEmpty(value)) {
				String[] splitted = value.split(":");
				if (splitted.length == 2) {
					int hour = CommonUtils.parseIntSafe(splitted[0]);
					if (hour != 12 ) {
						if (ampmGroup.getCheckedRadioButtonId() == ViewIds.rb_pm) {
							hour += 12;
						}
					} else {
						if (ampmGroup.getCheckedRadioButtonId() == ViewIds.rb_am) {
							hour = 0;
						}
					}
					value = DateUtils.joinHour(CommonUtils.formatZeroPadded(hour, 2), splitted[1]);
				}
			}
		}
		return value;
	}

	public String getHourFormated() {
		// Formats the 24-hour result back in the display mode chosen at construction.
		return DateUtils.formatHour(getHour(), use12Hour);
	}


	/**
	 * Checks run in order: unparseable text gives invalid_value, then an empty field gives
	 * field_required only when mandatory, and otherwise the error is cleared.
	 */
	public boolean validate(boolean focus, boolean mandatory) {

		if (!validateOnFocus()) {
			setError(context.getString(StringIds.invalid_value));
			if (focus)
				requestFocus();
			return false;

		} else if (isEmpty()) {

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

	public void addWatcher(TextWatcher watcher) {
		// Added watchers run alongside the internal one that sets `changed`.
		editText.addTextChangedListener(watcher);
	}

	public boolean isEmpty() {
		return StringUtils.isEmpty(editText);
	}

	public void setDefaultHour() {
		// Goes through setHour as non-user input, so AM or PM is always checked for a valid
		// default.
		setHour(DateUtils.getDefaultHour(context));
	}

	public void setError(CharSequence error) {
		editText.setError(error);
	}

	/**
	 * @param listener El listener para el control
	 */
	public void setOnChangedListener(CommonUtils.ViewSelectListener listener) {
		onChangedListener = listener;
	}

	/**
	 * Establece el texto mostrado.
	 *
	 * @param hour
	 */
	public void setText(CharSequence hour) {
		setHour(hour == null ? null : hour.toString());
	}
}
