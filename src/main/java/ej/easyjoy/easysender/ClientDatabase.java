/*
 * Stores known peer devices as ClientData rows keyed by uid in one SQLite table of
 * "easySender1.db", version 1, through a lazily created process-wide instance. insert, update and
 * delete write through that instance; getDataByUID and getAll map rows back to ClientData field by
 * field, reading columns by name. getOfflineUses compares stored rows with a list of devices
 * currently seen and returns the stored ones missing from it. The table is created on first open;
 * version changes do nothing.
 */
package ej.easyjoy.easysender;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ej.easyjoy.data.ClientData;

import java.util.ArrayList;
import java.util.List;

public class ClientDatabase extends SQLiteOpenHelper {

	private Context mContext;
	private static final String TABLE_NAME = "clientdata_table";
	/**
	 * Set only by getInstance; insert, update and delete go through this field rather than this,
	 * so getInstance must have been called before them.
	 */
	private static ClientDatabase mInstance = null;
	

	public ClientDatabase(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	private void createTable(){
		
	}

	/**
	 * Sums the character codes of the uid, e.g. uid "AB" gives 65 + 66 = 131; an empty uid gives
	 * 0, and uids with the same characters in another order give the same number.
	 */
	public static int getUIDNumber(ClientData cd){
		int ret=0;
		for(int i=0;i<cd.uid.length();i++){
			ret += (int)cd.uid.charAt(i);
		}
		return ret;
	}
	
	/**
	 * The context of the first call is kept; later calls return the same object and ignore their
	 * context.
	 */
	public static ClientDatabase getInstance(Context context){
		if(mInstance == null){
			mInstance = new ClientDatabase(context, "easySender1.db", null, 1);
		}
		
		return mInstance;
	}
	
	/**
	 * Rows are removed by uid alone; the other fields of data take no part in the match.
	 */
	public void delete(ClientData data){
		SQLiteDatabase db = mInstance.getWritableDatabase();

		ContentValues cValue = new ContentValues();
		cValue.put(ClientData.COLUMN_ID, data.uid);
		cValue.put(ClientData.COLUMN_CLIENTNAME, data.clientName);
		cValue.put(ClientData.COLUMN_CLIENTIP, data.clientIp);
		cValue.put(ClientData.COLUMN_TASKNUM, data.taskNum);
		cValue.put(ClientData.COLUMN_SEX, data.sex);
		cValue.put(ClientData.COLUMN_NICKNAME, data.nickName);
		cValue.put(ClientData.COLUMN_BIRTHDAY, data.birthday);
		cValue.put(ClientData.COLUMN_LOCAL, data.local);
		cValue.put(ClientData.COLUMN_REMARKS, data.remark);
		cValue.put(ClientData.COLUMN_PHONETYPE, data.phoneType);
		

		db.delete(TABLE_NAME, ClientData.COLUMN_ID+"=?", new String[]{""+data.uid});
	}
	
	public void insert(ClientData data){
		SQLiteDatabase db = mInstance.getWritableDatabase();

		ContentValues cValue = new ContentValues();
		cValue.put(ClientData.COLUMN_ID, data.uid);
		cValue.put(ClientData.COLUMN_CLIENTNAME, data.clientName);
		cValue.put(ClientData.COLUMN_CLIENTIP, data.clientIp);
		cValue.put(ClientData.COLUMN_TASKNUM, data.taskNum);
		cValue.put(ClientData.COLUMN_SEX, data.sex);
		cValue.put(ClientData.COLUMN_NICKNAME, data.nickName);
		cValue.put(ClientData.COLUMN_BIRTHDAY, data.birthday);
		cValue.put(ClientData.COLUMN_LOCAL, data.local);
		cValue.put(ClientData.COLUMN_REMARKS, data.remark);
		cValue.put(ClientData.COLUMN_PHONETYPE, data.phoneType);
		
		// uid is the primary key, so inserting an existing uid makes SQLiteDatabase.insert return
		// -1 without raising; that result is not checked here.
		db.insert(TABLE_NAME, null, cValue);
	}
	
	public void update(ClientData data){
		SQLiteDatabase db = mInstance.getWritableDatabase();

		ContentValues cValue = new ContentValues();
		cValue.put(ClientData.COLUMN_ID, data.uid);
		cValue.put(ClientData.COLUMN_CLIENTNAME, data.clientName);
		cValue.put(ClientData.COLUMN_CLIENTIP, data.clientIp);
		cValue.put(ClientData.COLUMN_TASKNUM, data.taskNum);
		cValue.put(ClientData.COLUMN_SEX, data.sex);
		cValue.put(ClientData.COLUMN_NICKNAME, data.nickName);
		cValue.put(ClientData.COLUMN_BIRTHDAY, data.birthday);
		cValue.put(ClientData.COLUMN_LOCAL, data.local);
		cValue.put(ClientData.COLUMN_REMARKS, data.remark);
		cValue.put(ClientData.COLUMN_PHONETYPE, data.phoneType);
		
		// Only a row with the same uid changes; if none exists nothing is written and no row is
		// added.
		db.update(TABLE_NAME, cValue, ClientData.COLUMN_ID+"=?", new String[]{""+data.uid});
	}

	/**
	 * Returns the row with this uid, or null when there is none; since uid is the primary key, at
	 * most one row can match.
	 */
	public ClientData getDataByUID(String uid){

		SQLiteDatabase sdd = this.getWritableDatabase();
		String sql = "select * from "+ TABLE_NAME +" where "+ClientData.COLUMN_ID+"=?";
		Cursor cursor = sdd.rawQuery(sql, new String[]{String.valueOf(uid)});
		
		ClientData data = null;
		
		if(cursor.moveToNext()){
			String _id = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_ID));
			String clientName = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_CLIENTNAME));
			String clientip = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_CLIENTIP));
			int tasknum = cursor.getInt(cursor.getColumnIndex(ClientData.COLUMN_TASKNUM));
			int sex = cursor.getInt(cursor.getColumnIndex(ClientData.COLUMN_SEX));
			String nickname = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_NICKNAME));
			String birthday = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_BIRTHDAY));
			String local = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_LOCAL));
			String remark = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_REMARKS));
			String phoneType = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_PHONETYPE));
			
			data = new ClientData();
			data.uid = _id;
			data.clientName = clientName;
			data.clientIp = clientip;
			data.taskNum = tasknum;
			data.sex = sex;
			data.nickName = nickname;
			data.birthday = birthday;
			data.local = local;
			data.remark = remark;
			data.phoneType = phoneType;
			
		}
		cursor.close();
		
		return data;
	}
	
	/**
	 * Reads the whole table into a new list; an empty table gives an empty list, not null.
	 */
	public List<ClientData> getAll(){
		SQLiteDatabase sdd = this.getWritableDatabase();
		
		String sql = "select * from "+TABLE_NAME;
		
		Cursor cursor = sdd.rawQuery(sql, null);
		List<ClientData> list = new ArrayList<ClientData>();
		
		while(cursor.moveToNext()){
			String _id = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_ID));
			String clientName = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_CLIENTNAME));
			String clientip = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_CLIENTIP));
			int tasknum = cursor.getInt(cursor.getColumnIndex(ClientData.COLUMN_TASKNUM));
			int sex = cursor.getInt(cursor.getColumnIndex(ClientData.COLUMN_SEX));
			String nickname = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_NICKNAME));
			String birthday = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_BIRTHDAY));
			String local = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_LOCAL));
			String remark = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_REMARKS));
			String phoneType = cursor.getString(cursor.getColumnIndex(ClientData.COLUMN_PHONETYPE));
			
			ClientData pd = new ClientData();
			pd.uid = _id;
			pd.clientName = clientName;
			pd.clientIp = clientip;
			pd.taskNum = tasknum;
			pd.sex = sex;
			pd.nickName = nickname;
			pd.birthday = birthday;
			pd.local = local;
			pd.remark = remark;
			pd.phoneType = phoneType;
			
			list.add(pd);
		}
		cursor.close();
		
		return list;
	}

	/**
	 * This device's own record, looked up by Tools.getUID(); null if it was never stored.
	 */
	public ClientData getMyClienData(){
		return this.getDataByUID(Tools.getUID());
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("easySender", "passDatabase onCreate");
		// Columns are read back by name, so their order here does not matter, but names must match
		// the ClientData constants.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			     + " ("+ClientData.COLUMN_ID+" varchar(64) primary key, "
			     + ClientData.COLUMN_CLIENTNAME +" varchar(32), "
			     + ClientData.COLUMN_CLIENTIP +" varchar(64), "
			     + ClientData.COLUMN_TASKNUM +" INTEGER, "
			     + ClientData.COLUMN_SEX +" INTEGER, "
			     + ClientData.COLUMN_NICKNAME +" varchar(64), "
			     + ClientData.COLUMN_BIRTHDAY +" varchar(64),"
			     + ClientData.COLUMN_LOCAL+" varchar(64),"
			     + ClientData.COLUMN_REMARKS+" varchar(64),"
			     + ClientData.COLUMN_PHONETYPE+" varchar(64))");
	}

	/**
	 * Nothing migrates, since getInstance always opens version 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Example: stored A, B, C with only B in list returns A and C, sorted by Tools.sort. Each
	 * stored row is checked against every entry of list, and this device is returned too if it is
	 * stored and absent from list.
	 */
	public List<ClientData> getOfflineUses(List<ClientData> list) {
		List<ClientData> offline = new ArrayList<ClientData>();
		List<ClientData> all = getAll();
		Log.i("easySender", "getOfflineUses uid = " + Tools.getUID());
		boolean bonline = false;//list 中是否存在此设备，即在线
		for (ClientData cd : all) {//本地数据库中所有设备
			Log.i("easySender", "getOfflineUses 当前用户 = " + cd.clientName);
			for (ClientData online : list) {//局域网内在线设备
				if (cd.uid.equals(online.uid)) {//在当前数据库设备在list中，所以它是在线设备
					bonline = true;
				}
			}
			Log.i("easySender", "getOfflineUses clientDatabase 在线 = " + bonline + "  是自己 = " + !cd.uid.equals(Tools.getUID()));
			if (!bonline) {//它不是在线用户
				offline.add(cd);
			}
			// Resetting the flag per stored row keeps one online match from marking every later
			// row online.
			bonline = false;
		}
		Log.i("easySender", "getOfflineUses clientDatabase3 = " + offline.size());
		Tools.sort(offline);
		return offline;
	}

}
