/*
 * Stores and reads a per-account contact list in the SQLite "roster" table, scoping every write
 * and query by the "me" column to the username the settings manager reports at call time. The
 * package-private constructor fills the static settings manager that every static method reads, so
 * construction has to happen before any other call. Inserts go through buildRosterValues. Each
 * read runs a query, walks the cursor into KFRosterEntity objects, closes it and returns the list.
 * The four filtered getters differ from getAllRoster only in the relation value they match.
 */
package com.zaltetro.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.ui.entity.KFRosterEntity;

import java.util.ArrayList;

/**
 * All access goes through static methods. settingsManager stays null until some RosterDao has been
 * constructed.
 */
public class RosterDao extends DatabaseBase {

    /**
     * Static and shared, so the context passed to the most recent constructor decides which
     * settings manager every later static call uses.
     */
    private static KFSettingsManager settingsManager;

    RosterDao(final Context c) {
        super(c);
        // Each new instance overwrites the shared field, including for calls made through earlier
        // instances.
        settingsManager = KFSettingsManager.getSettingsManager(c);
    }

    /**
     * 向roster表插入一条记录
     * @param jid 联系人的jid
     * @param nickname 联系人的昵称
     * @param time 时间
     */
    public static boolean insertRoster(String jid, String nickname, String time, int relation) {
        // "me" is filled with the current username, so each local account keeps its own roster
        // rows.
        final ContentValues values = buildRosterValues(jid, nickname, time, relation);
        // Each call adds a new row and does not consult hasRoster, so whether a second insert for
        // the same me and jid pair fails depends on the table's constraints; any failure comes
        // back as false.
        long id = writableDb.insert("roster", null, values);
        // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise.
        if (id != -1) {
            return true;
        }

        return false;
    }


