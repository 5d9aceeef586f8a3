package com.service.placepicker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.service.common.widgets.ButtonContact;
import com.service.reports.R;

/**
 * Address field: street and city, plus the bounds of a picked place (north-east and south-west
 * corners, the dbl_* columns). A place picker result carries the same keys as the columns.
 */
public class EditTextPlace extends LinearLayout {

	private static final String[] BOUNDS = {"dbl_NE_Latitude", "dbl_NE_Longitude", "dbl_SW_Latitude", "dbl_SW_Longitude"};

	private final EditText streetField;
	private final EditText cityField;
	private final Double[] bounds = new Double[4];

	public EditTextPlace(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		streetField = createField(context, R.string.label_street);
		cityField = createField(context, R.string.label_city);
	}

	private EditText createField(Context context, int hint) {
		EditText field = new EditText(context);
		field.setHint(hint);
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		field.setSaveEnabled(false);
		addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return field;
	}

	public String getStreet() {
		return streetField.getText().toString();
	}

	public String getCity() {
		return cityField.getText().toString();
	}

	/**
	 * Fills street, city and bounds from a record bundle (or a picker result) with the column keys.
	 */
	public void setText(Bundle values) {
		streetField.setText(values.getString("Street"));
		cityField.setText(values.getString("City"));
		for (int i = 0; i < BOUNDS.length; i++) {
			Object value = values.get(BOUNDS[i]);
			bounds[i] = value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : null;
		}
	}

	public boolean isChanged(Bundle args) {
		return !TextUtils.equals(getStreet(), nullToEmpty(args.getString("Street")))
				|| !TextUtils.equals(getCity(), nullToEmpty(args.getString("City")));
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Same rule as the other contact fields: the contact's address replaces the text, else the
	 * typed text goes into after.
	 */
	public void applyContact(ButtonContact.ContactInfo before, ButtonContact.ContactInfo after) {
		if (before.street != null) {
			streetField.setText(before.street);
			cityField.setText(before.city);
			bounds[0] = bounds[1] = bounds[2] = bounds[3] = null;
		} else if (streetField.getText().length() != 0) {
			after.street = getStreet();
			after.city = getCity();
		}
	}

	public void onActivityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
			setText(data.getExtras());
		}
	}

	public void putValues(ContentValues values) {
		values.put("Street", emptyToNull(getStreet()));
		values.put("City", emptyToNull(getCity()));
		for (int i = 0; i < BOUNDS.length; i++) {
			values.put(BOUNDS[i], bounds[i]);
		}
	}

	private static String emptyToNull(String s) {
		s = s.trim();
		return s.length() == 0 ? null : s;
	}

	public void saveState(Bundle outState) {
		outState.putString("Street", getStreet());
		outState.putString("City", getCity());
		for (int i = 0; i < BOUNDS.length; i++) {
			if (bounds[i] != null)
				outState.putDouble(BOUNDS[i], bounds[i]);
		}
	}

	public void restoreState(Bundle state) {
		setText(state);
	}
}
