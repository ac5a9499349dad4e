/*
 * Checks the Setting screen against the preferences file that Action reads. All three check boxes
 * start checked, and unchecking writes false to the file. The button in the list's last row sets
 * all three back to true, both on screen and in the file. The row's view comes straight from the
 * adapter, so the button can be clicked without any layout.
 */
package uistore.fieldsystem.wonderforest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	
	@Test
	public void resetButtonChecksAllThreeInThePrefsFile() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		SharedPreferences sp = RuntimeEnvironment.getApplication()
				.getSharedPreferences(Action.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		String[] keys = {"pix", "tckira", "rousoku"};
		for (String key : keys) {
			assertTrue(((CheckBoxPreference) setting.findPreference(key)).isChecked());
		}
		((CheckBoxPreference) setting.findPreference("pix")).setChecked(false);
		((CheckBoxPreference) setting.findPreference("rousoku")).setChecked(false);
		assertFalse(sp.getBoolean("pix", true));
		assertFalse(sp.getBoolean("rousoku", true));
		
		ListView list = setting.getListView();
		// The button lives in the last row of the preference list.
		int last = list.getAdapter().getCount() - 1;
		list.getAdapter().getView(last, null, list).findViewById(R.id.mybutton0).performClick();
		for (String key : keys) {
			assertTrue(((CheckBoxPreference) setting.findPreference(key)).isChecked());
			assertTrue(sp.getBoolean(key, false));
		}
	}
}
