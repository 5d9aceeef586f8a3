/*
 * Builds each widget in a bare AppCompatActivity under a US English locale, so dates read month
 * first. Input reaches the widgets as a user's would: text is set into the inner EditText and
 * committed with the Done action, or a search key is pressed as a down and up pair. Each test
 * reads the parsed value and calls validate, whose second argument makes an empty field an error.
 * It then checks the error text left on the inner field.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.DateUtils;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import com.service.common.widgets.EditTextNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import res.ViewIds;

/**
 * The input widgets parse and validate what the user types, through their own views (text typed
 * into the inner field, committed with the editor action as the keyboard does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class CommonWidgetsTest {
	private AppCompatActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}

	private static void type(EditText field, String text) {
		field.setText(text);
		// setText alone only fills the field; the Done action that follows is what the tests treat
		// as the commit.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** One press of the keyboard's search key: its down and up events. */
	private static void pressSearch(View field) {
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
	}

	private EditTextHour hourField(String clock) {
		// The clock setting is written before the widget is built, so each test gets a widget
		// created under the chosen format.
		Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, clock);
		return new EditTextHour(activity, null);
	}

	@Test
	public void hour24ParsesTypedTextAndRejectsBadText() {
		EditTextHour hour = hourField("24");
		EditText field = hour.findViewById(ViewIds.txt_hour);
		assertEquals(View.GONE, hour.findViewById(ViewIds.rg_am_pm).getVisibility());

		// Digits without a colon are read as hour and minutes: 930 becomes 09:30.
		type(field, "930");
		assertEquals("09:30", hour.getHour());
		assertTrue(hour.validate(false, true));

		// Hour 25 is out of range, so the error is invalid_value and not field_required.
		type(field, "25:00");
		assertFalse(hour.validate(false));
		assertEquals(activity.getString(R.string.invalid_value), field.getError().toString());

		field.setText("");
		assertFalse(hour.validate(false, true));
		assertEquals(activity.getString(R.string.field_required), field.getError().toString());
	}

	@Test
	public void hour12UsesTheAmPmChoice() {
		EditTextHour hour = hourField("12");
		EditText field = hour.findViewById(ViewIds.txt_hour);
		RadioGroup amPm = hour.findViewById(ViewIds.rg_am_pm);
		assertEquals(View.VISIBLE, amPm.getVisibility());

		// In 12-hour form, 12:30 with AM is 00:30 and with PM stays 12:30.
		type(field, "12:30");
		amPm.check(ViewIds.rb_am);
		assertEquals("00:30", hour.getHour());
		amPm.check(ViewIds.rb_pm);
		assertEquals("12:30", hour.getHour());

		// Nothing is re-checked here, so the PM still checked from above turns 3:15 into 15:15.
		type(field, "3:15");
		assertEquals("15:15", hour.getHour());
		amPm.check(ViewIds.rb_am);
		assertEquals("03:15", hour.getHour());

		// A typed 24-hour value is shown in 12-hour form with PM checked.
		type(field, "21:05");
		assertEquals("09:05", field.getText().toString());
		assertEquals(ViewIds.rb_pm, amPm.getCheckedRadioButtonId());
		assertEquals("21:05", hour.getHour());
	}

	@Test
	public void dateParsesTypedTextInTheLanguageOrder() {
		EditTextDate date = new EditTextDate(activity, null);
		EditText field = date.findViewById(ViewIds.txt_date);
		final int[] changes = {0};
		date.setOnChangedListener(new com.service.common.CommonUtils.ViewSelectListener() {
			@Override
			public void onViewSelected(View selectedView) {
				changes[0]++;
			}
		});

		type(field, "12/25/2024");
		DateUtils.DateValue value = date.getValidDate();
		assertEquals(2024, value.year);
		// Month 12 as typed is stored 0-based as 11.
		assertEquals(11, value.month);
		assertEquals(25, value.day);
		assertEquals("12/25/2024", field.getText().toString());
		// One commit gives exactly one change notification.
		assertEquals(1, changes[0]);
		assertTrue(date.validate(false, true));

		// The text is set without Done; month 13 and day 45 are only rejected when validate runs.
		field.setText("13/45/2024");
		assertFalse(date.validate(false));
		assertEquals(activity.getString(R.string.invalid_value), field.getError().toString());
		// Reading the date drops the bad text: the field is empty now, and required.
		assertTrue(date.getValidDate().isEmpty());
		assertEquals("", field.getText().toString());
		assertFalse(date.validate(false, true));
		assertEquals(activity.getString(R.string.field_required), field.getError().toString());
		// When the date is not required, an empty date passes.
		assertTrue(date.validate(false, false));

		// the search key opens one date picker
		pressSearch(field);
		// One press, down and up, shows exactly one dialog and not one per key event.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void numberNotifiesOncePerCommittedEdit() {
		EditTextNumber number = new EditTextNumber(activity, null);
		final int[] changes = {0};
		number.setOnChangedListener(new com.service.common.CommonUtils.ViewSelectListener() {
			@Override
			public void onViewSelected(View selectedView) {
				changes[0]++;
			}
		});
		type(number, "12");
		// A second Done with no new text raises no second notification, so the count stays at 1.
		number.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(1, changes[0]);
		assertEquals(12, number.getInt());
		// A comma is read as the decimal mark even under the US locale.
		number.setText("1,5");
		assertEquals(1.5, number.getDouble(), 0.0001);
	}

	@Test
	public void autoCompleteSearchesWhenEmptyAndRequiresARow() {
		EditTextAutoComplete input = new EditTextAutoComplete(activity, null);
		final int[] searches = {0};
		input.setOnClickSearchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searches[0]++;
			}
		});
		// The field is empty, so the search button and the search key each call the listener once,
		// for a total of 2.
		assertTrue(input.isTextEmpty());
		input.findViewById(ViewIds.btn_search).performClick();
		assertEquals(1, searches[0]);
		pressSearch(input.getTextView());
		assertEquals(2, searches[0]);

		input.setText("Maria");
		assertFalse(input.isTextEmpty());
		// Text set from code leaves textChanged false.
		assertFalse(input.textChanged);

		// The second argument is the row id: 0 fails with field_required, while 7 passes and
		// clears the error without any change to the text.
		assertFalse(input.validateRowId(false, 0));
		assertEquals(activity.getString(R.string.field_required), input.getTextView().getError().toString());
		assertTrue(input.validateRowId(false, 7));
		assertNull(input.getTextView().getError());
		assertNotNull(input.getText());
	}
}
