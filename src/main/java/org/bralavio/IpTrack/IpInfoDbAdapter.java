/*
 * Counts rows in the ipinfos track table through a helper and an SQLite database. The database
 * field stays null until a caller opens it through the helper, so both counters need that done
 * first.
 */
package org.bralavio.IpTrack;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class IpInfoDbAdapter {
	SQLiteDatabase database;
	IpInfoDbHelper helper;
	
	/**
	 * Upper bound on stored tracks; the service's insertIpInfo deletes a row once the count
	 * reaches it.
	 */
	static int maxTracks = 200;
	
	private final Context context;
	private IpTrackDebug debug;
	
	public IpInfoDbAdapter(Context context) {
		this.context = context;
		helper = new IpInfoDbHelper(this.context, "IpInfo.db");
		
		debug = new IpTrackDebug();
		debug.setup(context, null, "IpInfoDBAdapter");
	}	

	public final int getTrackCount() {
	    Cursor cur = database.rawQuery("select count(_id) from ipinfos" ,null);
	    cur.moveToFirst();
	    
	    int count = cur.getInt(0);
        
        cur.close();
        
        return count;
    }

	public final int countWhere(String fieldStr, String valueStr) {   
        // Only the value is bound; fieldStr goes into the SQL text as is, so it must be a real
        // column name.
        String query = String.format("select count(%s) from %s where %s=? ", "_id", "ipinfos", fieldStr);
        Cursor cur = database.rawQuery(query, new String[] { valueStr });
                
        int count = 0;
        
        if (cur.moveToFirst())
            count = cur.getInt(0);
        
        cur.close();
        
        return count;
    }
}
