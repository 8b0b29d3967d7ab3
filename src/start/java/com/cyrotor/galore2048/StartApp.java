/*
 * Finds the activity this package registers for MAIN with LAUNCHER and sets it up under
 * Robolectric with native graphics. It then prints the menu's state from the live views: the
 * spinner's items and selection, three buttons' visibility and the greeting. Last, it draws the
 * decor view into a bitmap and saves it as a PNG. Nothing is asserted, so the run fails only if a
 * lookup or the file write throws.
 */
package com.cyrotor.galore2048;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as the phone's launcher does, from the manifest's MAIN/LAUNCHER entry, prints
 * what the menu shows and writes a picture of it to target/menu.png. README: how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// setPackage limits the match to this app, so resolveActivity returns its own launcher
		// entry.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launch, 0);
		Activity menu = Robolectric.buildActivity(
				Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();
		// Idling the main looper runs work queued during setup, so the views are read after it has
		// settled.
		shadowOf(menu.getMainLooper()).idle();

		System.out.println("Started " + entry.activityInfo.name);
		Spinner themes = menu.findViewById(R.id.themeSpinner);
		System.out.print("Themes offered:");
		for (int i = 0; i < themes.getCount(); i++) {
			System.out.print((i == 0 ? " " : ", ") + themes.getItemAtPosition(i));
		}
		System.out.println("\nSelected: " + themes.getSelectedItem());
		show(menu, R.id.imagePlay, "Play button");
		show(menu, R.id.sign_in_button, "Sign-in button");
		show(menu, R.id.sign_out_button, "Sign-out button");
		TextView greeting = menu.findViewById(R.id.tvGreeting);
		// The text is printed only for VISIBLE; INVISIBLE and GONE both print hidden.
		System.out.println("Greeting: " + (greeting.getVisibility() == View.VISIBLE
				? greeting.getText() : "hidden"));

		View window = menu.getWindow().getDecorView();
		// The size comes from the layout pass done by setup; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The relative path resolves against the working directory, and FileOutputStream throws if
		// the target folder is missing.
		File png = new File("target/menu.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the menu: " + png.getAbsolutePath());
	}

	private static void show(Activity menu, int id, String name) {
		boolean visible = menu.findViewById(id).getVisibility() == View.VISIBLE;
		System.out.println(name + ": " + (visible ? "visible" : "hidden"));
	}
}