    /**
     * 从roster表删除一条记录 
     * @param jid 联系人的jid
     */
    public static boolean deleteRoster(String jid) {
        // Removes every row for this jid under the current user, duplicates included; the same jid
        // stored under another "me" is left untouched.
        long n = writableDb.delete(
                "roster", "me = ? and jid = ?",
                new String[] { String.valueOf(settingsManager.getUsername()), String.valueOf(jid) });
        if(n!=-1){
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Answers from the row count of a one-column query rather than reading any values.
     */
    public static boolean hasRoster(String jid){
        boolean hasRoster = false;       

        // The check is limited to the current user. The same jid stored under another "me" does
        // not count.
        Cursor cursor = writableDb.query("roster", new String[] {
                "jid" }, "me = ? and jid = ?",
                new String[] { String.valueOf(settingsManager.getUsername()), String.valueOf(jid) }, null, null, null);

                // Any count of one or more gives true, so duplicate rows for a jid still yield a
                // single true.
                if(cursor.getCount()>=1){
                    hasRoster = true;
                }
                // The cursor is closed before returning so its resources are released on both
                // outcomes.
                cursor.close();

                return hasRoster;
    }
    
    
    /**
     * 从roster表读取当前用户的所有联系人
     */
    public static ArrayList getAllRoster() {
    	ArrayList array_list = new ArrayList();
    	
    	// Only the current user's rows are returned, sorted by nick descending.
    	Cursor cursor = readableDb.query("roster", new String[] {//select语句，参数表示要查询的字段
                "jid",
        		"nick",
        		"relation" }
        , "me = ?", new String[] { String.valueOf(settingsManager.getUsername()) }, null, null,
        "nick desc");

		int rows_num = cursor.getCount();// 取得数据表的行数

		// On an empty result rows_num is 0, so the loop never reads the cursor.
		cursor.moveToFirst();// 将指针移到开始位置
		// With three rows the loop reads positions 0, 1 and 2, calling moveToNext after each read;
		// the last move goes past the end, but no read follows it.
		for (int i = 0; i < rows_num; i++) {
			String jid = cursor.getString(0);
			String nick = cursor.getString(1);
			// The relation column is read back as an int, matching the int that buildRosterValues
			// stores.
			int relation = cursor.getInt(2);
			array_list.add(new KFRosterEntity(jid, nick, relation));
			
			cursor.moveToNext();
		}
		cursor.close();
		
		return array_list;
    	
    }

    /**
     * Same columns, order and list building as getAllRoster, keeping only the current user's rows
     * whose relation is 0.
     */
    public static ArrayList getFriends() {
    	ArrayList array_list = new ArrayList();
    	
    	Cursor cursor = readableDb.query("roster", new String[] {//select语句，参数表示要查询的字段
                "jid",
        		"nick",
        		"relation" }
        , "me = ? and relation = '0'", new String[] { String.valueOf(settingsManager.getUsername()) }, null, null,
        "nick desc");

		int rows_num = cursor.getCount();// 取得数据表的行数

		cursor.moveToFirst();// 将指针移到开始位置
		for (int i = 0; i < rows_num; i++) {
			String jid = cursor.getString(0);
			String nick = cursor.getString(1);
			int relation = cursor.getInt(2);
			array_list.add(new KFRosterEntity(jid, nick, relation));
			
			cursor.moveToNext();
		}
		cursor.close();
		
		return array_list;
    	
    }
    
    /**
     * Same as getFriends, but matches relation 1.
     */
    public static ArrayList getFollowed() {
    	ArrayList array_list = new ArrayList();
    	
    	Cursor cursor = readableDb.query("roster", new String[] {//select语句，参数表示要查询的字段
                "jid",
        		"nick",
        		"relation" }
        , "me = ? and relation = '1'", new String[] { String.valueOf(settingsManager.getUsername()) }, null, null,
        "nick desc");

		int rows_num = cursor.getCount();// 取得数据表的行数

		cursor.moveToFirst();// 将指针移到开始位置
		for (int i = 0; i < rows_num; i++) {
			String jid = cursor.getString(0);
			String nick = cursor.getString(1);
			int relation = cursor.getInt(2);
			array_list.add(new KFRosterEntity(jid, nick, relation));
			
			cursor.moveToNext();
		}
		cursor.close();
		
		return array_list;
    	
    }    
    
    /**
     * Same as getFriends, but matches relation 2.
     */
    public static ArrayList getFollowers() {
    	ArrayList array_list = new ArrayList();
    	
    	Cursor cursor = readableDb.query("roster", new String[] {//select语句，参数表示要查询的字段
                "jid",
        		"nick",
        		"relation" }
        , "me = ? and relation = '2'", new String[] { String.valueOf(settingsManager.getUsername()) }, null, null,
        "nick desc");

		int rows_num = cursor.getCount();// 取得数据表的行数

		cursor.moveToFirst();// 将指针移到开始位置
		for (int i = 0; i < rows_num; i++) {
			String jid = cursor.getString(0);
			String nick = cursor.getString(1);
			int relation = cursor.getInt(2);
			array_list.add(new KFRosterEntity(jid, nick, relation));
			
			cursor.moveToNext();
		}
		cursor.close();
		
		return array_list;
    	
    }    

    
    /**
     * Same as getFriends, but matches relation 4.
     */
    public static ArrayList getPhoneSIMContacts() {
    	ArrayList array_list = new ArrayList();
    	
    	Cursor cursor = readableDb.query("roster", new String[] {//select语句，参数表示要查询的字段
                "jid",
        		"nick",
        		"relation" }
        , "me = ? and relation = '4'", new String[] { String.valueOf(settingsManager.getUsername()) }, null, null,
        "nick desc");

		int rows_num = cursor.getCount();// 取得数据表的行数

		cursor.moveToFirst();// 将指针移到开始位置
		for (int i = 0; i < rows_num; i++) {
			String jid = cursor.getString(0);
			String nick = cursor.getString(1);
			int relation = cursor.getInt(2);
			array_list.add(new KFRosterEntity(jid, nick, relation));
			
			cursor.moveToNext();
		}
		cursor.close();
		
		return array_list;
    	
    }    
    
    
    /**
     * The "me" value is read when the row is built, so rows inserted under one username stay out
     * of every query made after the username changes.
     */
    private static ContentValues buildRosterValues(String jid, String nickname, String time, int relation)
    {
        ContentValues values = new ContentValues();

        values.put("me", settingsManager.getUsername());
        values.put("jid", jid);
        values.put("nick", nickname);
        values.put("time", time);
        values.put("relation", relation);

        return values;
    }

}
