/*
 * Reads lookup data from SQLite: activity groups (MetsTypeGroup rows joined to their MetsDatabase,
 * optionally filtered by locale), the items linked to one group through the MetsTypeGroupMetsItem
 * table, and an item ID found by tag name. Each method builds parameterized SQL, copies cursor
 * rows into holder objects, rethrows any failure as a RuntimeException, and hands the database and
 * cursor to AbstractDbHelper.closeQuietly in a finally block. The first column that
 * selectActivityGroups stores in each holder is the MetsTypeGroupID that selectMetsItems expects
 * as its argument.
 */
package com.elrora.data.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;

import java.util.ArrayList;
import java.util.List;

public class MetsItem {

    public static List<PrimaryKeyDataHolder> selectActivityGroups(
        SQLiteDatabase db, String... locales) {
        List<PrimaryKeyDataHolder> activityGroupList =
            new ArrayList<PrimaryKeyDataHolder>();

        StringBuilder sqlQuery = new StringBuilder();
        Cursor cursor = null;
        // A null locales array leaves the arguments null, and an empty array gives a zero-length
        // array; in both cases no WHERE clause is added and every group is returned.
        String arg[] = locales != null ? new String[locales.length] : null;

        sqlQuery.append("SELECT ");
        sqlQuery.append(
            "MetsTypeGroup.MetsTypeGroupID,MetsTypeGroup.Name,MetsTypeGroup.TagName ");
        sqlQuery.append("FROM MetsTypeGroup ");
        sqlQuery.append("INNER JOIN MetsDatabase ON MetsDatabase.MetsDatabaseID=MetsTypeGroup.MetsDatabaseID ");

        if ((locales != null) && (locales.length > 0)) {
            sqlQuery.append("WHERE ");
            // Every locale except the last gets a placeholder followed by OR, so the clause never
            // ends in a dangling OR; for {"en","de"} this yields "WHERE MetsDatabase.Locale=? OR
            // MetsDatabase.Locale=? " with arguments {"en","de"}.
            for (int i = 0; i < (locales.length - 1); i++) {
                sqlQuery.append("MetsDatabase.Locale=? OR ");
                arg[i] = locales[i];
            }
            sqlQuery.append("MetsDatabase.Locale=? ");
            arg[arg.length - 1] = locales[locales.length - 1];
        }
        // COLLATE LOCALIZED is Android's locale-aware collation, so names sort by the device's
        // language rules rather than by raw byte order.
        sqlQuery.append("ORDER BY MetsTypeGroup.Name COLLATE LOCALIZED");

        try {
            cursor = db.rawQuery(sqlQuery.toString(), arg);

            // moveToFirst returns false on an empty result, which leaves the list empty rather
            // than null.
            if (cursor.moveToFirst()) {
                do {
                    activityGroupList.add(new PrimaryKeyDataHolder(cursor.getString(0),
                            cursor.getString(1), cursor.getString(2)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select mets type group.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return activityGroupList;
    }

    public static List<MetsItemDataDataHolder> selectMetsItems(SQLiteDatabase db,
        String activityGroupId) {
        List<MetsItemDataDataHolder> metsItemList =
            new ArrayList<MetsItemDataDataHolder>();

        StringBuilder sqlQuery = new StringBuilder();

        sqlQuery.append("SELECT ");
        sqlQuery.append("MetsItem.MetsItemID, ");
        sqlQuery.append("MetsItem.Name, ");
        sqlQuery.append("MetsItem.TagName ");
        sqlQuery.append("FROM MetsItem ");
        sqlQuery.append(
            "INNER JOIN MetsTypeGroupMetsItem ON MetsTypeGroupMetsItem.MetsItemID=MetsItem.MetsItemID ");
        // The group ID is bound as a parameter rather than concatenated into the SQL text.
        sqlQuery.append("WHERE MetsTypeGroupMetsItem.MetsTypeGroupID=? ");
        sqlQuery.append("ORDER BY MetsItem.Name COLLATE LOCALIZED");

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sqlQuery.toString(),
                    new String[] { activityGroupId });

            if (cursor.moveToFirst()) {
                do {
                    metsItemList.add(new MetsItemDataDataHolder(cursor.getString(0),
                            cursor.getString(1), cursor.getString(2)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select mets items.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return metsItemList;
    }

    public static String selectMetsItemId(SQLiteDatabase db, String metsItemTagname) {
        // An empty string is returned when no row matches the tag name; if several rows match,
        // only the first row's ID is used.
        String id = "";

        StringBuilder sqlQuery = new StringBuilder();

        sqlQuery.append("SELECT MetsItemID FROM MetsItem WHERE TagName=?");
        Cursor reader = null;

        try {
            reader = db.rawQuery(sqlQuery.toString(), new String[] { metsItemTagname });

            if (reader.moveToFirst()) {
                id = reader.getString(0);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select mets item.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return id;
    }

}
