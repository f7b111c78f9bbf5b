/*
 * Stores and reads chat messages in the "message" table. Every inserted row is tagged with the
 * logged-in user in the "me" column, so lookups and the per-contact delete are limited to the
 * current account. The insert helpers build ContentValues and write through the inherited
 * writableDatabase. The readers walk a cursor into KFChatEntity objects, returning either every
 * message with one contact or a newest-first page that is then re-sorted. Every public method
 * except deleteMessageById reads the static settingsManager, which is set only in the constructor,
 * so an instance must be created before those methods are called.
 */
package com.zaltetro.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.ui.entity.KFChatEntity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 聊天消息表的Helper
 * 
 */
public class MessageStore extends SqlDatabaseBase {

	/**
	 * Static but assigned on each construction, so the most recently built instance decides which
	 * username the static methods use.
	 */
	private static KFSettingsManager settingsManager = null;
	
	MessageStore(Context context) {
		super(context);
		settingsManager = KFSettingsManager.getSettingsManager(context);
	}
	
	/**
	 * 添加一条聊天记录msg到名为name的人的聊天表中
	 * @param name
	 * @param time
	 * @param msg
	 * @param issend
	 */
	public static boolean addMessage(String name, String time, String msg, int issend) {
		
		ContentValues values = buildContentValues(name, time, msg, issend);
		// SQLiteDatabase.insert returns the new row id, or -1 on failure; only -1 maps to false.
		long row = writableDatabase.insert("message", null, values);
		if (row != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 添加一条语音聊天记录msg到名为name的人的聊天表中
	 * @param name
	 * @param time
	 * @param fileServerPath
	 * @param voiceLength
	 * @param issend
	 */
	public static boolean addVoiceMessage(String name, String time, String fileServerPath, String voiceLength, int issend) {
		
		// Voice rows reuse the msg column for the server file path and also set voiceLength.
		ContentValues values = buildVoiceContentValues(name, time, fileServerPath, voiceLength, issend);
		long row = writableDatabase.insert("message", null, values);
		if (row != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 查看是否已经接收过此消息
	 * @param msg
	 */
	public static boolean hasMessage(String msg) {
		String TABLE_NAME1 = "message";
		String[] _column = { "msg" };
		String _where = "me = ? and msg = ?";
		// Matches on message text alone for the current user, across all contacts, so identical
		// text from two different contacts counts as already received.
		String[] _whereArgs = { String.valueOf(settingsManager.getUsername()), String.valueOf(msg) };
		Cursor cursor = writableDatabase.query(TABLE_NAME1, _column,
				_where, _whereArgs, null, null, null);
		boolean flag = false;
		if (cursor.getCount() >= 1) {
			flag = true;
		}
		cursor.close();
		return flag;
	}
	
	/**
	 * 清空与名为name的人的聊天记录
	 * @param name
	 * @return
	 */
	public static boolean deleteMessagesByName(String name) {
		String TABLE_NAME1 = "message";
		String _where = "me = ? and name = ?";
		String[] _whereArgs = { String.valueOf(settingsManager.getUsername()), String.valueOf(name) };
		int count = writableDatabase.delete(TABLE_NAME1, _where, _whereArgs);
		// False simply means no row matched, for example a contact with no history; it is not an
		// error signal.
		if (count >= 1) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean deleteMessageById(int _id) {
		String TABLE_NAME1 = "message";
		// Unlike deleteMessagesByName, there is no "me" condition; the row is found by _id alone.
		String _where = "_id = '" + _id + "'";
		int count = writableDatabase.delete(TABLE_NAME1, _where, null);
		// True only when exactly one row was removed; an unknown id deletes zero rows and gives
		// false.
		if (count == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 获取与名为name的人的所有聊天记录
	 * @param name
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList getChatEntities(String name) {
		ArrayList datas = new ArrayList();
		String TABLE_NAME = "message";
		String[] columns = new String[] { "_id", "name",
				"time", "msg", "voiceLength", "issend" };
		String _where = "me = ? and name = ?";
		String[] _whereArgs = { String.valueOf(settingsManager.getUsername()), String.valueOf(name) };
		// No orderBy is given, so rows come back in whatever order SQLite returns them.
		Cursor cursor = readableDatabase.query(TABLE_NAME, columns, _where, _whereArgs, null, null,
				null);
		int count = cursor.getCount();
		cursor.moveToFirst();
		for (int i = 0; i < count; i++) {
			// Indexes 0 to 5 follow the order of the columns array; reordering that array means
			// changing these reads too.
			int _id = cursor.getInt(0);
			String _name = cursor.getString(1);
			String _time = cursor.getString(2);
			String _msg = cursor.getString(3);
			String _voice_length = cursor.getString(4);
			int _issend = cursor.getInt(5);

			KFChatEntity chatEntity = new KFChatEntity(_id, _name, _time, _msg, _voice_length, _issend);
			datas.add(chatEntity);

			cursor.moveToNext();
		}

		cursor.close();
		return datas;
	}
	
	/**
	 * 按时间倒序分页获取与名为name的人的聊天记录，结果排序后返回
	 * @param name
	 * @param from
	 * @param pageSize
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList getChatEntitiesPage(String name, int from, int pageSize) {
		
		ArrayList datas = new ArrayList();
		
		String TABLE_NAME = "message";
		String[] columns = new String[] { "_id", "name",
				"time", "msg", "voiceLength", "issend" };
		String _where = "me = ? and name = ?";
		String[] _whereArgs = { String.valueOf(settingsManager.getUsername()), String.valueOf(name) };
		String groupBy = null;
		String having = null;
		String orderBy = "time desc";
		
		// SQLite reads LIMIT "a,b" as offset a, count b. For example, from=20 and pageSize=10 give
		// "20,10", which skips the 20 rows with the highest time values and returns the next 10.
		String limit = String.valueOf(from) + ","+ pageSize;
		
		Cursor cursor = readableDatabase.query(TABLE_NAME, columns, _where, _whereArgs, groupBy, having,
				orderBy, limit);
		
		int count = cursor.getCount();
		cursor.moveToFirst();
		for (int i = 0; i < count; i++) {
			int _id = cursor.getInt(0);
			String _name = cursor.getString(1);
			String _time = cursor.getString(2);
			String _msg = cursor.getString(3);
			String _voice_length = cursor.getString(4);
			int _issend = cursor.getInt(5);

			KFChatEntity chatEntity = new KFChatEntity(_id, _name, _time, _msg, _voice_length, _issend);
			datas.add(chatEntity);

			cursor.moveToNext();
		}

		cursor.close();
		
		// The page is chosen newest-first, then re-sorted by KFChatEntity's natural ordering.
		// Which rows come back and the order they come back in are therefore decided separately.
		Collections.sort(datas);

		return datas;
	}

	
	/**
	 * The second parameter is stored in the time column, who becomes the contact name, and "me" is
	 * filled from the current username.
	 */
	private static ContentValues buildContentValues(String who, String name,
			String msg, int issend) {
		ContentValues values = new ContentValues();
		values.put("me", settingsManager.getUsername());
		values.put("name", who);
		values.put("time", name);
		values.put("msg", msg);
		values.put("issend", issend);
		return values;
	}
	
	/**
	 * Same layout as buildContentValues, except that the file path goes into msg and voiceLength
	 * is also set.
	 */
	private static ContentValues buildVoiceContentValues(String who, String name,
			String voice, String voiceLength, int issend) {
		ContentValues values = new ContentValues();
		values.put("me", settingsManager.getUsername());
		values.put("name", who);
		values.put("time", name);
		values.put("voiceLength", voiceLength);
		values.put("msg", voice);
		values.put("issend", issend);
		return values;
	}
}
