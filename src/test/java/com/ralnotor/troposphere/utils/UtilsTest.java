package com.ralnotor.troposphere.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void configPathsWithIndexesAndTrailingDot() {
		Config.mock(new JSONObject("{\"controllers\": [{\"class_name\": \"Html\"}, {\"class_name\": \"HUD\", \"lang\": {\"ok\": \"OK\"}}]}"));
		assertEquals("HUD", Config.getString("controllers[1].class_name"));
		assertEquals("OK", Config.getJSONObject("controllers[1].").searchString("lang.ok"));
		assertNull(Config.opt("controllers[2].class_name"));
		assertEquals("x", Config.opt("missing.key", "x"));
		assertFalse(Config.isError());
	}

	@Test
	public void criteriaAndPersistSurviveANewEnvironment() {
		Environment env = Environment.getInstance();
		JSONObject criteria = new JSONObject("{\"persist.plan\": \"pro\", \"meta.level\": 2}");
		assertFalse(env.criteriaMet(criteria, new JSONObject("{\"meta\": {\"level\": 2}}")));
		env.persist("{\"plan\": \"pro\"}");
		Environment.env = null; // as on the next start
		assertTrue(Environment.getInstance().criteriaMet(criteria, new JSONObject("{\"meta\": {\"level\": 2}}")));
		assertFalse(Environment.env.criteriaMet(criteria, new JSONObject("{\"meta\": {\"level\": 3}}")));
	}

	@Test
	public void realUrlResolvesRelativeAndParentPaths() {
		assertEquals("http://h/a/b/c.html", Utils.realUrl("../b/c.html", "http://h/a/x/y.html"));
		assertEquals("http://h/a/x/z.html", Utils.realUrl("z.html", "http://h/a/x/y.html"));
		assertEquals("http://o/p", Utils.realUrl("http://o/p", "http://h/a/"));
	}
}
