package com.ralnotor.troposphere.utils;

import static org.junit.Assert.assertEquals;

import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric supplies the Android runtime these utilities expect.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
	public static class Receiver {
		final List<String> got = new ArrayList<>();

		@NotificationMethod(messages = {"page.shown", "page.hidden"})
		public void onPage(NotificationCenter.AppMessage message) {
			// Records name and url together so the assertion shows which notifications arrived and
			// with what parameter.
			got.add(message.name + ":" + message.extra.optString("url"));
		}
	}

	@Test
	public void postedNotificationReachesBoundMethodsWithItsParameters() {
		Receiver receiver = new Receiver();
		NotificationCenter.bind(receiver);
		NotificationCenter.postNotification("page.shown", "url", "http://a/1");
		// "other" is not among the messages bound to onPage, so it must not be recorded.
		NotificationCenter.postNotification("other", "url", "http://a/2");
		NotificationCenter.unbind(receiver);
		// page.hidden is bound, but after unbind it must not reach the receiver.
		NotificationCenter.postNotification("page.hidden", "url", "http://a/3");
		assertEquals(List.of("page.shown:http://a/1"), receiver.got);
	}
}
