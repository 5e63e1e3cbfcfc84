/*
 * Drives the playlist screen Audio46037 through Robolectric and checks what it shows, which
 * playlist broadcasts it sends, and how AspectRatioImageView sizes itself. setUp starts a Device
 * and registers one local receiver that records each playlist broadcast's action with PREFIX cut
 * off, so tests compare plain names such as PLAYLIST_SAVED in the order they arrived. Screen tests
 * launch the activity and call device.settle() before checking anything the playlist work
 * produces, and they clear the recorded list between phases. The measuring test builds views from
 * attribute sets and compares the measured sizes of a 60x30 image capped by a 400x400 ancestor.
 */
package lex.amsterdammusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The playlist screen on a fresh install, a second start, and the menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
	/**
	 * Common start of every playlist broadcast action; setUp builds each filtered action from it
	 * and the receiver strips it, so both must agree with the actions the screen sends.
	 */
	private static final String PREFIX = "lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Action names in arrival order, shared across a test and cleared before any phase whose
	 * broadcasts are compared on their own.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private Device device;

	@Before
	public void setUp() {
		device = Device.start();
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" }) {
			filter.addAction(PREFIX + action);
		}
		// LocalBroadcastManager matches a filter only if it holds every category the intent
		// carries, so this lets broadcasts sent with CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Keeps only the part after PREFIX, e.g. PLAYLIST_LOADED.
				broadcasts.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	@Test
	public void freshInstallExpandsSavesAndASecondStartLoads() {
		final ActivityController<Audio46037> first = Robolectric.buildActivity(Audio46037.class).setup();
		final Audio46037 screen = first.get();
		// Checked before settling: until the playlist work is done the header shows its empty
		// state.
		assertEquals("Amsterdam Music", screen.getSupportActionBar().getTitle());
		assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals("0:00", text(screen, R.id.time_total));
		// Everything below relies on the playlist work started by setup having finished.
		device.settle();
		final RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Bicycle Bells", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		// On a fresh install nothing can be loaded, so the list is expanded and then saved, in
		// that order; only the first three are compared since more may follow.
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.subList(0, 3));
		// The save leaves this file among the app's private files, and the second start reads it.
		assertTrue(app.getFileStreamPath("Audio46037_playlist.json").exists());
		// Takes the first screen through its full teardown before the second launch, as a restart
		// would.
		first.pause().stop().destroy();
		device.settle();

		// Clears the first start's broadcasts so index 0 below is the second start's first one.
		broadcasts.clear();
		final Audio46037 second = device.launch().get();
		assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
		// A saved playlist is loaded as it is, without being expanded again.
		assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
		assertEquals(4, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void refreshShowsTheSpinnerUntilTheListIsExpandedAndSaved() {
		final Audio46037 screen = device.launch().get();
		// Drops the launch broadcasts so only the refresh's remain.
		broadcasts.clear();
		final MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// The handler claims the item by returning true.
		assertTrue(screen.onOptionsItemSelected(refresh));
		// Before settling, the refresh item's action view is expanded; this is the spinner the
		// test name refers to.
		assertTrue(refresh.isActionViewExpanded());
		device.settle();
		// Collapsed again once the list has been expanded and saved.
		assertFalse(refresh.isActionViewExpanded());
		// A refresh expands anew even though a saved list exists, and sends nothing else.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);

		// No track is playing here, so the go-to item only shows a toast.
		screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track));
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aspectRatioImageViewKeepsItsDrawablesRatioCappedByItsAncestor() {
		final FrameLayout ancestor = new FrameLayout(app);
		// The ancestor carries the id that the image views name as targetView, so its 400x400 size
		// sets their cap at 0.5 x 400 = 200 each way.
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		final LinearLayout frame = new LinearLayout(app);
		ancestor.addView(frame);
		// Fitted both ways and capped at half the ancestor; free below is fitted by width and has
		// no target.
		final AspectRatioImageView capped = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitDimension, "width|height").addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.5").addAttribute(R.attr.targetView, "@id/recycler").build());
		final AspectRatioImageView free = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitDimension, "width").build());
		for (final AspectRatioImageView view : new AspectRatioImageView[] { capped, free }) {
			// A 60x30 bitmap gives every view a 2:1 ratio.
			view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888)));
			frame.addView(view);
			// Both views get exactly 300 on each side.
			final int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
			view.measure(spec, spec);
		}
		// Capped: the 300 width is cut to 200, and the 2:1 ratio gives 100 high.
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());
		// Free: the full 300 width, and 300 / 2 = 150 high.
		assertEquals(300, free.getMeasuredWidth());
		assertEquals(150, free.getMeasuredHeight());
		// one fitted side keeps the cap too; an unbounded side, as in a scrolling list, leaves the other to bound
		assertEquals("200x100", measured(frame, "width", View.MeasureSpec.EXACTLY));
		// Fitted by height alone: 300 is capped to 200, and the width follows the ratio to 400,
		// uncapped because width is not a fitted side.
		assertEquals("400x200", measured(frame, "height", View.MeasureSpec.EXACTLY));
		// With an unbounded height, the exact 300 width is capped to 200 and bounds the height at
		// 100.
		assertEquals("200x100", measured(frame, "width|height", View.MeasureSpec.UNSPECIFIED));
		// a target that is not an ancestor caps nothing
		final FrameLayout content = new FrameLayout(app);
		// Setting it as an activity's content gives it a real parent chain, none of whose views
		// has the id recycler.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(content);
		assertEquals("300x150", measured(content, "width|height", View.MeasureSpec.EXACTLY));
	}

	/** Size of a 60x30 image capped at half of R.id.recycler, measured 300 wide and 300 (or unbounded) high. */
	private String measured(final ViewGroup parent, final String fit, final int heightMode) {
		// Built like capped above, except that fit chooses the fitted sides.
		final AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitDimension, fit).addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.5").addAttribute(R.attr.targetView, "@id/recycler").build());
		view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888)));
		// Added before measuring so the view can look for its target among its ancestors.
		parent.addView(view);
		// An UNSPECIFIED spec is given size 0, since that mode carries no size.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(heightMode == View.MeasureSpec.EXACTLY ? 300 : 0, heightMode));
		// Returned as width x height, e.g. 200x100.
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	/**
	 * Reads the shown text of a header view such as the track title or a time label.
	 */
	private static String text(final Audio46037 screen, final int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
