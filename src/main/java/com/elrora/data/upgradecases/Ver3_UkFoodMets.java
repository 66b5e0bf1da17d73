/*
 * Copies the UK food composition and METS activity reference data from the bundled APK database
 * into the main database as the version 3 upgrade. executeCore first checks whether either data
 * set is already in the main database. If neither is, it copies the food side from the top down:
 * the FoodDatabase row with all units and nutritions, then groups, sub groups, and items with
 * their nutrition, unit and original-code rows. It then copies the METS side: the MetsDatabase row
 * with intensities, then type groups, and items with their link rows. The get* methods read from
 * whichever database they are given (here always apkDb), insert* methods write into db, and
 * does*Exist methods query db to skip rows that are already present.
 */
package com.elrora.data.upgradecases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.ProgressUpdater;
import com.elrora.data.dataholders.FoodDatabaseDataHolder;
import com.elrora.data.dataholders.FoodGroupDataHolder;
import com.elrora.data.dataholders.FoodItemDataHolder;
import com.elrora.data.dataholders.FoodNutrition;
import com.elrora.data.dataholders.FoodSubGroupDataHolder;
import com.elrora.data.dataholders.MetsDatabaseDataHolder;
import com.elrora.data.dataholders.MetsItemDataHolder;
import com.elrora.data.dataholders.MetsTypeGroupDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every row this case writes is read from apkDb, which is why needsApkDatabase returns true.
 */
public final class Ver3_UkFoodMets extends Upgradecase {
    protected Ver3_UkFoodMets(final Context context, final String dbName, final ProgressUpdater progressUpdater) {
        super(context, dbName, progressUpdater);
    }

    /**
     * Used both to find the food database in apkDb and to detect an existing copy in the main
     * database, so the two lookups always agree on what "the UK food database" is.
     */
    private static final String FOOD_DATABASE_TAGNAME = "COF_IDS_2002";
    /**
     * Plays the same dual role as FOOD_DATABASE_TAGNAME, but for the METS database row.
     */
    private static final String METS_DATABASE_TAGNAME = "SPORTS_V3_EN_UK";
    private static final Logger LOG = LoggerFactory.getLogger(Ver3_UkFoodMets.class);

    /**
     * The core method performing changes to the database.
     *
     * @param db    The actual database.
     * @param apkDb The database to upgrade from.
     */
    @Override
    protected void executeCore(final SQLiteDatabase db, final SQLiteDatabase apkDb) {
        LOG.trace("Executing upgrade case Ver3_UkFood.");
        try {
            // Locking is switched off for the bulk copy. The finally block switches it back on for
            // every exit, including the early returns on cancellation or an existing database, and
            // any SQLException thrown by insertOrThrow.
            db.setLockingEnabled(false);

            // Only copy when neither the food nor the METS database is present.
            if (doesFoodDatabaseExist(db) || doesMetsDatabaseExist(db)) {
                LOG.info("UK food and/or METS databases already exists.");
                return;
            }

            // Don't care of percentages here.
            updateProgress(0);

            LOG.trace("Copying COF_IDS_2002 food db from APK database to main database.");
            // Returns an empty string when apkDb has no food database with the tag. In that case
            // the groups are then queried with that empty id.
            final String foodDatabaseId = insertFoodDatabase(db, apkDb);
            if (isCancelled()) {
                return;
            }

            // Insertion follows parent before child: the database row first, then groups, then sub
            // groups inside the loop, then items. Each child row refers to an id that has already
            // been written.
            final List<String> foodGroupIds = insertFoodGroups(db, apkDb, foodDatabaseId);
            // Update progress, we want to reflect percentage for db stuff as well.
            updateProgress(1);
            if (isCancelled()) {
                return;
            }

            // Progress 1 to 99 is spread evenly over the food groups. For example, with 4 groups
            // the step is 24.5, so the reports after each group are (int) 25.5 = 25, 50, (int)
            // 74.5 = 74 and 99, followed by 100 at the end. With no groups the loop body never
            // runs.
            final double stepPercentage = 98d / (double) foodGroupIds.size();
            double percentage = 1 + stepPercentage;
            for (final String foodGroupId : foodGroupIds) {
                final List<String> foodSubGroupIds = insertFoodSubGroups(db, apkDb, foodGroupId);

                // Cancellation is checked before each sub group's items, which is where most rows
                // are written. A cancel is therefore noticed without waiting for a whole group to
                // finish.
                for (final String foodSubGroupId : foodSubGroupIds) {
                    if (isCancelled()) {
                        return;
                    }

                    insertFoodItems(db, apkDb, foodSubGroupId);
                }

                // The cast truncates toward zero, so a fractional percentage is reported rounded
                // down.
                updateProgress((int) percentage);
                percentage += stepPercentage;
            }
            if (isCancelled()) {
                return;
            }

            LOG.trace("Copying UK METS db from APK database to main database.");

            // Like insertFoodDatabase, this returns an empty string when apkDb has no METS
            // database with the tag. The type group query then runs with that empty id.
            final String metsDatabaseId = insertMetsDatabase(db, apkDb);
            if (isCancelled()) {
                return;
            }

            final List<String> metsTypeGroupIds = insertMetsTypeGroups(db, apkDb, metsDatabaseId);
            if (isCancelled()) {
                return;
            }

            // Items are copied one type group at a time, and cancellation is checked after each
            // group's items are written.
            for (final String metsTypeGroupId : metsTypeGroupIds) {
                insertMetsItems(db, apkDb, metsTypeGroupId);
                if (isCancelled()) {
                    return;
                }
            }

            updateProgress(100);

        } finally {
            db.setLockingEnabled(true);
        }
    }

