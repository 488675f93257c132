package at.jku.fim.ims.util;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A language tag such as "de", "en-GB" or "x-none". Immutable; equality ignores case.
 */
public final class LanguageCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern TAG = Pattern.compile("[A-Za-z]{1,8}(-[A-Za-z0-9]{1,8})*");

	private final String code;

	/**
	 * @param code a language tag; surrounding white space is dropped
	 * @throws IllegalArgumentException if code is no valid language tag
	 */
	public LanguageCode(String code) {
		String trimmed = (code == null) ? null : code.trim();
		if (trimmed == null || !TAG.matcher(trimmed).matches())
			throw new IllegalArgumentException("Invalid language code: '" + code + "'");
		this.code = trimmed;
	}

	/** A tag of a primary and one further subtag, e.g. ("x", "none") for "x-none". */
	public LanguageCode(String major, String minor) {
		this(major + "-" + minor);
	}

	/** The primary subtag, lower-cased. */
	public String getMajor() {
		int dash = code.indexOf('-');
		return (dash < 0 ? code : code.substring(0, dash)).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * True if the other code has the same primary subtag and, where both have further subtags,
	 * the same ones (case ignored): "de" matches "de-AT", "de-AT" does not match "de-DE".
	 */
	public boolean languageMatches(LanguageCode other) {
		if (other == null || !getMajor().equals(other.getMajor()))
			return false;
		String mine = subtags(), theirs = other.subtags();
		return mine.length() == 0 || theirs.length() == 0 || mine.equalsIgnoreCase(theirs);
	}

	private String subtags() {
		int dash = code.indexOf('-');
		return dash < 0 ? "" : code.substring(dash + 1);
	}

	public boolean equals(Object o) {
		return (o instanceof LanguageCode) && ((LanguageCode) o).code.equalsIgnoreCase(code);
	}

	public int hashCode() {
		return code.toLowerCase(Locale.ENGLISH).hashCode();
	}

	/** The tag as it was given. */
	public String toString() {
		return code;
	}
}
