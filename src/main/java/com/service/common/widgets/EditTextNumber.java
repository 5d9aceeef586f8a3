package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.CommonUtils;

/**
 * Numeric EditText that notifies its listener once the user's edits are committed by focus loss or
 * an editor action.
 */
public class EditTextNumber extends EditText {
	private Context context;
	private boolean changed;

	private CommonUtils.ViewSelectListener onChangedListener = null;

	public EditTextNumber(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		context = ctx;
		// A decimal number input type set in the layout is kept; any other input type is forced to
		// plain integer.
		if (getInputType() != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL))
			setInputType(InputType.TYPE_CLASS_NUMBER);
		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				changed = true;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!validateOnFocus())
						clear();
				} else if (!isEmpty())
					selectAllText();

			}
		});

		setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Si el valor no es válido se consume la acción.
				return !validateOnFocus();
			}
		});
		// Starts empty with changed false, so no notification fires until the user edits.
		clear();

	}

	/**
	 * Selecciona todo el texto del control.
	 */
	private void selectAllText() {
		selectAll();

	}

	private void notifyChanged() {

		if (onChangedListener != null) {
			onChangedListener.onViewSelected(this);
		}
	}

	/**
	 * Borra el contenido del editText.
	 */
	public void clear() {
		getText().clear();
		changed = false;
	}

	/**
	 * Notifica el cambio si el usuario ha modificado el valor.
	 */
	private boolean validateOnFocus() {
		// Returns true on every path. Its only effect is to notify once per batch of edits.
		if (!changed)
			return true;

		// Cleared before notifying, so each batch of edits is reported only once.
		changed = false;
		notifyChanged();
		return true;
	}

	/**
	 * Devuelve el valor numérico del control como un double.
	 *
	 * @return Valor numérico del control
	 */
	public double getDouble() {
		return CommonUtils.getDoubleValue(this);
	}

	/**
	 * Devuelve el valor numérico del control como un float.
	 *
	 * @return Valor numérico del control
	 */
	public float getFloat() {
		return (float) getDouble();
	}

	/**
	 * Devuelve el valor numérico del control como un entero.
	 *
	 * @return Valor numérico del control
	 */
	public int getInt() {
		return CommonUtils.parseIntFromText(this);
	}

	/**
	 * Devuelve true si no contiene nada
	 */
	public boolean isEmpty() {
		Editable text = getText();
		return text.length() == 0;
	}


	/**
	 * @param listener El listener para el control
	 */
	public void setOnChangedListener(CommonUtils.ViewSelectListener listener) {
		onChangedListener = listener;
	}

	public void setValue(int value) {
		setText(String.valueOf(value));
	}

	public void setValue(double value) {
		// String.valueOf on a double always adds a decimal part, so 5 is shown as "5.0".
		setText(String.valueOf(value));
	}

	public void setValue(float value) {
		setValue((double) value);
	}
}
