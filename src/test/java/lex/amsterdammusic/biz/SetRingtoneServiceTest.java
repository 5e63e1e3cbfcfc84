/*
 * Checks SetRingtoneService's outcome through its two local broadcasts, recorded without the P
 * prefix, and through the default sound RingtoneManager then reports. setSound names a track by
 * uri within a playlist folder, starts the service and settles, so each test sees the finished
 * result. A track found in the assets is copied out and registered in MediaStore with its sound
 * flags, while a missing one gives ERROR and leaves the default unset.
 */
package lex.amsterdammusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as Audio46037.setRingtone starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix shared by the service's actions and extra keys; the receiver strips it, so received
	 * holds names such as RINGTONE_SET.
	 */
	private static final String P = "lex.amsterdammusic.biz.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	private Device device;

	@Before
	public void setUp() {
		device = Device.start();
		final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// Lets broadcasts that carry CATEGORY_DEFAULT match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				received.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	private void setSound(final String uri, final int type) {
		final Intent intent = new Intent(app, SetRingtoneService.class);
		// The uri is a bare file name; the service joins it to AUDIO_FOLDER to find the asset, as
		// the asset path opened in the first test shows.
		intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Canal Morning", null, AudioItem.TrackType.AUDIO));
		intent.putExtra(P + "AUDIO_FOLDER", "Audio46037/playlist_383957_271569_46037");
		// A RingtoneManager type such as TYPE_NOTIFICATION or TYPE_ALARM.
		intent.putExtra(P + "RINGTONE_TYPE", type);
		app.startService(intent);
		// Waits for the service to finish before the caller checks broadcasts.
		device.settle();
	}

	@Test
	public void assetBecomesDefaultNotificationSound() throws IOException {
		setSound("track1.wav", RingtoneManager.TYPE_NOTIFICATION);
		// Exactly one broadcast, and it is not ERROR.
		assertEquals("[RINGTONE_SET]", received.toString());
		final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// DATA gives the copied file's path, TITLE the item's title, and the two flags the kind of
		// sound it is registered as.
		final Cursor c = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
		assertTrue(c.moveToFirst());
		final File copy = new File(c.getString(0));
		// The copy lands in a Notifications folder, is titled after the item, and is flagged as a
		// notification but not as a ringtone.
		assertEquals("Notifications Canal Morning 1 0", copy.getParentFile().getName() + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getInt(3));
		c.close();
		try (InputStream asset = app.getAssets().open("Audio46037/playlist_383957_271569_46037/track1.wav")) {
			// Compares the copy's size with the asset's byte count, to show the whole file was
			// copied.
			assertEquals(asset.available(), copy.length());
		}
	}

	@Test
	public void missingSourceBroadcastsError() {
		setSound("missing.wav", RingtoneManager.TYPE_ALARM);
		// A missing asset gives ERROR and nothing else.
		assertEquals("[ERROR]", received.toString());
		// No alarm default is set either.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
