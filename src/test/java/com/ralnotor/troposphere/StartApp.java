package com.ralnotor.troposphere;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app from its launcher in Robolectric, optionally on a URL
 * (-Durl=..., opened as a deep link's jump_url), and prints what the screen shows. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		launch(System.getProperty("url"));
		StringBuilder out = new StringBuilder("=== screen ===\n");
		if (activity.getSupportActionBar() != null) out.append("title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
		// Multiline mode makes ^ match at every line start, so each shown text is indented by two
		// spaces under its heading.
		out.append("texts:\n").append(shownTexts().replaceAll("(?m)^", "  "));
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		View menu = activity.findViewById(R.id.navigation_view);
		if (drawer != null && menu != null) {
			// The drawer opens without animation so that settle() is enough before reading its
			// texts; it is closed again so the screenshot shows the main screen.
			drawer.openDrawer(menu, false);
			settle();
			out.append("drawer:\n").append(shownTexts().replaceAll("(?m)^", "  "));
			drawer.closeDrawer(menu, false);
		}
		for (WebView w : webViews()) {
			var data = shadowOf(w).getLastLoadDataWithBaseURL();
			// A view loaded by URL has no loadDataWithBaseURL record, so html stays empty and the
			// last loaded URL is printed instead.
			String html = data != null ? data.data : "";
			out.append("html view: ").append(data != null ? data.baseUrl : shadowOf(w).getLastLoadedUrl()).append('\n')
					.append("  ").append(html.substring(0, Math.min(300, html.length())).replace('\n', ' ')).append('\n');
		}
		System.out.println(out);
		View root = activity.getWindow().getDecorView();
		// A view that has not been laid out has zero size, and a zero-sized bitmap cannot be
		// created, so the screenshot is skipped then.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory.
			try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("screenshot: target/screen.png");
		}
	}
}
