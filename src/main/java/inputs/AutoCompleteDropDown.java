/*
 * Extends the phone-number recipient field so that its search button can pick an e-mail address
 * instead. The choice is made at click time from the inherited requestCode field, so setting
 * requestCode after construction changes what the next click picks.
 */
package inputs;

import android.content.Context;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;

/**
 * Recipient field of the dialogs made by CommonUtils.createAutoCompleteDialogWithLayout. With
 * request code 0 it is the e-mail recipient: the search button picks a contact's e-mail address
 * (result 30003). Any other request code picks a phone number, as AutoCompleteInput does
 * (30005 + requestCode, so WhatsApp's 1 gives 30006).
 */
public class AutoCompleteDropDown extends AutoCompleteInput {

	public AutoCompleteDropDown(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Replaces the search listener that the superclass constructor installed.
		setOnClickSearchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (requestCode == 0) {
					pickContact(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 30003);
				} else {
					pickContact(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 30005 + requestCode);
				}
			}
		});
	}
}
