/*
 * Opens SQLite database sec_db at version 1 with table sec_pwd2 (autoincrement _id, Battle_Title
 * text). It also keeps packedData as a queue of '|'-terminated tokens: pushString appends at the
 * back and popNextInt removes the front token and parses it.
 */
package com.a.a;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 表结构:
 * _id integer primary key autoincrement,
 * Battle_Title text
 *
 */
public final class SecretDbHelper extends SQLiteOpenHelper {
	public String packedData = "";
	private String[] fieldBuffer = new String[] {
		"","","",""
	};
	
	public SecretDbHelper(Context context) {
		super(context,"sec_db",null,1);			//名称为sec_db的数据库,版本为1
	}
		
	/* 取出packedData中第一个以'|'分隔的整数 */
	public final int popNextInt() {
		// For "12|7|" this returns 12 and leaves "7|". The token is cut off before parsing, so a
		// non-numeric token is lost when parseInt throws, and an empty packedData throws
		// NumberFormatException.
		int index = packedData.indexOf('|');
		if(index==-1) {
			String temp = packedData;
			packedData = "";
			return Integer.parseInt(temp);
		}else {
			String temp = packedData.substring(0,index);
			packedData = packedData.substring(index+1);
			return Integer.parseInt(temp);
		}
	}
	/**
	 * 将字符串追加到packedData,以'|'结尾(strInput中不能携带'|')
	 * @param strInput
	 */
	public final void pushString(String strInput) {
		packedData = packedData + strInput +'|';
	}
	@Override
	public final void onCreate(SQLiteDatabase db) { 	//数据库不存在时调用
		String strSQL = "Create table sec_pwd2" +
						"(_id integer primary key autoincrement," +
						"Battle_Title text" +
						" );";
		db.execSQL(strSQL); 	//在数据库中创建数据表
	}
	@Override
	public final void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
		packedData = "";
		// Dropping and recreating the table discards every stored row on any version change.
		db.execSQL(" DROP TABLE IF EXISTS sec_pwd2");
		onCreate(db); 	
	}
}
