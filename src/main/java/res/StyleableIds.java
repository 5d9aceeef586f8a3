/*
 * Re-exports a declare-styleable array together with the index of each of its attributes.
 */
package res;

import com.service.reports.R;

/** The attributes the input widgets read from their XML (declare-styleable EditTextAttrs). */
public final class StyleableIds {
	public static final int[] EditTextAttrs = R.styleable.EditTextAttrs;
	/**
	 * These are indexes into the array above, for reading a TypedArray obtained with
	 * EditTextAttrs.
	 */
	public static final int EditTextAttrs_inputType = R.styleable.EditTextAttrs_android_inputType;
	public static final int EditTextAttrs_hint = R.styleable.EditTextAttrs_android_hint;
	public static final int EditTextAttrs_enabled = R.styleable.EditTextAttrs_android_enabled;
}
