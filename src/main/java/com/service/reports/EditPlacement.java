/*
 * A counter view that inflates a layout with an editable number field, a read-only text copy of
 * it, a captioned plus button and an image minus button. The number lives in the EditText, and
 * getValue parses it from there. Plus adds one on a click and ten on a long press; minus subtracts
 * one on a click and clears on a long press; each of these gestures can end by calling the
 * registered OnButtonClickListener. setValue and clearValue write both the field and its text
 * copy, applying the allowZero and allowNegative rules, and read-only mode swaps which of the two
 * is visible.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.CommonUtils;

import util.StringUtils;

public class EditPlacement extends LinearLayout {
	
	/**
	 * When false, a value of 0 is shown as an empty field instead of the digit. No styled
	 * attribute sets it, so it stays false unless assigned directly.
	 */
	public boolean allowZero = false;
	public boolean allowNegative = false;
	private String caption;
	
	private final Context context;
	private final EditText valueEdit;
	private final TextView valueText;
	private final Button plusButton;
	private final ImageButton minusButton;
	
	
	// Objects
	private ImageView iconView = null;
	/**
	 * Remembered so setEnabled never re-enables the edit field of a read-only view.
	 */
	private boolean readOnly = false;
	
	// Delegates
	private OnButtonClickListener buttonListener = null;
	
	// --------------------------------------------------------------------------------------------
	// Constructors
	public EditPlacement(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.activity_edit_placement, this, true);
		this.context = context;
		
		valueEdit = findViewById(R.id.inputValue);
		valueText = findViewById(R.id.textValue);
		plusButton = findViewById(R.id.btnIncrValue);
		minusButton = findViewById(R.id.btnDecrValue);
		
		// Increment Button
		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through the overridden performClick, so a tap on plus behaves like a click
				// on the whole view: increment, then notify.
				performClick();
				
			}
		});
		
		// Decrement Buttons
		minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is told only when decrement changed something; at 0 with
				// allowNegative false, nothing changes and nothing is notified.
				if (decrement()) notifyButtonClick();
			}
		});
		
		// Increment Long Button 
		plusButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Adds ten in all: for example 4 becomes 5, then 14.
				int value = getValue();
				++value;
				value += 9;
				setValue(value);
				notifyButtonClick();
				return true;
			}
		});
		
		// Decrement Long Button
		minusButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				clearValue();
				notifyButtonClick();
				return true;
			}
		});
		valueText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The explaining dialog appears only while the plus caption equals the short
				// placement string; its title repeats that caption.
				final CharSequence tag = plusButton.getText();
				if (tag.equals(context.getString(R.string.field_placement_short))) {
					final String tagExpand = StringUtils.joinResources(context, R.string.field_placement, R.string.field_placement_long);
					new AlertDialog.Builder(context)
						.setIcon(CommonUtils.getInfoIcon(context))
						.setTitle(plusButton.getText())
						.setMessage(tagExpand)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				}
			}
		});
		
		// Get Style Attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditPlacement);
		this.caption = a.getString(R.styleable.EditPlacement_caption);
		// This local shadows the field, which is set only through setTextReadonly so the views are
		// swapped too.
		boolean readOnly = a.getBoolean(R.styleable.EditPlacement_readOnly, false);
		this.allowNegative = a.getBoolean(R.styleable.EditPlacement_allowNegative, false);
		a.recycle();
		
		// Sets Customized Properties
		if (readOnly) setTextReadonly(true);
		plusButton.setText(caption);
		
	}
	
	private void notifyButtonClick() {
		
		// Delegates button click notification
		if (buttonListener != null) buttonListener.onButtonClick(this);
	}
	
	// ------------------------------------------------------------------------------
	// Object Operations
	// ------------------------------------------------------------------------------
	
	public void clearValue() {
		valueEdit.getText().clear();
		valueText.setText(null);
	}
	
	public boolean decrement() {
		return decrementBy(1);
	}
	
	public boolean decrementBy(int value) {
		int amount = getValue();
		// Traces with allowZero false: 1 becomes 0, which clears the field and returns true; 0
		// with allowNegative false returns false and leaves the value alone.
		if (amount > 0 || allowNegative) {
			amount -= value;
			if (amount != 0 || allowZero) {
				setValue(amount);
			} else {
				clearValue();
			}
			return true;
		} else {
			return false;
		}
	}
	
	public void increment() {
		setValue(getValue() + 1);
	}
	
	public Button getButtonPlus() {
		return plusButton;
	}

	public int getValue() {
		// Read from the EditText even in read-only mode, where that field is hidden but still
		// holds the value.
		return CommonUtils.parseIntFromText(valueEdit);
	}
	
	public void changeBy(int addValue) {
		
		// A zero change is ignored. With allowNegative false, a result below zero clears the
		// field: for example 3 plus -5 gives -2, which clears it.
		if (addValue != 0) {
			int orgValue = getValue();
			int finValue = orgValue + addValue;
			if (finValue < 0 && !allowNegative) {
				clearValue();
			} else {
				setValue(finValue);
			}
		}
	}

	public boolean isValueEmpty() {
		return StringUtils.isEmptyText(valueEdit);
	}
	
	@Override
	public boolean performClick() {
		// Does not call the superclass, so the view's own click handling is replaced by increment
		// and notify.
		increment();
		notifyButtonClick();
		
		return true;
	}
	
	public void setCaption(String caption) {
		this.caption = caption;
		plusButton.setText(caption);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		plusButton.setEnabled(enabled);
		minusButton.setEnabled(enabled);
		valueText.setEnabled(enabled);
		// In read-only mode the edit field stays disabled whatever is passed; otherwise enabling
		// restores focusable-in-touch-mode and disabling removes focusability.
		if (!readOnly) {
			valueEdit.setEnabled(enabled);
			if (enabled) valueEdit.setFocusableInTouchMode(enabled);
			else valueEdit.setFocusable(enabled);
		}
	}
	
	public void setError(CharSequence error) {
		// Errors are shown on the plus button, not on the edit field.
		plusButton.setError(error);
	}
	
	public void setIconMinus(int drawable) {
		minusButton.setImageResource(drawable);
	}
	
	public void setIconPlus(int drawable) {
		plusButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
	}

	public void setIconView(int drawable) {
		// Looked up and made visible on the first call only; later calls just swap the image.
		if (iconView == null) {
			iconView = findViewById(R.id.iconView);
			iconView.setVisibility(VISIBLE);
		}
		iconView.setImageResource(drawable);
	}
	
	/**
	 * These setters replace the constructor's listeners on that button, so the built-in change and
	 * the OnButtonClickListener call no longer run for that gesture.
	 */
	public void setOnBtnMinusClickListener(OnClickListener listener) {
		minusButton.setOnClickListener(listener);
	}
	
	public void setOnBtnMinusLongClickListener(OnLongClickListener listener) {
		minusButton.setOnLongClickListener(listener);
	}

	public void setOnBtnPlusClickListener(OnClickListener listener) {
		plusButton.setOnClickListener(listener);
	}
	
	public void setOnBtnPlusLongClickListener(OnLongClickListener listener) {
		plusButton.setOnLongClickListener(listener);
	}
	
	public void setOnButtonClickListener(OnButtonClickListener listener) {
		buttonListener = listener;
	}
	
	public void setTextReadonly(boolean readOnly) {
		this.readOnly = readOnly;
		valueEdit.setEnabled(!readOnly);
		if (readOnly) {
			// Copied before the swap so the visible text shows the current value.
			valueText.setText(valueEdit.getText());
			valueEdit.setVisibility(View.GONE);
			valueText.setVisibility(View.VISIBLE);
		} else {
			valueEdit.setVisibility(View.VISIBLE);
			valueText.setVisibility(View.GONE);
		}
		valueEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("TAG", "onClick: ");
			}
		});
	}
	
	public void setValue(Integer value) {
		
		// Null, or zero without allowZero, clears the field. Without allowNegative the sign is
		// dropped: -7 is stored as 7.
		if (value == null) clearValue();
		else if (value == 0 && !allowZero) clearValue();
		else {
			if (!allowNegative) value = Math.abs(value);
			valueEdit.setText(String.valueOf(value));
			valueText.setText(valueEdit.getText());
		}
	}
	
	public void setCaption(int tag) {
		// The caption keeps the resolved string, while the button is given the resource id
		// directly.
		caption = context.getString(tag);
		plusButton.setText(tag);
	}
	
	
	// ------------------------------------------------------------------------------------------
	// Listeners
	// ------------------------------------------------------------------------------------------
	// Listener for Button Click 
	public interface OnButtonClickListener {
		/**
		 * Receives the EditPlacement itself, not the inner button that was pressed.
		 */
		void onButtonClick(View v);
	}

}
