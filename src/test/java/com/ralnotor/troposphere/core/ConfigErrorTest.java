package com.ralnotor.troposphere.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.contentserver.ContentServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigErrorTest extends AppTestBase {
	@Test
	public void configThatFailsItsSignatureShowsTheConfigError() throws Exception {
		byte[] blob = Files.readAllBytes(Path.of("target/content-server/config/troposphere"));
		// Flipping one bit keeps the blob's length, so the Content-Length sent below still matches
		// the body while the bytes no longer verify.
		blob[40] ^= 1; // inside the signature
		// This replaces what the content server returns for the config path. The finally block
		// removes it so later tests get the unaltered file.
		ContentServer.addHandler("/config/troposphere", exchange -> {
			exchange.sendResponseHeaders(200, blob.length);
			exchange.getResponseBody().write(blob);
			exchange.close();
		});
		try {
			start(null);
			// The dialog appears only after the start has fetched and checked the config, hence
			// the long wait.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			assertEquals("Update Config and Restart", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			settle();
			assertTrue(activity.isFinishing());
		} finally {
			ContentServer.removeHandler("/config/troposphere");
		}
	}
}
