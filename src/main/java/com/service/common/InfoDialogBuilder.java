/*
 * Builds a visit's information as HTML in an HtmlTextBuilder. Each setter adds one line, labels
 * start sections, and notes follow after a blank line. Free text is HTML-encoded and its newlines
 * become br tags. Dates and hours follow the device's language settings. The finished text is
 * shared as plain text taken from that HTML.
 */
package com.service.common;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.service.common.preferences.LanguagePreference;

import files.FileUtils;

import util.ErrorReporter;
import util.StringUtils;

/**
 * Builds the information text of a visit (sections of a bold label with its value, date and
 * hour, then the notes) and shares it as text.
 */
public class InfoDialogBuilder {
	private final Context context;
	private final HtmlTextBuilder text;

	public InfoDialogBuilder(Context context) {
		this.context = context;
		text = new HtmlTextBuilder(context);
	}

	/** Starts a section with its bold label; the section shows even if no value follows. */
	public void setLabel(int labelRes) {
		// The break is skipped only for the first piece, so the text never starts with an empty
		// line.
		if (!text.isEmpty())
			text.newLine();
		text.appendBold(context.getString(labelRes));
	}

	public void setValue(String value) {
		// Encoding must come before the newline replacement, or the inserted br tags would be
		// escaped and show up as literal text.
		if (!StringUtils.isEmpty(value))
			text.newLine().append(TextUtils.htmlEncode(value).replace("\n", "<br></br>"));
	}

	/** The date stored in the bundle without a key suffix. */
	public void setBundle(Bundle bundle) {
		setDate(new DateUtils.DateValue(bundle, ""));
	}

	public void setDate(DateUtils.DateValue date) {
		if (!date.isEmpty())
			text.newLine().append(date.getDayName(context).concat("  ").concat(date.getDateText(context)));
	}

	public void setHour(String hour) {
		if (!StringUtils.isEmpty(hour))
			text.newLine().append(DateUtils.formatHour(hour, LanguagePreference.UseFormat12H(context)));
	}

	public void setNotes(String notes) {
		if (!StringUtils.isEmpty(notes)) {
			// Two breaks leave a blank line between the sections above and the notes; when the
			// notes come first, no break is added.
			if (!text.isEmpty())
				text.newLine().newLine();
			text.append(TextUtils.htmlEncode(notes).replace("\n", "<br></br>"));
		}
	}

	/** Adds a line of text that is already in markup form (line breaks as br). */
	public void appendText(String line) {
		appendHtml(line);
	}

	public void appendHtml(String html) {
		if (!text.isEmpty())
			text.newLine();
		text.append(html);
	}

	/** Sends the text as plain text (ACTION_SEND) with the title as subject, for any mode. */
	public void share(FileUtils.ShareMode shareMode, String title) {
		// toPlainText parses the HTML, so br tags become line breaks and the bold markup is
		// dropped.
		ErrorReporter.shareText(context, title, text.toPlainText());
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
