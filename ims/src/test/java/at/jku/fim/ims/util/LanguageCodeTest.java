/*
 * Unit tests for LanguageCode, covering trimming, case-insensitive equality and hashing, building
 * a tag from two parts, subtag matching, and rejection of malformed or null tags.
 */
package at.jku.fim.ims.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LanguageCodeTest {

	@Test
	public void parsesAndComparesTags() {
		// Surrounding blanks are trimmed but case is kept in toString, while getMajor is
		// lower-cased, so " DE " gives "DE" and "de".
		LanguageCode de = new LanguageCode(" DE ");
		assertEquals("DE", de.toString());
		assertEquals("de", de.getMajor());
		assertEquals(new LanguageCode("de"), de);
		assertEquals(new LanguageCode("de").hashCode(), de.hashCode());
		assertEquals(new LanguageCode("x-none"), new LanguageCode("x", "none"));
		assertEquals("x-none", new LanguageCode("x", "none").toString());
	}

	@Test
	public void matchesByPrimaryAndCommonSubtags() {
		assertTrue(new LanguageCode("de").languageMatches(new LanguageCode("DE-at")));
		assertTrue(new LanguageCode("de-AT").languageMatches(new LanguageCode("de")));
		assertTrue(new LanguageCode("de-AT").languageMatches(new LanguageCode("de-at")));
		// A shared primary tag is not enough: "at" and "de" conflict.
		assertFalse(new LanguageCode("de-AT").languageMatches(new LanguageCode("de-DE")));
		assertFalse(new LanguageCode("en").languageMatches(new LanguageCode("de")));
		assertFalse(new LanguageCode("en").languageMatches(null));
	}

	@Test
	public void rejectsInvalidTags() {
		for (String bad : new String[] { "de_AT", null }) {
			try {
				new LanguageCode(bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
				// For null, String.valueOf yields "null", so the message must name it.
				assertTrue(e.getMessage().contains(String.valueOf(bad)));
			}
		}
	}
}
