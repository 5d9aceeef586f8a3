/*
 * Collects report text in a StringBuilder. Every add-style call writes a whole line ending in a
 * newline, while addEnd appends its text with none. addLabeled leaves the label and value layout
 * to StringUtils.formatLine.
 */
package com.service.common;

import android.content.Context;

import util.StringUtils;

/**
 * Builds the plain text of a report: lines, "label: value" lines, titles and a closing message.
 */
public class TextBuilder {
	private final Context context;
	private final StringBuilder text = new StringBuilder();

	public TextBuilder(Context context) {
		this.context = context;
	}

	/** Ends the current line. */
	public TextBuilder newLine() {
		text.append('\n');
		return this;
	}

	/** A line of its own. */
	public TextBuilder add(String line) {
		text.append(line).append('\n');
		return this;
	}

	public TextBuilder addLine(String line) {
		return add(line);
	}

	/** A "label: value" line. */
	public TextBuilder addLabeled(String label, String value) {
		return add(StringUtils.formatLine(context, label, value));
	}

	/** A title line in capitals. */
	public TextBuilder addTitle(String title) {
		// toUpperCase without a locale uses the device's default, so the capitals follow the
		// device language.
		return add(title.toUpperCase());
	}

	/** The closing text, when there is one. */
	public TextBuilder addEnd(String end) {
		// An empty closing text, as StringUtils.isEmpty judges it, adds nothing.
		if (!StringUtils.isEmpty(end)) {
			text.append(end);
		}
		return this;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
