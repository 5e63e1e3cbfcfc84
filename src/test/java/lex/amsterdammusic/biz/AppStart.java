/*
 * Runs the launcher activity under Robolectric and prints its title, current track, times, play or
 * pause control and visible rows twice: right after setup, and again after device.settle(). It
 * then draws the decor view into an ARGB bitmap and writes it out as a PNG. The native graphics
 * mode is what lets that draw produce real pixels.
 */
package lex.amsterdammusic.biz;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): opens the launcher screen on Robolectric with the device's part done by
 * Device, prints what it shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		final Device device = Device.start();
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views are laid out and have a size before print reads them.
		final Audio46037 screen = Robolectric.buildActivity(Audio46037.class).setup().get();
		System.out.println("On opening:");
		print(screen);
		device.settle();
		System.out.println("Once the playlist is loaded (a fresh start plays its first track):");
		print(screen);
		final View root = screen.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so this step relies on setup having
		// measured the decor view.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream fails if the target directory does not exist; try-with-resources closes
		// the file even when compress throws, and PNG ignores the quality value.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}

	private static void print(final Audio46037 screen) {
		System.out.println("  Screen: " + screen.getSupportActionBar().getTitle());
		final View root = screen.getWindow().getDecorView();
		System.out.println("  Track: " + text(root, R.id.track_title) + "  " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total));
		System.out.println("  Controls: " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + " button shown");
		final RecyclerView list = screen.findViewById(R.id.recycler);
		// getChildCount counts only the rows attached to the list, so items scrolled out of view
		// are not printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  Row " + (i + 1) + ": " + text(list.getChildAt(i), R.id.row_title) + " - " + text(list.getChildAt(i), R.id.row_description));
		}
		System.out.println("  Rows: " + list.getChildCount());
	}

	private static CharSequence text(final View parent, final int id) {
		// Throws if the id is missing from parent or names a view that is not a TextView.
		return ((TextView) parent.findViewById(id)).getText();
	}
}
