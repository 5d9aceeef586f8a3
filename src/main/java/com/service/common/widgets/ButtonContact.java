/*
 * Links a form to an address-book contact. setup wires a tap to pick() and a long press to
 * setEmpty(), and pick() starts the contacts picker on the host activity. The host must pass
 * REQUEST_PICK_CONTACT results to onActivityResult, which reads the contact's data, stores its Uri
 * and thumbnail Uri, shows the thumbnail and calls the listener. saveState and restoreState carry
 * the two Uris across recreation.
 */
package com.service.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.service.reports.R;

import java.io.InputStream;

import util.ErrorReporter;

/**
 * Button showing the linked contact's thumbnail. A tap picks a contact from the address book,
 * a long press removes the link. The picked contact's names, phones, e-mail and address are
 * handed to the OnContactChangedListener.
 */
public class ButtonContact extends ImageButton {

	public static final int REQUEST_PICK_CONTACT = 7301;

	public interface OnContactChangedListener {
		void onContactChanged(ContactInfo before, ContactInfo after);
	}

	/**
	 * Contact data; a null field means the contact has no such value.
	 */
	public static class ContactInfo {
		public String firstName;
		public String lastName;
		public String phoneMobile;
		public String phoneHome;
		public String phoneWork;
		public String email;
		public String street;
		public String city;
	}

	private Activity activity;
	private OnContactChangedListener listener;
	/**
	 * Both Uris are kept as strings so they go into a Bundle as they are. Null means no contact is
	 * linked.
	 */
	private String contactUri;
	private String thumbnailUri;

