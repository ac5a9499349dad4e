/*
 * Tests the two paths of the Start activity. When the live wallpaper picker is installed, Start
 * launches it and finishes. Otherwise it shows a dialog titled with the app's name that explains
 * itself in the device language, and the dialog's OK button finishes the activity. checkActivities
 * makes starting an activity the package manager cannot resolve fail, so the picker has to be
 * registered first.
 */
package uistore.fieldsystem.wonderforest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	
	private Application app;
	
	@Before
	public void checkActivities() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).checkActivities(true);
	}
	
	@Test
	public void opensThePickerAndFinishes() throws Exception {
		ComponentName picker = new ComponentName("com.android.wallpaper.livepicker",
				"com.android.wallpaper.livepicker.LiveWallpaperListActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
		// A MAIN filter makes the picker resolvable.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, new IntentFilter(Intent.ACTION_MAIN));
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		assertEquals(picker, shadowOf(start).getNextStartedActivity().getComponent());
		assertTrue(start.isFinishing());
	}
	
	@Test
	public void withoutPickerExplainsInEnglishAndOkFinishes() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This application is livewallpaper."));
		assertFalse(start.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted before the finish is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.isFinishing());
	}
	
	@Test
	@Config(qualifiers = "ja")
	public void withoutPickerExplainsInJapaneseUnderJapaneseLocale() {
		Robolectric.buildActivity(Start.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("このアプリケーションはライブ壁紙です。"));
	}
}