    /**
     * Whether or not the version needs an APK database to work from.
     */
    @Override
    protected boolean needsApkDatabase() {
        return true;
    }

    /**
     * Gets the version this upgrade case represents.
     *
     * @return The version as a number.
     */
    @Override
    public int getVersion() {
        return 3;
    }

    /**
     * Reads the first FoodDatabase row whose TagName matches FOOD_DATABASE_TAGNAME, with its
     * columns passed to the holder in select order. It returns null when no row matches, and any
     * further matching rows are ignored.
     */
    private FoodDatabaseDataHolder getFoodDatabase(final SQLiteDatabase db) {
        FoodDatabaseDataHolder fdd = null;

        final String query = "SELECT FoodDatabaseID,Name,TagName,Locale,DtTm,Version FROM FoodDatabase WHERE TagName=?";
        final Cursor reader = db.rawQuery(query, new String[]{FOOD_DATABASE_TAGNAME});
        try {
            if (reader.moveToFirst()) {
                fdd = new FoodDatabaseDataHolder(reader.getString(0), reader.getString(1), reader.getString(2), reader.getString(3), reader.getString(4), reader.getString(5));
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return fdd;
    }

    /**
     * Reads every FoodUnit row with no filter, so the result is not limited to units that the UK
     * food database uses. It returns an empty list when the table is empty.
     */
    private List<PrimaryKeyDataHolder> getFoodUnits(final SQLiteDatabase db) {
        final List<PrimaryKeyDataHolder> foodUnits = new ArrayList<>();
        final String query = "SELECT FoodUnitID,Name,TagName FROM FoodUnit";
        final Cursor reader = db.rawQuery(query, null);
        try {
            if (reader.moveToFirst()) {
                do {
                    foodUnits.add(new PrimaryKeyDataHolder(reader.getString(0), reader.getString(1), reader.getString(2)));
                } while (reader.moveToNext());
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return foodUnits;
    }

    /**
     * Like getFoodUnits, this reads the whole FoodNutrition table. The holder takes (id, name,
     * tagName, foodUnitId), so the columns are passed as 0, 2, 3, 1 rather than in select order.
     */
    private List<FoodNutrition> getFoodNutritions(final SQLiteDatabase db) {
        final List<FoodNutrition> foodNutritions = new ArrayList<>();
        final String query = "SELECT FoodNutritionID,FoodUnitID,Name,TagName FROM FoodNutrition";
        final Cursor reader = db.rawQuery(query, null);
        try {
            if (reader.moveToFirst()) {
                do {
                    foodNutritions.add(new FoodNutrition(reader.getString(0), reader.getString(2), reader.getString(3), reader.getString(1)));
                } while (reader.moveToNext());
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return foodNutritions;
    }

    /**
     * Each holder is given the foodDatabaseId argument rather than a column read from the row. The
     * filter guarantees the two are equal.
     */
    private List<FoodGroupDataHolder> getFoodGroups(final SQLiteDatabase db, final String foodDatabaseId) {
        final List<FoodGroupDataHolder> holders = new ArrayList<>();
        final String query = "SELECT FoodGroupID,Name,TagName FROM FoodGroup WHERE FoodDatabaseID=?";
        final Cursor reader = db.rawQuery(query, new String[]{foodDatabaseId});
        try {
            if (reader.moveToFirst()) {
                do {
                    // Rows are kept in cursor order, which becomes the order in which groups are
                    // inserted and progress is reported.
                    holders.add(new FoodGroupDataHolder(reader.getString(0), reader.getString(1), reader.getString(2), foodDatabaseId));
                } while (reader.moveToNext());
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return holders;
    }

    private List<FoodSubGroupDataHolder> getFoodSubGroups(final SQLiteDatabase db, final String foodGroupId) {
        final List<FoodSubGroupDataHolder> holders = new ArrayList<>();
        final String query = "SELECT FoodSubGroupID,Name,TagName FROM FoodSubGroup WHERE FoodGroupID=?";
        final Cursor reader = db.rawQuery(query, new String[]{foodGroupId});
        try {
            if (reader.moveToFirst()) {
                do {
                    holders.add(new FoodSubGroupDataHolder(reader.getString(0), reader.getString(1), reader.getString(2), foodGroupId));
                } while (reader.moveToNext());
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return holders;
    }

    /**
     * Reads the items of one sub group and then fills each holder's units, nutritions and original
     * code with separate queries. The item cursor is closed before those per-item queries open
     * their own cursors.
     */
    private List<FoodItemDataHolder> getFoodItems(final SQLiteDatabase db, final String foodSubGroupId) {
        final List<FoodItemDataHolder> holders = new ArrayList<>();

        final String query = "SELECT FoodItemID,Name,TagName,ServeSize FROM FoodItem WHERE FoodSubGroupID=?";
        final Cursor reader = db.rawQuery(query, new String[]{foodSubGroupId});
        try {
            if (reader.moveToFirst()) {
                do {
                    // ServeSize is read with getDouble and stored alongside the four string
                    // fields.
                    holders.add(new FoodItemDataHolder(reader.getString(0), reader.getString(1), reader.getString(2), foodSubGroupId, reader.getDouble(3)));
                } while (reader.moveToNext());
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        // Runs three further queries per item. An item with no unit or nutrition rows gets an
        // empty list, and one with no original code gets null.
        for (final FoodItemDataHolder holder : holders) {
            holder.foodUnits = getFoodItemUnits(db, holder.id);
            holder.foodNutritions = getFoodItemNutritions(db, holder.id);
            holder.foodItemOriginalCode = getFoodItemOriginalCode(db, holder.id);
        }

        return holders;
    }

    /**
     * Only the first FoodOriginalCode row for the item is used. The result is null when the item
     * has none, which insertFoodItemOriginalCode relies on to skip the insert.
     */
    private FoodItemDataHolder.FoodItemOriginalCodeDataHolder getFoodItemOriginalCode(final SQLiteDatabase db, final String foodItemId) {
        FoodItemDataHolder.FoodItemOriginalCodeDataHolder code = null;

        final String query = "SELECT FoodOriginalCodeID,TagName FROM FoodOriginalCode WHERE FoodItemID=?";
        final Cursor reader = db.rawQuery(query, new String[]{foodItemId});
        try {
            if (reader.moveToFirst()) {
                code = new FoodItemDataHolder.FoodItemOriginalCodeDataHolder(reader.getString(0), reader.getString(1));
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return code;
    }

    /**
     * In each holder, valId carries the FoodUnitID and val carries the Val column, as a double.
     */
    private List<FoodItemDataHolder.FoodItemValDataHolder> getFoodItemUnits(final SQLiteDatabase db, final String foodItemId) {
        final List<FoodItemDataHolder.FoodItemValDataHolder> holders = new ArrayList<>();

        final String query = "SELECT FoodItemUnitID,FoodUnitID,Val FROM FoodItemUnit WHERE FoodItemID=?";
        final Cursor reader = db.rawQuery(query, new String[]{foodItemId});
        try {
            if (reader.moveToFirst()) {
                do {
                    holders.add(new FoodItemDataHolder.FoodItemValDataHolder(reader.getString(0), reader.getString(1), reader.getDouble(2)));
                } while (reader.moveToNext());
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return holders;
    }

    /**
     * Uses the same holder type as getFoodItemUnits, but here valId carries the FoodNutritionID.
     */
    private List<FoodItemDataHolder.FoodItemValDataHolder> getFoodItemNutritions(final SQLiteDatabase db, final String foodItemId) {
        final List<FoodItemDataHolder.FoodItemValDataHolder> holders = new ArrayList<>();

        final String query = "SELECT FoodItemNutritionID,FoodNutritionID,Val FROM FoodItemNutrition WHERE FoodItemID=?";
        final Cursor reader = db.rawQuery(query, new String[]{foodItemId});
        try {
            if (reader.moveToFirst()) {
                do {
                    holders.add(new FoodItemDataHolder.FoodItemValDataHolder(reader.getString(0), reader.getString(1), reader.getDouble(2)));
                } while (reader.moveToNext());
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return holders;
    }

    /**
     * Inserts the FoodDatabase row from apkDb and then the shared unit and nutrition tables. It
     * returns the inserted id, or an empty string when apkDb has no matching database, in which
     * case nothing is written.
     */
    private String insertFoodDatabase(final SQLiteDatabase db, final SQLiteDatabase apkDb) {
        final FoodDatabaseDataHolder foodDatabase = getFoodDatabase(apkDb);

        String foodDatabaseId = "";

        if (foodDatabase != null) {
            final ContentValues values = new ContentValues();
            values.put("FoodDatabaseID", foodDatabase.id);
            values.put("Name", foodDatabase.name);
            values.put("TagName", foodDatabase.tagName);
            values.put("Locale", foodDatabase.locale);
            values.put("DtTm", foodDatabase.dtTm);
            values.put("Version", foodDatabase.version);

            db.insertOrThrow("FoodDatabase", null, values);

            foodDatabaseId = foodDatabase.id;

            // Units are copied before nutritions because each nutrition row carries a FoodUnitID.
            // Both are copied only when a food database was found.
            insertFoodUnits(db, getFoodUnits(apkDb));
            insertFoodNutritions(db, getFoodNutritions(apkDb));
        } else {
            LOG.info("No UK food database to insert.");
        }

        return foodDatabaseId;
    }

    /**
     * A single ContentValues is reused for every row. Each pass puts the same three keys, so
     * earlier values are overwritten rather than accumulated. Ids already in the main database are
     * skipped, not inserted again.
     */
    private void insertFoodUnits(final SQLiteDatabase db, final List<PrimaryKeyDataHolder> foodUnits) {
        final ContentValues values = new ContentValues();
        for (final PrimaryKeyDataHolder foodUnit : foodUnits) {
            if (doesFoodUnitExist(db, foodUnit.id)) {
                continue;
            }

            values.put("FoodUnitID", foodUnit.id);
            values.put("Name", foodUnit.name);
            values.put("TagName", foodUnit.tagName);

            db.insertOrThrow("FoodUnit", null, values);
        }
    }

    private void insertFoodNutritions(final SQLiteDatabase db, final List<FoodNutrition> foodNutritions) {
        final ContentValues values = new ContentValues();
        for (final FoodNutrition foodNutrition : foodNutritions) {
            // The existence check runs against the main database for each nutrition, one query per
            // row.
            if (doesFoodNutritionExist(db, foodNutrition.id)) {
                continue;
            }

            values.put("FoodNutritionID", foodNutrition.id);
            values.put("FoodUnitID", foodNutrition.foodUnitId);
            values.put("Name", foodNutrition.name);
            values.put("TagName", foodNutrition.tagName);

            db.insertOrThrow("FoodNutrition", null, values);
        }
    }

    /**
     * Inserts food groups for the given food database id and returns the ids.
     */
    private List<String> insertFoodGroups(final SQLiteDatabase db, final SQLiteDatabase apkDb, final String foodDatabaseId) {
        final List<FoodGroupDataHolder> foodGroups = getFoodGroups(apkDb, foodDatabaseId);

        final ContentValues values = new ContentValues();

        // The list is sized to the group count, and ids are added in insert order for
        // executeCore's progress loop.
        final List<String> ids = new ArrayList<>(foodGroups.size());

        for (final FoodGroupDataHolder foodGroup : foodGroups) {
            values.put("FoodGroupID", foodGroup.id);
            values.put("FoodDatabaseID", foodGroup.foodDatabaseId);
            values.put("Name", foodGroup.name);
            values.put("TagName", foodGroup.tagName);
            // insertOrThrow raises an SQLException when the insert fails. That exception leaves
            // executeCore, after the finally block has re-enabled locking.
            db.insertOrThrow("FoodGroup", null, values);

            ids.add(foodGroup.id);
        }

        return ids;
    }

    /**
     * Inserts food sub groups for the given food group id and returns the ids.
     */
    private List<String> insertFoodSubGroups(final SQLiteDatabase db, final SQLiteDatabase apkDb, final String foodGroupId) {
        final List<FoodSubGroupDataHolder> foodSubGroups = getFoodSubGroups(apkDb, foodGroupId);

        final ContentValues values = new ContentValues();

        final List<String> ids = new ArrayList<>(foodSubGroups.size());

        // Unlike units, groups and sub groups are inserted without an existence check. executeCore
        // only reaches this point when the food database row was not already present.
        for (final FoodSubGroupDataHolder foodSubGroup : foodSubGroups) {
            values.put("FoodSubGroupID", foodSubGroup.id);
            values.put("FoodGroupID", foodSubGroup.foodGroupId);
            values.put("Name", foodSubGroup.name);
            values.put("TagName", foodSubGroup.tagName);
            db.insertOrThrow("FoodSubGroup", null, values);

            ids.add(foodSubGroup.id);
        }

        return ids;
    }

    /**
     * Copies every item of one sub group together with its dependent rows. The child lists come
     * from getFoodItems, so they are already loaded before any insert starts.
     */
    private void insertFoodItems(final SQLiteDatabase db, final SQLiteDatabase apkDb, final String foodSubGroupId) {
        final List<FoodItemDataHolder> foodItems = getFoodItems(apkDb, foodSubGroupId);

        final ContentValues values = new ContentValues();

        for (final FoodItemDataHolder foodItem : foodItems) {
            values.put("FoodItemID", foodItem.id);
            values.put("FoodSubGroupID", foodItem.foodSubGroupId);
            values.put("Name", foodItem.name);
            values.put("TagName", foodItem.tagName);
            values.put("ServeSize", foodItem.serveSize);

            db.insertOrThrow("FoodItem", null, values);

            // The child rows are written right after their FoodItem row, so each one refers to an
            // item that already exists in db.
            insertFoodItemNutritions(db, foodItem);
            insertFoodItemUnits(db, foodItem);
            insertFoodItemOriginalCode(db, foodItem);
        }
    }

    /**
     * One FoodItemNutrition row is written per holder, with FoodItemID taken from the parent item.
     * Nothing is written when the list is empty.
     */
    private void insertFoodItemNutritions(final SQLiteDatabase db, final FoodItemDataHolder foodItem) {
        final ContentValues values = new ContentValues();

        for (final FoodItemDataHolder.FoodItemValDataHolder nutrition : foodItem.foodNutritions) {
            values.put("FoodItemNutritionID", nutrition.id);
            values.put("FoodItemID", foodItem.id);
            values.put("FoodNutritionID", nutrition.valId);
            values.put("Val", nutrition.val);
            db.insertOrThrow("FoodItemNutrition", null, values);
        }
    }

    /**
     * Mirrors insertFoodItemNutritions for the FoodItemUnit table, with valId written as
     * FoodUnitID.
     */
    private void insertFoodItemUnits(final SQLiteDatabase db, final FoodItemDataHolder foodItem) {
        final ContentValues values = new ContentValues();

        for (final FoodItemDataHolder.FoodItemValDataHolder unit : foodItem.foodUnits) {
            values.put("FoodItemUnitID", unit.id);
            values.put("FoodItemID", foodItem.id);
            values.put("FoodUnitID", unit.valId);
            values.put("Val", unit.val);
            db.insertOrThrow("FoodItemUnit", null, values);
        }
    }

    private void insertFoodItemOriginalCode(final SQLiteDatabase db, final FoodItemDataHolder foodItem) {
        final ContentValues values = new ContentValues();

        // An item without an original code gets no row. getFoodItemOriginalCode returns null when
        // the APK has no FoodOriginalCode row for the item.
        if (foodItem.foodItemOriginalCode == null) {
            return;
        }
        values.put("FoodOriginalCodeID", foodItem.foodItemOriginalCode.id);
        values.put("FoodItemID", foodItem.id);
        values.put("TagName", foodItem.foodItemOriginalCode.tagName);
        db.insertOrThrow("FoodOriginalCode", null, values);
    }

    /**
     * Returns true when at least one FoodUnit row has the id, judged by whether the cursor can
     * move to a first row.
     */
    private boolean doesFoodUnitExist(final SQLiteDatabase db, final String foodUnitId) {
        final String query = "SELECT * FROM FoodUnit WHERE FoodUnitID=?";
        final Cursor reader = db.rawQuery(query, new String[]{foodUnitId});
        try {
            return reader.moveToFirst();
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
    }

    private boolean doesFoodNutritionExist(final SQLiteDatabase db, final String foodNutritionId) {
        final String query = "SELECT * FROM FoodNutrition WHERE FoodNutritionID=?";
        final Cursor reader = db.rawQuery(query, new String[]{foodNutritionId});
        try {
            return reader.moveToFirst();
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
    }

    /**
     * Reads the first MetsDatabase row tagged METS_DATABASE_TAGNAME, or null. Unlike the food
     * database, this table has no Version column.
     */
    private MetsDatabaseDataHolder getMetsDatabase(final SQLiteDatabase db) {
        MetsDatabaseDataHolder holder = null;

        final String query = "SELECT MetsDatabaseID,Name,TagName,Locale,DtTm FROM MetsDatabase WHERE TagName=?";
        final Cursor reader = db.rawQuery(query, new String[]{METS_DATABASE_TAGNAME});
        try {
            if (reader.moveToFirst()) {
                holder = new MetsDatabaseDataHolder(reader.getString(0), reader.getString(1),
                        reader.getString(2), reader.getString(3), reader.getString(4));
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return holder;
    }

    /**
     * The no-id overload reads the whole MetsItemIntensity table, which holds the intensity
     * definitions. The overload taking an item id reads that item's values.
     */
    private List<PrimaryKeyDataHolder> getMetsItemIntensities(final SQLiteDatabase db) {
        final List<PrimaryKeyDataHolder> intensities = new ArrayList<>();
        final String query = "SELECT MetsItemIntensityID,Name,TagName FROM MetsItemIntensity";

        final Cursor reader = db.rawQuery(query, null);
        try {
            if (reader.moveToFirst()) {
                do {
                    intensities.add(new PrimaryKeyDataHolder(reader.getString(0), reader.getString(1), reader.getString(2)));
                } while (reader.moveToNext());
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return intensities;
    }

    /**
     * The holder is not given metsDatabaseId. insertMetsTypeGroups writes its own argument as the
     * MetsDatabaseID instead.
     */
    private List<MetsTypeGroupDataHolder> getMetsTypeGroups(final SQLiteDatabase db, final String metsDatabaseId) {
        final List<MetsTypeGroupDataHolder> groups = new ArrayList<>();
        final String query = "SELECT MetsTypeGroupID,Name,TagName FROM MetsTypeGroup WHERE MetsDatabaseID=?";

        final Cursor reader = db.rawQuery(query, new String[]{metsDatabaseId});
        try {
            if (reader.moveToFirst()) {
                do {
                    groups.add(new MetsTypeGroupDataHolder(reader.getString(0), reader.getString(1), reader.getString(2)));
                } while (reader.moveToNext());
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return groups;
    }

    /**
     * Items are found through the MetsTypeGroupMetsItem link table, so the same MetsItemID can
     * appear under several type groups. Name, tag name and intensities are filled afterwards from
     * the MetsItem and MetsItemIntensityValue tables.
     */
    private List<MetsItemDataHolder> getMetsItems(final SQLiteDatabase db, final String metsTypeGroupId) {
        final List<MetsItemDataHolder> holders = new ArrayList<>();

        final String query = "SELECT MetsTypeGroupMetsItemID,MetsItemID FROM MetsTypeGroupMetsItem WHERE MetsTypeGroupID=?";
        final Cursor reader = db.rawQuery(query, new String[]{metsTypeGroupId});
        try {
            if (reader.moveToFirst()) {
                do {
                    // The name and tag name start as empty strings and are replaced once the
                    // MetsItem row is found. The link row id and the group id are kept on the
                    // holder for insertMetsItemMetsTypeGroup.
                    final MetsItemDataHolder holder = new MetsItemDataHolder(reader.getString(1), "", "");
                    holder.metsTypeGroupMetsItemId = reader.getString(0);
                    holder.metsTypeGroupId = metsTypeGroupId;
                    holders.add(holder);
                } while (reader.moveToNext());
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        for (final MetsItemDataHolder holder : holders) {
            final NameDataHolder name = getMetsItem(db, holder.id);
            // An item whose MetsItem row is missing is logged but still returned. It keeps the
            // empty name and tag name, and its intensities are not loaded.
            if (name == null) {
                LOG.error("Unable to find mets item with id '{}'.", holder.id);
            } else {
                holder.name = name.name;
                holder.tagName = name.tagName;
                holder.intensities = getMetsItemIntensities(db, holder.id);
            }
        }

        return holders;
    }

    /**
     * Returns only Name and TagName for the item, or null when apkDb has no row with that id.
     */
    private NameDataHolder getMetsItem(final SQLiteDatabase db, final String metsItemId) {
        NameDataHolder holder = null;

        final String query = "SELECT Name,TagName FROM MetsItem WHERE MetsItemID=?";
        final Cursor reader = db.rawQuery(query, new String[]{metsItemId});
        try {
            if (reader.moveToFirst()) {
                holder = new NameDataHolder(reader.getString(0), reader.getString(1));
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return holder;
    }

    /**
     * Each value holder carries its own row id, the MetsItemIntensityID as intensityId, and Val as
     * a double.
     */
    private List<MetsItemDataHolder.MetsItemIntensityValDataHolder> getMetsItemIntensities(final SQLiteDatabase db, final String metsItemId) {
        final List<MetsItemDataHolder.MetsItemIntensityValDataHolder> intensities = new ArrayList<>();

        final String query = "SELECT MetsItemIntensityValueID,MetsItemIntensityID,Val FROM MetsItemIntensityValue WHERE MetsItemID=?";
        final Cursor reader = db.rawQuery(query, new String[]{metsItemId});
        try {
            if (reader.moveToFirst()) {
                do {
                    intensities.add(new MetsItemDataHolder.MetsItemIntensityValDataHolder(reader.getString(0), reader.getString(1), reader.getDouble(2)));
                } while (reader.moveToNext());
            }
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return intensities;
    }

    /**
     * Same shape as insertFoodDatabase. It returns the inserted id or an empty string, and copies
     * intensities only when the METS database row was found.
     */
    private String insertMetsDatabase(final SQLiteDatabase db, final SQLiteDatabase apkDb) {
        final MetsDatabaseDataHolder metsDatabase = getMetsDatabase(apkDb);

        String metsDatabaseId = "";

        if (metsDatabase != null) {
            final ContentValues values = new ContentValues();
            values.put("MetsDatabaseID", metsDatabase.id);
            values.put("Name", metsDatabase.name);
            values.put("TagName", metsDatabase.tagName);
            values.put("Locale", metsDatabase.locale);
            values.put("DtTm", metsDatabase.dtTm);
            db.insertOrThrow("MetsDatabase", null, values);

            metsDatabaseId = metsDatabase.id;

            // Intensity definitions are written before any item, so the intensity values inserted
            // later refer to ids already present.
            insertMetsItemIntensities(db, apkDb);
        } else {
            LOG.info("No UK METS database to insert.");
        }

        return metsDatabaseId;
    }

    /**
     * Copies all intensity definitions from apkDb and skips any id the main database already
     * holds. The ContentValues keys are overwritten on each pass.
     */
    private void insertMetsItemIntensities(final SQLiteDatabase db, final SQLiteDatabase apkDb) {
        final ContentValues values = new ContentValues();
        final List<PrimaryKeyDataHolder> metsItemIntensities = getMetsItemIntensities(apkDb);

        for (final PrimaryKeyDataHolder metsItemIntensity : metsItemIntensities) {
            if (doesMetsItemIntensityExist(db, metsItemIntensity.id)) {
                continue;
            }

            values.put("MetsItemIntensityID", metsItemIntensity.id);
            values.put("Name", metsItemIntensity.name);
            values.put("TagName", metsItemIntensity.tagName);
            db.insertOrThrow("MetsItemIntensity", null, values);
        }
    }

    private List<String> insertMetsTypeGroups(final SQLiteDatabase db, final SQLiteDatabase apkDb, final String metsDatabaseId) {
        final ContentValues values = new ContentValues();
        final List<MetsTypeGroupDataHolder> metsTypeGroups = getMetsTypeGroups(apkDb, metsDatabaseId);
        final List<String> ids = new ArrayList<>(metsTypeGroups.size());

        for (final MetsTypeGroupDataHolder metsTypeGroup : metsTypeGroups) {
            values.put("MetsTypeGroupID", metsTypeGroup.id);
            // The MetsDatabaseID comes from the argument, not the holder, so every copied group
            // points at the database row just inserted.
            values.put("MetsDatabaseID", metsDatabaseId);
            values.put("Name", metsTypeGroup.name);
            values.put("TagName", metsTypeGroup.tagName);
            db.insertOrThrow("MetsTypeGroup", null, values);

            ids.add(metsTypeGroup.id);
        }

        return ids;
    }

    /**
     * Each item row and its intensity values are written only when the item is not yet in db,
     * while a link row is written for every item. An item listed under two type groups therefore
     * gets one MetsItem row but two MetsTypeGroupMetsItem rows.
     */
    private void insertMetsItems(final SQLiteDatabase db, final SQLiteDatabase apkDb, final String metsTypeGroupId) {
        final ContentValues values = new ContentValues();
        final List<MetsItemDataHolder> metsItems = getMetsItems(apkDb, metsTypeGroupId);

        for (final MetsItemDataHolder metsItem : metsItems) {
            if (!doesMetsItemExist(db, metsItem.id)) {
                values.put("MetsItemID", metsItem.id);
                values.put("Name", metsItem.name);
                values.put("TagName", metsItem.tagName);
                db.insertOrThrow("MetsItem", null, values);

                insertMetsItemIntensityValues(db, metsItem);
            }
            insertMetsItemMetsTypeGroup(db, metsItem);
        }
    }

    /**
     * The link row keeps the same MetsTypeGroupMetsItemID it had in apkDb.
     */
    private void insertMetsItemMetsTypeGroup(final SQLiteDatabase db, final MetsItemDataHolder metsItem) {
        final ContentValues values = new ContentValues();
        values.put("MetsTypeGroupMetsItemID", metsItem.metsTypeGroupMetsItemId);
        values.put("MetsTypeGroupID", metsItem.metsTypeGroupId);
        values.put("MetsItemID", metsItem.id);
        db.insertOrThrow("MetsTypeGroupMetsItem", null, values);
    }

    /**
     * One MetsItemIntensityValue row is written per loaded intensity, keyed to the parent item's
     * id.
     */
    private void insertMetsItemIntensityValues(final SQLiteDatabase db, final MetsItemDataHolder metsItem) {
        final ContentValues values = new ContentValues();

        for (final MetsItemDataHolder.MetsItemIntensityValDataHolder intensity : metsItem.intensities) {
            values.put("MetsItemIntensityValueID", intensity.id);
            values.put("MetsItemID", metsItem.id);
            values.put("MetsItemIntensityID", intensity.intensityId);
            values.put("Val", intensity.val);
            db.insertOrThrow("MetsItemIntensityValue", null, values);
        }
    }

    /**
     * True when the main database already has an intensity with this id. This check makes repeated
     * ids from apkDb safe to skip.
     */
    private boolean doesMetsItemIntensityExist(final SQLiteDatabase db, final String metsItemIntensityId) {
        final String query = "SELECT * FROM MetsItemIntensity WHERE MetsItemIntensityID=?";
        final Cursor reader = db.rawQuery(query, new String[]{metsItemIntensityId});
        try {
            return reader.moveToFirst();
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
    }

    private boolean doesMetsItemExist(final SQLiteDatabase db, final String metsItemId) {
        final String query = "SELECT * FROM MetsItem WHERE MetsItemID=?";
        final Cursor reader = db.rawQuery(query, new String[]{metsItemId});
        try {
            return reader.moveToFirst();
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
    }

    /**
     * Selects the full column list but only tests whether any row carries FOOD_DATABASE_TAGNAME.
     * executeCore uses this to skip the whole copy.
     */
    private boolean doesFoodDatabaseExist(final SQLiteDatabase db) {
        final String query = "SELECT FoodDatabaseID,Name,TagName,Locale,DtTm,Version FROM FoodDatabase WHERE TagName=?";
        final Cursor reader = db.rawQuery(query, new String[]{FOOD_DATABASE_TAGNAME});
        try {
            return reader.moveToFirst();
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
    }

    /**
     * Works like doesFoodDatabaseExist for METS_DATABASE_TAGNAME. A match here also stops the food
     * copy, because executeCore requires both checks to be false.
     */
    private boolean doesMetsDatabaseExist(final SQLiteDatabase db) {
        final String query = "SELECT MetsDatabaseID,Name,TagName,Locale,DtTm FROM MetsDatabase WHERE TagName=?";
        final Cursor reader = db.rawQuery(query, new String[]{METS_DATABASE_TAGNAME});
        try {
            return reader.moveToFirst();
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
    }
}
