/*
 * Opens the system live wallpaper picker and then closes itself. If that picker activity is not
 * installed, it instead shows a dialog that explains how to set the wallpaper by hand, in Japanese
 * or English depending on the device language. The activity closes when OK is tapped.
 */
package uistore.fieldsystem.wonderforest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Locale;

public class Start extends Activity {
      
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		
		Toast.makeText(this,
		 "   jdoe Presents\n" +
		 "-apps.example -",
		 Toast.LENGTH_LONG).show();
		
		super.onCreate ( savedInstanceState );
		
		// ライブ壁紙選択画面を開くインテントを作る
		Intent intent = new Intent ( Intent.ACTION_MAIN );
		// 起動先のクラスをセット
		intent.setClassName ( 
				"com.android.wallpaper.livepicker", 
				"com.android.wallpaper.livepicker.LiveWallpaperListActivity" );
		try {
			// インテントを実行
			startActivity ( intent );
			// The activity finishes only after a successful start, so it does not stay behind the
			// picker.
			finish ( );
		} catch ( ActivityNotFoundException e ) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this); 
			alertDialogBuilder.setTitle( R.string.app_name );
			// Only the language codes are compared, so any Japanese region such as ja_JP gets the
			// Japanese text.
			if ( Locale.getDefault().getLanguage().equals( Locale.JAPANESE.getLanguage() ) ) {
				alertDialogBuilder.setMessage(	"このアプリケーションはライブ壁紙です。\r\n" +
												"ホーム画面長押し⇒「壁紙」⇒「ライブ壁紙」から設定可能です。" );
			} else {
				alertDialogBuilder.setMessage(
						"This application is livewallpaper.\r\n" +
						"Home screen long tap > [Wallpapers] > [Live wallpapers]" );
			}
			alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick ( DialogInterface dialog, int which ) {
					// Dismissing the dialog ends the activity, because it has nothing else to
					// show.
					finish ( );
				}
			} );
			AlertDialog alertDialog = alertDialogBuilder.create ( );
			alertDialog.show( );
		} // end catch
      	
	}
}
