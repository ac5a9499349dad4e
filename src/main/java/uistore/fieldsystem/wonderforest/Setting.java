/*
 * Shows a preference screen kept in the shared preferences file named by Action.SHARED_PREFS_NAME
 * and built from the settings XML. It also shows a long credit toast. onCreate stores three
 * checkbox entries in fields so that onResetButton can tick them all; onCreate must therefore run
 * first.
 */
package uistore.fieldsystem.wonderforest;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Toast;

public class Setting extends PreferenceActivity {
	
    /**
     * Invoked from a view click. It sets every stored checkbox to checked, which also saves true
     * under its key.
     */
    public void onResetButton(View v) {
    	mycheck0.setChecked( true );
    	mycheck1.setChecked( true );
    	mycheck2.setChecked( true );
    }
	
	private CheckBoxPreference mycheck0;
	private CheckBoxPreference mycheck1;
	private CheckBoxPreference mycheck2;
	
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
     	Toast.makeText(this,
		 "   jdoe Presents\n" +
		 "-apps.example -",
		 Toast.LENGTH_LONG).show();
		super.onCreate( savedInstanceState );
		
		//共有プリファレンス名を設定する
		getPreferenceManager().setSharedPreferencesName( Action.SHARED_PREFS_NAME );
		//設定画面をXMLから読み込む
		addPreferencesFromResource( R.xml.settings );
		
		//チェックボックスの設定項目を取得する
		// The keys must name checkbox entries in settings.xml. Otherwise this cast throws, or a
		// missing key leaves the field null.
		mycheck0 = (CheckBoxPreference) getPreferenceScreen().findPreference( "pix" );

		mycheck1 = (CheckBoxPreference) getPreferenceScreen().findPreference( "tckira" );

		mycheck2 = (CheckBoxPreference) getPreferenceScreen().findPreference( "rousoku" );
		
	}
	
	@Override
	protected void onDestroy ( ) {
		super.onDestroy ( );
	}
	
}
