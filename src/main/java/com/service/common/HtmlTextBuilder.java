/*
 * Collects an HTML fragment in one StringBuilder through chained appends, then turns it into
 * styled text with Html.fromHtml, or into plain text by dropping the markup. Nothing is escaped
 * here, so callers encode any user text themselves.
 */
package com.service.common;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

/**
 * Builds a small HTML text (lines, bold parts) shown in a dialog or copied as plain text.
 */
public class HtmlTextBuilder {
	private final StringBuilder html = new StringBuilder();

	public HtmlTextBuilder(Context context) {
	}

	public HtmlTextBuilder newLine() {
		html.append("<br></br>");
		return this;
	}

	public HtmlTextBuilder appendBold(String text) {
		html.append("<b>").append(text).append("</b>");
		return this;
	}

	/** Text already in HTML form. */
	public HtmlTextBuilder append(String text) {
		html.append(text);
		return this;
	}

	public boolean isEmpty() {
		return html.length() == 0;
	}

	/**
	 * Parsing runs again on every call, so each call reflects everything appended so far.
	 */
	public Spanned toHtml() {
		return Html.fromHtml(html.toString());
	}

	public String toPlainText() {
		return toHtml().toString();
	}

	@Override
	public String toString() {
		return html.toString();
	}
}
