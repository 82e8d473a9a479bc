/*
 * An Activity that shows, clears and mails a private log file named IpTrack.log. When launched,
 * onCreate wires its three buttons to onClick and shows the log at once. The class can also be
 * created with new and given a context and a text view through setup, which is how another screen
 * shares its log view. Reading goes through readLogFile and refreshLog.
 */
package org.bralavio.IpTrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileInputStream;

public class IpTrackDebug extends Activity implements View.OnClickListener {
	private Context context = null;
	private String tag = null;
	/**
	 * Static, so every instance shares one view: whichever of setup or onCreate ran last decides
	 * where refreshLog writes.
	 */
	private static TextView logView = null;
	
	/* Refresh log content as text view */
	private void refreshLog() {
		if (logView != null)
			logView.setText(readLogFile());
	}

	/**
	 * Each byte read becomes one char. On any exception the stack trace is printed and the text
	 * read so far is returned, so a missing file gives an empty string.
	 */
	private String readLogFile() {
		StringBuffer log = new StringBuffer();
		try {
			FileInputStream inFile = openFileInput("IpTrack.log");

			char c;
			int i;
			while ((i = inFile.read()) != -1) {
				c = (char) i;
				log.append(c);
			}
			inFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return log.toString();
	}

	/* Initialize Debug class */
	public final void setup(Context ctx, TextView logView,String tag) {
		context = ctx;
		IpTrackDebug.logView = logView;
		this.tag = tag;
	}

	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 * Debug buttons handling
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh_log_button:
			refreshLog();
			break;
		case R.id.clear_log_button:
			try {
				
				// Context is null when the activity was launched normally and setup never ran, so
				// the application context is used instead.
				if (context == null)
					context = this.getApplicationContext();

				// Opening in MODE_PRIVATE truncates the file, and closing it at once leaves it
				// empty before the view is refreshed.
				context.openFileOutput("IpTrack.log",
						Activity.MODE_PRIVATE).close();

			} catch (Exception e) {
				e.printStackTrace();
			}
			refreshLog();
			break;
		case R.id.send_log_button:
			Intent mail = new Intent(android.content.Intent.ACTION_SEND);

			/* Fill it with Data */
			String[] to = { "debug@mail.example", "" };
			String currTime = IpTrackUtils.formatTime(System.currentTimeMillis());
			String deviceID = Settings.System.getString(getContentResolver(),
					Settings.System.ANDROID_ID);
			// This placeholder stays in the subject line if the package lookup fails.
			String currVersion ="Cannot load Version!";
			try {
				currVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			mail.putExtra(Intent.EXTRA_EMAIL, to);
			mail.putExtra(Intent.EXTRA_SUBJECT,  "IpTrack "+currVersion+ " - Device "+deviceID+ " - Date : "+ currTime );
			mail.putExtra(Intent.EXTRA_TEXT, readLogFile());

			/* Send it off to the Activity-Chooser */

			mail.setType("text/plain");
			startActivity(Intent.createChooser(mail, "Send mail..."));

			break;
		default:
		}
	}

	/** Initialize debugging windows */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iptrack_debug);
		tag = "IpTrackDebug";
		logView = (TextView) findViewById(R.id.output_log);
		Button refreshButton = (Button) findViewById(R.id.refresh_log_button);
		refreshButton.setOnClickListener(this);
		Button clearLogButton = (Button) findViewById(R.id.clear_log_button);
		clearLogButton.setOnClickListener(this);
		Button sendLogButton = (Button) findViewById(R.id.send_log_button);
		sendLogButton.setOnClickListener(this);
		// Fills the view as soon as the screen opens, before any button is pressed.
		refreshLog();
	}
}
