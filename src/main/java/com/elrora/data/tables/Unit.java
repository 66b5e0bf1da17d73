/*
 * Looks up unit metadata. selectUnitDecimals returns the Decimals column for a unit tag.
 * selectVarDBUnitID joins Var to Unit to find the unit a measurement type is stored in and maps
 * that tag back to a Units constant.
 */
package com.elrora.data.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.MeasurementType;
import com.elrora.data.Units;

public class Unit {
	
	public static int selectUnitDecimals(SQLiteDatabase database, Units units) {
		// Zero is returned both for Percent and for a tag with no Unit row.
		int unitDecimals = 0;
		Cursor cursor = null; 

		// Percent skips the query entirely, so its decimals are always 0.
		if(!Units.Percent.getTagName().equals(units.getTagName())) {
			
			try {
				StringBuilder sqlQuery = new StringBuilder();
				sqlQuery.append("SELECT Decimals FROM Unit "); 
				sqlQuery.append("WHERE Unit.TagName=?");
				
				cursor = database.rawQuery(sqlQuery.toString(), new String[] { units.getTagName() });
				if (cursor.moveToFirst()) {
					unitDecimals = cursor.getInt(0);			
				}
			} catch (Exception e) {
				throw new RuntimeException("Unable to select unit decimals.", e);
			} finally {
				AbstractDbHelper.closeQuietly(database, cursor);
			}
		}

		return unitDecimals;
	}

	/**
	 * Exceptions are not wrapped here; they propagate to the caller, as declared.
	 */
	public static Units selectVarDBUnitID(SQLiteDatabase sqlite, MeasurementType measurementType) throws Exception {
		StringBuilder sqliteQuery = new StringBuilder();
		sqliteQuery.append("SELECT Unit.TagName FROM Var "); 
		sqliteQuery.append("INNER JOIN Unit ON Unit.UnitID=Var.UnitID ");
		sqliteQuery.append("WHERE Var.TagName=?");

		String unitTagValue = "";
		Cursor curs = sqlite.rawQuery(sqliteQuery.toString(), new String[] { measurementType.getTagName() });

		if (curs.moveToFirst()){
			unitTagValue = curs.getString(0);
		}
		curs.close();
		
		// When the measurement type has no Var row, an empty tag is passed to getFirstKey.
		return Units.getFirstKey(unitTagValue);
	}	
	
}
