/*
 * Reads day definitions from SQLite by joining DayDefinition with DayDefinitionTime and ordering
 * by start hour, or looks up a definition id by tag name. Each method wraps any failure in a
 * RuntimeException and finally hands both the database and the cursor to
 * AbstractDbHelper.closeQuietly.
 */
package com.elrora.data.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DayDefinitions;
import com.elrora.data.dataholders.DayDefinitionDataHolder;

import java.util.ArrayList;
import java.util.List;

public class DayDefinition
{
	public static List<DayDefinitionDataHolder> getAllDayDefinitions(SQLiteDatabase db)
	{
		List<DayDefinitionDataHolder> resultList = new ArrayList<DayDefinitionDataHolder>();
		
		// The inner join yields one holder per time row and drops definitions that have no time
		// row.
		final String query = "SELECT DayDefinition.DayDefinitionID,DayDefinition.TagName,DayDefinition.IsMeal,DayDefinitionTime.StartHour,DayDefinitionTime.StartMinute,DayDefinitionTime.EndHour,DayDefinitionTime.EndMinute " +
			"FROM DayDefinition INNER JOIN DayDefinitionTime ON DayDefinitionTime.DayDefinitionID=DayDefinition.DayDefinitionID " +
			"ORDER BY DayDefinitionTime.StartHour";
		Cursor cursor = null;
		
		try
		{
			cursor = db.rawQuery(query, null);
			
			if(cursor.moveToFirst())
			{
				do
				{
					// Columns map by position: the id, an empty second argument, the tag name,
					// IsMeal equal to 1, then the start hour, start minute, end hour and end
					// minute.
					resultList.add(new DayDefinitionDataHolder(cursor.getString(0)
																					, ""
																					, cursor.getString(1)
																					, cursor.getInt(2) == 1
																					, cursor.getInt(3)
																					, cursor.getInt(4)
																					, cursor.getInt(5)
																					, cursor.getInt(6)
														                           ));
				}
				while(cursor.moveToNext());
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException("Unable to get all day definitions.", e);
		}
		finally
		{
			AbstractDbHelper.closeQuietly(db, cursor);
		}
		
		return resultList;
	}
	
	public static List<DayDefinitionDataHolder> getAllDayDefinitions(SQLiteDatabase db, boolean isMeal)
	{
		List<DayDefinitionDataHolder> resultList = new ArrayList<DayDefinitionDataHolder>();
		
		// Only the fixed text "=1" or "!=1" is appended. A row with a NULL IsMeal matches neither
		// filter.
		final String query = "SELECT DayDefinition.DayDefinitionID,DayDefinition.TagName,DayDefinitionTime.StartHour,DayDefinitionTime.StartMinute,DayDefinitionTime.EndHour,DayDefinitionTime.EndMinute " +
				"FROM DayDefinition INNER JOIN DayDefinitionTime ON DayDefinitionTime.DayDefinitionID=DayDefinition.DayDefinitionID WHERE IsMeal" +
				(isMeal ? "=1" : "!=1") + " ORDER BY DayDefinitionTime.StartHour";
		Cursor cursor = null;
		
		try
		{
			cursor = db.rawQuery(query, null);
			
			if(cursor.moveToFirst())
			{
				do
				{
					// isMeal comes from the argument, and the time columns sit one index lower
					// because IsMeal is not selected.
					resultList.add(new DayDefinitionDataHolder(cursor.getString(0)
																					, ""
																					, cursor.getString(1)
																					, isMeal
																					, cursor.getInt(2)
																					, cursor.getInt(3)
																					, cursor.getInt(4)
																					, cursor.getInt(5)
														                           ));
				}
				while(cursor.moveToNext());
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException("Unable to get all day definitions.", e);
		}
		finally
		{
			AbstractDbHelper.closeQuietly(db, cursor);
		}
		
		return resultList;
	}
	
	public static String selectDaydefinitionId(SQLiteDatabase db, DayDefinitions dayDefinition)
	{
		// Returns an empty string when no tag matches. If several rows match, only the first one
		// is read.
		String definitionId = "";
		final String query = "SELECT DayDefinitionID FROM DayDefinition WHERE DayDefinition.TagName=?";
		Cursor cursor = null;
		
		try
		{
			// A null dayDefinition throws here, inside the try, so it is rethrown wrapped.
			cursor = db.rawQuery(query, new String[] { dayDefinition.getTagName() });
			
			if(cursor.moveToFirst())
			{
				definitionId = cursor.getString(0);
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException("Unable to get day definition id.", e);
		}
		finally
		{
			AbstractDbHelper.closeQuietly(db, cursor);
		}
		
		return definitionId;
	}
}
