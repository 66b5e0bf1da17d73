/*
 * Reads the food database through raw SQL: food items with their carbohydrate, protein and fat
 * values, a ranked text search over item names, food groups filtered by locale, and the units an
 * item can be measured in with gram conversion. The search turns the typed text into words and
 * builds LIKE conditions from most to least specific. It runs them in tiers, where each later tier
 * excludes earlier matches with AND NOT, until maxNumItems ids are collected; getFoodItems then
 * loads those ids in the collected order. The search methods check the given AsyncTask between
 * steps and rows and return null when they see it cancelled. Unit lists from selectFoodUnits start
 * with the shared static gramFoodUnit, so it must be set before selectFoodUnits or
 * getFoodItemsByGroup runs.
 */
package com.elrora.data.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.NutritionDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FoodItem {
    /**
     * Placed first in every list from selectFoodUnits. Nothing in this class assigns it, so until
     * it is set those lists begin with null.
     */
    public static NameDataHolder gramFoodUnit = null;

    /**
     * Each tag in this block is the one below it, down to NoDatabaseTagName, with one more prefix;
     * NoGroupTagName, for example, is "NOGROUP_" followed by NoDatabaseTagName.
     */
    public static final String ProteinFoodItemTagName = "PROCNT_NOSUBGROUP_NOGROUP_NODATABASE";
    public static final String FatFoodItemTagName = "FAT_NOSUBGROUP_NOGROUP_NODATABASE";
    public static final String CarbohydratesFoodItemTagName = "CHOCDF_NOSUBGROUP_NOGROUP_NODATABASE";
    public static final String WaterFoodItemTagName = "WATER_NOSUBGROUP_NOGROUP_NODATABASE";

    public static final String NoSubGroupTagName = "NOSUBGROUP_NOGROUP_NODATABASE";
    public static final String NoGroupTagName = "NOGROUP_NODATABASE";
    /**
     * getAllFoodGroups excludes groups of the database with this tag.
     */
    public static final String NoDatabaseTagName = "NODATABASE";

    /**
     * Returns every item in the given food group, matched through its subgroups, that has at least
     * one of carbohydrate, protein or fat, sorted by localized name, with those nutrients and all
     * its units attached. The inner joins yield one row per item and nutrient. A map keyed by id
     * merges the rows while the list keeps the sorted order. Items with none of the three
     * nutrients get no row and are left out.
     */
    public static List<FoodItemDishMealDataHolder> getFoodItemsByGroup(SQLiteDatabase db, String foodGroupID) {
        List<FoodItemDishMealDataHolder> foodItemList = new ArrayList<FoodItemDishMealDataHolder>();
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT FoodItem.FoodItemID as ID,  FoodItem.Name AS name, FoodItem.TagName as tagName, FoodItem.ServeSize as size, ");
        sqlQuery.append("FoodNutrition.TagName AS nutrientTagname, ");
        sqlQuery.append("FoodItemNutrition.Val AS nutrientVal FROM FoodSubGroup ");
        sqlQuery.append("INNER JOIN FoodItem ON FoodItem.FoodSubGroupID=FoodSubGroup.FoodSubGroupID ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE FoodSubGroup.FoodGroupID=? AND ");
        // The group id fills the first placeholder, and the three tag placeholders get CHOCDF,
        // PROCNT and FAT in that order.
        sqlQuery.append("(FoodNutrition.TagName=? OR FoodNutrition.TagName=? OR FoodNutrition.TagName=?) ORDER BY name COLLATE LOCALIZED");

        Cursor cursor = null;
        String id;
        FoodItemDishMealDataHolder foodItem;
        HashMap<String, FoodItemDishMealDataHolder> foodItemMap = new HashMap<String, FoodItemDishMealDataHolder>();
        try{
            cursor = db.rawQuery(sqlQuery.toString(), new String[]{foodGroupID, NutritionDataHolder.NUTRITION_TYPE.CHOCDF.toString(), NutritionDataHolder.NUTRITION_TYPE.PROCNT.toString(), NutritionDataHolder.NUTRITION_TYPE.FAT.toString()});
            if(cursor.moveToFirst())
            {
                do {
                    id = cursor.getString(0);
                    foodItem = foodItemMap.get(id);
                    // The first row for an id creates the holder; later rows for the same id only
                    // add a nutrient.
                    if(foodItem == null){
                        foodItem = new FoodItemDishMealDataHolder(id, cursor.getString(1), cursor.getString(2));
                        foodItem.serveSize = cursor.getDouble(3);
                        // gramAmount starts equal to the serving size; both are read from column
                        // 3.
                        foodItem.gramAmount = cursor.getDouble(3);
                        foodItemMap.put(id, foodItem);
                        foodItemList.add(foodItem);
                    }
                    // valueOf throws if the tag is not a NUTRITION_TYPE constant, and the catch
                    // below rethrows that as a RuntimeException.
                    foodItem.addNutrition(new NutritionDataHolder(NutritionDataHolder.NUTRITION_TYPE.valueOf(cursor.getString(4)), cursor.getDouble(5)));
                }while(cursor.moveToNext());
            }

            // Closed before the unit loop, which opens its own cursors through selectFoodUnits and
            // convertFoodItemAmount.
            cursor.close();

            // add food units to all food items
            List<NameDataHolder> foodUnits;
            double gramAmountOfUnit;
            for(FoodItemDishMealDataHolder item: foodItemList){
                foodUnits = FoodItem.selectFoodUnits(db, item.id);
                for(NameDataHolder unit: foodUnits){
                    // Grams per one unit. For gram, convertFoodItemAmount returns 1 at once; for
                    // other units it returns the item's FoodItemUnit value, or 1 if the item has
                    // no row for that unit.
                    gramAmountOfUnit = FoodItem.convertFoodItemAmount(db, unit.tagName, item.id, 1, true);
                    item.addFoodUnit(unit, gramAmountOfUnit);
                }
            }

        }catch(Exception e){
            throw new RuntimeException("Unable to select food items.", e);
        }finally{
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return foodItemList;
    }

    /**
     * Searches item names for the typed text and returns up to maxNumItems items, ranked by how
     * the text matches. Names starting with the whole text come first. With several words, names
     * whose words begin with two or more search words follow, then names starting with any word,
     * then names containing the whole text. The rest are ranked by prioritizeFoodItems. Null or
     * empty text, text that yields no words, or maxNumItems below 1 give an empty list. Non-empty
     * locales limit results to databases with one of those locales.
     */
    public static List<FoodItemDishMealDataHolder> getAllFoodItems(SQLiteDatabase db, String searchString, int maxNumItems, AsyncTask<?, ?, ?> thread, String... locales){
        if(searchString == null){
            return new ArrayList<FoodItemDishMealDataHolder>();
        }
        if(!(searchString.length() > 0))
            return new ArrayList<FoodItemDishMealDataHolder>();

        // The one-element array lets getSearchTextSubString return the word list and also write
        // back the normalised text: quotes removed, lowercased, and a leading å, ä or ö
        // capitalised.
        String searchStringRef[] = new String[]{searchString};
        List<String> searchStrings = getSearchTextSubString(searchStringRef);
        // From here on, searchString is the normalised, trimmed text used by the whole-text
        // patterns.
        searchString = searchStringRef[0].trim();

        // Text of only spaces, for example, yields no words and ends here.
        if(searchStrings == null || searchStrings.isEmpty() || !(maxNumItems > 0))
            return new ArrayList<FoodItemDishMealDataHolder>();

        List<String> foodItemIds;
        StringBuilder sqlQuery;
        StringBuilder sqlQuerySuffix;
        // argsList[i] holds the bind values for likes[i]. The two lists are built in step and must
        // keep the same length and order, because getItemIds and the queries below join them by
        // index.
        List<List<String>> argsList = new ArrayList<List<String>>();
        List<String> suffixArgsList;
        List<String> currentArgsList;
        List<String> likes = new ArrayList<String>();
        String currentSqlQuery;
        String id;
        String foodItemName;
        Cursor cursor = null;
        List<List<String>> secondPriority;

        try{
            foodItemIds = new ArrayList<String>();
            sqlQuery = new StringBuilder();
            sqlQuerySuffix = new StringBuilder();
            suffixArgsList = new ArrayList<String>();
            currentArgsList = new ArrayList<String>();
            sqlQuery.append("SELECT FoodItem.FoodItemID,FoodItem.Name ");
            sqlQuery.append("FROM FoodItem ");
            sqlQuery.append("INNER JOIN FoodDatabase ON FoodDatabase.FoodDatabaseID=FoodGroup.FoodDatabaseID ");
            sqlQuery.append("INNER JOIN FoodGroup ON FoodGroup.FoodGroupID=FoodSubGroup.FoodGroupID ");
            sqlQuery.append("INNER JOIN FoodSubGroup ON FoodSubGroup.FoodSubGroupID=FoodItem.FoodSubGroupID ");
            sqlQuery.append("WHERE ");

            // 1. search start of whole search string (prefix)
            likes.add("FoodItem.Name LIKE ? COLLATE LOCALIZED ");
            // Tier 0. For "apple juice" the bind value is "apple juice%".
            argsList.add(new ArrayList<String>(1));
            argsList.get(argsList.size()-1).add(searchString + "%");
            // A single typed word can also give more than one entry: "äpple" becomes ["Äpple",
            // "äpple"] and takes this branch.
            if(searchStrings.size() > 1){
                // 2. search start of any search word (prefix)
                String likesTmp = "(";
                argsList.add(new ArrayList<String>(searchStrings.size()));
                for(String subString: searchStrings){
                    argsList.get(argsList.size()-1).add(subString + "%");
                    likesTmp += "FoodItem.Name LIKE ? COLLATE LOCALIZED OR ";
                }
                // Cuts off the trailing "OR " so the group closes as "(... LIKE ? COLLATE
                // LOCALIZED ) AND NOT ".
                likesTmp = likesTmp.substring(0, likesTmp.lastIndexOf("OR "));
                // Every condition after the first ends in "AND NOT", so that when the earlier
                // conditions are appended after it, rows matching an earlier tier are excluded.
                // NOT binds tighter than AND, so "A AND NOT B AND NOT C" means A and neither B nor
                // C.
                likesTmp += ") AND NOT ";
                likes.add(likesTmp);

                // 3. search whole search string anywhere (middle)
                likes.add("FoodItem.Name LIKE ? COLLATE LOCALIZED AND NOT ");
                argsList.add(new ArrayList<String>(1));
                argsList.get(argsList.size()-1).add("%" + searchString + "%");

                // 4. search any search word anywhere (middle)
                likesTmp = "(";
                argsList.add(new ArrayList<String>(searchStrings.size()));
                for(String subString: searchStrings){
                    argsList.get(argsList.size()-1).add("%" + subString + "%");
                    likesTmp += "FoodItem.Name LIKE ? COLLATE LOCALIZED OR ";
                }
                likesTmp = likesTmp.substring(0, likesTmp.lastIndexOf("OR "));
                likesTmp += ") AND NOT ";
                likes.add(likesTmp);
            }else{
                // 2. search the single search word anywhere (middle)
                likes.add("FoodItem.Name LIKE ? COLLATE LOCALIZED AND NOT ");
                // With one word, which for quoted text is the whole phrase, there are only two
                // tiers: the text as a prefix, then the word anywhere.
                argsList.add(new ArrayList<String>(1));
                argsList.get(argsList.size()-1).add("%" + searchStrings.get(0) + "%");
            }

            // The locale filter follows the LIKE conditions, so its bind values go last. For
            // locales {"sv", "en"} this adds "AND (FoodDatabase.Locale=? OR FoodDatabase.Locale=?)
            // " with suffixArgsList ["sv", "en"].
            if(locales != null && locales.length > 0){
                sqlQuerySuffix.append("AND (");
                for(int i = 0; i < locales.length - 1; i++){
                    sqlQuerySuffix.append("FoodDatabase.Locale=? OR ");
                    suffixArgsList.add(locales[i]);
                }
                sqlQuerySuffix.append("FoodDatabase.Locale=?) ");
                suffixArgsList.add(locales[locales.length - 1]);
            }
            sqlQuerySuffix.append("ORDER BY FoodItem.Name COLLATE LOCALIZED");

            // The cancellation checks come before each query and on each row, so a cancelled
            // search stops without loading items.
            if(thread.isCancelled())
                return null;

            // Tier 0: names starting with the whole search text.
            getItemIds(db, foodItemIds, sqlQuery, sqlQuerySuffix, argsList, suffixArgsList, likes, maxNumItems, 0, thread);

            if(foodItemIds.size() < maxNumItems){
                // Only the several-word case has four tiers.
                if(argsList.size() > 2){
                    // items whose name words start with more than one of the search words
                    currentSqlQuery = sqlQuery.toString() + likes.get(likes.size() - 1) + likes.get(0);
                    currentSqlQuery += sqlQuerySuffix.toString();
                    currentArgsList.clear();
                    // Bind values follow the placeholder order: the words from likes[3], then the
                    // whole-text prefix, then the locales.
                    currentArgsList.addAll(argsList.get(likes.size() - 1));
                    currentArgsList.addAll(argsList.get(0));
                    currentArgsList.addAll(suffixArgsList);
                    if(thread.isCancelled())
                        return null;
                    cursor = db.rawQuery(currentSqlQuery, currentArgsList.toArray(new String[0]));
                    if(cursor.moveToFirst()){
                        do {
                            if(thread.isCancelled())
                                return null;
                            id = cursor.getString(0);
                            foodItemName = cursor.getString(1);

                            if(foodItemName != null){
                                if(!foodItemIds.contains(id)) {
                                    if(foodItemNameWordsStartsWithMultipleSearchWords(foodItemName, searchStrings)){
                                        foodItemIds.add(id);
                                        if(foodItemIds.size() >= maxNumItems)
                                            break;
                                    }
                                }
                            }
                        } while (foodItemIds.size() < maxNumItems && cursor.moveToNext());
                    }
                    cursor.close();

                    // Tier 1 then tier 2: names starting with any search word, then names
                    // containing the whole text. Each excludes the stricter tiers, and ids already
                    // collected are skipped.
                    getItemIds(db, foodItemIds, sqlQuery, sqlQuerySuffix, argsList, suffixArgsList, likes, maxNumItems, 1, thread);

                    getItemIds(db, foodItemIds, sqlQuery, sqlQuerySuffix, argsList, suffixArgsList, likes, maxNumItems, 2, thread);
                }

                if(foodItemIds.size() < maxNumItems){
                    // remaining matches, ranked by how the words of the name match the search words
                    secondPriority  = new ArrayList<List<String>>();
                    // Joins every condition, from the last down to the first, to select names
                    // matching the loosest tier and none of the stricter ones. For one word this
                    // reads "%word%" AND NOT "text%".
                    currentSqlQuery = sqlQuery.toString();
                    currentArgsList.clear();
                    for(int i = argsList.size() - 1; i >= 0; i--){
                        currentArgsList.addAll(argsList.get(i));
                        currentSqlQuery += likes.get(i);
                    }
                    currentArgsList.addAll(suffixArgsList);
                    currentSqlQuery += sqlQuerySuffix.toString();
                    if(thread.isCancelled())
                        return null;
                    secondPriority.add(new ArrayList<String>());//items with a word ending with a search word
                    secondPriority.add(new ArrayList<String>());//other matching items
                    cursor = db.rawQuery(currentSqlQuery, currentArgsList.toArray(new String[0]));
                    if(cursor.moveToFirst()){
                        do {
                            if(thread.isCancelled())
                                return null;
                            id = cursor.getString(0);
                            foodItemName = cursor.getString(1);

                            if(foodItemName != null){
                                // Ids already placed in any of the three lists are skipped, so no
                                // id is ranked twice.
                                if(!foodItemIds.contains(id) && !secondPriority.get(0).contains(id) && !secondPriority.get(1).contains(id)) {
                                    // True once the first-priority list alone reaches maxNumItems,
                                    // which ends the scan.
                                    if(prioritizeFoodItems(foodItemName, id, searchStrings, foodItemIds, secondPriority, maxNumItems)){
                                        break;
                                    }
                                }
                            }
                        } while (foodItemIds.size() < maxNumItems && cursor.moveToNext());

                        // Second-priority ids fill the remaining slots only after the scan. So any
                        // name with a word starting with a search word outranks them, wherever it
                        // falls in the name order.
                        mergePriorityLists(foodItemIds, secondPriority, maxNumItems);
                    }
                    cursor.close();
                }
            }
        }finally{
            AbstractDbHelper.closeQuietly(db, cursor);
        }
        // Loads the items in ranking order, or returns null if the task is cancelled while
        // loading.
        return getFoodItems(db, foodItemIds, thread);
    }

    /**
     * Returns the id and name of every food group sorted by localized name, leaving out groups of
     * the NoDatabaseTagName database and, when locales are given, groups in databases of other
     * locales. argsList holds the tag plus one value per locale; for {"sv", "en"} it becomes
     * ["NODATABASE", "sv", "en"].
     */
    public static List<PrimaryKeyDataHolder> getAllFoodGroups(SQLiteDatabase db, String... locales){
        List<PrimaryKeyDataHolder> foodGroupList = new ArrayList<PrimaryKeyDataHolder>();
        StringBuilder sqlQuery = new StringBuilder();
        Cursor cursor = null;
        PrimaryKeyDataHolder foodGroup;
        String[] argsList = new String[(locales != null ? locales.length : 0) + 1];

        sqlQuery.append("SELECT FoodGroup.FoodGroupID, FoodGroup.Name FROM FoodGroup ");
        sqlQuery.append("INNER JOIN FoodDatabase ON FoodDatabase.FoodDatabaseID=FoodGroup.FoodDatabaseID ");
        sqlQuery.append("WHERE FoodDatabase.TagName!=? ");
        argsList[0] = NoDatabaseTagName;
        if(locales != null && locales.length > 0){
            sqlQuery.append("AND (");
            for(int i = 0; i < locales.length - 1; i++){
                sqlQuery.append("FoodDatabase.Locale=? OR ");
                argsList[i + 1] = locales[i];
            }
            sqlQuery.append("FoodDatabase.Locale=?) ");
            // Here argsList.length - 1 equals locales.length, so the last locale takes the final
            // slot after the loop has filled slots 1 to length-1.
            argsList[argsList.length - 1] = locales[locales.length - 1];
        }
        sqlQuery.append("ORDER BY FoodGroup.Name COLLATE LOCALIZED");

        try{
            cursor = db.rawQuery(sqlQuery.toString(), argsList);
            if(cursor.moveToFirst())
            {
                do {
                    foodGroup = new PrimaryKeyDataHolder(cursor.getString(0), cursor.getString(1), "");
                    foodGroupList.add(foodGroup);
                }while(cursor.moveToNext());
            }
        }catch(Exception e){
            throw new RuntimeException("Unable to select food graoups.", e);
        }finally{
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return foodGroupList;
    }

    /**
     * Converts an amount for one item between grams and the named unit, using FoodItemUnit.Val as
     * the grams in one unit. With Val 150, 2 units become 300 g when convertToGrams is true, and
     * 300 g become 2 units when it is false. Gram returns the amount unchanged, and so does any
     * unit without a FoodItemUnit row for this item.
     */
    public static double convertFoodItemAmount(SQLiteDatabase db, String foodUnitTagName, String foodItemId, double amount, boolean convertToGrams){
        if(foodUnitTagName.equals(Units.Gram.getTagName()))
            return amount;

        String foodUnitId = selectFoodUnitId(db, foodUnitTagName);

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT Val FROM FoodItemUnit ");
        sqlQuery.append("WHERE FoodItemID=? AND FoodUnitID=?");

        Cursor cursor = null;

        try{
            cursor = db.rawQuery(sqlQuery.toString(), new String[]{foodItemId, foodUnitId});
            if(cursor.moveToFirst())
            {
                if(convertToGrams)
                    return amount * cursor.getDouble(0);
                else
                    return amount / cursor.getDouble(0);
            }
        }catch(Exception e){
            throw new RuntimeException("Unable to convert food amount.", e);
        }finally{
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return amount;
    }

    /**
     * Looks up a unit id by tag; returns an empty string when no unit has that tag.
     */
    public static String selectFoodUnitId(SQLiteDatabase db, String foodUnitTagName){
        String id = "";
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT FoodUnitID FROM FoodUnit ");
        sqlQuery.append("WHERE TagName=?");

        Cursor cursor = null;

        try{
            cursor = db.rawQuery(sqlQuery.toString(), new String[]{foodUnitTagName});
            if(cursor.moveToFirst())
            {
                id = cursor.getString(0);
            }
        }catch(Exception e){
            throw new RuntimeException("Unable to select food unit id.", e);
        }finally{
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return id;
    }

    /**
     * Looks up a group id by tag; returns an empty string when no group has that tag.
     */
    public static String selectFoodGroupId(SQLiteDatabase db, String foodGroupTagName){
        String id = "";
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT FoodGroupID FROM FoodGroup ");
        sqlQuery.append("WHERE TagName=?");

        Cursor cursor = null;

        try{
            cursor = db.rawQuery(sqlQuery.toString(), new String[]{foodGroupTagName});
            if(cursor.moveToFirst())
            {
                id = cursor.getString(0);
            }
        }catch(Exception e){
            throw new RuntimeException("Unable to select food group id.", e);
        }finally{
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return id;
    }

    /**
     * Lists the units recorded for an item, with gramFoodUnit added first even when the item has
     * no FoodItemUnit rows.
     */
    public static List<NameDataHolder> selectFoodUnits(SQLiteDatabase db, String foodItemId) {
        List<NameDataHolder> units = new ArrayList<NameDataHolder>();
        Cursor cursor = null;

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT FoodUnit.Name,FoodUnit.TagName FROM FoodUnit ");
        sqlQuery.append("INNER JOIN FoodItemUnit ON FoodItemUnit.FoodUnitID=FoodUnit.FoodUnitID ");
        sqlQuery.append("WHERE FoodItemUnit.FoodItemID=?");
        units.add(gramFoodUnit);
        try{
            cursor = db.rawQuery(sqlQuery.toString(), new String[]{foodItemId});
            if(cursor.moveToFirst())
            {
                do {
                    units.add(new NameDataHolder(cursor.getString(0), cursor.getString(1)));
                }while(cursor.moveToNext());
            }
        }catch(Exception e){
            throw new RuntimeException("Unable to select food units.", e);
        }finally{
            AbstractDbHelper.closeQuietly(db, cursor);
        }
        return units;
    }

    public static NameDataHolder selectFoodUnit(SQLiteDatabase db, Units unit){
        return selectFoodUnit(db, unit.getTagName());
    }

    /**
     * Returns the unit with this tag, using the stored name and the given tag, or null when no
     * unit matches.
     */
    public static NameDataHolder selectFoodUnit(SQLiteDatabase db, String unitTagName) {
        NameDataHolder foodUnit = null;
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT FoodUnit.Name FROM FoodUnit ");
        sqlQuery.append("WHERE FoodUnit.TagName=?");

        Cursor cursor = null;
        try{
            cursor = db.rawQuery(sqlQuery.toString(), new String[]{unitTagName});
            if(cursor.moveToFirst())
            {
                foodUnit = new NameDataHolder(cursor.getString(0), unitTagName);
            }
        }catch(Exception e){
            throw new RuntimeException("Unable to select food unit.", e);
        }finally{
            AbstractDbHelper.closeQuietly(db, cursor);
        }
        return foodUnit;
    }

    /**
     * Like selectFoodUnit, but looks the unit up by id and reads both name and tag from the row;
     * returns null when the id is unknown.
     */
    public static NameDataHolder selectFoodUnitFromId(SQLiteDatabase db, String unitId) {
        NameDataHolder foodUnit = null;
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT FoodUnit.Name,FoodUnit.TagName FROM FoodUnit ");
        sqlQuery.append("WHERE FoodUnit.FoodUnitID=?");

        Cursor cursor = null;
        try{
            cursor = db.rawQuery(sqlQuery.toString(), new String[]{unitId});
            if(cursor.moveToFirst())
            {
                foodUnit = new NameDataHolder(cursor.getString(0), cursor.getString(1));
            }
        }catch(Exception e){
            throw new RuntimeException("Unable to select food unit from id.", e);
        }finally{
            AbstractDbHelper.closeQuietly(db, cursor);
        }
        return foodUnit;
    }

    /**
     * Normalises the search text into searchTextRef[0] and returns the search words. The text is
     * lowercased, then a leading å, ä or ö is capitalised again. SQLite's LIKE folds case only for
     * ASCII letters, so a prefix pattern starting with lowercase å would not match a name starting
     * with Å. Text wrapped in double quotes becomes one phrase: "\"Green Tea\"" gives the text
     * "green tea" and the list ["green tea"]. Other text is split at spaces.
     */
    private static List<String> getSearchTextSubString(String[] searchTextRef) {
        String searchText = searchTextRef[0];
        String ref = searchText.toLowerCase(Locale.getDefault());

        // A quoted phrase needs both ends to be quotes with something between them; text of
        // exactly two quotes does not qualify.
        if (ref.charAt(0) == '"' && ref.charAt(ref.length() - 1) == '"' && ref.length() > 2) {
            ref = ref.substring(1, ref.length() - 1).trim();
            if(ref.charAt(0) == 'å')
                ref = "Å" + (ref.length() > 1 ? ref.substring(1) : "");
            else if(ref.charAt(0) == 'ä')
                ref = "Ä" + (ref.length() > 1 ? ref.substring(1) : "");
            else if(ref.charAt(0) == 'ö')
                ref = "Ö" + (ref.length() > 1 ? ref.substring(1) : "");

            // The text is written back with the capital first letter, while the returned word is
            // lowercased again. So the prefix tier uses the capital form and the anywhere tier
            // uses the lowercase form.
            searchTextRef[0] = ref;
            List<String> one = new ArrayList<String>(1);
            one.add(ref.toLowerCase(Locale.getDefault()));
            return one;
        } else {
            // For an unbalanced leading quote, a lone quote character gives null, which makes the
            // caller return an empty list; otherwise the quote is dropped. Text of exactly two
            // quotes passes through both checks and is searched as written.
            if (ref.charAt(0) == '"') {
                if (ref.length() < 2) {
                    return null;
                } else if (ref.charAt(ref.length() - 1) != '"') {
                    ref = ref.substring(1).trim();
                }
            }

            if(ref.charAt(0) == 'å')
                ref = "Å" + (ref.length() > 1 ? ref.substring(1) : "");
            else if(ref.charAt(0) == 'ä')
                ref = "Ä" + (ref.length() > 1 ? ref.substring(1) : "");
            else if(ref.charAt(0) == 'ö')
                ref = "Ö" + (ref.length() > 1 ? ref.substring(1) : "");
            searchTextRef[0] = ref;
            // For "äpple paj" the text becomes "Äpple paj" and the words become ["Äpple", "äpple",
            // "paj"].
            return splitIntoUniqueStrings(ref);
        }
    }

    /**
     * Splits on single spaces and skips the empty pieces that repeated spaces leave. A piece
     * already in the list as written is also skipped. A piece starting with Å, Ä or Ö is added
     * both as written and lowercased; any other piece is added only lowercased.
     */
    private static List<String> splitIntoUniqueStrings(String text){
        String[] array;
        List<String> asList = new ArrayList<String>();

        if(text != null){
            array = text.trim().split(" ");
            for(String item: array){
                if(item != null){
                    if (!item.equalsIgnoreCase(" ") && !item.equalsIgnoreCase("")) {
                        if (!asList.contains(item)) {
                            if (item.charAt(0) == 'Å' || item.charAt(0) == 'Ä' || item.charAt(0) == 'Ö')
                                asList.add(item);

                            asList.add(item.toLowerCase(Locale.getDefault()));
                        }
                    }
                }
            }
        }
        return asList;
    }

    /**
     * Loads each id's name, tag and carbohydrate, protein and fat values with one query per id,
     * keeping the order of foodItemIds. An id with none of those nutrients yields no rows and is
     * dropped, so the result can be shorter than the id list. Returns null if the task is
     * cancelled between ids.
     */
    private static List<FoodItemDishMealDataHolder> getFoodItems(SQLiteDatabase db, List<String> foodItemIds, AsyncTask<?, ?, ?> thread){
        List<FoodItemDishMealDataHolder> foodItemList;
        if(foodItemIds.size() < 1)
            return new ArrayList<FoodItemDishMealDataHolder>();
        else
            foodItemList = new ArrayList<FoodItemDishMealDataHolder>(foodItemIds.size());

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT FoodItem.Name,FoodNutrition.TagName,FoodItemNutrition.Val,FoodItem.TagName ");
        sqlQuery.append("FROM FoodItem ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE FoodItem.FoodItemID=? AND (FoodNutrition.TagName=? OR FoodNutrition.TagName=? OR FoodNutrition.TagName=?) ");
        // Slot 0 takes each id in turn; the three nutrient tags stay fixed.
        String[] argsList = new String[4];
        argsList[1] = NutritionDataHolder.NUTRITION_TYPE.CHOCDF.toString();
        argsList[2] = NutritionDataHolder.NUTRITION_TYPE.PROCNT.toString();
        argsList[3] = NutritionDataHolder.NUTRITION_TYPE.FAT.toString();

        FoodItemDishMealDataHolder foodItem;
        Cursor cursor = null;

        try{
            for(String id: foodItemIds){
                if(thread.isCancelled())
                    return null;
                argsList[0] = id;
                foodItem = null;
                cursor = db.rawQuery(sqlQuery.toString(), argsList);
                if(cursor.moveToFirst())
                {
                    do {
                        if(foodItem == null)
                            foodItem = new FoodItemDishMealDataHolder(id, cursor.getString(0), cursor.getString(3));
                        foodItem.addNutrition(new NutritionDataHolder(NutritionDataHolder.NUTRITION_TYPE.valueOf(cursor.getString(1)), cursor.getDouble(2)));
                    }while(cursor.moveToNext());
                }
                cursor.close();

                if(foodItem != null)
                    foodItemList.add(foodItem);
            }
        }catch(Exception e){
            throw new RuntimeException("Unable to select food items.", e);
        }finally{
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return foodItemList;
    }

    /**
     * Ranks one leftover match. If any word of the lowercased name starts with a search word, the
     * id goes straight to firstPriority. Otherwise it goes to secondPriority[0] when some word
     * ends with a search word, and to secondPriority[1] if not. "Sourdough bread" searched for
     * "dough" lands in secondPriority[0], because "sourdough" ends with "dough". Returns true once
     * firstPriority holds maxNumItems ids.
     */
    private static boolean prioritizeFoodItems(String foodItemName, String foodItemId, List<String> searchStrings, List<String> firstPriority, List<List<String>> secondPriority, int maxNumItems){
        Collection<String> foodItemNameSubStrings;
        foodItemNameSubStrings = splitIntoUniqueStrings(foodItemName.toLowerCase(Locale.getDefault()));
        boolean startsWithSearchWord = false;
        boolean endsWithSearchWord = false;

        for(String subString: foodItemNameSubStrings){
            for(String searchSubString: searchStrings){
                // A start match settles the placement: the inner loop stops at it and the outer
                // loop stops right after, so later words cannot change it.
                if(subString.startsWith(searchSubString)){
                    startsWithSearchWord = true;
                    break;
                }else if(subString.endsWith(searchSubString))
                    endsWithSearchWord = true;
            }
            if(startsWithSearchWord){
                firstPriority.add(foodItemId);
                break;
            }
        }
        if(!startsWithSearchWord){
            if(endsWithSearchWord)
                secondPriority.get(0).add(foodItemId);
            else
                secondPriority.get(1).add(foodItemId);
        }

        return firstPriority.size() >= maxNumItems;
    }

    /**
     * True when at least two different search words each begin some word of the lowercased name.
     * With "Apple juice, fresh" and ["apple", "juice"], "apple" begins "apple" and "juice" begins
     * "juice,", so the count reaches 2. Each search word counts once, however many name words it
     * begins, and the loop stops as soon as the count passes 1.
     */
    private static boolean foodItemNameWordsStartsWithMultipleSearchWords(String foodItemName, List<String> searchStrings){
        Collection<String> foodItemNameSubStrings;
        foodItemNameSubStrings = splitIntoUniqueStrings(foodItemName.toLowerCase(Locale.getDefault()));
        int numStartsWith = 0;// exclude if <=1

        for(String searchSubString: searchStrings){
            for(String subString: foodItemNameSubStrings){
                if(subString.startsWith(searchSubString)){
                    numStartsWith += 1;
                    break;
                }
            }
            if(numStartsWith > 1)
                break;
        }

        return numStartsWith > 1;
    }

    /**
     * Appends the secondPriority lists to firstPriority in order, ends-with matches before the
     * rest, until firstPriority holds maxNumItems ids. A maxNumItems of 0 or less means no limit.
     */
    private static void mergePriorityLists(List<String> firstPriority, List<List<String>> secondPriority, int maxNumItems){
        for(List<String> priority: secondPriority){
            for(String foodItemId: priority){
                if(maxNumItems > 0){
                    if(firstPriority.size() >= maxNumItems)
                        break;
                    else
                        firstPriority.add(foodItemId);
                }else
                    firstPriority.add(foodItemId);
            }
            if(maxNumItems > 0){
                if(firstPriority.size() >= maxNumItems)
                    break;
            }
        }
    }

    /**
     * Runs the tier at currentIndex and appends new ids to foodItemIds in name order, stopping at
     * maxNumItems; a value of 0 or less means no limit. The WHERE text is likes[currentIndex]
     * followed by each lower index down to 0, and the bind values follow the same order, then the
     * locale values. In the several-word case, index 2 reads: name contains the whole text, AND
     * NOT starts with any word, AND NOT starts with the whole text. On cancellation it returns
     * silently, leaving the check to the caller.
     */
    private static void getItemIds(  SQLiteDatabase db,
                                      List<String> foodItemIds,
                                      StringBuilder sqlQuery,
                                      StringBuilder sqlQuerySuffix,
                                      List<List<String>> argsList,
                                      List<String> suffixArgsList,
                                      List<String> likes,
                                      int maxNumItems,
                                      int currentIndex,
                                      AsyncTask<?, ?, ?> thread){

        List<String> currentArgsList = new ArrayList<String>();
        Cursor cursor = null;
        String currentSqlQuery;
        String foodItemName;
        String id;
        try{
            currentSqlQuery = sqlQuery.toString();
            // combine the conditions from currentIndex down to the first one
            for(int i = currentIndex; i >= 0; i--){
                currentArgsList.addAll(argsList.get(i));
                currentSqlQuery += likes.get(i);
            }
            currentArgsList.addAll(suffixArgsList);
            currentSqlQuery += sqlQuerySuffix.toString();
            cursor = db.rawQuery(currentSqlQuery, currentArgsList.toArray(new String[0]));
            if(cursor.moveToFirst()){
                do {
                    if(thread.isCancelled())
                        return;
                    id = cursor.getString(0);
                    foodItemName = cursor.getString(1);

                    if(foodItemName != null){
                        if(!foodItemIds.contains(id)) {
                            foodItemIds.add(id);
                            if(maxNumItems > 0){
                                if(foodItemIds.size() >= maxNumItems)
                                    break;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        }finally{
            // Only the cursor is closed here; the caller runs further queries on the same database
            // afterwards.
            if(cursor != null)
                cursor.close();
        }
    }

}
