package org.bralavio.IpTrack;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class IpInfoDbHelper extends SQLiteOpenHelper {
	private Context context;
	
	private static final int DATABASE_VERSION = 3;

	private static final String DATABASE_CREATE = "create table ipinfos (_id integer primary key autoincrement, ip_address text, network_type text, reason text, start_time long not null, stop_time long not null, ip_pub_address text);"; 
	
	/**
	 * Built at class load, when noIpText is still null, so the column default is whatever that
	 * null yields here and not the R.string.noip text.
	 */
	public static final String ADD_PUB_ADDRESS = "alter table ipinfos add column ip_pub_address default " + IpInfoDbHelper.noIpText + ";";
	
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
	    (new StringBuilder("Upgrading from version ")).append(oldVersion).append(" to ").append(newVersion);
	    
		// Only version 2 gets the public address column; databases at other old versions are left
		// as they are.
		if(oldVersion == 2) {
		    db.execSQL(ADD_PUB_ADDRESS);
		}
	}
}
