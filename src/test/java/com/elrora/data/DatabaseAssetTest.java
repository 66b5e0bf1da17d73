/*
 * Checks, under AppRunner, that the database a fresh app opens is the one at the helper's file
 * path, at the current schema version, with its triggers and food groups, and that a write is kept
 * and logged.
 */
package com.elrora.data;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.upgradecases.Upgradecase;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.NewUser;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class DatabaseAssetTest {

    @Test
    public void freshAppOpensTheBundledDatabaseAndKeepsWhatItWrites() throws Exception {
        PatientDBHelper helper = NewUser.db();
        SQLiteDatabase db = helper.getReadableDatabase();

        // Canonical paths resolve the symbolic link that AppRunner.linkDataDir makes, so both
        // sides name the same real file.
        assertEquals(new File(helper.getDatabaseFileFullPath()).getCanonicalPath(), new File(db.getPath()).getCanonicalPath());
        assertEquals(Upgradecase.CURRENT_VERSION, db.getVersion());
        assertEquals(26, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type='trigger' AND name LIKE 'loginsert%'", null));
        assertEquals(4, helper.getAllFoodGroups().size());

        helper.insertVarData(MeasurementType.Weight, Units.Kilogram, new Date(), 72.5);
        // The stored double is read back with a 1e-9 tolerance.
        assertEquals(72.5, helper.selectLastValue(MeasurementType.Weight, Units.Kilogram).value, 1e-9);
        // Exactly one SqlLog row records the VarData insert, so one write yields one log entry.
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM SqlLog WHERE SqlStatements LIKE 'INSERT INTO VarData%'", null));
    }
}
