/*
 * A text field with autocomplete whose search button starts the system contact picker for a given
 * contact data kind. requestCode is a public field read on every click, so callers may set it any
 * time before the tap. pickContact needs an Activity behind the view's context and does nothing
 * when none is found.
 */
package inputs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;

import com.service.common.widgets.EditTextAutoComplete;

import util.ErrorReporter;

/**
 * Recipient field of the input dialogs (CommonUtils.showAutoCompleteDialog): its search button
 * picks a contact's phone number. The result comes back to the host activity with request code
 * 30005 + requestCode (SMS 30005, WhatsApp 30006), where CommonUtils.readContactDataValue reads
 * it.
 */
public class AutoCompleteInput extends EditTextAutoComplete {
	public int requestCode;

	public AutoCompleteInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickSearchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickContact(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 30005 + requestCode);
			}
		});
	}

	protected void pickContact(android.net.Uri kind, int code) {
		Activity activity = ErrorReporter.findActivity(context, false);
		if (activity != null) {
			try {
				// Picker start failures, such as no app handling the pick, are reported rather
				// than thrown.
				activity.startActivityForResult(new Intent(Intent.ACTION_PICK, kind), code);
			} catch (Exception e) {
				ErrorReporter.report(e, context);
			}
		}
	}
}
