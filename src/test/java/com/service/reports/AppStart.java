/*
 * Launches MainActivity under Robolectric with native graphics and lets the main looper run its
 * queued work. It then measures and lays out the decor view at a fixed 1080 by 1920, so the
 * picture does not depend on the emulated display. The window is drawn into an ARGB bitmap and
 * saved as a lossless PNG, and the visible texts are printed in view-tree order.
 */
package com.service.reports;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app's launcher activity on Robolectric (the app's host), draws its window
 * to target/screens/main.png and prints the texts on screen. Run with
 * {@code mvn -q test -Dtest=AppStart}; surefire's default includes do not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		int width = 1080, height = 1920;
		// Exact specs force the window to this size; without measure and layout the decor view may
		// have no size and draw nothing.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen drawn to " + new File(dir, "main.png").getAbsolutePath());
		printTexts(root);
	}

	/**
	 * Walks the tree depth-first. A view that is INVISIBLE or GONE is skipped with its whole
	 * subtree, and an empty text is not printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				System.out.println(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
