/*
 * Checks that ReadProperties returns a setting stored through SolbeDex and an empty string for a
 * key never stored. It also checks that parseInteger returns the parsed number, but keeps the
 * fallback for text with trailing letters and for null.
 */
package com.solbedex.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.solbedex.SolbeDex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadPropertiesTest {

	@Test
	public void readsStoredSettingOrEmpty() {
		Context context = RuntimeEnvironment.getApplication();
		// The Robolectric application context is both where SolbeDex stores the setting and where
		// ReadProperties reads it back.
		SolbeDex.init(context);
		SolbeDex.setTags("shoes");
		assertEquals("shoes", ReadProperties.readProperties(context, SolbeDex.SETTING_TAGS));
		assertEquals("", ReadProperties.readProperties(context, "missing"));
	}

	@Test
	public void parseIntegerFallsBackOnText() {
		assertEquals(45, ReadProperties.parseInteger("45", 30));
		assertEquals(30, ReadProperties.parseInteger("45s", 30));
		assertEquals(30, ReadProperties.parseInteger(null, 30));
	}
}
