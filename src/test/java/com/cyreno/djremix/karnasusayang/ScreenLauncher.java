/*
 * A manual tool written as a test. It picks an activity class by the system property "screen" and
 * runs it through Robolectric's setup as a launch would. It prints the toolbar title and each row,
 * then draws the decor view into a PNG under target/. NATIVE graphics mode makes the drawing
 * produce real pixels.
 */
package com.cyreno.djremix.karnasusayang;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts a screen the way Android starts it and shows what it shows: the toolbar title, the
 * playlist rows, and a picture of the screen in target/. Run it with
 * mvn test -Dtest=ScreenLauncher -Dscreen=Audio462597
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
	@Test
	public void launch() throws Exception {
		// The default screen is used when -Dscreen is not given.
		String screen = System.getProperty("screen", "Audio462597");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
				"com.cyreno.djremix.karnasusayang." + screen);
		// The ServiceHost is made before setup so that the services the activity starts run in it.
		// settle afterwards lets the rows load before they are printed.
		ServiceHost host = new ServiceHost();
		Activity activity = Robolectric.buildActivity(type).setup().get();
		host.settle();
		System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
		// A recycler without an adapter prints no rows instead of failing.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			AudioItem item = adapter.getItem(i);
			System.out.println("Row " + i + ": " + item.title + " - " + item.description);
		}
		View decor = activity.getWindow().getDecorView();
		// The bitmap is sized to the decor view's laid-out size. A zero width or height makes
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		String file = "target/" + screen + ".png";
		// PNG is lossless, so the quality value 100 has no effect on the file.
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file);
	}
}
