/*
 * Reads and writes user-defined dishes in SQLite. MyDish rows hold a dish name, FoodMyDishItem
 * rows hold each ingredient's amount in kilograms, and MyDishData rows link a dish and an amount
 * to a MealDefinition. Deletion is soft and sets RowState to 0, and most reads keep only
 * RowState=1 rows. The public writers each wrap private NoTransaction helpers in a single
 * transaction, so replaceMyDish and replaceMyDishData can chain several helpers atomically. Dish
 * nutrients are not stored; they are recomputed on each read through getItemsForMyDish and
 * getCustomDishComposition.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.Units;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NutritionDataHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MyDishData {

    /**
     * Only used for AbstractDbHelper.getCombGuid when new rows are created. Every method that
     * reaches that call is an instance method, while reads and soft deletes are static.
     */
    private final Context context;

    public MyDishData(Context contextArg) {
        this.context = contextArg;
    }

    /**
     * Counts active dishes; COUNT(0) counts every matching row. Any failure is rethrown as a
     * RuntimeException with the cause attached.
     */
    public static int getDishesCount(SQLiteDatabase db) {

        int numDishes = 0;
        Cursor cursor = null;

        try {

            StringBuilder sqlQuery = new StringBuilder();

            sqlQuery.append("SELECT COUNT(0) FROM MyDish WHERE MyDish.RowState=1");

            cursor = db.rawQuery(sqlQuery.toString(), null);

            if (cursor.moveToFirst())
                numDishes = cursor.getInt(0);
        }

        // Throw exception.
        catch (Exception e) {
            throw new RuntimeException("Unable to select number of dishes.", e);
        }

        // Tidy up.
        finally {
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return numDishes;
    }

    /**
     * Lists active dishes. Each dish triggers a further getMyDishNutritions call, so one
     * ingredient query runs per dish. This method fills neither the ingredients nor the gram
     * amount; getMyDish does that.
     */
    public static List<FoodItemDishMealDataHolder> getAllMyDishes(SQLiteDatabase db) {

        List<FoodItemDishMealDataHolder> myDishesList = new ArrayList<>();

        Cursor cursor = null;

        // Selects all active (RowState=1) dishes.
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT MyDish.MyDishID, MyDish.Name ");
        sqlQuery.append("FROM MyDish ");
        sqlQuery.append("WHERE MyDish.RowState=1 ");
        // UPPER makes the sort ignore case, so "apple" comes before "Banana" instead of after it
        // as in a plain byte-order sort.
        sqlQuery.append("ORDER BY UPPER(MyDish.Name) ASC");

        try {

            cursor = db.rawQuery(sqlQuery.toString(), null);

            if (cursor.moveToFirst()) {
                do {
                    FoodItemDishMealDataHolder myDish = new FoodItemDishMealDataHolder(cursor.getString(0),
                            cursor.getString(1), cursor.getString(1));
                    myDish.isMyDish = true;
                    myDish.setNutrients(getMyDishNutritions(db, myDish.id));
                    myDishesList.add(myDish);
                } while (cursor.moveToNext());
            }
        }

        // Throw exception.
        catch (Exception e) {
            throw new RuntimeException("Unable to select dishes.", e);
        }

        // Tidy up.
        finally {
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return myDishesList;
    }

    /**
     * Loads one active dish with its ingredients and totals, or returns null if the id is unknown
     * or the dish is soft-deleted. Ingredients come from getItemsForMyDish and totals from
     * getCustomDishComposition over that same collection, so the amounts and nutrients match the
     * returned foodItems.
     */
    public static FoodItemDishMealDataHolder getMyDish(SQLiteDatabase db, String myDishId) {

        Cursor cursor = null;

        FoodItemDishMealDataHolder foodItem = null;

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT MyDishID,Name ");
        sqlQuery.append("FROM MyDish ");
        sqlQuery.append("WHERE MyDishID=? AND MyDish.RowState=1");

        try {

            cursor = db.rawQuery(sqlQuery.toString(), new String[]{myDishId});

            if (cursor.moveToFirst()) {
                foodItem = new FoodItemDishMealDataHolder(cursor.getString(0), cursor.getString(1),
                        cursor.getString(1));
                foodItem.isMyDish = true;

                Collection<FoodItemDishMealDataHolder> foodItems = getItemsForMyDish(db, myDishId);

                FoodCompositionDataHolder myDishComposition = getCustomDishComposition(foodItems);

                // Serve size and gram amount are both the sum of ingredient grams; for example,
                // 200 g rice plus 50 g sauce gives 250 for each.
                foodItem.serveSize = myDishComposition.getGramAmount();
                foodItem.gramAmount = myDishComposition.getGramAmount();
                foodItem.foodItems.addAll(foodItems);
                foodItem.setNutrients(myDishComposition.toNutritions());
            }
        }

        // Throw exception.
        catch (Exception e) {
            throw new RuntimeException("Unable to select dish.", e);
        }

        // Tidy up.
        finally {
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return foodItem;
    }

    /**
     * Gives the same figure as getDishesCount, except that COUNT(MyDishID) skips rows whose
     * MyDishID is null.
     */
    public static int getAllMyDishesCount(SQLiteDatabase db) {

        Cursor cursor = null;
        int count = 0;

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT COUNT(MyDishID) AS DishCount FROM MyDish WHERE MyDish.RowState=1");

        try {
            cursor = db.rawQuery(sqlQuery.toString(), null);

            if (cursor.moveToFirst())
                count = cursor.getInt(0);
        }

        // Throw exception.
        catch (Exception e) {
            throw new RuntimeException("Unable to select dishes count.", e);
        }

        // Tidy up.
        finally {
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return count;
    }

    /**
     * @return The MyDish id if exists, otherwise an empty string.
     */
    public static String doesDishExists(SQLiteDatabase db, String name) {

        Cursor cursor = null;
        String myDishId = "";

        StringBuilder sqlQuery = new StringBuilder();
        // Only active dishes are matched, so a soft-deleted dish does not block reuse of its name.
        sqlQuery.append("SELECT MyDishID FROM MyDish WHERE Name=? AND RowState=1");

        try {

            cursor = db.rawQuery(sqlQuery.toString(), new String[]{name});

            // If several active rows share the name, the first row the cursor returns is used.
            if (cursor.moveToFirst())
                myDishId = cursor.getString(0);
        }

        // Throw exception.
        catch (Exception ex) {
            throw new RuntimeException("Unable to determine if dish exists.", ex);
        }

        // Tidy up.
        finally {
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return myDishId;
    }

    /**
     * Always checks for an active dish with the same name before inserting, and throws a
     * RuntimeException if one exists. Returns the new dish id.
     */
    public String insertMyDish(SQLiteDatabase db, FoodItemDishMealDataHolder myDish, String patientId) {
        return insertMyDish(db, myDish, patientId, true);
    }

    /**
     * Builds a new MyDish row from myDish.foodItems and soft-deletes the row for myDish.id in one
     * transaction, returning the new id. The holder's name is first overwritten with the stored
     * name of myDish.id, so the copy keeps the old name and no duplicate-name check runs. If the
     * id is not found, the name becomes an empty string. Meals linked to the old id through
     * MyDishData keep that link.
     */
    public String replaceMyDish(SQLiteDatabase db, FoodItemDishMealDataHolder myDish, String patientId) {

        // Find old name.
        myDish.name = getMyDishName(db, myDish.id);

        Cursor cursor = null;

        String newDishId;

        try {

            // Do the replace.
            db.beginTransaction();

            newDishId = insertMyDishNoTransaction(db, myDish, patientId, cursor);

            // The old row is hidden only after the new one is written. If either step throws, the
            // transaction is never marked successful, so SQLiteDatabase rolls back both when it
            // ends.
            deleteMyDishNoTransaction(db, myDish.id);

            db.setTransactionSuccessful();
        }

        // Throw exception.
        catch (Exception e) {
            throw new RuntimeException("Unable to replace custom dish.", e);
        }

        // Tidy up.
        finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db, cursor);
        }

        return newDishId;
    }

    /**
     * Soft-deletes the dish and returns the number of MyDish rows changed, which is 0 for an
     * unknown id. MyDishData links are left alone, and getMyDishesForMeasureEvent does not filter
     * on MyDish.RowState, so meals still show the dish.
     */
    public static int deleteMyDish(SQLiteDatabase db, String myDishId) {

        int rowsAffected;

        try {
            db.beginTransaction();
            rowsAffected = deleteMyDishNoTransaction(db, myDishId);
            db.setTransactionSuccessful();
        }

        // Throw exception.
        catch (Exception e) {
            throw new RuntimeException("Unable to delete custom dish.", e);
        }

        // Tidy up.
        finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }

        return rowsAffected;
    }

    /**
     * Returns the name regardless of RowState, so soft-deleted dishes still resolve; an unknown id
     * gives an empty string. Query errors propagate as thrown, without the RuntimeException
     * wrapping used by the other readers.
     */
    public static String getMyDishName(SQLiteDatabase db, String myDishId) {

        String myDishName = "";

        Cursor cursor = null;

        try {

            cursor = db.rawQuery("SELECT Name FROM MyDish WHERE MyDishID=?", new String[]{myDishId});

            if (cursor.moveToFirst())
                myDishName = cursor.getString(0);
        }
        // No catch; the cursor is closed even when an exception is thrown.
        finally {
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return myDishName;
    }

    /**
     * Links a dish to a meal with an amount in grams in one transaction and returns the MyDishData
     * id. The helper's IllegalArgumentException for bad input surfaces wrapped in a
     * RuntimeException.
     */
    public String insertMyDishData(SQLiteDatabase db, String myDishId, String mealDefinitionId, double gramValue) {

        // Insert MyDishData.

        String myDishDataId;
        Cursor cursor = null;

        try {

            db.beginTransaction();

            myDishDataId = insertMyDishDataNoTransaction(db, myDishId, mealDefinitionId, gramValue, cursor);

            db.setTransactionSuccessful();

        }

        // Throw exception.
        catch (Exception e) {
            throw new RuntimeException("Unable to insert dish data.", e);
        }

        // Tidy up.
        finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db, cursor);
        }

        return myDishDataId;
    }

    /**
     * Gives one meal its own copy of an edited dish. A new dish is built from myDish.foodItems,
     * linked to myDish.mealDefinitionId with myDish.gramAmount, and hidden from the dish list.
     * Then the meal's link to the old dish myDish.id is soft-deleted. The old dish stays active,
     * so other meals and the dish list are unchanged. Returns the new MyDishData id.
     */
    public String replaceMyDishData(SQLiteDatabase db, FoodItemDishMealDataHolder myDish, String patientId) {

        Cursor cursor = null;

        String newDishDataId;

        try {

            // Do the replace.
            db.beginTransaction();

            // Insert a new dish (always breaking the connection to the parent dish).
            String newDishId = insertMyDishNoTransaction(db, myDish, patientId, cursor);
            // This must follow the dish insert, because the helper rejects a MyDishID with no
            // MyDish row. Hiding the new dish afterwards does not break that check, since the
            // check counts rows regardless of RowState.
            newDishDataId = insertMyDishDataNoTransaction(db, newDishId, myDish.mealDefinitionId, myDish.gramAmount, cursor);

            // Hide the new dish from the list of dishes; it is only used in this meal...
            deleteMyDishNoTransaction(db, newDishId);

            // ...then remove the old dish from this meal.
            removeMyDishFromMealNoTransaction(db, myDish.id, myDish.mealDefinitionId);

            db.setTransactionSuccessful();
        }
        // Throw exception.
        catch (Exception e) {
            throw new RuntimeException("Unable to replace custom dish data.", e);
        }
        // Tidy up.
        finally {

            AbstractDbHelper.endTransactionAndCloseQuietly(db, cursor);
        }

        return newDishDataId;
    }


    /**
     * Soft-deletes every MyDishData row linking this dish to this meal and returns how many rows
     * changed; the dish itself stays active.
     */
    public static int removeMyDishFromMeal(SQLiteDatabase db, String myDishId, String mealDefinitionId) {

        int rowsAffected;

        try {
            db.beginTransaction();
            rowsAffected = removeMyDishFromMealNoTransaction(db, myDishId, mealDefinitionId);
            db.setTransactionSuccessful();
        }

        // Throw exception.
        catch (Exception e) {
            throw new RuntimeException("Unable to remove dish from meal.", e);
        }

        // Tidy up.
        finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }

        return rowsAffected;
    }

    /**
     * Returns "custom dishes" for the measure event with given id.
     * <p/>
     * Note: amount is in gram.
     *
     * @return List with "readymade dishes" (called my dishes by the user). These "fake" dishes are handled like "real dishes" in the
     * user interface.
     */
    public static List<FoodItemDishMealDataHolder> getMyDishesForMeasureEvent(SQLiteDatabase db, String measureEventId) {

        // Holds one entry per dish linked to any meal of the measure event. Amounts are stored in
        // kilograms and scaled back to grams in SQL, so Val 0.25 reads as 250.
        List<FoodItemDishMealDataHolder> foodItems = new ArrayList<>();
        FoodItemDishMealDataHolder foodItem;
        Cursor cursor = null;

        StringBuilder sqlQuery = new StringBuilder();

        // The FoodMyDishItem and FoodItem joins produce one row per ingredient. Every selected
        // column depends only on the dish and meal, so DISTINCT collapses these rows to one per
        // dish in each meal.
        sqlQuery.append("SELECT DISTINCT ");
        sqlQuery.append("MyDish.MyDishID AS ItemID, "); // index 0
        sqlQuery.append("MyDishData.Val*1000 AS AmountGram, "); // Amount in gram index 1

        sqlQuery.append("MyDish.Name AS Name, "); // index 2

        // ServeSize index 3
        sqlQuery.append("(SELECT sum(FoodMyDishItem.Val)*1000 ");
        sqlQuery.append("FROM FoodMyDishItem ");
        sqlQuery.append("WHERE FoodMyDishItem.MyDishID=MyDish.MyDishID) AS ServeSizeGram, ");

        sqlQuery.append("MyDishData.MealDefinitionID AS MealDefinitionID "); // index 4
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition.DayDefinitionID=MealDefinition.DayDefinitionID ");
        sqlQuery.append("INNER JOIN MyDishData ON MyDishData.MealDefinitionID=MealDefinition.MealDefinitionID ");
        // MyDish.RowState is not filtered, so dishes hidden by replaceMyDishData or deleteMyDish
        // still appear in the meals that use them. Soft-deleted MyDishData links are excluded by
        // the WHERE clause.
        sqlQuery.append("INNER JOIN MyDish ON MyDish.MyDishID=MyDishData.MyDishID ");
        // The inner joins drop a dish that has no ingredient rows or no matching FoodItem rows,
        // and a meal with no matching DayDefinition row.
        sqlQuery.append("INNER JOIN FoodMyDishItem ON FoodMyDishItem.MyDishID=MyDishData.MyDishID ");
        sqlQuery.append("INNER JOIN FoodItem ON FoodItem.FoodItemID=FoodMyDishItem.FoodItemID ");
        sqlQuery.append("WHERE MyDishData.RowState=1 AND MeasureEvent.MeasureEventID=? AND MeasureEvent.RowState=1 ");

        try {

            // The id is bound once, to the ? in the outer WHERE.
            cursor = db.rawQuery(sqlQuery.toString(), new String[]{measureEventId});

            if (cursor.moveToFirst()) {
                do {

                    // Create dish.
                    foodItem = new FoodItemDishMealDataHolder(cursor.getString(0), cursor.getString(2), cursor.getString(2));
                    foodItem.gramAmount = cursor.getDouble(1);
                    foodItem.serveSize = cursor.getDouble(3);
                    foodItem.mealDefinitionId = cursor.getString(4);
                    foodItem.isMyDish = true;
                    // Nutrients are recomputed from the dish's ingredients and are not scaled to
                    // this meal's gramAmount here.
                    foodItem.setNutrients(getMyDishNutritions(db, foodItem.id));
                    foodItems.add(foodItem);

                } while (cursor.moveToNext());
            }
        }

        // Throw exception
        catch (Exception e) {
            throw new RuntimeException("Unable to select dishes for measure event.", e);
        }
        // Tidy up.
        finally {
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return foodItems;
    }

    /**
     * The name check runs before the transaction and throws directly, so its exception is not
     * wrapped in the "Unable to insert custom dish." RuntimeException.
     */
    private String insertMyDish(SQLiteDatabase db, FoodItemDishMealDataHolder myDish, String patientId, Boolean checkDuplicateName) {

        String myDishId;

        if (checkDuplicateName)
            if (!doesDishExists(db, myDish.name).isEmpty())
                throw new RuntimeException("Unable to insert custom dish since active dish with the name already exists.");

        Cursor cursor = null;
        try {
            db.beginTransaction();
            myDishId = insertMyDishNoTransaction(db, myDish, patientId, cursor);
            db.setTransactionSuccessful();
        }

        // Throw exception.
        catch (Exception e) {
            throw new RuntimeException("Unable to insert custom dish.", e);
        }

        // Tidy up.
        finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db, cursor);
        }

        return myDishId;
    }

    /**
     * Writes a MyDish row and its FoodMyDishItem rows without opening a transaction, so callers
     * must provide one. Items flagged isMyDish are flattened: the nested dish's stored ingredients
     * are copied, scaled to the amount used. Ingredients with the same FoodItemID merge into one
     * row by adding their amounts. Each cursor opened here is closed before the next query.
     * Returns an empty id when the MyDish insert reports a row id below 1.
     */
    private String insertMyDishNoTransaction(SQLiteDatabase db, FoodItemDishMealDataHolder myDish, String patientId, Cursor cursor) {

        String myDishId;

        // Create a new dish with given name.
        myDishId = AbstractDbHelper.getCombGuid(context);

        ContentValues values = new ContentValues();

        values.put("MyDishID", myDishId);
        values.put("PatientID", patientId);
        values.put("Name", myDish.name);

        if (db.insertOrThrow("MyDish", null, values) < 1)
            myDishId = "";
        else {

            for (FoodItemDishMealDataHolder fi : myDish.foodItems) {

                // For example, 150 g becomes 0.15, the kilogram value stored in Val.
                double val = DataUtils.convertValue(fi.gramAmount, Units.Gram, Units.Kilogram);

                if (fi.isMyDish) {

                    // This is a dish found in another dish, find all the sub components and copy them
                    // to the new dish.

                    String foodMyDishItemID;
                    String sqlQuery;
                    double currentVal;
                    double scaleFactor = 1.0;

                    List<Pair<String, Double>> idVals = new ArrayList<Pair<String, Double>>();

                    // The nested dish's total stored amount sets the scale. Using 300 g (0.3 kg)
                    // of a dish whose ingredients sum to 0.6 kg gives a factor of 0.5.
                    sqlQuery = "SELECT SUM(Val) FROM FoodMyDishItem WHERE MyDishID=? ";

                    cursor = db.rawQuery(sqlQuery, new String[]{fi.id});

                    if (cursor.moveToFirst())
                        scaleFactor = val / cursor.getDouble(0);

                    cursor.close();

                    // Ingredients are read from the database by the nested dish's id, not from
                    // fi.foodItems.
                    sqlQuery = "SELECT FoodItemID,Val FROM FoodMyDishItem WHERE FoodMyDishItem.MyDishID=?";

                    cursor = db.rawQuery(sqlQuery, new String[]{fi.id});

                    if (cursor.moveToFirst()) {
                        do {

                            // With a factor of 0.5, an ingredient stored as 0.2 kg contributes 0.1
                            // kg.
                            idVals.add(new Pair(cursor.getString(0), cursor.getDouble(1) * scaleFactor));

                        } while (cursor.moveToNext());
                    }

                    cursor.close();

                    // Checks whether the new dish already has a row for this food, for example
                    // when two nested dishes share an ingredient or the food was also added
                    // directly.
                    sqlQuery = "SELECT FoodMyDishItemID,Val FROM FoodMyDishItem WHERE MyDishID=? AND FoodItemID=?";

                    for (Pair<String, Double> idVal : idVals) {

                        foodMyDishItemID = "";
                        currentVal = 0;

                        cursor = db.rawQuery(sqlQuery, new String[]{myDishId, idVal.first});

                        if (cursor.moveToFirst()) {
                            foodMyDishItemID = cursor.getString(0);
                            currentVal = cursor.getDouble(1);
                        }

                        cursor.close();

                        // If the id already exists update the existing row instead of creating a new.
                        if (foodMyDishItemID != null && !foodMyDishItemID.equals("")) {

                            // values still holds the MyDish columns or an earlier row, so it is
                            // cleared before each write.
                            values.clear();

                            // Amounts add, so an existing 0.1 kg plus 0.05 kg stores 0.15 kg.
                            values.put("Val", idVal.second + currentVal);
                            db.update("FoodMyDishItem", values, "FoodMyDishItemID=?", new String[]{foodMyDishItemID});

                        } else {

                            values.clear();

                            values.put("FoodMyDishItemID", AbstractDbHelper.getCombGuid(context));
                            values.put("MyDishID", myDishId);
                            values.put("FoodItemID", idVal.first);
                            values.put("Val", idVal.second);

                            db.insertOrThrow("FoodMyDishItem", null, values);
                        }
                    }

                } else {
                    // This is a normal food item.

                    String foodMyDishItemID = "";
                    double currentVal = 0;

                    // This is the same merge as for nested dishes: listing one food twice, at 100
                    // g and 50 g, yields one row with Val 0.15.
                    String sqlQuery = "SELECT FoodMyDishItemID,Val FROM FoodMyDishItem WHERE MyDishID=? AND FoodItemID=?";

                    cursor = db.rawQuery(sqlQuery, new String[]{myDishId, fi.id});

                    if (cursor.moveToFirst()) {
                        foodMyDishItemID = cursor.getString(0);
                        currentVal = cursor.getDouble(1);
                    }

                    cursor.close();

                    // If the id already exists update the existing row instead of creating a new.
                    if (foodMyDishItemID != null && !foodMyDishItemID.equals("")) {

                        values.clear();

                        values.put("Val", currentVal + val);
                        db.update("FoodMyDishItem", values, "FoodMyDishItemID=?", new String[]{foodMyDishItemID});

                    } else {

                        values.clear();

                        values.put("FoodMyDishItemID", AbstractDbHelper.getCombGuid(context));
                        values.put("MyDishID", myDishId);
                        values.put("FoodItemID", fi.id);
                        values.put("Val", val);

                        db.insertOrThrow("FoodMyDishItem", null, values);
                    }
                }
            }
        }
        return myDishId;
    }

    /**
     * The soft delete keeps the MyDish row, so existing MyDishData links and getMyDishName still
     * resolve. Returns the number of rows updated.
     */
    private static int deleteMyDishNoTransaction(SQLiteDatabase db, String myDishId) {

        ContentValues values;

        values = new ContentValues();
        values.put("RowState", 0);
        return db.update("MyDish", values, "MyDishID=?", new String[]{myDishId});
    }

    /**
     * Validates the amount and that both ids exist, then sets the dish's amount in the meal in
     * kilograms. An existing row for the same dish and meal is updated and reactivated rather than
     * duplicated, even if it was soft-deleted, so re-adding a removed dish revives its old id.
     * Requires a surrounding transaction.
     */
    private String insertMyDishDataNoTransaction(SQLiteDatabase db, String myDishId, String mealDefinitionId, double gramValue, Cursor cursor) {

        // Verify input data.
        if (!VarData.varLimitsControl(gramValue)) {
            throw new IllegalArgumentException("The gram value is invalid.");
        }

        // Check if the meal definition id exists in MealDefinition.
        StringBuilder sqlQuery = new StringBuilder();
        // The existence checks use COUNT without RowState, so soft-deleted meal definitions and
        // dishes pass.
        sqlQuery.append("SELECT COUNT(0) FROM MealDefinition WHERE MealDefinitionID=?");

        cursor = db.rawQuery(sqlQuery.toString(), new String[]{mealDefinitionId});

        int checkMealDefinition = 0;
        if (cursor.moveToFirst())
            checkMealDefinition = cursor.getInt(0);

        cursor.close();

        if (checkMealDefinition == 0) {
            throw new IllegalArgumentException("The meal definition id does not exist in the MealDefinition table.");
        }

        // Check if the mydish id exists in MyDish.
        sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT COUNT(0) FROM MyDish WHERE MyDishID=?");

        cursor = db.rawQuery(sqlQuery.toString(), new String[]{myDishId});

        int checkMyDish = 0;
        if (cursor.moveToFirst())
            checkMyDish = cursor.getInt(0);

        cursor.close();

        if (checkMyDish == 0) {
            throw new IllegalArgumentException("The mydish id does not exist in the MyDish table.");
        }

        // Convert GRAMS to kg.
        double newValueKg = DataUtils.convertValue(gramValue, Units.Gram, Units.Kilogram);

        String myDishDataId = "";

        // Check if dish already exists in meal.
        sqlQuery = new StringBuilder();
        // This lookup ignores RowState, so a soft-deleted link is found and reused.
        sqlQuery.append("SELECT MyDishDataID FROM MyDishData WHERE MyDishID=? AND MealDefinitionID=?");

        cursor = db.rawQuery(sqlQuery.toString(), new String[]{myDishId, mealDefinitionId});

        if (cursor.moveToFirst())
            myDishDataId = cursor.getString(0);

        cursor.close();

        if (myDishDataId.length() > 0) {

            // Update existing value.
            ContentValues values = new ContentValues();
            // The new amount replaces the old one instead of adding to it; storing 200 g over a
            // previous 100 g leaves Val 0.2.
            values.put("Val", newValueKg);
            values.put("RowState", 1);
            db.update("MyDishData", values, "MyDishDataID=?", new String[]{myDishDataId});

        } else {

            // Insert new dish data.
            myDishDataId = AbstractDbHelper.getCombGuid(context);

            ContentValues values = new ContentValues();

            values.put("MyDishDataID", myDishDataId);
            values.put("MealDefinitionID", mealDefinitionId);
            values.put("MyDishID", myDishId);
            values.put("Val", newValueKg);

            if (db.insertOrThrow("MyDishData", null, values) < 1)
                myDishDataId = "";
        }

        return myDishDataId;
    }

    /**
     * Sets RowState to 0 on the link rows for this dish and meal. The rows remain, so
     * insertMyDishDataNoTransaction can later reactivate them.
     */
    private static int removeMyDishFromMealNoTransaction(SQLiteDatabase db, String myDishId, String mealDefinitionId) {

        ContentValues values;

        values = new ContentValues();
        values.put("RowState", 0);
        return db.update("MyDishData", values, "MealDefinitionID=? AND MyDishID=?",
                new String[]{mealDefinitionId, myDishId});
    }

    /**
     * Sums the gram amount, total energy and the carbohydrate, protein and fat values of the given
     * food items. Amount is in gram.
     *
     * @param foodItems food items found in the dish.
     * @return composition with the cumulative nutritions.
     */
    public static FoodCompositionDataHolder getCustomDishComposition(Collection<FoodItemDishMealDataHolder> foodItems) {

        // Gram amount and total energy are summed per item. Carbohydrate, fat and protein are
        // scaled from each nutrient value by the item's grams.
        FoodCompositionDataHolder composition = new FoodCompositionDataHolder();

        for (FoodItemDishMealDataHolder fi : foodItems) {

            composition.addGramAmount(fi.gramAmount);
            composition.addTotalEnergy(fi.getTotalEnergy());

            List<NutritionDataHolder> nutrients = fi.getNutrients();
            for (NutritionDataHolder n : nutrients) {

                // Nutrients given as values per 100.
                double portion = fi.gramAmount / 100;

                switch (n.type) {
                    case CHOCDF:
                        composition.addCarbEnergy(n.value * portion);
                        break;
                    // Energy rows are skipped here because each item's energy was already added
                    // through getTotalEnergy above.
                    case ENERC_KCAL:
                        break;
                    case FAT:
                        composition.addFatEnergy(n.value * portion);
                        break;
                    case PROCNT:
                        composition.addProtEnergy(n.value * portion);
                        break;
                    default:
                        break;
                }
            }
        }

        return composition;
    }

    /**
     * @return list of food items that is in the "my dish" with the given id without empty values.
     */
    public static Collection<FoodItemDishMealDataHolder> getItemsForMyDish(SQLiteDatabase db, String myDishId) {

        Cursor cursor = null;
        // LinkedHashMap keeps items in the localized name order in which each id first appears.
        HashMap<String, FoodItemDishMealDataHolder> foodItemMap = new LinkedHashMap<>();

        try {
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT ");
            sqlQuery.append("FoodItem.FoodItemID,");
            sqlQuery.append("FoodMyDishItem.Val*1000 AS GramValue,");
            sqlQuery.append("FoodItem.Name AS name,");
            sqlQuery.append("FoodItem.TagName,");
            sqlQuery.append("FoodItem.ServeSize,");

            // Fields from FoodNutrition (reqd to get nutritions.)
            sqlQuery.append("FoodNutrition.TagName AS nutrientTagname,");
            sqlQuery.append("FoodItemNutrition.Val AS nutrientVal ");

            sqlQuery.append("FROM FoodMyDishItem ");
            sqlQuery.append("INNER JOIN FoodItem  ON FoodMyDishItem.FoodItemID=FoodItem.FoodItemID ");
            sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodItem.FoodItemID ");
            sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");

            sqlQuery.append("WHERE FoodMyDishItem.MyDishID=? AND ");
            // Only the four nutrient tags bound below are joined, so each food yields up to four
            // rows. Foods with none of them are dropped by the inner joins.
            sqlQuery.append("(FoodNutrition.TagName=? OR FoodNutrition.TagName=? OR FoodNutrition.TagName=? OR FoodNutrition.TagName=?) ");
            sqlQuery.append("ORDER BY name COLLATE LOCALIZED");

            cursor = db.rawQuery(sqlQuery.toString(), new String[]{myDishId,
                    NutritionDataHolder.NUTRITION_TYPE.CHOCDF.toString(),
                    NutritionDataHolder.NUTRITION_TYPE.PROCNT.toString(),
                    NutritionDataHolder.NUTRITION_TYPE.FAT.toString(),
                    NutritionDataHolder.NUTRITION_TYPE.ENERC_KCAL.toString()});

            if (cursor.moveToFirst()) {
                do {

                    String id = cursor.getString(0);

                    // Rows for one food arrive once per nutrient, so the map groups them into a
                    // single holder, and each later row only adds a nutrient. The amount and serve
                    // size come from the first row.
                    FoodItemDishMealDataHolder foodItem = foodItemMap.get(id);

                    // If item not in map add it.
                    if (foodItem == null) {

                        foodItem = new FoodItemDishMealDataHolder(id, cursor.getString(2), cursor.getString(3));
                        foodItem.gramAmount = cursor.getDouble(1);
                        foodItem.serveSize = cursor.getDouble(4);
                        foodItemMap.put(id, foodItem);

                    }

                    // The stored tag must match a NUTRITION_TYPE constant name; otherwise valueOf
                    // throws and the whole read fails with a RuntimeException.
                    foodItem.addNutrition(new NutritionDataHolder(NutritionDataHolder.NUTRITION_TYPE.valueOf(cursor.getString(5)),
                            cursor.getDouble(6)));

                } while (cursor.moveToNext());
            }
        }

        // Throw exception.
        catch (Exception ex) {
            throw new RuntimeException("Unable to select food items in dish.", ex);
        }

        // Tidy up.
        finally {
            AbstractDbHelper.closeQuietly(null, cursor);
        }

        return new ArrayList<>(foodItemMap.values());
    }

    /**
     * @return a *NEW* list with all the nutritions found in the foodItems.
     */
    public static List<NutritionDataHolder> getMyDishNutritions(SQLiteDatabase db, String myDishId) {

        // Nothing is cached; the ingredients and totals are queried and summed again on each call.
        Collection<FoodItemDishMealDataHolder> foodItems = MyDishData.getItemsForMyDish(db, myDishId);

        FoodCompositionDataHolder composition = MyDishData.getCustomDishComposition(foodItems);

        return composition.toNutritions();
    }

    /**
     * Returns true only when an active MyDishData row links the dish to the meal and its id is
     * non-empty. Links soft-deleted by removeMyDishFromMeal count as absent.
     */
    public static boolean doesMyDishDataExistInMeal(SQLiteDatabase db, String myDishId, String mealDefinitionId) {

        Cursor cursor = null;

        try {

            cursor = db.rawQuery("SELECT MyDishDataID FROM MyDishData WHERE MyDishID=? AND MealDefinitionID=? AND RowState=1",
                    new String[]{myDishId, mealDefinitionId});

            if (cursor.moveToFirst()) {

                String id = cursor.getString(0);

                if (id == null || id.length() == 0)
                    return false;

            } else
                return false;

            return true;
        } finally {
            AbstractDbHelper.closeQuietly(db, cursor);
        }
    }
}
