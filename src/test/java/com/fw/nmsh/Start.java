/*
 * Finds the launcher activity in AndroidManifest.xml through XPath, as the activity whose intent
 * filter has the MAIN action and LAUNCHER category. It then turns that name into a full class name
 * and builds the activity with Robolectric. Finally it measures, lays out and draws the window's
 * decor view into an ARGB bitmap, which is saved as PNG.
 */
package com.fw.nmsh;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import java.io.File;
import java.io.FileOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Document;

/**
 * The app's start with Robolectric as host: the manifest's launcher activity, laid out at a
 * phone's size and drawn to target/start.png. Run by the README's start command only
 * (mvn -B test -Dtest=Start); the pom leaves it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml"));
		// Attributes are matched by their qualified name because the parser is not namespace-aware
		// by default, so android:name is a plain name with a colon; evaluate returns the first
		// match as a string.
		String name = XPathFactory.newInstance().newXPath().evaluate("//activity[intent-filter["
				+ "action/@*[name()='android:name']='android.intent.action.MAIN' and "
				+ "category/@*[name()='android:name']='android.intent.category.LAUNCHER']]"
				+ "/@*[name()='android:name']", manifest);
		// Manifest names may be relative: ".Main" gets the package prepended, a bare "Main" gets
		// the package and a dot, and a name with an inner dot is taken as full.
		if (name.startsWith("."))
			name = manifest.getDocumentElement().getAttribute("package") + name;
		else if (!name.contains("."))
			name = manifest.getDocumentElement().getAttribute("package") + "." + name;
		// setup runs create, start and resume, so the screen is drawn in its resumed state.
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();

		// 360 x 640 dp at xhdpi
		int width = 720, height = 1280;
		View decor = activity.getWindow().getDecorView();
		decor.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// compress returns false when the PNG cannot be written, which fails the test.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println(name + " drawn to " + png.getAbsolutePath());
	}
}
