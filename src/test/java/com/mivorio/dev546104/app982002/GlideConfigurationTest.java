/*
 * Checks that Glide's ManifestParser, reading the app's manifest metadata under Robolectric, finds
 * exactly one GlideModule and that it is GlideConfiguration.
 */
package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void manifestParsingFindsGlideConfiguration() {
		final List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();

		assertEquals(1, modules.size());
		assertEquals(GlideConfiguration.class, modules.get(0).getClass());
	}
}
