package org.bralavio.IpTrack;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class IpInfoDbHelper extends SQLiteOpenHelper {
	private Context context;
	
	private static final int DATABASE_VERSION = 3;

	private static final String DATABASE_CREATE = "create table ipinfos (_id integer primary key autoincrement, ip_address text, network_type text, reason text, start_time long not null, stop_time long not null, ip_pub_address text);"; 
	
	/**
	 * The column default, the R.string.noip text, is filled in as a quoted literal when the upgrade
	 * runs, after the constructor has read that text.
	 */
	public static final String ADD_PUB_ADDRESS = "alter table ipinfos add column ip_pub_address default %s;";
	
	public static String noIpText;
	
	private IpTrackDebug debug = new IpTrackDebug();

	public IpInfoDbHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
		
		this.context = context;
	    
		noIpText = context.getString(R.string.noip);	    
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every version before 3 lacks the public address column.
		if(oldVersion < 3) {
		    db.execSQL(String.format(ADD_PUB_ADDRESS, DatabaseUtils.sqlEscapeString(noIpText)));
		}
	}
}
