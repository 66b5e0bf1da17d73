/*
 * Reads and writes the food records of meals in an SQLite database: food items and user dishes
 * logged against meal definitions of measure events, their nutrient values, how often they were
 * logged and their energy totals. Most methods build raw SQL with ? placeholders, run it on the
 * passed database and copy cursor rows into data holders, then fill in units with FoodItem lookups
 * once the cursor is closed. Meal rows are soft-deleted: removeFoodFromMeal sets RowState to 0,
 * the meal-data reads filter on RowState=1, and insertFoodData revives a matching row instead of
 * adding a second one. Logged amounts are written in kilograms and scaled back in the queries.
 * Most methods rethrow failures as RuntimeException with a message naming the operation.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.DayDefinitions;
import com.elrora.data.Units;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MealEnergyDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.NutritionDataHolder;
import com.elrora.data.dataholders.NutritionDataHolder.NUTRITION_TYPE;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Mostly static helpers; the only instance state is the context, which insertFoodData needs to
 * create new row ids.
 */
public class FoodData {
    private final Context context;

    /**
     * The constructor.
     *
     * @param context The application context.
     */
    public FoodData(final Context context) {
        this.context = context;
    }

    /**
     * Gets a list of current food nutrition data.
     *
     * @param db         The current database.
     * @param foodItemID The wanted foodItemID.
     * @param types      A list of wanted nutritions to extract.
     * @return A list of the wanted nutrition content.
     */
    public static List<NutritionDataHolder> getNutrientsForItem(final SQLiteDatabase db, final String foodItemID, NUTRITION_TYPE... types) {
        // Local variables
        final StringBuilder sqlQuery = new StringBuilder();

        // SQL query
        sqlQuery.append("SELECT ");
        // Joins a food item to its nutrient values through the FoodItemNutrition link table,
        // giving one row per nutrient tag.
        sqlQuery.append("FoodNutrition.TagName AS TagName,");
        sqlQuery.append("FoodItemNutrition.Val AS Val ");
        sqlQuery.append("FROM FoodItem ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE FoodItem.FoodItemID=?");

        // Extend the query
        List<String> argsList = new ArrayList<>();
        argsList.add(foodItemID);

        // With no types, no filter is added and every nutrient of the item is returned. Otherwise
        // the tags are OR-ed: two types give " AND (FoodNutrition.TagName=? OR
        // FoodNutrition.TagName=?)" with args [id, type1, type2].
        if (types.length > 0) {
            sqlQuery.append(" AND (");
            int i = 0;
            for (NutritionDataHolder.NUTRITION_TYPE type : types) {
                if (i != 0) {
                    sqlQuery.append(" OR ");
                }
                sqlQuery.append("FoodNutrition.TagName=?");

                // The enum text must equal the stored TagName, since the row loop maps it back
                // with valueOf.
                argsList.add(type.toString());
                i++;
            }
            sqlQuery.append(")");
        }

        Cursor cursor = null;
        final List<NutritionDataHolder> ret = new ArrayList<>();
        try {
            cursor = db.rawQuery(sqlQuery.toString(), argsList.toArray(new String[argsList.size()]));
            if (cursor.moveToFirst()) {
                do {
                    final NutritionDataHolder nutrition = new NutritionDataHolder();
                    // valueOf throws for a tag with no matching enum constant, and the catch wraps
                    // it, so one unknown tag fails the whole call. Column 0 fills both type and
                    // tagName.
                    nutrition.type = NUTRITION_TYPE.valueOf(cursor.getString(0));
                    nutrition.tagName = cursor.getString(0);
                    nutrition.value = cursor.getDouble(1);
                    ret.add(nutrition);
                } while (cursor.moveToNext());
            }
        } catch (Exception E) {
            throw new RuntimeException("Unable to select food item nutrients.", E);
        } finally {
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return ret;
    }

    /**
     * Counts logged rows, not distinct items: each active FoodData row and each active MyDishData
     * row whose measure event is active adds one. The same food logged in three meals counts 3.
     */
    public static int getMostUsedFoodItemsCount(final SQLiteDatabase db) {
        // Local variables
        final StringBuilder sqlQuery = new StringBuilder();

        // SQL Query
        sqlQuery.append("SELECT COUNT(DataId) FROM(");
        sqlQuery.append("SELECT MyDishData.MyDishDataID As DataId ");
        sqlQuery.append("FROM MyDishData ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MealDefinitionID=MyDishData.MealDefinitionID ");
        sqlQuery.append("INNER JOIN MeasureEvent ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND MyDishData.RowState=1 ");

        // UNION ALL so the rows from both tables are all counted.
        sqlQuery.append("UNION ALL ");

        sqlQuery.append("SELECT FoodData.FoodDataID as DataId ");
        sqlQuery.append("FROM FoodData ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MealDefinitionID=FoodData.MealDefinitionID ");
        sqlQuery.append("INNER JOIN MeasureEvent ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND FoodData.RowState=1 ");

        sqlQuery.append(")");

        Cursor reader = null;
        int count = 0;
        try {
            reader = db.rawQuery(sqlQuery.toString(), null);
            if (reader.moveToFirst()) {
                // COUNT yields a single row, so this read sets the result; the 0 default only
                // matters if the cursor is empty.
                count = reader.getInt(0);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select food item count.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return count;
    }

    public static List<FoodItemDishMealDataHolder> getMostUsedFoodItems(final SQLiteDatabase db) {
        // Integer.MAX_VALUE adds no LIMIT clause, and with no day definitions no day filter
        // applies.
        return getMostUsedFoodItems(db, Integer.MAX_VALUE);
    }

    /**
     * Returns food items and dishes ranked by how often their name was logged, most frequent
     * first. The result holds at most maxNumItems of them and, if dayDefinitions are given, counts
     * only meals of those day definitions. A maxNumItems of 0 or less returns an empty list
     * without querying.
     */
    public static List<FoodItemDishMealDataHolder> getMostUsedFoodItems(final SQLiteDatabase db,
                                                                        int maxNumItems, DayDefinitions... dayDefinitions) {
        // Local variables
        final List<FoodItemDishMealDataHolder> foodItems = new ArrayList<>();
        if (maxNumItems > 0) {
            List<String> unitIds = new ArrayList<>();
            // SQL Query
            final StringBuilder sqlQuery = new StringBuilder();
            StringBuilder dayDefinitionClause = new StringBuilder();
            final StringBuilder limitClause = new StringBuilder();
            Cursor reader = null;
            String selectionArgs[] = null;
            // Reset for each dish row; true only when the dish name still resolves to an existing
            // dish.
            Boolean isDishActive = false;

            sqlQuery.append("SELECT ");
            sqlQuery.append("AllFoodItems.ItemID,");
            sqlQuery.append("TagNameColumn,");
            sqlQuery.append("NameColumn,");
            sqlQuery.append("ServeSize ,");
            sqlQuery.append("IsMyMeal,");
            // Counts rows per name after the outer GROUP BY NameColumn, so a food and a dish with
            // the same name share one count. ItemID and the other plain columns come from one row
            // of the group.
            sqlQuery.append("COUNT(NameColumn) as countItems,");
            sqlQuery.append("UnitID ");
            sqlQuery.append("FROM (");

            // ---- This part selects all food items that has been used in meal definitions ---------
            sqlQuery.append("SELECT ");
            // Food branch: one row per active FoodData entry. MeasureEventID is selected so the
            // columns line up with the dish branch, which groups on it.
            sqlQuery.append("MeasureEvent.MeasureEventID AS MeasureEventID,");
            sqlQuery.append("FoodData.FoodItemID AS ItemID,");
            sqlQuery.append("FoodItem.Name AS NameColumn,");
            sqlQuery.append("FoodItem.TagName AS TagNameColumn,");
            sqlQuery.append("FoodItem.ServeSize AS ServeSize,");
            // 0 marks a plain food item; the dish branch uses 1, and the loop reads this value
            // back as isMyDish.
            sqlQuery.append("0 AS IsMyMeal,");
            sqlQuery.append("FoodData.FoodUnitID AS UnitID ");

            sqlQuery.append("FROM MeasureEvent ");
            sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
            sqlQuery.append("INNER JOIN FoodData ON FoodData.MealDefinitionID=MealDefinition.MealDefinitionID ");
            sqlQuery.append("INNER JOIN FoodItem ON FoodItem.FoodItemID=FoodData.FoodItemID ");
            sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition.DayDefinitionID=MealDefinition.DayDefinitionID ");
            sqlQuery.append("WHERE MeasureEvent.RowState=1 AND FoodData.RowState=1 ");

            // Day definitions and number of most used food items to be summarized, query construction
            if (dayDefinitions != null && dayDefinitions.length > 0) {
                // Day definition condition, used once in each sub query
                selectionArgs = new String[(maxNumItems != Integer.MAX_VALUE ? 1 : 0) + dayDefinitions.length * 2];
                dayDefinitionClause.append("AND (");
                for (int i = 0; i < dayDefinitions.length; i++) {
                    // The first half of the array serves the food branch and the second half the
                    // dish branch, matching the order in which the ? marks appear in the SQL.
                    selectionArgs[i] = DayDefinition.selectDaydefinitionId(db, dayDefinitions[i]);
                    selectionArgs[i + dayDefinitions.length] = DayDefinition.selectDaydefinitionId(db, dayDefinitions[i]);
                    dayDefinitionClause.append("DayDefinition.DayDefinitionID=? OR ");
                }
                // Drops the trailing " OR ", so two days give "AND
                // (DayDefinition.DayDefinitionID=? OR DayDefinition.DayDefinitionID=?) ".
                dayDefinitionClause.delete(dayDefinitionClause.lastIndexOf(" OR "), dayDefinitionClause.length());
                dayDefinitionClause.append(") ");

                // Limit condition
                if (maxNumItems != Integer.MAX_VALUE) {
                    limitClause.append("LIMIT ?");
                    selectionArgs[selectionArgs.length - 1] = String.valueOf(maxNumItems);
                }

            } else {
                // Limit condition
                if (maxNumItems != Integer.MAX_VALUE) {
                    // Without days the limit is the only argument; with neither days nor a limit,
                    // selectionArgs stays null and rawQuery binds nothing.
                    limitClause.append("LIMIT ?");
                    selectionArgs = new String[1];
                    selectionArgs[0] = String.valueOf(maxNumItems);
                }
            }

            // The same text is appended to both branches; an empty builder adds nothing.
            sqlQuery.append(dayDefinitionClause);
            sqlQuery.append("UNION ALL ");

            // ------- This part between selects all my dishes that has been used in meal definitions -----------
            sqlQuery.append("SELECT MeasureEventID,ItemID,NameColumn, '' AS TagNameColumn,SUM(Amount) AS ServeSize, IsMyMeal,'' AS UnitID ");
            sqlQuery.append("FROM (");
            sqlQuery.append("SELECT MeasureEvent.MeasureEventID AS MeasureEventID,MyDishData.MyDishID AS ItemID,MyDish.Name AS NameColumn, ");
            // Ingredient Val is multiplied by 1000, the same factor getFoodItemsForMeasureEvent
            // uses to turn FoodData kilograms into grams.
            sqlQuery.append("FoodMyDishItem.Val*1000 AS Amount,1 AS IsMyMeal ");
            sqlQuery.append("FROM MeasureEvent ");
            sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
            sqlQuery.append("INNER JOIN MyDishData ON MealDefinition.MealDefinitionID=MyDishData.MealDefinitionID ");
            sqlQuery.append("INNER JOIN MyDish ON MyDishData.MyDishID=MyDish.MyDishID ");
            sqlQuery.append("INNER JOIN FoodMyDishItem ON FoodMyDishItem.MyDishID=MyDish.MyDishID ");
            sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition.DayDefinitionID=MealDefinition.DayDefinitionID ");
            sqlQuery.append("WHERE MeasureEvent.RowState=1 AND MyDishData.RowState=1 ");
            sqlQuery.append(dayDefinitionClause);
            sqlQuery.append(") ");
            sqlQuery.append("GROUP BY MeasureEventID,ItemID,NameColumn,IsMyMeal ");
            sqlQuery.append(") as AllFoodItems ");
            // LIMIT, if present, applies after grouping and ordering, so it caps the number of
            // distinct names returned.
            sqlQuery.append("GROUP BY NameColumn ORDER BY countItems DESC ");
            sqlQuery.append(limitClause);

            try {
                reader = db.rawQuery(sqlQuery.toString(), selectionArgs);
                if (reader.moveToFirst()) {
                    do {
                        // Columns are 0 ItemID, 1 TagNameColumn, 2 NameColumn, 3 ServeSize, 4
                        // IsMyMeal, 5 countItems, 6 UnitID. The constructor takes id, name and
                        // tagName in that order.
                        FoodItemDishMealDataHolder foodItem = new FoodItemDishMealDataHolder(reader.getString(0),
                                reader.getString(2), reader.getString(1));
                        foodItem.serveSize = reader.getDouble(3);
                        foodItem.isMyDish = reader.getInt(4) != 0;

                        if (!foodItem.isMyDish) {
                            // Plain foods get their carbohydrate, protein, fat and energy values
                            // through one further query per row.
                            foodItem.setNutrients(getFoodItemNutrients(db, foodItem.id));
                        } else {
                            isDishActive = false;
                            // Dishes are looked up again by name. An empty id means no dish has
                            // that name, and the row is dropped; otherwise the holder is replaced
                            // by the full dish from MyDishData.getMyDish.
                            String myDishId = MyDishData.doesDishExists(db, foodItem.name);
                            if (!myDishId.isEmpty()) {
                                foodItem = MyDishData.getMyDish(db, myDishId);
                                isDishActive = true;
                            }
                        }
                        // A dropped dish row adds nothing to either list, so list index i always
                        // pairs an item with its unit id.
                        if (!foodItem.isMyDish || isDishActive) {
                            // Keep the unit ids aligned with the added food items
                            unitIds.add(reader.getString(6));
                            foodItems.add(foodItem);
                        }
                    } while (reader.moveToNext());
                }
                // The cursor is closed before the per-item unit queries run.
                reader.close();

                for (int i = 0; i < foodItems.size(); i++) {
                    FoodItemDishMealDataHolder item = foodItems.get(i);
                    String unitId = unitIds.get(i);
                    // Each unit is stored together with the result of converting 1.0 of it for
                    // this item (last flag true), the same call insertFoodData uses to get grams.
                    List<NameDataHolder> foodUnits = FoodItem.selectFoodUnits(db, item.id);
                    for (NameDataHolder unit : foodUnits) {
                        item.addFoodUnit(unit, FoodItem.convertFoodItemAmount(db, unit.tagName, item.id, 1.0, true));
                    }
                    // Dish rows carry '' as UnitID, so only plain foods get a selected unit here.
                    if (!unitId.isEmpty()) {
                        item.setSelectedFoodUnit(FoodItem.selectFoodUnitFromId(db, unitId));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("Unable to select most used food items.", e);
            } finally {
                AbstractDbHelper.closeQuietly(db, reader);
            }
        }

        return foodItems;
    }

    /**
     * Returns energy per measure event whose DtTm lies between startDate and endDate inclusive,
     * keyed by measure event id.
     */
    public static HashMap<String, MealEnergyDataHolder> getEnergyList(final SQLiteDatabase db,
                                                                      final Date startDate, final Date endDate) {
        // Local variables
        HashMap<String, MealEnergyDataHolder> energyList = new HashMap<>();

        // SQL Query
        StringBuilder sqlQuery = new StringBuilder();
        // The outer SUM groups by measure event; DtTm and MealType are bare columns, so each takes
        // its value from one row of the group.
        sqlQuery.append("SELECT MeasureEventID,DtTm,MealType,SUM(Energy) FROM ");

        sqlQuery.append("(SELECT ");
        sqlQuery.append("MeasureEvent.MeasureEventID AS MeasureEventID,");
        sqlQuery.append("DayDefinition.TagName AS MealType,");
        sqlQuery.append("MeasureEvent.DtTm AS DtTm,");
        // FoodData.Val is in kilograms, so Val*10 is the amount in 100 g portions. For example,
        // 0.25 kg of an item with a nutrient value of 200 gives 0.25*10*200 = 500.
        sqlQuery.append("FoodData.Val*" + 10 + "*FoodItemNutrition.Val AS Energy ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition. DayDefinitionID=MealDefinition.DayDefinitionID ");
        sqlQuery.append("INNER JOIN FoodData ON FoodData.MealDefinitionID=MealDefinition.MealDefinitionID ");
        sqlQuery.append("INNER JOIN FoodItem ON FoodItem.FoodItemID=FoodData.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        // Only the ENERC_KCAL nutrient is joined, so each active FoodData row contributes one
        // Energy row.
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND FoodData.RowState=1 AND FoodNutrition.TagName=? ");
        // Dates compare as text. The fixed-width yyyy-MM-dd HH:mm:ss format makes string order
        // match time order when DtTm is stored in that format.
        sqlQuery.append("AND DtTm>=? AND DtTm<=?");

        sqlQuery.append(" UNION ALL ");

        sqlQuery.append("SELECT ");
        sqlQuery.append("MeasureEvent.MeasureEventID AS MeasureEventID,");
        sqlQuery.append("DayDefinition.TagName AS MealType,");
        sqlQuery.append("MeasureEvent.DtTm AS DtTm,");
        // Dish energy is split by share: the logged dish amount divided by the sum of its
        // ingredient amounts, times each ingredient amount. For example, ingredients 0.2 and 0.3
        // (sum 0.5) with 0.25 logged give a factor of 0.5, so the 0.2 ingredient counts as 0.1.
        sqlQuery.append("(MyDishData.Val/(");
        sqlQuery.append("SELECT SUM(Val) FROM FoodMyDishItem ");
        sqlQuery.append("WHERE MyDishID=MyDish.MyDishID");
        sqlQuery.append("))*FoodMyDishItem.Val*" + 10 + "*FoodItemNutrition.Val AS Energy  ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition. DayDefinitionID=MealDefinition.DayDefinitionID ");
        sqlQuery.append("INNER JOIN MyDishData ON MealDefinition.MealDefinitionID=MyDishData.MealDefinitionID ");
        sqlQuery.append("INNER JOIN MyDish ON MyDishData.MyDishID=MyDish.MyDishID ");
        sqlQuery.append("INNER JOIN FoodMyDishItem ON FoodMyDishItem.MyDishID=MyDish.MyDishID ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodMyDishItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND MyDishData.RowState=1 AND FoodNutrition.TagName=? ");
        sqlQuery.append("AND DtTm>=? AND DtTm<=?)");

        sqlQuery.append(" GROUP BY MeasureEventID ");

        Cursor reader = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Arguments follow the ? order: tag, start and end for the food branch, then the same
            // three for the dish branch.
            reader = db.rawQuery(sqlQuery.toString(), new String[]{NUTRITION_TYPE.ENERC_KCAL.toString(),
                    dateFormat.format(startDate), dateFormat.format(endDate),
                    NUTRITION_TYPE.ENERC_KCAL.toString(), dateFormat.format(startDate), dateFormat.format(endDate)});
            if (reader.moveToFirst()) {
                // Sets the zone used when parsing DtTm back into a Date below.
                dateFormat.setTimeZone(TimeZone.getDefault());
                do {
                    MealEnergyDataHolder energy = new MealEnergyDataHolder(reader.getString(0),
                            DataUtils.stringToDate(reader.getString(1), dateFormat), reader.getFloat(3),
                            reader.getString(2));

                    // The query groups on measure event id, so each key appears once.
                    energyList.put(energy.measureEventID, energy);
                } while (reader.moveToNext());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select food energy.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return energyList;
    }

    /**
     * Uses the same energy terms as getEnergyList, but sums them over the whole range into one
     * number without grouping by event.
     */
    public static double getTotalEnergy(final SQLiteDatabase db,
                                        final Date startDate, final Date endDate) {
        // Local variables
        double totalEnergy = 0;

        // SQL Query
        StringBuilder sqlQuery = new StringBuilder();
        // With no GROUP BY the outer SUM returns a single row, so the loop adds one value.
        sqlQuery.append("SELECT SUM(Energy) FROM ");

        sqlQuery.append("(SELECT ");
        sqlQuery.append("FoodData.Val*" + 10 + "*FoodItemNutrition.Val AS Energy ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition. DayDefinitionID=MealDefinition.DayDefinitionID ");
        sqlQuery.append("INNER JOIN FoodData ON FoodData.MealDefinitionID=MealDefinition.MealDefinitionID ");
        sqlQuery.append("INNER JOIN FoodItem ON FoodItem.FoodItemID=FoodData.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND FoodData.RowState=1 AND FoodNutrition.TagName=? ");
        sqlQuery.append("AND DtTm>=? AND DtTm<=?");

        sqlQuery.append(" UNION ALL ");

        sqlQuery.append("SELECT ");
        sqlQuery.append("(MyDishData.Val/(");
        sqlQuery.append("SELECT SUM(Val) FROM FoodMyDishItem ");
        sqlQuery.append("WHERE MyDishID=MyDish.MyDishID");
        sqlQuery.append("))*FoodMyDishItem.Val*" + 10 + "*FoodItemNutrition.Val AS Energy  ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition. DayDefinitionID=MealDefinition.DayDefinitionID ");
        sqlQuery.append("INNER JOIN MyDishData ON MealDefinition.MealDefinitionID=MyDishData.MealDefinitionID ");
        sqlQuery.append("INNER JOIN MyDish ON MyDishData.MyDishID=MyDish.MyDishID ");
        sqlQuery.append("INNER JOIN FoodMyDishItem ON FoodMyDishItem.MyDishID=MyDish.MyDishID ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodMyDishItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND MyDishData.RowState=1 AND FoodNutrition.TagName=? ");
        sqlQuery.append("AND DtTm>=? AND DtTm<=?)");

        Cursor reader = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            reader = db.rawQuery(sqlQuery.toString(), new String[]{NUTRITION_TYPE.ENERC_KCAL.toString(),
                    dateFormat.format(startDate), dateFormat.format(endDate),
                    NUTRITION_TYPE.ENERC_KCAL.toString(), dateFormat.format(startDate), dateFormat.format(endDate)});

            if (reader.moveToFirst()) {
                do {
                    totalEnergy += reader.getDouble(0);
                } while (reader.moveToNext());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select total food energy.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return totalEnergy;
    }

    /**
     * Gets a specific food tagname and retrieves the information.
     *
     * @param db      The current database.
     * @param tagName The wanted tagname.
     * @return The food item information.
     */
    public static FoodItemDishMealDataHolder getFoodItemByTagName(
            final SQLiteDatabase db, final String tagName) {
        Cursor reader = null;
        FoodItemDishMealDataHolder foodItem = null;

        // SQL query
        final StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT ");
        sqlQuery.append("FoodItem.FoodItemID,");
        sqlQuery.append("FoodItem.Name,");
        sqlQuery.append("FoodItem.TagName,");
        sqlQuery.append("FoodItem.ServeSize ");
        sqlQuery.append("FROM FoodItem ");
        sqlQuery.append("WHERE FoodItem.TagName=?");

        try {
            reader = db.rawQuery(sqlQuery.toString(), new String[]{tagName});
            // Only the first matching row is used. With none, foodItem stays null, no unit queries
            // run and null is returned.
            if (reader.moveToFirst()) {
                foodItem = new FoodItemDishMealDataHolder(reader.getString(0),
                        reader.getString(1), reader.getString(2));
                foodItem.isMyDish = false;
                foodItem.serveSize = reader.getDouble(3);
                // gramAmount starts at one serving, the same value as serveSize.
                foodItem.gramAmount = reader.getDouble(3);
                foodItem.setNutrients(getFoodItemNutrients(db, foodItem.id));
            }
            reader.close();

            if (foodItem != null) {
                List<NameDataHolder> foodUnits = FoodItem.selectFoodUnits(db, foodItem.id);
                for (NameDataHolder unit : foodUnits) {
                    foodItem.addFoodUnit(unit, FoodItem.convertFoodItemAmount(db, unit.tagName, foodItem.id, 1.0, true));
                }
            }
        } catch (Exception E) {
            throw new RuntimeException("Unable to select food item.", E);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return foodItem;
    }

    /**
     * Gets a list of foods for a specific measure event.
     *
     * @param db           The current database.
     * @param measureEvent The measure event to find food items for.
     * @return A list of food items.
     */
    public static List<FoodItemDishMealDataHolder> getFoodItemsForMeasureEvent
    (final SQLiteDatabase db, final String measureEvent) {
        // Result
        Cursor reader = null;
        // foodItems keeps first-seen order, foodItemIdIndexMap maps each item id to its list
        // index, and unitIds holds each item's FoodUnitID for the unit step after the cursor
        // closes.
        final List<FoodItemDishMealDataHolder> foodItems = new ArrayList<>();
        HashMap<String, Integer> foodItemIdIndexMap = new HashMap<>();
        HashMap<String, String> unitIds = new HashMap<>();

        // SQL query
        final StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT ");
        sqlQuery.append("FoodItem.FoodItemID AS ItemID,  ");
        // FoodData.Val is in kilograms; multiplying by 1000 gives grams.
        sqlQuery.append("FoodData.Val*1000 AS AmountGram, ");
        sqlQuery.append("FoodItem.Name AS Name, ");
        sqlQuery.append("FoodItem.TagName AS TagName, ");
        sqlQuery.append("FoodItem.ServeSize AS ServeSizeGram, ");
        sqlQuery.append("FoodNutrition.TagName AS NutrientTagName, ");
        sqlQuery.append("FoodItemNutrition.Val AS Concentration, ");
        sqlQuery.append("FoodData.MealDefinitionID AS MealDefinitionID, ");
        sqlQuery.append("0 AS IsMyDish, ");
        // Correlated subquery reading the item's energy value, so every row carries it whatever
        // nutrient that row holds. Its ? comes first in the SQL and so takes the first argument.
        sqlQuery.append("(SELECT FoodItemNutrition.Val FROM FoodItemNutrition ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE FoodNutrition.TagName=? AND FoodItemNutrition.FoodItemID=FoodItem.FoodItemID) AS Energy, ");
        sqlQuery.append("FoodItem.FoodSubGroupID AS FoodSubGroupID, ");
        // Holds FoodData.FoodUnitID; column 11 feeds unitIds.
        sqlQuery.append("FoodData.FoodUnitID AS FoodGroupID ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition.DayDefinitionID=MealDefinition.DayDefinitionID ");
        sqlQuery.append("INNER JOIN FoodData ON FoodData.MealDefinitionID=MealDefinition.MealDefinitionID ");
        sqlQuery.append("INNER JOIN FoodItem ON FoodItem.FoodItemID=FoodData.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        // The inner join on FoodSubGroup leaves out items that have no matching subgroup row.
        sqlQuery.append("INNER JOIN FoodSubGroup ON FoodSubGroup.FoodSubGroupID=FoodItem.FoodSubGroupID ");
        // Each food yields up to four rows, one per nutrient among energy, carbohydrate, fat and
        // protein.
        sqlQuery.append("WHERE (FoodNutrition.TagName=? OR FoodNutrition.TagName=? OR FoodNutrition.TagName=? OR FoodNutrition.TagName=?) ");
        sqlQuery.append("AND FoodData.RowState=1 AND MealDefinition.MeasureEventID=? AND MeasureEvent.RowState=1 ");
        // Sorting by FoodData rowid keeps the item order stable between calls.
        sqlQuery.append("ORDER BY FoodData.rowid");

        // Argument order: energy tag for the subquery, then the four nutrient tags, then the
        // measure event id.
        try {
            // Source data in cursor
            reader = db.rawQuery(sqlQuery.toString(),
                    new String[]{NUTRITION_TYPE.ENERC_KCAL.toString(), NUTRITION_TYPE.CHOCDF.toString(),
                            NUTRITION_TYPE.FAT.toString(), NUTRITION_TYPE.PROCNT.toString(),
                            NUTRITION_TYPE.ENERC_KCAL.toString(), measureEvent});

            // Iters all the data and collects to foodItems
            if (reader.moveToFirst()) {
                do {
                    String id = reader.getString(0);

                    // We should only add nutrients to the food items if we have
                    // not found the food item before (because we could have it many times)
                    Integer index = foodItemIdIndexMap.get(id);
                    // The first row for an id creates the holder from the shared columns; later
                    // rows with that id only add a nutrient. If one food is logged in two meals of
                    // the event, all its rows land on one holder that keeps the first row's amount
                    // and meal definition id.
                    if (index == null) {
                        // Create new and add "generic" information
                        FoodItemDishMealDataHolder foodItem = new FoodItemDishMealDataHolder(id, reader.getString(2), reader.getString(3));
                        foodItem.gramAmount = reader.getDouble(1);
                        foodItem.serveSize = reader.getDouble(4);
                        // Column 9 is the energy value from the correlated subquery.
                        foodItem.setEnergy(reader.getFloat(9));
                        unitIds.put(id, reader.getString(11));

                        // Add specific information about the meal
                        foodItem.mealDefinitionId = reader.getString(7);
                        // The query selects 0 AS IsMyDish, so this is false for every row.
                        foodItem.isMyDish = reader.getInt(8) != 0;

                        // Add to hash maps/lists
                        foodItemIdIndexMap.put(id, foodItems.size());
                        foodItems.add(foodItem);
                    }

                    // The food item is already listed, add nutrition to it
                    // Add nutrition for this multi lined item
                    foodItems.get(foodItemIdIndexMap.get(id)).addNutrition(new NutritionDataHolder(
                            NUTRITION_TYPE.valueOf(reader.getString(5)), reader.getDouble(6)));
                } while (reader.moveToNext());
            }
            reader.close();

            // Units need further queries, so they run after the cursor is closed.
            for (FoodItemDishMealDataHolder foodItem : foodItems) {
                List<NameDataHolder> foodUnits = FoodItem.selectFoodUnits(db, foodItem.id);
                for (NameDataHolder unit : foodUnits) {
                    foodItem.addFoodUnit(unit, FoodItem.convertFoodItemAmount(db, unit.tagName, foodItem.id, 1.0, true));
                }
                // Selects the unit stored on the item's FoodData row, looked up by item id in
                // unitIds.
                foodItem.setSelectedFoodUnit(FoodItem.selectFoodUnitFromId(db, unitIds.get(foodItem.id)));
            }
        } catch (RuntimeException E) {
            // Only RuntimeException is caught and wrapped.
            throw new RuntimeException("Unable to get food items.", E);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return foodItems;
    }

    /**
     * Updates the logged amount of one food or dish in one meal. Returns the number of rows
     * changed, which is 0 when no row matches mealDefinitionId and id; RowState is not checked.
     */
    public static int updateFoodItemOrCustomizedDish(final SQLiteDatabase db, final FoodItemDishMealDataHolder foodItem) {
        // Requires a selected food unit on the holder; this lookup runs before the try, so its
        // failures are not wrapped.
        String foodUnitId = FoodItem.selectFoodUnitId(db, foodItem.getSelectedFoodUnit().tagName);
        int rowsAffected;

        try {
            // gramAmount is in grams and becomes kilograms, the unit Val is read back in, so 250 g
            // is stored as 0.25.
            double val = DataUtils.convertValue(foodItem.gramAmount, Units.Gram, Units.Kilogram);
            db.beginTransaction();
            // Dishes change only Val; food rows also get the chosen unit.
            if (foodItem.isMyDish) {
                final ContentValues values = new ContentValues();
                values.put("Val", val);
                rowsAffected = db.update("MyDishData", values,
                        "MealDefinitionID=? AND MyDishID=?",
                        new String[]{String.valueOf(foodItem.mealDefinitionId), String.valueOf(foodItem.id)});
            } else {
                final ContentValues values = new ContentValues();
                values.put("Val", val);
                values.put("FoodUnitID", foodUnitId);
                rowsAffected = db.update("FoodData", values,
                        "MealDefinitionID=? AND FoodItemID=?",
                        new String[]{String.valueOf(foodItem.mealDefinitionId), String.valueOf(foodItem.id)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("Unable to update food item.", e);
        } finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }
        return rowsAffected;
    }

    /**
     * Soft delete: RowState 0 hides the row from the RowState=1 reads, and insertFoodData later
     * finds and revives it. Returns the number of rows changed, 0 if the food was not in the meal.
     */
    public static int removeFoodFromMeal(final SQLiteDatabase db, final String foodItemId, final String mealDefinitionId) {
        int rowsAffected;
        try {
            db.beginTransaction();

            final ContentValues values = new ContentValues();
            values.put("RowState", 0);
            rowsAffected = db.update("FoodData", values,
                    "MealDefinitionID=? AND FoodItemID=?",
                    new String[]{String.valueOf(mealDefinitionId), String.valueOf(foodItemId)});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("Unable to remove food item from meal.", e);
        } finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }
        return rowsAffected;
    }

    /**
     * Sets a specific amount of the wanted food item.
     *
     * @param db                The current database.
     * @param foodItemId        The food item id.
     * @param mealDefinitionId  The wanted meal definition.
     * @param value             The food item quantity in the given unit.
     * @param foodUnitTagName   The unit tagname.
     * @return The foodDataId
     */
    public String insertFoodData(final SQLiteDatabase db, final String foodItemId, final String mealDefinitionId,
                                 final double value, final String foodUnitTagName) {
        // Local variables
        String foodDataId = "";
        // value is converted from the given unit to grams for this item. The check below rejects
        // amounts that VarData.varLimitsControl does not accept; it runs before the try, so that
        // exception reaches the caller unwrapped.
        double gramValue = FoodItem.convertFoodItemAmount(db, foodUnitTagName, foodItemId, value, true);

        if (!VarData.varLimitsControl(gramValue))
            throw new IllegalArgumentException("The gram value is invalid.");

        try {
            // All checks and the write share one transaction, so a failed check leaves nothing
            // written.
            db.beginTransaction();
            // STEP 1:
            // Check if the meal definition id exists in the MealDefinition table.
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT COUNT(0) FROM MealDefinition WHERE MealDefinitionID=?");

            Cursor reader = db.rawQuery(sqlQuery.toString(), new String[]{mealDefinitionId});
            int checkMealDefinition = 0;
            if (reader.moveToFirst()) {
                checkMealDefinition = reader.getInt(0);
            }
            reader.close();

            // Thrown inside the try, so it reaches the caller wrapped as "Unable to insert food
            // data.", like the other checks here.
            if (checkMealDefinition == 0)
                throw new IllegalArgumentException("The meal definition id does not exist in the MealDefinition table.");

            // STEP 2:
            // Check if the food item id exists in the FoodItem table.
            StringBuilder sqlQuery2 = new StringBuilder();
            sqlQuery2.append("SELECT COUNT(0) FROM FoodItem WHERE FoodItemID=?");

            reader = db.rawQuery(sqlQuery2.toString(), new String[]{foodItemId});
            int checkFoodItem = 0;
            if (reader.moveToFirst()) {
                checkFoodItem = reader.getInt(0);
            }
            reader.close();

            if (checkFoodItem == 0)
                throw new IllegalArgumentException("The food item id does not exist in the FoodItem table.");

            // STEP 3:
            // Get the id of the given unit from the unit table
            String foodUnitId = FoodItem.selectFoodUnitId(db, foodUnitTagName);
            reader.close();
            // An unknown unit tagname gives an empty id and stops the insert.
            if (foodUnitId.length() == 0)
                throw new IllegalArgumentException("The unit tagname for gram does not exist in the FoodUnit table.");

            // STEP 4:
            // Convert the new value in gram to a value in kg.
            double newValueKg = DataUtils.convertValue(gramValue, Units.Gram, Units.Kilogram);

            // STEP 5:
            // Does this food item data id exist in the meal?
            StringBuilder sqlQuery3 = new StringBuilder();
            // No RowState filter, so a row hidden by removeFoodFromMeal is found here and revived
            // instead of a second row being inserted for the same item and meal.
            sqlQuery3.append("SELECT FoodDataID FROM FoodData WHERE FoodItemID=? AND MealDefinitionID=?");

            reader = db.rawQuery(sqlQuery3.toString(), new String[]{foodItemId, mealDefinitionId});
            if (reader.moveToFirst()) {
                foodDataId = reader.getString(0);
            }
            reader.close();

            if (foodDataId.length() == 0) {
                // New rows get their id from AbstractDbHelper.getCombGuid, which needs the
                // instance context; this is why the method is not static.
                foodDataId = AbstractDbHelper.getCombGuid(context);

                final ContentValues values = new ContentValues();
                values.put("FoodDataID", foodDataId);
                values.put("MealDefinitionID", mealDefinitionId);
                values.put("FoodItemID", foodItemId);
                values.put("FoodUnitID", foodUnitId);
                values.put("Val", newValueKg);

                // >0 if insert OK
                if (db.insertOrThrow("FoodData",
                        null, values) < 1) {
                    // insertOrThrow throws on failure; the < 1 check also turns a non-positive row
                    // id into an error.
                    throw new IllegalArgumentException();
                }
            } else {
                final ContentValues values = new ContentValues();
                values.put("Val", newValueKg);
                values.put("FoodUnitID", foodUnitId);
                // Setting RowState back to 1 makes a soft-deleted row visible again with the new
                // amount and unit.
                values.put("RowState", 1);
                db.update("FoodData", values,
                        "FoodDataID=?", new String[]{String.valueOf(foodDataId)});
            }
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            throw new RuntimeException("Unable to insert food data.", e);
        } finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }

        // Returns the existing FoodDataID or the newly created one.
        return foodDataId;
    }

    /**
     * Gets a list of current food item nutrients
     *
     * @param db         The current data base.
     * @param foodItemId The foodItemId
     * @return a list of nutrients belonging to the food item.
     */
    private static List<NutritionDataHolder> getFoodItemNutrients(final SQLiteDatabase db, final String foodItemId) {
        // SQL query
        StringBuilder sqlQuery = new StringBuilder();
        // Reads the same four nutrients as getFoodItemsForMeasureEvent, one row for each one
        // present. Nutrients the item lacks are simply missing from the list.
        sqlQuery.append("SELECT FoodItemNutrition.Val, FoodNutrition.TagName AS NutrientTagName ");
        sqlQuery.append("FROM FoodItemNutrition ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE FoodItemNutrition.FoodItemID=? AND ");
        sqlQuery.append("(FoodNutrition.TagName=? OR ");
        sqlQuery.append("FoodNutrition.TagName=? OR ");
        sqlQuery.append("FoodNutrition.TagName=? OR ");
        sqlQuery.append("FoodNutrition.TagName=?)");

        Cursor reader = null;
        List<NutritionDataHolder> nutritionList = new ArrayList<>();
        try {
            // Source data in cursor
            reader = db.rawQuery(sqlQuery.toString(), new String[]{foodItemId, NUTRITION_TYPE.CHOCDF.toString(),
                    NUTRITION_TYPE.PROCNT.toString(), NUTRITION_TYPE.FAT.toString(),
                    NUTRITION_TYPE.ENERC_KCAL.toString()});

            // Iters all the data and collects to nutritionList
            if (reader.moveToFirst()) {
                do {
                    NutritionDataHolder nutrition = new NutritionDataHolder();
                    nutrition.value = reader.getDouble(0);
                    // An unknown tag makes valueOf throw, which fails the lookup with a wrapped
                    // exception.
                    nutrition.type = NUTRITION_TYPE.valueOf(reader.getString(1));
                    nutritionList.add(nutrition);
                } while (reader.moveToNext());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select food item nutrients.", e);
        } finally {
            // Passes null rather than db; both callers keep querying db after this returns.
            AbstractDbHelper.closeQuietly(null, reader);
        }

        return nutritionList;
    }

    /**
     * Checks if the food data exists in this meal definition
     *
     * @param db               The current database.
     * @param FoodItemID       The food item ID to be checked
     * @param MealDefinitionID The ID of meal definition which should contain the food data
     * @return True if it does exist otherwise false.
     */
    public static boolean doesFoodDataExistInMeal(final SQLiteDatabase db, final String FoodItemID, final String MealDefinitionID) {
        // Stays true only when an active row with a non-empty FoodDataID exists.
        boolean result = true;
        Cursor cursor = null;

        try {
            // Only active rows count, so a soft-deleted entry reports false.
            cursor = db.rawQuery("SELECT FoodDataID FROM FoodData WHERE FoodItemID=? AND MealDefinitionID=? AND RowState=1", new String[]{FoodItemID, MealDefinitionID});
            if (cursor.moveToFirst()) {
                String foodData = cursor.getString(0);
                if (foodData == null || foodData.length() == 0)
                    return false;

            } else {
                return false;
            }

        } finally {
            // There is no catch, so query errors reach the caller unwrapped; the finally still
            // runs on the early returns.
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return result;
    }
}
