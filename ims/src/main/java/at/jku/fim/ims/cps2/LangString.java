package at.jku.fim.ims.cps2;

import java.io.Serializable;

import at.jku.fim.ims.util.LanguageCode;

/**
 * A text in one language, such as a title or a keyword.
 */
public class LangString implements Serializable {

	private static final long serialVersionUID = 1L;

	private String string;
	private LanguageCode language;

	public LangString(String string, LanguageCode language) {
		setString(string);
		this.language = language;
	}

	/** @return the text, never null */
	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = (string == null) ? "" : string;
	}

	public LanguageCode getLanguage() {
		return language;
	}

	public boolean equals(Object o) {
		if (!(o instanceof LangString))
			return false;
		LangString other = (LangString) o;
		return string.equals(other.string)
				&& (language == null ? other.language == null : language.equals(other.language));
	}

	public int hashCode() {
		return string.hashCode() * 31 + (language == null ? 0 : language.hashCode());
	}

	/** @return exactly the text */
	public String toString() {
		return string;
	}
}