	public ButtonContact(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Activity activity, OnContactChangedListener listener) {
		this.activity = activity;
		this.listener = listener;
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pick();
			}
		});
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setEmpty();
				return true;
			}
		});
	}

	public void pick() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		try {
			activity.startActivityForResult(intent, REQUEST_PICK_CONTACT);
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
		}
	}

	public void setEmpty() {
		setContact(null, null);
	}

	public void setContact(String contactUri, String thumbnailUri) {
		this.contactUri = contactUri;
		this.thumbnailUri = thumbnailUri;
		// The thumbnail is decoded on the calling thread. If it is missing or unreadable, the
		// placeholder shows while the Uri strings stay set.
		Bitmap bitmap = thumbnailUri == null ? null : loadThumbnail(getContext(), Uri.parse(thumbnailUri));
		if (bitmap == null) {
			setImageResource(R.drawable.contact_placeholder);
		} else {
			setImageBitmap(bitmap);
		}
	}

	public String getContactUri() {
		return contactUri;
	}

	public String getThumbnailUri() {
		return thumbnailUri;
	}

	public boolean isChanged(Bundle args) {
		// Compares against the contact stored under IdContact in args. Two nulls count as
		// unchanged.
		return !TextUtils.equals(contactUri, args.getString("IdContact"));
	}

	public void saveState(Bundle outState) {
		// The prefixed keys keep these entries apart from a plain IdContact key like the one
		// isChanged reads.
		outState.putString("ButtonContact.IdContact", contactUri);
		outState.putString("ButtonContact.thumbnailUri", thumbnailUri);
	}

	public void restoreState(Bundle state) {
		setContact(state.getString("ButtonContact.IdContact"), state.getString("ButtonContact.thumbnailUri"));
	}

	/**
	 * Result of pick(): links the contact and reports its data; anything but RESULT_OK with a
	 * contact leaves the button as it was.
	 */
	public void onActivityResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			Uri uri = data.getData();
			// readContact runs before setContact, so if it throws, the button keeps its old
			// contact and the error is shown.
			Uri photo = getPhotoUri(getContext(), uri);
			ContactInfo before = readContact(getContext(), uri);
			setContact(uri.toString(), photo == null ? null : photo.toString());
			if (listener != null) {
				// before carries the picked contact's values and after starts empty. copyNames
				// fills after with the typed text wherever the contact has none.
				listener.onContactChanged(before, new ContactInfo());
			}
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
		}
	}

	/**
	 * A value of the contact replaces the field's text; where the contact has none, the typed text
	 * goes into after.
	 */
	public static void copyNames(ContactInfo before, ContactInfo after, EditText firstName, EditText lastName) {
		// Example: the contact has given name Ann and no family name, and the fields hold Bob and
		// Lee. firstName becomes Ann, lastName keeps Lee, after.lastName becomes Lee and
		// after.firstName stays null.
		if (before.firstName != null)
			firstName.setText(before.firstName);
		else if (firstName.getText().length() != 0)
			after.firstName = firstName.getText().toString();
		if (before.lastName != null)
			lastName.setText(before.lastName);
		else if (lastName.getText().length() != 0)
			after.lastName = lastName.getText().toString();
	}

	private static ContactInfo readContact(Context context, Uri contactUri) {
		ContactInfo info = new ContactInfo();
		String contactId = null;
		// The picked Uri is first resolved to the contact's _ID, because the Data table is
		// filtered by CONTACT_ID. If no row comes back, info is returned with every field null.
		Cursor c = context.getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				contactId = c.getString(0);
			c.close();
		}
		if (contactId == null)
			return info;
		c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.CONTACT_ID + "=?", new String[]{contactId}, null);
		if (c == null)
			return info;
		try {
			int mime = c.getColumnIndex(ContactsContract.Data.MIMETYPE);
			// Each Data row is one item of one kind. Name and phone rows overwrite earlier rows of
			// their kind, while e-mail and address keep the first one found. Phones of any other
			// type are skipped.
			while (c.moveToNext()) {
				String type = c.getString(mime);
				if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
					info.firstName = value(c, CommonDataKinds.StructuredName.GIVEN_NAME);
					info.lastName = value(c, CommonDataKinds.StructuredName.FAMILY_NAME);
				} else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type)) {
					String number = value(c, CommonDataKinds.Phone.NUMBER);
					switch (c.getInt(c.getColumnIndex(CommonDataKinds.Phone.TYPE))) {
						case CommonDataKinds.Phone.TYPE_MOBILE:
							info.phoneMobile = number;
							break;
						case CommonDataKinds.Phone.TYPE_HOME:
							info.phoneHome = number;
							break;
						case CommonDataKinds.Phone.TYPE_WORK:
							info.phoneWork = number;
							break;
					}
				} else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type)) {
					if (info.email == null)
						info.email = value(c, CommonDataKinds.Email.ADDRESS);
				} else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(type)) {
					// street and city come from the same postal row, chosen by street alone. A
					// first row with no street lets a later row replace both.
					if (info.street == null) {
						info.street = value(c, CommonDataKinds.StructuredPostal.STREET);
						info.city = value(c, CommonDataKinds.StructuredPostal.CITY);
					}
				}
			}
		} finally {
			c.close();
		}
		return info;
	}

	private static String value(Cursor c, String column) {
		// Empty text counts as absent, so copyNames never puts an empty value into a field.
		String s = c.getString(c.getColumnIndex(column));
		return TextUtils.isEmpty(s) ? null : s;
	}

	/**
	 * The contact's thumbnail uri, or null when it has none or cannot be read.
	 */
	public static Uri getPhotoUri(Context context, Uri contactUri) {
		if (contactUri == null)
			return null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null);
			if (c != null && c.moveToFirst() && !c.isNull(0))
				return Uri.parse(c.getString(0));
		} catch (Exception e) {
			// Failures go to ErrorReporter.report and give null, so the pick still links the
			// contact without a picture.
			ErrorReporter.report(e, context);
		} finally {
			if (c != null)
				c.close();
		}
		return null;
	}

	public static Bitmap loadThumbnail(Context context, Uri thumbUri) {
		if (thumbUri == null)
			return null;
		// try-with-resources closes the stream. A null stream or an image that cannot be decoded
		// gives null, and the caller then shows the placeholder.
		try (InputStream in = context.getContentResolver().openInputStream(thumbUri)) {
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap loadThumbnail(Context context, String thumbUri) {
		return thumbUri == null ? null : loadThumbnail(context, Uri.parse(thumbUri));
	}
}
