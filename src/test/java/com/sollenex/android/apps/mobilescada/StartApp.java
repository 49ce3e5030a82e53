/*
 * Starts ScadaStubServer through its main method. It then follows the launch intent from activity
 * to activity, building each one and taking the next start it recorded, until one starts nothing.
 * The final screen is reported in two ways. One is a list of its visible, non-empty texts in
 * depth-first order. The other is a PNG of its window drawn onto a white bitmap, which native
 * graphics mode lets Robolectric render as real pixels.
 */
package com.sollenex.android.apps.mobilescada;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import scadastub.ScadaStubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host: launches the launcher activity, follows each activity it starts as
 * the phone would, prints the screen it ends on and saves it to target/screen.png. It starts the
 * stand-in SCADA server too (port -Dscada.port, default 8443) and prints how to point the app at it.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ScadaStubServer.main(new String[] { System.getProperty("scada.port", "8443") });
		Activity activity = followStarts(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		StringBuilder screen = new StringBuilder("Screen: " + activity.getClass().getSimpleName()
				+ "\nTitle: " + activity.getTitle() + "\n");
		View root = activity.getWindow().getDecorView();
		collectTexts(root, screen);
		System.out.println(screen);
		// Each side is at least 1, because createBitmap rejects a zero width or height, which a
		// window that was never laid out would have.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The white fill gives any transparent parts of the window a background in the saved
		// image.
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		// The path is relative to the working directory, and the target directory must already
		// exist or opening the file fails.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file.getAbsolutePath());
	}

	/** Starts the intent's activity, then each one it starts in turn; returns the last. */
	public static Activity followStarts(Intent intent) {
		Activity activity = null;
		// The walk ends with the first activity that records no further start, and that activity
		// is returned.
		while (intent != null) {
			activity = Robolectric.buildActivity(resolve(intent), intent).setup().get();
			// Idling runs the tasks the activity posted during setup, so any start made from them
			// is recorded before it is looked for.
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return activity;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> resolve(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// The checked exception is rethrown unchecked so that followStarts needs no throws
			// clause.
			throw new IllegalStateException(e);
		}
	}

	private static void collectTexts(View view, StringBuilder out) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, so blank labels and fields add no lines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
