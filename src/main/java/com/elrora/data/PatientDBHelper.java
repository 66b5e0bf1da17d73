/*
 * Acts as the single entry point through which the app reads and writes the patient's local SQLite
 * database: readings, meals, dishes, exercise, medicine, goals, settings, devices and server
 * synchronization. Nearly every public method opens a readable or writable database handle and
 * passes it, often with the cached current patient id, to static or instance helpers of the table
 * classes created in the constructor. Writes are synchronized on the shared instance, and reads
 * mostly are not. Some methods go beyond forwarding: the calorie budget, notification counts,
 * blood glucose percentages and the period summary report all combine several queries with
 * settings. Unit choices are kept in shared preferences rather than in the database.
 */
package com.elrora.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Pair;

import com.elrora.configuration.Configuration;
import com.elrora.configuration.SystemConfigurations;
import com.elrora.data.dataholders.BluetoothResult;
import com.elrora.data.dataholders.DailyStepsEnergyDataHolder;
import com.elrora.data.dataholders.DayDefinitionDataHolder;
import com.elrora.data.dataholders.DeviceBloodGlucoseRecordDataHolder;
import com.elrora.data.dataholders.DeviceBloodPressureRecordDataHolder;
import com.elrora.data.dataholders.EnergyDataHolder;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.GoalDataHolder;
import com.elrora.data.dataholders.IntensityItemDataHolder;
import com.elrora.data.dataholders.MealEnergyDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.data.dataholders.NutritionDataHolder;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.SummaryDataHolder;
import com.elrora.data.dataholders.SummaryReportDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.data.dataholders.ValueUnitDataHolder;
import com.elrora.data.tables.DayDefinition;
import com.elrora.data.tables.Device;
import com.elrora.data.tables.FoodData;
import com.elrora.data.tables.FoodItem;
import com.elrora.data.tables.InputVarGoal;
import com.elrora.data.tables.Limits;
import com.elrora.data.tables.MealDefinition;
import com.elrora.data.tables.MeasureEvent;
import com.elrora.data.tables.MedicineRegime;
import com.elrora.data.tables.MetsItem;
import com.elrora.data.tables.MetsRegime;
import com.elrora.data.tables.MyCustomMedicineData;
import com.elrora.data.tables.MyDishData;
import com.elrora.data.tables.MyMedicineData;
import com.elrora.data.tables.MyMetsData;
import com.elrora.data.tables.OutputVarGoal;
import com.elrora.data.tables.Patient;
import com.elrora.data.tables.Reminder;
import com.elrora.data.tables.Setting;
import com.elrora.data.tables.Sync;
import com.elrora.data.tables.Unit;
import com.elrora.data.tables.VarData;
import com.elrora.data.upgradecases.Upgradecase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatientDBHelper extends AbstractDbHelper {

	/**
	 * Database file name passed to the superclass; getDatabaseFileFullPath appends it to dbPath to
	 * build the file path.
	 */
	private static final String DatabaseName = "dbexported";
	/**
	 * Upper bound on rows returned by a free-text food search, passed through to
	 * FoodItem.getAllFoodItems.
	 */
	private static final int MaximumNumberOfFoodSearchResults = 100;
	/**
	 * These two constants are the fixed credentials that isOldVersion sends to the server's
	 * software-version query; they are unrelated to the user's own login.
	 */
	private static final String VersionCodePassword = "VERSION_CODE_PASSWORD";
	private static final String VersionCodeUsername = "VERSION_CODE_USERNAME";
	/**
	 * The lazily created singleton. Only the first getInstance call builds it, so context,
	 * configuration and progress updater from later calls are ignored.
	 */
	private static PatientDBHelper instance;
	private static final Logger LOG = LoggerFactory.getLogger(PatientDBHelper.class);
	/**
	 * Cached PatientID of the row with RowState=1. It is filled on first use by
	 * getCurrentPatientId, and every patient-scoped write reads it, so it must be loadable before
	 * such writes run or they receive null.
	 */
	private String currentPatientId = null;
	private final Patient patient;
	private final FoodData foodData;
	private final MyMetsData myMetsData;
	private final VarData varData;
	private final MyDishData myDishData;
	private final MealDefinition mealDefinition;
	private final OutputVarGoal outputVarGoal;
	private final MetsRegime metsRegime;
	private final MyMedicineData myMedicineData;
	private final Sync sync;
	private final Device device;
	private final Setting setting;
	private final InputVarGoal inputVarGoal;
	private final Limits limits;
	private final Reminder reminder;
	private final MyCustomMedicineData myCustomMedicineData;

	/**
	 * Private so that all access goes through getInstance. The database version comes from
	 * Upgradecase.CURRENT_VERSION, so the superclass compares it with the stored version when the
	 * database is opened.
	 */
	private PatientDBHelper(Context context, Configuration configuration, ProgressUpdater upgradeProgressUpdater) {
		super(context, DatabaseName, null, Upgradecase.CURRENT_VERSION, configuration, upgradeProgressUpdater);
		patient = new Patient(context);
		foodData = new FoodData(context);
		myMetsData = new MyMetsData(context);
		varData = new VarData(context);
		myDishData = new MyDishData(context);
		mealDefinition = new MealDefinition(context);
		outputVarGoal = new OutputVarGoal(context);
		metsRegime = new MetsRegime(context);
		myMedicineData = new MyMedicineData(context);
		sync = new Sync(context);
		device = new Device(context);
		setting = new Setting(context);
		inputVarGoal = new InputVarGoal(context);
		limits = new Limits(context);
		reminder = new Reminder(context);
		myCustomMedicineData = new MyCustomMedicineData(context);
		// FoodItem.gramFoodUnit is static and shared by the whole process, so the gram unit row is
		// looked up only once. The getReadableDatabase call here also opens the database while the
		// instance is still being built.
		if (FoodItem.gramFoodUnit == null) {
			FoodItem.gramFoodUnit = FoodItem.selectFoodUnit(getReadableDatabase(), Units.Gram);
		}
	}

	/**
	 * Synchronized on the class so that two threads racing on first use cannot create two helpers.
	 * On every call, including later ones, it replaces the calling thread's StrictMode policy with
	 * permitAll, so that thread may then do disk and network work without StrictMode reporting it.
	 */
	public static synchronized PatientDBHelper getInstance(Context context, Configuration configuration) {
		if (instance == null) {
			instance = new PatientDBHelper(context, configuration, null);
		}
		// Reapplied on each call because StrictMode thread policies belong to the calling thread,
		// and callers may come from different threads.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		return instance;
	}

	/**
	 * Same as the two-argument overload, except that the progress updater reaches the constructor.
	 * It is only used if this call is the one that creates the instance.
	 */
	public static synchronized PatientDBHelper getInstance(Context context, Configuration configuration, ProgressUpdater upgradeProgressUpdater) {
		if (instance == null) {
			instance = new PatientDBHelper(context, configuration, upgradeProgressUpdater);
		}
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		return instance;
	}

	/**
	 * Updates the field currentPatientId.
	 * @return <b>true</b> if the current patient exists, otherwise <b>false</b>
	 */
	public boolean loadCurrentPatientId() {
		// Reads the first row with RowState=1. If no row matches, the field keeps its earlier
		// value rather than being reset, so the return value reflects whatever id was last loaded.
		SQLiteDatabase db = this.getReadableDatabase();
		String sqlQuery = "SELECT PatientID FROM Patient WHERE RowState=1";
		Cursor reader = null;
		try {
			reader = db.rawQuery(sqlQuery, null);
			// moveToFirst is false on an empty result, which leaves currentPatientId untouched.
			// Any SQL failure is rethrown unchecked, so callers receive no false return for
			// errors.
			if (reader.moveToFirst()) {
				this.currentPatientId = reader.getString(0);
			}
		} catch (Exception e) {
			throw new RuntimeException("Exception thrown while loadCurrentPatientId", e);
		} finally {
			closeQuietly(db, reader);
		}
		return this.currentPatientId != null;
	}
	/**
	 * Loads the id only while the cache is null. When no active patient row exists, it queries
	 * again on every call and returns null, and that null is then passed into patient-scoped
	 * inserts and updates.
	 */
	private String getCurrentPatientId() {
		if (this.currentPatientId == null) {
			loadCurrentPatientId();
		}
		return this.currentPatientId;
	}
	/**
	 * Read methods like this one take a fresh readable handle per call and forward to a static
	 * table method. They are not synchronized, so they can run while a synchronized write on
	 * another thread is in progress.
	 */
	public List<ValueDataHolder> selectDailySumEnergyExpenditure(Date startDate, Date endDate) {
		return MyMetsData.selectDailySumEnergyExpenditure(this.getReadableDatabase(), startDate, endDate);
	}
	

	/**
	 * @param date
	 * @return Daily sum of pedometer data
	 */
	public DailyStepsEnergyDataHolder selectDailySumSteps(Date date) {
		return MyMetsData.selectDailySumSteps(this.getReadableDatabase(), date);
	}
	public List<MetsItemDataDataHolder> selectFrequentlyUsedMetsItems() {
		return MyMetsData.selectFrequentlyUsedMetsItems(this.getReadableDatabase());
	}
	public List<MetsItemDataDataHolder> selectMyMetsData(Date startTime, Date endTime) {
		return MyMetsData.selectMyMetsData(this.getReadableDatabase(), startTime, endTime);
	}
	public MetsItemDataDataHolder selectMyMetsData(String measureEventId) {
		return MyMetsData.selectMyMetsData(this.getReadableDatabase(), measureEventId);
	}

	public String selectMetItemId(String metsTagName) {
		return MyMetsData.selectMetItemId(this.getReadableDatabase(), metsTagName);
	}
	public List<IntensityItemDataHolder> selectMetsItemIntensity(String metsItemID) {
		return MyMetsData.selectMetsItemIntensity(this.getReadableDatabase(), metsItemID);
	}

	/**
	 * Writes are synchronized on this instance and take the writable handle. Inserts that create
	 * patient-owned rows add getCurrentPatientId, and the returned String comes straight from the
	 * table helper.
	 */
	public synchronized String insertMyMetsData(Date time, int durationMinutes, String metsItemCommonID,
			String metsItemIntensityZoneId) {

		return myMetsData.insertMyMetsData(this.getWritableDatabase(), time, durationMinutes, metsItemCommonID,
				metsItemIntensityZoneId, getCurrentPatientId());
	}
	public synchronized int deleteMeasureEvent(String measureEventId) {
		return MeasureEvent.deleteMeasureEvent(this.getWritableDatabase(), measureEventId);
	}

	public synchronized int updateMyMetsData(String measureEventId, int durationMinutes, String metsItemIntensityZoneId) {
		return MyMetsData.updateMyMetsData(this.getWritableDatabase(), measureEventId, durationMinutes, metsItemIntensityZoneId);
	}

	public synchronized int updateMeasureEventTime(String measureEventId, Date date) {
		return MeasureEvent.updateMeasureEventTime(this.getWritableDatabase(), measureEventId, date);
	}
	/**
	 * Stores one measurement under the current patient, in the unit given by the caller. Whether
	 * the value is converted before storage is decided by VarData.
	 */
	public synchronized String insertVarData(MeasurementType measurementType, Units unit, Date time, double value) {
		return varData.insertVarData(this.getWritableDatabase(), measurementType, unit, time, value, getCurrentPatientId());
	}
	
	public synchronized int updateVarData(String measureEventId, MeasurementType measurementType, Units oldUnit,
			double value) {

		return VarData.updateVarData(this.getWritableDatabase(), measureEventId, measurementType, oldUnit, value);
	}
	
	/**
	 * Wraps a single type and unit into one-element lists so the list overload and its VarData
	 * query are the only implementation.
	 */
	public List<ValueDataHolder> selectVarData(MeasurementType measurementType,
			Units unit,
			Date startTime,
			Date endTime) {
		List<MeasurementType> measurementTypeList = new ArrayList<MeasurementType>();
		measurementTypeList.add(measurementType);
		List<Units> unitList = new ArrayList<Units>();
        unitList.add(unit);
		return this.selectVarData(measurementTypeList,
				unitList,
				startTime,
				endTime);
	}
	/**
	 * Passes false as the last flag to VarData.selectVarData, the same value
	 * selectBloodGlucoseGoalChartData and getSummaryReport use for their own queries.
	 */
	public List<ValueDataHolder> selectVarData(List<MeasurementType> measurementType,
			List<Units> unit,
			Date startTime,
			Date endTime) {
		return VarData.selectVarData(this.getReadableDatabase(), measurementType, unit, startTime, endTime, false);
	}
	public ValueDataHolder selectLastValue(MeasurementType measurementType, Units unit) {
		return VarData.selectLastValue(this.getReadableDatabase(), measurementType, unit);
	}
	public MeasurementLimitDataHolder selectLimits(MeasurementType measurementType, Units unit,
			LimitState state) {
		return Limits.selectLimits(this.getReadableDatabase(), measurementType, unit, state);
	}
	/**
	 * Static because the blood glucose and blood pressure type lists come from VarData without any
	 * database access here, so they can be called before getInstance.
	 */
	public static List<NameDataHolder> selectBloodGlucoseTypes() {
		return VarData.selectBloodGlucoseTypes();
	}
	public static List<NameDataHolder> selectBloodPressureTypes() {
		return VarData.selectBloodPressureTypes();
	}
	public List<DayDefinitionDataHolder> getAllDayDefinitions() {
		return DayDefinition.getAllDayDefinitions(this.getReadableDatabase());
	}
	public List<DayDefinitionDataHolder> getAllDayDefinitions(boolean mealsOnly) {
		return DayDefinition.getAllDayDefinitions(this.getReadableDatabase(), mealsOnly);
	}
	public String selectDaydefinitionId(DayDefinitions dayDefinition) {
		return DayDefinition.selectDaydefinitionId(this.getReadableDatabase(), dayDefinition);
	}
	/**
	 * Returns the two ids produced by MealDefinition.insertMealDefinition as one Pair, for the
	 * meal time and day-definition id given.
	 */
	public synchronized Pair<String, String> insertMealDefinition(Date time, String daydefinitionId) {
		return mealDefinition.insertMealDefinition(this.getWritableDatabase(), time, daydefinitionId, getCurrentPatientId());
	}
	public synchronized int deleteMealDefinition(String measurementEventId) {
		return MealDefinition.deleteMealDefinition(this.getWritableDatabase(), measurementEventId);
	}
	public HashMap<String, MealEnergyDataHolder> getEnergyList(Date startTime, Date endTime) {
		return FoodData.getEnergyList(this.getReadableDatabase(), startTime, endTime);
	}

	public double getTotalFoodEnergy(Date startDate, Date endDate) {
		return FoodData.getTotalEnergy(this.getReadableDatabase(), startDate, endDate);
	}
	public synchronized String insertMyDish(FoodItemDishMealDataHolder foodItem) {
		return myDishData.insertMyDish(this.getWritableDatabase(), foodItem, getCurrentPatientId());
	}

	public int getAllMyDishesCount() {
		return MyDishData.getAllMyDishesCount(this.getReadableDatabase());
	}
	/**
	 * Each food-list getter localizes the result before returning it, so the macronutrient
	 * placeholder items show translated names instead of stored names.
	 */
	public List<FoodItemDishMealDataHolder> getMostUsedFoodItems() {
		List<FoodItemDishMealDataHolder> items = FoodData.getMostUsedFoodItems(this.getReadableDatabase());
		localizeMacronutrients(items, getContext().getResources());
		return items;
	}
	public List<FoodItemDishMealDataHolder> getMostUsedFoodItems(int numRecs, DayDefinitions ... dayDefinitions) {
		List<FoodItemDishMealDataHolder> items = FoodData.getMostUsedFoodItems(this.getReadableDatabase(), numRecs, dayDefinitions);
		localizeMacronutrients(items, getContext().getResources());
		return items;
	}
	/**
	 * Looks up the food group whose tag is the fixed string passed below, loads all its items, and
	 * copies them into a list while renaming each recognised macronutrient. Unlike
	 * localizeMacronutrients, only top-level items are renamed here.
	 */
	public List<FoodItemDishMealDataHolder> getMacronutrientFoodItems() {
		Collection<FoodItemDishMealDataHolder> items = FoodItem.getFoodItemsByGroup(this.getReadableDatabase(),
				FoodItem.selectFoodGroupId(this.getReadableDatabase(), "NOGROUP_NODATABASE"));
		List<FoodItemDishMealDataHolder> lstItems = new ArrayList<FoodItemDishMealDataHolder>(items.size());
		for (FoodItemDishMealDataHolder item : items) {
			localizeMacronutrient(item, getContext().getResources());
			lstItems.add(item);
		}
		return lstItems;
	}
	/**
	 * Matches the exact tag names below and overwrites item.name with a string resource. Items
	 * with any other tag keep their name, and a null item is ignored. A null tagName would throw,
	 * because equals is called on it.
	 */
	private static void localizeMacronutrient(FoodItemDishMealDataHolder item, Resources resources) {
		if (item != null) {
			if (item.tagName.equals("CHOCDF_NOSUBGROUP_NOGROUP_NODATABASE")) {
				item.name = resources.getString(R.string.macronutrient_carb);
			} else if (item.tagName.equals("FAT_NOSUBGROUP_NOGROUP_NODATABASE")) {
				item.name = resources.getString(R.string.macronutrient_fat);
			} else if (item.tagName.equals("PROCNT_NOSUBGROUP_NOGROUP_NODATABASE")) {
				item.name = resources.getString(R.string.macronutrient_protien);
			} else if (item.tagName.equals("WATER_NOSUBGROUP_NOGROUP_NODATABASE")) {
				item.name = resources.getString(R.string.macronutrient_water);
			}
		}
	}
	/**
	 * Recurses into each item's foodItems, so nested dishes are renamed at every depth. A null or
	 * empty list ends the recursion, which is how leaf items without children stop it.
	 */
	private static void localizeMacronutrients(Collection<FoodItemDishMealDataHolder> items, Resources resources) {
		if (items != null && items.size() > 0) {
			for (FoodItemDishMealDataHolder item : items) {
				localizeMacronutrient(item, resources);
				localizeMacronutrients(item.foodItems, resources);
			}
		}
	}
	public boolean doesFoodDataExistInMeal(String foodItemCommonId, String measurementEventId) {
		return FoodData.doesFoodDataExistInMeal(this.getReadableDatabase(), foodItemCommonId, measurementEventId);
	}
	public boolean doesMyDishDataExistInMeal(String myDishId, String measurementEventId) {
		return MyDishData.doesMyDishDataExistInMeal(this.getReadableDatabase(), myDishId, measurementEventId);
	}
	/**
	 * Adds a food to a meal event with an explicit food unit tag name; gramValue is forwarded
	 * unchanged to FoodData.insertFoodData.
	 */
	public synchronized String insertFoodData(String foodItemCommonId, String measurementEventId, double gramValue,
			String foodUnitTagName) {

		return foodData.insertFoodData(this.getWritableDatabase(), foodItemCommonId, measurementEventId, gramValue, foodUnitTagName);
	}

	public List<FoodItemDishMealDataHolder> getFoodItemsForMeasureEvent(String measureEventId) {
		List<FoodItemDishMealDataHolder> items = FoodData.getFoodItemsForMeasureEvent(this.getReadableDatabase(), measureEventId);
		localizeMacronutrients(items, getContext().getResources());
		return items;
	}
	public List<FoodItemDishMealDataHolder> getMyDishesForMeasureEvent(String measureEventId) {
		List<FoodItemDishMealDataHolder> items = MyDishData.getMyDishesForMeasureEvent(this.getReadableDatabase(), measureEventId);
		localizeMacronutrients(items, getContext().getResources());
		return items;
	}
	public synchronized String replaceMyDish(FoodItemDishMealDataHolder myDish) {
		return myDishData.replaceMyDish(this.getWritableDatabase(), myDish, getCurrentPatientId());
	}
	public synchronized int deleteMyDish(String myDishId) {
		return MyDishData.deleteMyDish(this.getWritableDatabase(), myDishId);
	}
	public synchronized String replaceMyDishData(FoodItemDishMealDataHolder foodItem) {
		return myDishData.replaceMyDishData(this.getWritableDatabase(), foodItem, getCurrentPatientId());
	}

	public synchronized int removeMyDishFromMeal(String myDishId, String mealDefinitionId) {
		return MyDishData.removeMyDishFromMeal(this.getWritableDatabase(), myDishId, mealDefinitionId);
	}

	public Collection<FoodItemDishMealDataHolder> getItemsForMyDish(String myDishId) {
		Collection<FoodItemDishMealDataHolder> items = MyDishData.getItemsForMyDish(this.getReadableDatabase(), myDishId);
		localizeMacronutrients(items, getContext().getResources());
		return items;
	}
	public String doesDishExists(String name) {
		return MyDishData.doesDishExists(this.getReadableDatabase(), name);
	}
	public synchronized String insertMyDishData(String myDishId, String measureEventId, double quantityGram) {
		return myDishData.insertMyDishData(this.getWritableDatabase(), myDishId, measureEventId, quantityGram);
	}
	public List<NutritionDataHolder> getNutrientsForItem(String foodItemCommonID,
			NutritionDataHolder.NUTRITION_TYPE ... types) {
		return FoodData.getNutrientsForItem(this.getReadableDatabase(), foodItemCommonID, types);
	}
	/**
	 * Convenience overload that always records the amount with the gram unit's tag name.
	 */
	public synchronized String insertFoodData(String foodItemCommonId, String measurementEventId, double quantityGram) {
		return insertFoodData(foodItemCommonId, measurementEventId, quantityGram, Units.Gram.getTagName());
	}
	
	public int getDishesCount() {
		return MyDishData.getDishesCount(this.getReadableDatabase());
	}
	public List<FoodItemDishMealDataHolder> getAllMyDishes() {
		List<FoodItemDishMealDataHolder> items = MyDishData.getAllMyDishes(this.getReadableDatabase());
		localizeMacronutrients(items, getContext().getResources());
		return items;
	}

	public List<MeasureEventDataHolder> selectMeasureEvent(Date startDate, Date endDate) {
		return MealDefinition.selectMeasureEvent(this.getReadableDatabase(), startDate, endDate);
	}
	/**
	 * Forwards the whole holder to FoodData, which decides from its fields whether a food item or
	 * a customized dish row changes.
	 */
	public synchronized int updateFoodItemOrCustomizedDishAmount(FoodItemDishMealDataHolder foodItem) {
		return FoodData.updateFoodItemOrCustomizedDish(this.getWritableDatabase(), foodItem);
	}
	public synchronized int removeFoodFromMeal(String foodItemCommonId, String measureEventId) {
		return FoodData.removeFoodFromMeal(this.getWritableDatabase(), foodItemCommonId, measureEventId);
	}
	/**
	 * Single-item lookups use localizeMacronutrient, which tolerates a null result when no dish
	 * matches.
	 */
	public FoodItemDishMealDataHolder getMyDish(String myDishId) {
		FoodItemDishMealDataHolder item = MyDishData.getMyDish(this.getReadableDatabase(), myDishId);
		localizeMacronutrient(item, getContext().getResources());
		return item;
	}

	public int getRecentFoodItemsCount() {
		return FoodData.getMostUsedFoodItemsCount(this.getReadableDatabase());
	}
	public FoodItemDishMealDataHolder getFoodItemByTagName(String fullTagName) {
		FoodItemDishMealDataHolder item = FoodData.getFoodItemByTagName(this.getReadableDatabase(), fullTagName);
		localizeMacronutrient(item, getContext().getResources());
		return item;
	}
	/**
	 * Profile updates all target the cached current patient; with no active patient the id passed
	 * is null.
	 */
	public synchronized int updateGender(boolean isFemale) {
		return Patient.updateGender(this.getWritableDatabase(), isFemale, this.getCurrentPatientId());
	}
	public synchronized int updateAge(Date birthDate) {
		return Patient.updateAge(this.getWritableDatabase(), birthDate, this.getCurrentPatientId());
	}
	public synchronized int updateHeight(int height) {
		return Patient.updateHeight(this.getWritableDatabase(), height, this.getCurrentPatientId());
	}
	public synchronized int updateInitialWeight(double weightValue, Units weightUnit) {
		return Patient.updateInitialWeight(this.getWritableDatabase(), weightValue, weightUnit, this.getCurrentPatientId());
	}
	public double selectHeight(Units expectedUnit) {
		return Patient.selectHeight(this.getReadableDatabase(), expectedUnit, getCurrentPatientId());
	}
	public int selectAge() {
		return Patient.selectAge(this.getReadableDatabase(), getCurrentPatientId());
	}
	public Date selectBirthDate() {
		return Patient.selectBirthDate(this.getReadableDatabase(), getCurrentPatientId());
	}
	public boolean isFemale() {
		return Patient.isFemale(this.getReadableDatabase(), getCurrentPatientId());
	}
	public OutputVarGoalDataHolder selectOutputGoalLimits(MeasurementType type, Units expectedUnit) {
		return OutputVarGoal.selectOutputGoalLimits(this.getReadableDatabase(), type, expectedUnit);
	}
	public boolean selectOutputGoalEnabled(MeasurementType measurementType) {
		return OutputVarGoal.selectOutputGoalEnabled(this.getReadableDatabase(), measurementType);
	}
	/**
	 * Builds the weight or other goal's end date and target for the user's unit. If no reading
	 * exists yet for weight, the patient's initial weight is used as a synthetic reading dated at
	 * the goal's start date.
	 */
	private Pair<Date, Double> selectGoalTimeWithValue(MeasurementType type, Units expectedUnit) {
		OutputVarGoalDataHolder varGoal = selectOutputGoalLimits(type,
				expectedUnit);
		ValueDataHolder value = selectLastValue(type, expectedUnit);
		
		// Only weight gets this fallback; for other types a missing reading leaves value null and
		// the goal's stored start data are used.
		if (value == null && type == MeasurementType.Weight) {
			Calendar c = Calendar.getInstance();
			c.setTime(varGoal.getStartDate());
			value = new ValueDataHolder("", MeasurementType.Weight.getTagName(), c,
					Patient.selectInitialWeight(this.getReadableDatabase(), expectedUnit),
					expectedUnit);
		}
		// An upperLimit of -1 or below skips the update, so the goal keeps its stored start value.
		// Otherwise the latest reading becomes the starting point from which the end date is
		// derived.
		if (value != null && varGoal.upperLimit > -1) {
			varGoal.setInitialValue(value.value);
			varGoal.setStartDate(value.getDate());
		}
		// first is the date the target is reached according to the goal holder, second is the
		// target value itself; getWeightGoal unpacks them in that order.
		return new Pair<Date, Double>(varGoal.getEndDateOfUpperLimit(),
				varGoal.upperLimit);
	}

	/**
	 * Sends startWeight and then weightGoal twice in the two following argument positions, so both
	 * receive the same target value.
	 */
	public synchronized int insertOrUpdateOutputGoal(MeasurementType measurementType, Units expectedUnit,
			double startWeight, double weightGoal) {
		return outputVarGoal.insertOutputGoalValue(this.getWritableDatabase(), measurementType, startWeight,
				weightGoal, weightGoal, expectedUnit, getCurrentPatientId());
	}

	/**
	 * Passes Double.NaN in the position where insertOrUpdateOutputGoal passes the start weight,
	 * together with the new value twice.
	 */
	public synchronized int updateOutputGoalValue(MeasurementType measurementType, Units expectedUnit,
			double value) {
		return outputVarGoal.insertOutputGoalValue(this.getWritableDatabase(), measurementType, Double.NaN,
				value, value, expectedUnit, this.getCurrentPatientId());
	}
	/**
	 * Reads the patient's height in meters and lets VarData compute the body mass index from the
	 * given weight and its unit.
	 */
	public double selectBMI(double currentWeight, Units currentWeightUnit) {
		return VarData.selectBMI(Patient.selectHeight(getReadableDatabase(), Units.Meter, getCurrentPatientId()), currentWeight, currentWeightUnit);
	}

	/**
	 * Here the second argument is a height in centimeters: it is converted to meters first, and
	 * the weight is taken as kilograms. Example: 80 kg with 180 cm gives height 1.8 m for
	 * VarData.selectBMI.
	 */
	public double selectBMI(double currentWeightKg, double value) {
		return VarData.selectBMI(DataUtils.convertValue(value, Units.Centimeter, Units.Meter), currentWeightKg, Units.Kilogram);
	}

	/**
	 * Inverse of selectBMI: uses the stored height in meters to turn a target index back into a
	 * weight in the requested unit.
	 */
	public double selectWeightFromBMI(double bmi, Units weightUnit) {
		return VarData.selectWeightFromBMI(Patient.selectHeight(getReadableDatabase(), Units.Meter, getCurrentPatientId()), bmi, weightUnit);
	}
	public synchronized int updateOutputGoalRate(MeasurementType measurementType, double weeklyValue) {
		return OutputVarGoal.updateOutputGoalRate(this.getReadableDatabase(), measurementType, weeklyValue, this.getCurrentPatientId());
	}
	

	public synchronized int updateOutputGoalEnabledStatus(MeasurementType measurementType, boolean enabled) {
		return OutputVarGoal.updateOutputGoalEnabledStatus(this.getReadableDatabase(), measurementType, enabled, this.getCurrentPatientId());
	}
	/**
	 * Uses the current moment as the date for the weight lookup.
	 */
	public double selectMaxAllowedCalorieIntake() {
		return selectMaxAllowedCalorieIntake(new Date());
	}

	/**
	 * Returns the maximum number of calories which can be consumed without increased weight gain.
	 * @return kcal
	 */
	public double selectMaxAllowedCalorieIntake(Date data) {
		// The goal is read in kilograms because every term below is combined in kilograms and
		// kilocalories.
		OutputVarGoalDataHolder weightGoal = selectOutputGoalLimits(MeasurementType.Weight, Units.Kilogram);
		double weightGoalRateArg = weightGoal.getWeekRate();
		// A weekly rate below DataUtils.EPSILON, including zero or negative rates, counts as a
		// maintain-weight goal.
		boolean isMaintainWeight = weightGoalRateArg < DataUtils.EPSILON;
		double weightArg;
		// The goal's target weight replaces the measured weight only when the goal is enabled and
		// is a maintain goal; otherwise the weight recorded for the given date is used.
		if (!weightGoal.isEnabled() || !isMaintainWeight) {
			weightArg = VarData.selectWeight(this.getReadableDatabase(), data, Units.Kilogram);
		} else {
			weightArg = weightGoal.upperLimit;
		}
		double heightArg = Patient.selectHeight(getReadableDatabase(), Units.Centimeter, getCurrentPatientId());
		int ageArg = Patient.selectAge(getReadableDatabase(), getCurrentPatientId());
		boolean isFemaleArg = Patient.isFemale(getReadableDatabase(), getCurrentPatientId());
		double BMR = DataUtils.CalculateDailyEnergyExpenditure(weightArg, heightArg, ageArg, isFemaleArg);
		double weightLossEnergyExpenditure;
		// A disabled goal removes the rate term; an enabled one turns the weekly rate into weekly
		// energy with DataUtils.WeeklyWeightLossEnergyFactor.
		if (!weightGoal.isEnabled()) {
			weightLossEnergyExpenditure = 0;
		} else {
			weightLossEnergyExpenditure = weightGoalRateArg * DataUtils.WeeklyWeightLossEnergyFactor;
		}
		// Sums the energy of every planned exercise for the whole week, since
		// selectMetsRegimeItems is called without a day here.
		int regimeWeekEnergyExpenditure = 0;
		List<MetsRegimeItemDataHolder> regimeItems = MetsRegime.selectMetsRegimeItems(this.getReadableDatabase());
		
		for (MetsRegimeItemDataHolder item : regimeItems) {
			regimeWeekEnergyExpenditure += item.energyExpenditure;
		}
		// Days whose step goal is NaN count as zero, so days without a goal lower the weekly step
		// total rather than making it NaN.
		double regimeStepGoal = 0;
		for (WeekDay day : WeekDay.values()) {
			double stepGoal = selectPedometerStepGoal(day);
			if (Double.isNaN(stepGoal)) {
				stepGoal = 0;
			}
			regimeStepGoal += stepGoal;
		}
		// Energy for the weekly step total at the stored stride length; the double total is
		// truncated to int steps.
		double pedometerStepGoalEnergyExpenditure =
				DataUtils.calculateStepsEnergyExpenditure(weightArg, (int)regimeStepGoal, selectSetting(SettingType.Stridelength));
		// Weekly exercise and step energy minus the weekly goal energy is spread evenly over 7
		// days and added to the daily base value. Example: base 1800 kcal, regime 1400 kcal, steps
		// 700 kcal, goal disabled: 1800 + (1400 + 700 - 0) / 7 = 2100 kcal.
		return (BMR + ((regimeWeekEnergyExpenditure + pedometerStepGoalEnergyExpenditure - weightLossEnergyExpenditure) / 7.0));
	}
	
	public synchronized String insertMetsRegime(WeekDay day, String metsItemCommonId, String mestItemIntensityId,
			Date startTime, int durationMinutes) {
		return metsRegime.insertMetsRegime(this.getWritableDatabase(),
				getCurrentPatientId(),
				metsItemCommonId,
				mestItemIntensityId,
				startTime,
				durationMinutes,
				day);
		
	}
	/**
	 * Sets a pedometer goal of 5000 steps for all seven days in one call.
	 */
	public synchronized int initializeExercisePlan() {
		return updateMeasurementTypeGoal(MeasurementType.PedometerSteps, 5000, WeekDay.Monday, WeekDay.Tuesday,
				WeekDay.Wednesday, WeekDay.Thursday, WeekDay.Friday, WeekDay.Saturday, WeekDay.Sunday);
	}
	public List<MetsRegimeItemDataHolder> selectMetsRegimeItems(WeekDay day) {
		return MetsRegime.selectMetsRegimeItems(this.getReadableDatabase(), day);
	}
	public int selectNumberOfRegs(Date startTime, Date endTime) {
		return MeasureEvent.selectNumberOfRegs(this.getReadableDatabase(),
				startTime,
				endTime);
	}
	/**
	 * Builds the counts from getNotificationData, then fills in message text only for categories
	 * with pending work. Each window runs from date to date plus delayBetweenTicks seconds; for
	 * example 60 covers the next minute. Any exception from the lookups propagates to the caller.
	 */
	public synchronized NotificationDataHolder selectNotificationData(Date date,
			int delayBetweenTicks) throws Exception {
		NotificationDataHolder data = getNotificationData(date);
		// Normal medicines and insulin use the same regime query with a different medicine class
		// and their own list of items already registered.
		if (data.getNumberOfPendingScheduledMedicineRegistrations() > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.SECOND, delayBetweenTicks);
			data.scheduledMedicineMessage = MedicineRegime.selectMedicineRegimeMessages(this.getReadableDatabase(),
					date,
					cal,
					data.getRegisteredScheduledMedicineItems(),
					MedicineItemClasses.Normal);
		}
		if (data.getNumberOfPendingScheduledInsulinRegistrations() > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.SECOND, delayBetweenTicks);
			data.scheduledInsulinMessage = MedicineRegime.selectMedicineRegimeMessages(this.getReadableDatabase(),
					date,
					cal,
					data.getRegisteredScheduledInsulinItems(),
					MedicineItemClasses.Insulin);
		}
		// Exercise messages are chosen by the weekday of date plus the end of the window, rather
		// than by a start time.
		if (data.getNumberOfPendingExerciseRegistrations() > 0) {
			WeekDay day = DataUtils.getWeekDay(date);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.SECOND, delayBetweenTicks);
			data.exerciseMessage = MetsRegime.selectExerciseRegimeMessages(this.getReadableDatabase(),
					day,
					cal,
					data.getRegisteredExerciseItems());
		}
		
		// The blood glucose reminder is always evaluated, with no pending check, against all of
		// today's readings.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.SECOND, delayBetweenTicks);
		List<MeasurementType> measurementTypeList = new ArrayList<MeasurementType>();
		Calendar endDate = Calendar.getInstance(), startDate = Calendar.getInstance();
		List<Units> unitList = new ArrayList<Units>();
		// Readings are requested in the unit stored in the database for blood glucose, so the
		// reminder compares values in that unit.
		unitList.add(Unit.selectVarDBUnitID(this.getReadableDatabase(), MeasurementType.AllBloodGlucose));
		
		// Today is bounded from 00:00:00 to 23:59:59 of date's day, so readings in the last second
		// of the day are outside the range.
		startDate.setTime(date);
		startDate.set(Calendar.HOUR_OF_DAY, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		
		endDate.setTime(date);
		endDate.set(Calendar.HOUR_OF_DAY, 23);
		endDate.set(Calendar.MINUTE, 59);
		endDate.set(Calendar.SECOND, 59);
		measurementTypeList.add(MeasurementType.AllBloodGlucose);
		data.bloodGlucoseMessage = reminder.selectReminderMessages(this.getReadableDatabase(),
				cal,
				selectVarData(measurementTypeList, unitList, startDate.getTime(), endDate.getTime()));
		return data;
	}
	/**
	 * Charts weight from the goal's start date to the end of today, in the unit the user selected.
	 */
	public List<ValueDataHolder> getWeightChartData() {
		Units weightUnit = getMeasurementTypeUnit(MeasurementType.Weight).getUnit();
		return selectVarData(MeasurementType.Weight,
				weightUnit,
				selectOutputGoalLimits(MeasurementType.Weight, weightUnit).getStartDate(),
				DataUtils.getEndDayTime(new Date()));
	}
	/**
	 * Enabled flag comes from the stored goal, while target and end date come from
	 * selectGoalTimeWithValue, which may replace the start with the latest reading.
	 */
	public GoalDataHolder getWeightGoal() {
		Units weightUnit = getMeasurementTypeUnit(MeasurementType.Weight).getUnit();
		Pair<Date, Double> weightGoalArg = selectGoalTimeWithValue(MeasurementType.Weight, weightUnit);
		OutputVarGoalDataHolder weightGoal = selectOutputGoalLimits(MeasurementType.Weight, weightUnit);
		return new GoalDataHolder(weightGoal.isEnabled(),
				weightGoalArg.second,
				weightGoalArg.first);
	}
	/**
	 * If the database unit lookup throws, the error is logged and the goal is queried with a null
	 * unit; only the enabled flag and upper limit are returned.
	 */
	public GoalDataHolder getBgGoal() {
		Units bgDatabaseUnit = null;
		try {
			bgDatabaseUnit = Unit.selectVarDBUnitID(this.getReadableDatabase(), MeasurementType.AllBloodGlucose);
		} catch (Exception ex) {
			LOG.error("Unable to get bg goal.", ex);
		}
		OutputVarGoalDataHolder bgGoal = selectOutputGoalLimits(MeasurementType.AllBloodGlucose, bgDatabaseUnit);
		return new GoalDataHolder(bgGoal.isEnabled(), bgGoal.upperLimit);
	}
	/**
	 * Returns one point per calendar month, the oldest first, each holding the percentage of blood
	 * glucose readings within that type's normal limits. Months without readings keep the value 0.
	 */
	public ArrayList<ValueDataHolder> selectBloodGlucoseGoalChartData(int numMonths) {
		List<MeasurementType> mList = new ArrayList<MeasurementType>();
		List<Units> uList = new ArrayList<Units>();
		List<MeasurementLimitDataHolder> bgLimits = new ArrayList<MeasurementLimitDataHolder>();
		List<List<ValueDataHolder>> bgData = new ArrayList<List<ValueDataHolder>>();
		List<NameDataHolder> bgTypes = VarData.selectBloodGlucoseTypes();
		ArrayList<ValueDataHolder> chartData = new ArrayList<ValueDataHolder>(numMonths);
		HashMap<Date, Double> numMeasurements = new HashMap<Date, Double>(numMonths),
				numMeasurementsWithinRange = new HashMap<Date, Double>(numMonths);
		HashMap<Date, Integer> chartDataIndex = new HashMap<Date, Integer>(numMonths);
		Calendar startDate = Calendar.getInstance(), endDate = Calendar.getInstance();
		
		
		// Window start is the first day of the current month moved back numMonths-1 months.
		// Example: numMonths 3 covers the current month and the two before it; the end is the end
		// of today.
		startDate.setTime(DataUtils.getStartDayTime(startDate.getTime()));
		startDate.set(Calendar.DAY_OF_MONTH, 1);
		startDate.add(Calendar.MONTH, -numMonths+1);
		
		endDate.setTime(DataUtils.getEndDayTime(endDate.getTime()));
		
		uList.add(getMeasurementTypeUnit(MeasurementType.AllBloodGlucose).getUnit());
		mList.add(MeasurementType.AllBloodGlucose);
		// mList is reused as a one-element list whose entry is replaced for each blood glucose
		// type. Types with neither a lower nor an upper normal limit are skipped, so their
		// readings never enter the count, and bgLimits and bgData stay aligned by index.
		for (NameDataHolder type : bgTypes) {
			mList.set(0, MeasurementType.getTypeByTagName(type.tagName));
			MeasurementLimitDataHolder limits = Limits.selectLimits(this.getReadableDatabase(), mList.get(0), uList.get(0),
					LimitState.Normal);
			if (limits.lowerLimitExists() || limits.upperLimitExists()) {
				bgLimits.add(limits);
				bgData.add(VarData.selectVarData(this.getReadableDatabase(),
						mList,
						uList,
						startDate.getTime(),
						endDate.getTime(),
						false));
			}
		}
		// Creates a zero counter and a zero chart point for each month start, keyed by the same
		// Date objects the readings are mapped to below.
		for (int i = 0; i < numMonths; ++i) {
			numMeasurements.put(startDate.getTime(), 0.0);
			numMeasurementsWithinRange.put(startDate.getTime(), 0.0);
			chartData.add(new ValueDataHolder("", MeasurementType.AllBloodGlucose.getTagName(),
					(Calendar)startDate.clone(),
					0,
					uList.get(0)));
			chartDataIndex.put(startDate.getTime(), i);
			startDate.add(Calendar.MONTH, 1);
		}
		Calendar startOfMonth = Calendar.getInstance();
		List<ValueDataHolder> data;
		// Each reading is mapped to the first day of its month at day start, which must equal a
		// bucket key built above, or the map lookup returns null and unboxing throws.
		for (int i = 0; i < bgData.size(); ++i) {
			data = bgData.get(i);
			if (data != null) {
				MeasurementLimitDataHolder limits = bgLimits.get(i);
				if (limits.lowerLimitExists() || limits.upperLimitExists()) {
					for (ValueDataHolder dataPoint : data) {
						startOfMonth.setTime(DataUtils.getStartDayTime(dataPoint.getCalendar().getTime()));
						startOfMonth.set(Calendar.DAY_OF_MONTH, 1);
						Date startOfMonthD = startOfMonth.getTime();
						numMeasurements.put(startOfMonthD,
								numMeasurements.get(startOfMonthD) + 1);
						// The three branches test against both limits, only the lower limit, or
						// only the upper limit, inclusively. Example: limits 4 and 8, reading 8
						// counts as within range, 8.1 does not.
						if (limits.lowerLimitExists() && limits.upperLimitExists()) {
							if (dataPoint.value >= limits.lowerLimit && dataPoint.value <= limits.upperLimit) {
								numMeasurementsWithinRange.put(startOfMonthD,
										numMeasurementsWithinRange.get(startOfMonthD) + 1);
							}
						} else if (limits.lowerLimitExists() && !limits.upperLimitExists()) {
							if (dataPoint.value >= limits.lowerLimit) {
								numMeasurementsWithinRange.put(startOfMonthD,
										numMeasurementsWithinRange.get(startOfMonthD) + 1);
							}
						} else if (!limits.lowerLimitExists() && limits.upperLimitExists()) {
							if (dataPoint.value <= limits.upperLimit) {
								numMeasurementsWithinRange.put(startOfMonthD,
										numMeasurementsWithinRange.get(startOfMonthD) + 1);
							}
						}
					}
				}
			}
		}
		
		// Only months with at least one reading get a percentage. Example: 10 readings of which 8
		// are within range gives 100 * 8 / 10 = 80.
		for (Date date : chartDataIndex.keySet()) {
			if (!DataUtils.doubleEquals(numMeasurements.get(date), 0)) {
				chartData.get(chartDataIndex.get(date)).value =
						100.0 * (numMeasurementsWithinRange.get(date)) / numMeasurements.get(date);
			}
		}
		
		return chartData;
	}
	public List<RegimeMedicineItemDataHolder> selectRegimeMedicineItems(Date date) {
		return MedicineRegime.selectMedicineRegimeItems(this.getReadableDatabase(), date);
	}
	public List<RegimeMedicineItemDataHolder> selectRegimeMedicineItems(Date startTime, Date endTime) {
		return MedicineRegime.selectMedicineRegimeItems(this.getReadableDatabase(), startTime, endTime);
	}
	/**
	 * The default insulin value uses the default insulin unit of the selected country database.
	 * Any failure along that path leaves 0 as the value passed on.
	 */
	public List<NonRegimeMedicineItemDataHolder> selectNonRegimeMedicineItems(Date time, MedicineItemClasses medicineClass) {
		double breakfastRegVal = 0;
		try {
			int selectedCountry = (int)Setting.selectSetting(getReadableDatabase(), SettingType.CountryDatabaseSelection);
			Units selectedInsulinUnit = DefaultUnits.MeasurementTypeUnits.get(CountryDatabaseSelection.getFirstKey(selectedCountry)).get(MeasurementType.Insulin);
			breakfastRegVal = MeasurementType.Insulin.getDefaultValue(selectedInsulinUnit);
		} catch (Exception ex) {
			LOG.error("Unable to get default value for insulin. Using 0.", ex);
		}
		List<NonRegimeMedicineItemDataHolder> items = MedicineRegime.selectNonMedicineRegimeItems(this.getReadableDatabase(), time, breakfastRegVal);
		// Capacity is at least 1, so an empty or null result still gives an empty, non-null list.
		List<NonRegimeMedicineItemDataHolder> classItems = new ArrayList<NonRegimeMedicineItemDataHolder>((items == null || items.size() < 1) ? 1 : items.size());
		if (items != null) {
			for (NonRegimeMedicineItemDataHolder item : items) {
				// compareTo equal to 0 keeps only items of the requested medicine class.
				if (item.getMedicineItemClass().compareTo(medicineClass) == 0) {
					classItems.add(item);
				}
			}
		}
		return classItems;
	}
	public synchronized String insertMyMedicineData(String medicineRegimeStructureId, Date date) {
		return myMedicineData.insertMyMedicineData(this.getWritableDatabase(), medicineRegimeStructureId, date, getCurrentPatientId());
	}
	public synchronized String insertMyMedicineData(String medicineRegimeStructureId, Date date, double quantity) {
		return myMedicineData.insertMyMedicineData(this.getWritableDatabase(), medicineRegimeStructureId, date, quantity, getCurrentPatientId());
	}
	public synchronized String insertNonRegimeMyMedicineData(String medicineItemId, double registration, Date time) {
		return myCustomMedicineData.insertMyCustomMedicineData(this.getWritableDatabase(), medicineItemId, registration, time, getCurrentPatientId());
	}
	public synchronized void updateNonRegimeMyMedicineData(String measureEventId, double registration) {
		MyCustomMedicineData.updateMyCustomMedicineData(this.getWritableDatabase(), measureEventId, registration);
	}
	public synchronized void updateNonRegimeMyMedicineData(String measureEventId, String medicineItemId) {
		MyCustomMedicineData.updateMyCustomMedicineData(this.getWritableDatabase(), measureEventId, medicineItemId);
	}
	/**
	 * Prefers the last registration of that medicine class. Only when none exists does it fall
	 * back to the first item of that class from the non-regime list for time, and returns null if
	 * there is none.
	 */
	public NonRegimeMedicineItemDataHolder getMostRecentNonRegimeMedicine(Date time, MedicineItemClasses medicineClass) {
		NonRegimeMedicineItemDataHolder item = MyCustomMedicineData.selectLastMyCustomMedicineData(this.getReadableDatabase(), medicineClass);
		if (item == null) {
			double breakfastRegVal = 0;
			try {
				int selectedCountry = (int)Setting.selectSetting(getReadableDatabase(), SettingType.CountryDatabaseSelection);
				Units selectedInsulinUnit = DefaultUnits.MeasurementTypeUnits.get(CountryDatabaseSelection.getFirstKey(selectedCountry)).get(MeasurementType.Insulin);
				breakfastRegVal = MeasurementType.Insulin.getDefaultValue(selectedInsulinUnit);
			} catch (Exception ex) {
				LOG.error("Unable to get default value for insulin. Using 0.", ex);
			}
			List<NonRegimeMedicineItemDataHolder> items = MedicineRegime.selectNonMedicineRegimeItems(this.getReadableDatabase(),
					time,
					breakfastRegVal);
			if (items != null && items.size() >= 1) {
				for (NonRegimeMedicineItemDataHolder currentItem : items) {
					if (currentItem.getMedicineItemClass().compareTo(medicineClass) == 0) {
						item = currentItem;
						break;
					}
				}
			} else {
				item = null;
			} 
		}
		
		return item;
	}
	/**
	 * Sums actual registrations of that class from the start to the end of date's day.
	 */
	public double getTotalNonRegimeMedicineData(Date time, MedicineItemClasses medicineClass) {
		double retVal = 0;
		List<NonRegimeMedicineItemDataHolder> items = getRegistredNonRegimeMedicineData(DataUtils.getStartDayTime(time),
				DataUtils.getEndDayTime(time),
				medicineClass);
		for (NonRegimeMedicineItemDataHolder item : items) {
			retVal += item.getActualRegistrations();
		}
		return retVal;
	}
	
	/**
	 * Produces one value per day from start's day to end's day. Insulin is reported in Units and
	 * other classes with the empty unit.
	 */
	public List<ValueDataHolder> selectDailySumNonRegimeMedicineData(Date start, Date end,
			MedicineItemClasses medicineClass) {
		Units outputUnit;
		if (medicineClass.compareTo(MedicineItemClasses.Insulin) == 0) {
			outputUnit = Units.Units;
		} else {
			outputUnit = Units.Empty;
		}
		List<NonRegimeMedicineItemDataHolder> items = getRegistredNonRegimeMedicineData(start, end, medicineClass);
		List<ValueDataHolder> values = new ArrayList<ValueDataHolder>((items.size() > 0) ? items.size() : 1);
		Calendar endTime = Calendar.getInstance(),
				startTime = Calendar.getInstance(),
				endDayTime = Calendar.getInstance();
		int j = 0;
		endTime.setTime(DataUtils.getEndDayTime(end));
		startTime.setTime(DataUtils.getStartDayTime(start));
		endDayTime.setTime(DataUtils.getEndDayTime(start));
		// The inner loop resumes at j, so the list is expected in ascending time order. It stops
		// at the first item not strictly inside the current day, and items already summed are not
		// seen again.
		while (startTime.before(endTime)) {
			double value = 0.0;
			for (int i = j; i < items.size(); ++i) {
				if (items.get(i).getMeasureEventTime().after(startTime) &&
						items.get(i).getMeasureEventTime().before(endDayTime)) {
					value += items.get(i).getActualRegistrations();
					++j;
				} else {
					break;
				}
			}
			// A day with no registrations still gets an entry with value 0.0, so the list has one
			// entry per day in the range.
			values.add(new ValueDataHolder("", "", startTime, value,
					outputUnit));
			startTime.add(Calendar.DATE, 1);
			endDayTime.add(Calendar.DATE, 1);
		}
		return values;
	}
	/**
	 * Filters custom medicine registrations between start and end down to one class. The query
	 * result is iterated directly, so it must not be null.
	 */
	public List<NonRegimeMedicineItemDataHolder> getRegistredNonRegimeMedicineData(Date start, Date end,
			MedicineItemClasses medicineClass) {
		List<NonRegimeMedicineItemDataHolder> items = MyCustomMedicineData.selectMyCustomMedicineData(this.getReadableDatabase(), start, end);
		List<NonRegimeMedicineItemDataHolder> medicineClassItems =
				new ArrayList<NonRegimeMedicineItemDataHolder>((items == null || items.size() < 1) ? 1 : items.size());
		for (NonRegimeMedicineItemDataHolder item : items) {
			if (item.getMedicineItemClass().compareTo(medicineClass) == 0) {
				medicineClassItems.add(item);
			}
		}
		return medicineClassItems;
	}
	/**
	 * Counts how many readings of each kind are still due today and how many were made today. For
	 * each kind, the expected count comes from settings, minus readings already made in the
	 * earlier days of that kind's frequency window, floored at zero.
	 */
	public NotificationDataHolder getNotificationData(Date date) {
		// local variables

		String dayStartCalString,
			dayEndCalString;

		// kravet
		int
				numberOfExpectedWeightRegistrations,
				numberOfExpectedBloodGlucoseRegistrations,
				numberOfExpectedBloodPressureRegistrations;
				int numberOfExpectedFoodRegistrations;
				int numberOfExpectedExerciseRegistrations;
				
				// registrerade
				int totalNumberOfRegistrations,
				numberOfWeightRegistrations,
				numberOfBloodGlucoseRegistrations,
				numberOfBloodPressureRegistrations,
				numberOfFoodRegistrations;
				List<String> exerciseRegistrations;

		// Calculate number of pending registrations

		// Normen
		Calendar dayStartCal = Calendar.getInstance();
		dayStartCal.setTime(DataUtils.getStartDayTime(date));
		Calendar dayEndCal = Calendar.getInstance();
		dayEndCal.setTime(DataUtils.getEndDayTime(date));
		Calendar weightDayStartCal = (Calendar) (dayStartCal.clone());
		// Each window starts frequency-1 days before today. Example: a weight frequency of 7
		// starts the window six days earlier; a frequency of 1 leaves it at today.
		weightDayStartCal.add(Calendar.DATE, 1 - (int)Setting.selectSetting(getReadableDatabase(), SettingType.WeightReadingFrequency));
		Calendar bpDayStartCal = (Calendar) (dayStartCal.clone());
		bpDayStartCal.add(Calendar.DATE, 1 - (int)Setting.selectSetting(getReadableDatabase(), SettingType.HeartRelatedReadingFrequency));
		Calendar bgFastingDayStartCal = (Calendar) (dayStartCal.clone());
		bgFastingDayStartCal.add(Calendar.DATE, 1 - (int)Setting.selectSetting(getReadableDatabase(), SettingType.FastingBloodGlucoseReadingFrequency));
		Calendar bgPreDayStartCal = (Calendar) (dayStartCal.clone());
		bgPreDayStartCal.add(Calendar.DATE, 1 - (int)Setting.selectSetting(getReadableDatabase(), SettingType.PreprandialBloodGlucoseReadingFrequency));
		Calendar bgPostDayStartCal = (Calendar) (dayStartCal.clone());
		bgPostDayStartCal.add(Calendar.DATE, 1 - (int)Setting.selectSetting(getReadableDatabase(), SettingType.PostprandialBloodGlucoseReadingFrequency));
		Calendar bgNonSpecefiedDayStartCal = (Calendar) (dayStartCal.clone());
		bgNonSpecefiedDayStartCal.add(Calendar.DATE, 1 - (int)Setting.selectSetting(getReadableDatabase(), SettingType.NonSpecefiedBloodGlucoseReadingFrequency));
		Calendar foodDayStartCal = (Calendar) (dayStartCal.clone());
		foodDayStartCal.add(Calendar.DATE, 1 - (int)Setting.selectSetting(getReadableDatabase(), SettingType.FoodReadingFrequency));

		// The expected blood glucose count is the sum of the four blood glucose settings, while
		// each previous-days count below uses that type's own window.
		numberOfExpectedWeightRegistrations = (int)Setting.selectSetting(getReadableDatabase(), SettingType.WeightNumReadings);
		numberOfExpectedBloodGlucoseRegistrations = (int)Setting.selectSetting(getReadableDatabase(), SettingType.NonSpecefiedBloodGlucoseNumReadings) +
				(int)Setting.selectSetting(getReadableDatabase(), SettingType.FastingBloodGlucoseNumReadings) +
				(int)Setting.selectSetting(getReadableDatabase(), SettingType.PreprandialBloodGlucoseNumReadings) +
				(int)Setting.selectSetting(getReadableDatabase(), SettingType.PostprandialBloodGlucoseNumReadings);

		numberOfExpectedBloodPressureRegistrations = (int)Setting.selectSetting(getReadableDatabase(), SettingType.HeartRelatedNumReadings);
		numberOfExpectedFoodRegistrations = (int)Setting.selectSetting(getReadableDatabase(), SettingType.FoodNumReadings);

		// Create strings from dates
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		WeekDay dayArg = DataUtils.getWeekDay(dayStartCal.getTime());
		dayStartCalString = dateFormat.format(dayStartCal.getTime());
		dayEndCalString = dateFormat.format(dayEndCal.getTime());
		

		// Expected exercises are the regime's exercises on today's weekday, with no subtraction
		// for earlier days.
		numberOfExpectedExerciseRegistrations = MetsRegime.selectNumberOfExercisesInRegime(this.getReadableDatabase(), dayArg);

		// Get number of measurements
		String weightDayStartCalString = dateFormat.format(weightDayStartCal.getTime());
		String bgFastingDayStartCalString = dateFormat.format(bgFastingDayStartCal.getTime());
		String bgPreDayStartCalString = dateFormat.format(bgPreDayStartCal.getTime());
		String bgPostDayStartCalString = dateFormat.format(bgPostDayStartCal.getTime());
		String bgNonSpecefiedDayStartCalString = dateFormat.format(bgNonSpecefiedDayStartCal.getTime());
		String bpDayStartCalString = dateFormat.format(bpDayStartCal.getTime());
		String foodDayStartCalString = dateFormat.format(foodDayStartCal.getTime());

		// numberOfExpectedWeightRegistrationsDb
		int numberOfWeightRegistrationsPrevious = VarData.selectNumberOfMeasurements(this.getReadableDatabase(), weightDayStartCalString, dayStartCalString, MeasurementType.Weight);

		// numberOfExpectedFastingBloodGlucoseRegistrationsDb
		int numberOfFastingBloodGlucoseRegistrationsPrevious = VarData.selectNumberOfMeasurements(this.getReadableDatabase(), bgFastingDayStartCalString, dayStartCalString, MeasurementType.FastingBG);
		
		// numberOfExpectedPrePrandialBloodGlucoseRegistrationsDb
		int numberOfPrePrandialBloodGlucoseRegistrationsPrevious = VarData.selectNumberOfMeasurements(this.getReadableDatabase(), bgPreDayStartCalString, dayStartCalString, MeasurementType.PreprandialBG);

		// numberOfExpectedPostPrandialBloodGlucoseRegistrationsDb
		int numberOfPostPrandialBloodGlucoseRegistrationsPrevious =
				VarData.selectNumberOfMeasurements(this.getReadableDatabase(), bgPostDayStartCalString, dayStartCalString, MeasurementType.PostprandialBG);

		// numberOfExpectedNonSpecefiedBloodGlucoseRegistrationsDb
		int numberOfNonSpecefiedBloodGlucoseRegistrationsPrevious =
				VarData.selectNumberOfMeasurements(this.getReadableDatabase(), bgNonSpecefiedDayStartCalString, dayStartCalString, MeasurementType.NonspecifiedBG);

		// numberOfExpectedBloodPressureRegistrationsDb
		int numberOfBloodPressureRegistrationsPrevious =
				VarData.selectNumberOfMeasurements(this.getReadableDatabase(), bpDayStartCalString, dayStartCalString, MeasurementType.SystolicBp,
						MeasurementType.DiastolicBp,
						MeasurementType.Pulse);

		// numberOfExpectedFoodRegistrationsDb
		int numberOfFoodRegistrationsPrevious = MealDefinition.selectNumberOfMeals(this.getReadableDatabase(), foodDayStartCalString, dayStartCalString);

		// Example: weight expected 1 every 7 days, one reading 3 days ago: 1 - 1 = 0 pending. Two
		// earlier readings would give -1, which is clamped back to 0.
		numberOfExpectedWeightRegistrations -= numberOfWeightRegistrationsPrevious;
		if (numberOfExpectedWeightRegistrations < 0) numberOfExpectedWeightRegistrations = 0;
		numberOfExpectedBloodGlucoseRegistrations -= numberOfFastingBloodGlucoseRegistrationsPrevious + 
				numberOfPrePrandialBloodGlucoseRegistrationsPrevious +
				numberOfPostPrandialBloodGlucoseRegistrationsPrevious +
				numberOfNonSpecefiedBloodGlucoseRegistrationsPrevious;
		if (numberOfExpectedBloodGlucoseRegistrations < 0) numberOfExpectedBloodGlucoseRegistrations = 0;
		numberOfExpectedBloodPressureRegistrations -= numberOfBloodPressureRegistrationsPrevious;
		if (numberOfExpectedBloodPressureRegistrations < 0) numberOfExpectedBloodPressureRegistrations = 0;
		numberOfExpectedFoodRegistrations -= numberOfFoodRegistrationsPrevious;
		if (numberOfExpectedFoodRegistrations < 0) numberOfExpectedFoodRegistrations = 0;

		// These counts use today from day start to day end as formatted strings, independent of
		// the frequency windows above.
		totalNumberOfRegistrations = MeasureEvent.selectNumberOfRegs(this.getReadableDatabase(), dayStartCalString, dayEndCalString);

		numberOfWeightRegistrations = VarData.selectNumberOfMeasurements(this.getReadableDatabase(), dayStartCalString, dayEndCalString,
				MeasurementType.Weight);

		numberOfBloodGlucoseRegistrations = VarData.selectNumberOfMeasurements(this.getReadableDatabase(), dayStartCalString, dayEndCalString,
				MeasurementType.FastingBG, MeasurementType.NonspecifiedBG, MeasurementType.PreprandialBG, MeasurementType.PostprandialBG);

		numberOfFoodRegistrations = MealDefinition.selectNumberOfMeals(this.getReadableDatabase(), dayStartCalString, dayEndCalString);

		numberOfBloodPressureRegistrations = VarData.selectNumberOfMeasurements(this.getReadableDatabase(), dayStartCalString, dayEndCalString,
				MeasurementType.SystolicBp,
				MeasurementType.DiastolicBp,
				MeasurementType.Pulse);

		exerciseRegistrations = MyMetsData.selectRegisteredExerciseItems(this.getReadableDatabase(), dayStartCalString, dayEndCalString);

		// Both the day's medicine regime and the exercise items still remaining from day start are
		// passed through for the notification messages.
		List<RegimeMedicineItemDataHolder> medicines = MedicineRegime.selectMedicineRegimeItems(this.getReadableDatabase(),
				dayStartCal.getTime());
		List<MetsRegimeItemDataHolder> remainingItems = MetsRegime.selectRemainingMetsRegimeItems(this.getReadableDatabase(),
				dayStartCal);

		return new NotificationDataHolder(totalNumberOfRegistrations, numberOfWeightRegistrations,
				numberOfBloodGlucoseRegistrations,
				numberOfBloodPressureRegistrations,
				numberOfFoodRegistrations,
				exerciseRegistrations,
				numberOfExpectedWeightRegistrations,
				numberOfExpectedBloodGlucoseRegistrations,
				numberOfExpectedBloodPressureRegistrations,
				numberOfExpectedFoodRegistrations,
				numberOfExpectedExerciseRegistrations,
				numberOfBloodPressureRegistrationsPrevious,
				remainingItems,
				medicines);
	}

	/**
	 * Counts regime exercises over all seven weekdays.
	 */
	public int selectTotalNumberOfExercisesInRegime() {
		return MetsRegime.selectNumberOfExercisesInRegime(this.getReadableDatabase(), WeekDay.Monday, WeekDay.Tuesday, WeekDay.Wednesday,
				WeekDay.Thursday, WeekDay.Friday, WeekDay.Saturday, WeekDay.Sunday);
	}
	public List<MetsRegimeItemDataHolder> selectRemainingMetsRegimeItems(Calendar date) {
		return MetsRegime.selectRemainingMetsRegimeItems(this.getReadableDatabase(), date);
	}
	public synchronized int deleteMetsRegimeItem(String id) {
		return MetsRegime.deleteMetsRegimeItem(this.getWritableDatabase(), id);
	}
	public synchronized int updateMetsRegimeItem(String id, String metsItemCommonID, String metsItemIntensityZoneID,
			Date time, int durationMinute) {
		return MetsRegime.updateMetsRegimeItem(this.getWritableDatabase(), id, metsItemCommonID, metsItemIntensityZoneID, time, durationMinute);
	}
	public MetsRegimeItemDataHolder selectMetsRegimeItem(String id) {
		return MetsRegime.selectMetsRegimeItem(this.getReadableDatabase(), id);
	}

	/**
	 * Returns false if the server has no installation number or the sync result cannot be applied.
	 * In debug mode no server call is made and the result stays true.
	 */
	public boolean StartServerOperation(String username, String password, boolean updateRole)
			throws NewVersionCodeException, IllegalStateException, WebAccountNotInitializedException,
			InvalidCredentialsException {
		LOG.info("Starting database synchronization server operation.");
		// The version check runs before synchronizing, but its exception is only thrown after the
		// sync below has completed.
		boolean oldVersion = isOldVersion(getContext(), configuration);
		boolean serverOperationResult = true;
		if (!configuration.isDebug()) {
			int installationNumber = ServerCommunication.GetInstallationNumber(this.getWritableDatabase(), username,
					password, configuration);
			LOG.info("Installation number is {}.", installationNumber);
			// An installation number of 0 is treated as failure and no data is exchanged.
			if (installationNumber != 0) {
				ServerCommunication.SynchronizationData result = ServerCommunication.synchronizeWithServer(getContext(),
						username, password, this.getReadableDatabase(), Sync.getLastSyncTimeUtc(this.getReadableDatabase()),
						installationNumber, configuration);
				serverOperationResult = applyServerStatementsToDatabase(result, installationNumber, updateRole);
			} else {
				serverOperationResult = false;
			}
		} else {
			// Debug mode only records the current time, converted to UTC, as sync time
			Calendar syncTime = Calendar.getInstance();
			// Subtracting the zone offset at the current moment turns local time into UTC.
			// Example: at UTC+2 the offset is 7,200,000 ms, so 14:00 local is stored as 12:00.
			int offsetUtc = TimeZone.getDefault().getOffset(syncTime.getTimeInMillis());
			sync.insertSyncTime(this.getWritableDatabase(), getCurrentPatientId(), 1,
					new Date(syncTime.getTimeInMillis() - offsetUtc));
		}
		// A newer version on the server is reported by exception, so callers never see the boolean
		// result in that case.
		if (oldVersion) {
			throw new NewVersionCodeException();
		}
		LOG.info("Database synchronization server operation done.");
		return serverOperationResult;
	}

	public boolean areAllConditionsApproved(String username, String password) {
		return ServerCommunication.areAllConditionsApproved(username, password, configuration);
	}

	public boolean approveLatestUserAgreement(String username, String password) {
		return ServerCommunication.approveLatestUserAgreement(username, password, configuration);
	}

	/**
	 * Applies the server's operations to the local database first, then records the new sync time.
	 * The sync time is stored, and true returned, only when the result carries a server sync time;
	 * with none, the updates remain applied but false is returned.
	 */
	private synchronized boolean applyServerStatementsToDatabase(ServerCommunication.SynchronizationData serverResult,
			int installationNumber, boolean updateRole) {
		if (serverResult != null) {
			Synchronization.applyServerUpdateOperationsToLocalDatabase(this.getWritableDatabase(), getContext(),
					serverResult);
			LOG.debug("New synchronization time is {}",
					serverResult.serverSyncTimeUtc == null ? "null"
							: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(serverResult.serverSyncTimeUtc.getTime()));
			if (serverResult.serverSyncTimeUtc != null) {
				sync.insertSyncTime(this.getWritableDatabase(), getCurrentPatientId(), installationNumber,
						serverResult.serverSyncTimeUtc.getTime());
				// The role is refreshed only after a sync time has been stored, and only when the
				// caller asked for it.
				if (updateRole) {
					configuration.updateCurrentRole(getContext());
					LOG.info("User role is '{}'.",
							configuration.getCurrentRole(getContext()).getRoleStringRepresentation());
				}
				return true;
			}
		} else {
			LOG.error("Cannot apply result from server to local database. Result is null.");
		}
		return false;
	}
	
	/**
	 * Debug builds never count as outdated. A non-numeric server reply or a missing package is
	 * logged and treated as not outdated.
	 */
	private static boolean isOldVersion(Context context, Configuration configuration) {
		boolean oldVersion = false;
		if (!configuration.isDebug()) {
			String serverVersion = ServerCommunication.GetCurrentSoftwareVersionFromServer(VersionCodeUsername, VersionCodePassword, configuration);
			try {
				int versionCode = Integer.parseInt(serverVersion);
				int currentVersion = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).versionCode;
				// Only a strictly greater server code counts. Example: server 42 against installed
				// 41 gives true, and 42 against 42 gives false.
				if (versionCode > currentVersion) {
					oldVersion = true;
				} else {
					oldVersion = false;
				}
			} catch (NumberFormatException ne) {
				LOG.error("Unable to parse version number received from server. Version code from server was '" + serverVersion + "'.", ne);
			} catch (PackageManager.NameNotFoundException e) {
				LOG.error("Unable to get version code from package '" + context.getApplicationContext().getPackageName() + "'.", e);
			}
		}
		return oldVersion;
	}
	public List<FoodItemDishMealDataHolder> getFoodItemsByGroup(String foodGroupId) {
		return FoodItem.getFoodItemsByGroup(this.getReadableDatabase(), foodGroupId);
	}
	/**
	 * Search results are capped by MaximumNumberOfFoodSearchResults and restricted to the locales
	 * of the selected country database; the running task is passed down with the search.
	 */
	public List<FoodItemDishMealDataHolder> getAllFoodItems(String searchText, AsyncTask<?, ?, ?> thread) {
		return FoodItem.getAllFoodItems(this.getReadableDatabase(),
				searchText, MaximumNumberOfFoodSearchResults, thread,
				CountryDatabaseSelection.getLocales((int)Setting.selectSetting(this.getReadableDatabase(), SettingType.CountryDatabaseSelection)));
	}
	/**
	 * Food groups and activity groups are both limited to the locales of the selected country
	 * database setting.
	 */
	public List<PrimaryKeyDataHolder> getAllFoodGroups() {
		return FoodItem.getAllFoodGroups(this.getReadableDatabase(), CountryDatabaseSelection.getLocales((int)Setting.selectSetting(this.getReadableDatabase(), SettingType.CountryDatabaseSelection)));
	}
	public List<PrimaryKeyDataHolder> selectActivityGroups() {
		return MetsItem.selectActivityGroups(this.getReadableDatabase(),
				CountryDatabaseSelection.getLocales((int)Setting.selectSetting(this.getReadableDatabase(), SettingType.CountryDatabaseSelection)));
	}
	public List<MetsItemDataDataHolder> selectMetsItems(String activityGroupID) {
		return MetsItem.selectMetsItems(this.getReadableDatabase(), activityGroupID);
	}
	public String selectMetsItemId(String metsItemTagname) {
		return MetsItem.selectMetsItemId(this.getReadableDatabase(), metsItemTagname);
	}
	public synchronized String insertDevice(DeviceInterfaceType deviceInterfaceType, DeviceType deviceType,
			String serialNumber, String deviceMacAddress) {
		return device.insertDevice(this.getWritableDatabase(), getCurrentPatientId(), deviceInterfaceType,
				deviceType, serialNumber, deviceMacAddress);
	}
	public synchronized List<String> insertDeviceBpRecords(List<DeviceBloodPressureRecordDataHolder> bpRecordList,
			String deviceMacAddress, BluetoothResult result) {
		return device.insertDeviceBpRecords(this.getWritableDatabase(), getCurrentPatientId(), bpRecordList,
				deviceMacAddress,
				result);
	}
	public synchronized List<String> insertDeviceBgRecords(List<DeviceBloodGlucoseRecordDataHolder> bgRecordList,
			String deviceMacAddress, BluetoothResult result) {
		return device.insertDeviceBgRecords(this.getWritableDatabase(), getCurrentPatientId(), bgRecordList,
				deviceMacAddress,
				result);
	}
	public synchronized int updateSetting(SettingType settingType, double value) {
		return setting.updateSetting(this.getWritableDatabase(), getCurrentPatientId(), settingType, value);
	}
	public double selectSetting(SettingType settingType) {
		return Setting.selectSetting(this.getReadableDatabase(), settingType);
	}
	/**
	 * Sets the same goal value for each listed weekday, scoped to the current patient.
	 */
	public synchronized int updateMeasurementTypeGoal(MeasurementType measurementType, double value, WeekDay ... days) {
		return inputVarGoal.updateMeasurementTypeGoal(this.getWritableDatabase(), getCurrentPatientId(), measurementType, value, days);
	}
	public double selectMeasurementTypeGoal(MeasurementType measurementType, WeekDay day) {
		return InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), measurementType, day);
	}
	/**
	 * Counts days whose pedometer goal is set and nonzero. Example: goals of 5000 on five days, 0
	 * on one and no goal on one give 5.
	 */
	public int selectTotalNumberOfWeeklyStepGoals() {
		int nrOfStepGoals = 0;
		WeekDay[] weekDays = new WeekDay[] {
				WeekDay.Monday,
				WeekDay.Tuesday,
				WeekDay.Wednesday,
				WeekDay.Thursday,
				WeekDay.Friday,
				WeekDay.Saturday,
				WeekDay.Sunday
		};
		for (WeekDay day : weekDays) {
			double stepGoal = selectPedometerStepGoal(day);
			if (!Double.isNaN(stepGoal) && stepGoal != 0) {
				++nrOfStepGoals;
			}
		}
		return nrOfStepGoals;
	}
	public double selectPedometerStepGoal(WeekDay day) {
		return selectMeasurementTypeGoal(MeasurementType.PedometerSteps, day);
	}
	public double getStepsEnergyExpenditure(int steps) {
		return MyMetsData.getStepsEnergyExpenditure(this.getReadableDatabase(), steps);
	}
	public double getStepsEnergyExpenditure(int steps,
			Date date) {
		return MyMetsData.getStepsEnergyExpenditure(this.getReadableDatabase(), steps, date);
	}
	public Pair<String, String> getMeasurementTypeActiveFeedback(MeasurementType type, double value,
			Units measurementUnit, Date measurementTime) {
		return limits.getMeasurementTypeActiveFeedback(this.getReadableDatabase(), type, value, measurementUnit, measurementTime);
	}
	/**
	 * Builds a registered-versus-expected summary for the period between the start of startTime's
	 * day and the end of endTime's day. The task is checked for cancellation between steps: before
	 * the holder exists this returns null, later it returns the partly filled holder.
	 */
	public SummaryReportDataHolder getSummaryReport(Date startTime, Date endTime,
			AsyncTask<?, ?, ?> dataLoader) {

		SummaryReportDataHolder summaryPageData = null;
		UnitDataHolder weightUnit = getMeasurementTypeUnit(MeasurementType.Weight);

		UnitDataHolder foodEnergyUnit = getMeasurementTypeUnit(MeasurementType.FoodEnergy);
		UnitDataHolder exerciseEnergyUnit = getMeasurementTypeUnit(MeasurementType.ExerciseEnergy);

		double registredTotalFoodEnergy = 0,
				expectedExerciseEnergy = 0;
		int registredExerciseEnergy = 0;

		Calendar startTimeCal, endTimeCal, tmp;

		SummaryDataHolder registredDataSummary =
				new SummaryDataHolder(0, new ValueUnitDataHolder(0.0, weightUnit.getUnit()), 0, 0, new ValueUnitDataHolder(0.0,
						exerciseEnergyUnit.getUnit()),
						new ValueUnitDataHolder(0.0, foodEnergyUnit.getUnit()),
						new ValueUnitDataHolder(0.0, foodEnergyUnit.getUnit()),
						new FoodCompositionDataHolder());
		SummaryDataHolder expectedDataSummary =
				new SummaryDataHolder(0, new ValueUnitDataHolder(0.0, weightUnit.getUnit()), 0, 0, new ValueUnitDataHolder(0.0,
						exerciseEnergyUnit.getUnit()),
						new ValueUnitDataHolder(0.0, foodEnergyUnit.getUnit()),
						new ValueUnitDataHolder(0.0, foodEnergyUnit.getUnit()),
						new FoodCompositionDataHolder());
		ValueUnitDataHolder distanceWalked = new ValueUnitDataHolder(0, Units.Kilometer);
		NotificationDataHolder nData;
		OutputVarGoalDataHolder weightGoalArg, bgGoal;
		Units bgDatabaseUnit = null;
		HashMap<Long, Double> exerciseNetEnergy = new HashMap<Long, Double>(),
				foodNetEnergy = new HashMap<Long, Double>();
		HashMap<Long, Integer> numRegs = new HashMap<Long, Integer>();
		double latestWeight;
		HashMap<WeekDay, Double> exercisePlan = new HashMap<WeekDay, Double>();
		HashMap<WeekDay, List<MetsRegimeItemDataHolder>> metsPlan =
				new HashMap<WeekDay, List<MetsRegimeItemDataHolder>>();

		double numDaysInPeriod;
		double strideLength;
		int numberOfExpectedRegistrationsInPeriod;

		// If the database blood glucose unit cannot be read, the stack trace is printed and the
		// goal lookup below receives a null unit.
		try {
			bgDatabaseUnit = Unit.selectVarDBUnitID(this.getReadableDatabase(), MeasurementType.AllBloodGlucose);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dataLoader.isCancelled()) return summaryPageData;
		strideLength = selectSetting(SettingType.Stridelength);
		if (dataLoader.isCancelled()) return summaryPageData;
		List<ValueDataHolder> exerciseEnergy = selectDailySumEnergyExpenditure(DataUtils.getStartDayTime(startTime),
				DataUtils.getEndDayTime(endTime));
		if (dataLoader.isCancelled()) return summaryPageData;
		HashMap<String, MealEnergyDataHolder> foodEnergy = getEnergyList(DataUtils.getStartDayTime(startTime),
				DataUtils.getEndDayTime(endTime));
		if (dataLoader.isCancelled()) return summaryPageData;
		List<MeasureEventDataHolder> foodMeasureEvents = selectMeasureEvent(DataUtils.getStartDayTime(startTime),
				DataUtils.getEndDayTime(endTime));
		if (dataLoader.isCancelled()) return summaryPageData;
		weightGoalArg = selectOutputGoalLimits(MeasurementType.Weight, weightUnit.getUnit());
		if (dataLoader.isCancelled()) return summaryPageData;
		bgGoal = selectOutputGoalLimits(MeasurementType.AllBloodGlucose, bgDatabaseUnit);
		if (dataLoader.isCancelled()) return summaryPageData;
		// Counts whole days between start and end: the millisecond difference divided by 86400000
		// with long division, plus one. Example: a single day gives 0 + 1 = 1, seven consecutive
		// days give 6 + 1 = 7 when the end-of-day time lies within its day.
		numDaysInPeriod = 1 + (((DataUtils.getEndDayTime(endTime).getTime() -
				DataUtils.getStartDayTime(startTime).getTime()) / 86400000L));
		// Sums readings per day for each kind, as number of readings divided by frequency, and
		// scales by the day count. Example: weight 1 every 7 days and food 3 every day over 7 days
		// gives ceil((1/7 + 3) * 7) = 22 before medicines and exercises are added per day below.
		numberOfExpectedRegistrationsInPeriod = (int)Math.ceil((Setting.selectSetting(getReadableDatabase(), SettingType.WeightNumReadings) /
				Setting.selectSetting(getReadableDatabase(), SettingType.WeightReadingFrequency) +
				Setting.selectSetting(getReadableDatabase(), SettingType.HeartRelatedNumReadings) /
				Setting.selectSetting(getReadableDatabase(), SettingType.HeartRelatedReadingFrequency) + Setting.selectSetting(getReadableDatabase(), SettingType.FoodNumReadings) /
				Setting.selectSetting(getReadableDatabase(), SettingType.FoodReadingFrequency) + Setting.selectSetting(getReadableDatabase(), SettingType.FastingBloodGlucoseNumReadings) /
				Setting.selectSetting(getReadableDatabase(), SettingType.FastingBloodGlucoseReadingFrequency) + Setting.selectSetting(getReadableDatabase(), SettingType.PreprandialBloodGlucoseNumReadings) /
				Setting.selectSetting(getReadableDatabase(), SettingType.PreprandialBloodGlucoseReadingFrequency) + Setting.selectSetting(getReadableDatabase(), SettingType.PostprandialBloodGlucoseNumReadings) /
				Setting.selectSetting(getReadableDatabase(), SettingType.PostprandialBloodGlucoseReadingFrequency) + Setting.selectSetting(getReadableDatabase(), SettingType.NonSpecefiedBloodGlucoseNumReadings) /
				Setting.selectSetting(getReadableDatabase(), SettingType.NonSpecefiedBloodGlucoseReadingFrequency)) * numDaysInPeriod);
		if (dataLoader.isCancelled()) return summaryPageData;
		summaryPageData = new SummaryReportDataHolder(registredDataSummary, expectedDataSummary, distanceWalked);

		startTimeCal = Calendar.getInstance();
		endTimeCal = Calendar.getInstance();
		startTimeCal.setTime(DataUtils.getStartDayTime(startTime));
		endTimeCal.setTime(DataUtils.getEndDayTime(endTime));

		int totalRegistrations = MeasureEvent.selectNumberOfRegs(this.getReadableDatabase(),
				startTimeCal.getTime(),
				endTimeCal.getTime());
		if (dataLoader.isCancelled()) return summaryPageData;
		// A NaN step goal is replaced with 0.0 for each weekday, so later sums and step-energy
		// calculations receive a number.
		exercisePlan.put(WeekDay.Monday, InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Monday));
		if (Double.isNaN(exercisePlan.get(WeekDay.Monday))) {
			exercisePlan.put(WeekDay.Monday, 0.0);
		}
		exercisePlan.put(WeekDay.Tuesday, InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Tuesday));
		if (Double.isNaN(exercisePlan.get(WeekDay.Tuesday))) {
			exercisePlan.put(WeekDay.Tuesday, 0.0);
		}
		exercisePlan.put(WeekDay.Wednesday, InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Wednesday));
		if (Double.isNaN(exercisePlan.get(WeekDay.Wednesday))) {
			exercisePlan.put(WeekDay.Wednesday, 0.0);
		}
		exercisePlan.put(WeekDay.Thursday, InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Thursday));
		if (Double.isNaN(exercisePlan.get(WeekDay.Thursday))) {
			exercisePlan.put(WeekDay.Thursday, 0.0);
		}
		exercisePlan.put(WeekDay.Friday, InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Friday));
		if (Double.isNaN(exercisePlan.get(WeekDay.Friday))) {
			exercisePlan.put(WeekDay.Friday, 0.0);
		}
		exercisePlan.put(WeekDay.Saturday, InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Saturday));
		if (Double.isNaN(exercisePlan.get(WeekDay.Saturday))) {
			exercisePlan.put(WeekDay.Saturday, 0.0);
		}
		exercisePlan.put(WeekDay.Sunday, InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Sunday));
		if (Double.isNaN(exercisePlan.get(WeekDay.Sunday))) {
			exercisePlan.put(WeekDay.Sunday, 0.0);
		}

		if (dataLoader.isCancelled()) return summaryPageData;
		metsPlan.put(WeekDay.Monday, selectMetsRegimeItems(WeekDay.Monday));
		metsPlan.put(WeekDay.Tuesday, selectMetsRegimeItems(WeekDay.Tuesday));
		metsPlan.put(WeekDay.Wednesday, selectMetsRegimeItems(WeekDay.Wednesday));
		metsPlan.put(WeekDay.Thursday, selectMetsRegimeItems(WeekDay.Thursday));
		metsPlan.put(WeekDay.Friday, selectMetsRegimeItems(WeekDay.Friday));
		metsPlan.put(WeekDay.Saturday, selectMetsRegimeItems(WeekDay.Saturday));
		metsPlan.put(WeekDay.Sunday, selectMetsRegimeItems(WeekDay.Sunday));

		if (dataLoader.isCancelled()) return summaryPageData;
		// One iteration per day from the start day while it lies before the end time; each day's
		// maps start at zero and the day adds its regime medicines and exercises to the expected
		// count.
		for (Calendar tmpCal = (Calendar) startTimeCal.clone(); tmpCal.before(endTimeCal); tmpCal.add(Calendar.DATE, 1)) {
			nData = getNotificationData(tmpCal.getTime());
			exerciseNetEnergy.put(tmpCal.getTimeInMillis(), 0.0);
			foodNetEnergy.put(tmpCal.getTimeInMillis(), 0.0);
			numRegs.put(tmpCal.getTimeInMillis(), nData.getTotalNumberOfRegistrations());
			numberOfExpectedRegistrationsInPeriod += MedicineRegime.selectNumberOfMedicinesInRegime(this.getReadableDatabase(), tmpCal.getTime()) +
					MetsRegime.selectNumberOfExercisesInRegime(this.getReadableDatabase(), DataUtils.getWeekDay(tmpCal.getTime()));
			if (!Double.isNaN(exercisePlan.get(DataUtils.getWeekDay(tmpCal.getTime())))) {
				expectedDataSummary.numPedometerSteps += exercisePlan.get(DataUtils.getWeekDay(tmpCal.getTime())).intValue();
			}
			if (metsPlan.get(DataUtils.getWeekDay(tmpCal.getTime())) != null) {
				expectedDataSummary.numExercises += metsPlan.get(DataUtils.getWeekDay(tmpCal.getTime())).size();
			}
			if (dataLoader.isCancelled()) return summaryPageData;
		}

		// The weight recorded for the end of the period, in the user's unit, is used for every
		// weight-dependent energy estimate below.
		latestWeight = VarData.selectWeight(this.getReadableDatabase(), endTimeCal.getTime(), weightUnit.getUnit());

		expectedDataSummary.totalRegistrations = numberOfExpectedRegistrationsInPeriod;
		registredDataSummary.totalRegistrations = totalRegistrations;
		DailyStepsEnergyDataHolder registredPedometer = MyMetsData.selectDailySumSteps(this.getReadableDatabase(),
				startTimeCal.getTime(),
				endTimeCal.getTime());
		registredDataSummary.numPedometerSteps = registredPedometer.numberOfSteps;
		// Distance is steps times stride length in meters, converted to kilometers. Example: 10000
		// steps at 0.75 m gives 7.5 km.
		summaryPageData.distanceWalked.value = DataUtils.convertValue(registredPedometer.numberOfSteps * strideLength, Units.Meter, Units.Kilometer);

		if (dataLoader.isCancelled()) return summaryPageData;
		List<String> exerciseData = MyMetsData.selectRegisteredExerciseItems(this.getReadableDatabase(),
				startTimeCal.getTime(),
				endTimeCal.getTime());
		registredDataSummary.numExercises = exerciseData.size();
		if (dataLoader.isCancelled()) return summaryPageData;
		// Adds every weekday's planned exercise energy once, giving one week of planned energy in
		// the exercise unit, with the latest weight converted to kilograms.
		for (List<MetsRegimeItemDataHolder> list : metsPlan.values()) {
			for (MetsRegimeItemDataHolder item : list) {
				expectedExerciseEnergy += DataUtils.convertValue(
						item.getEnergyExpenditure(DataUtils.convertValue(latestWeight, weightUnit.getUnit(), Units.Kilogram)),
						Units.KiloCalorie,
						exerciseEnergyUnit.getUnit());

				if (dataLoader.isCancelled()) return summaryPageData;
			}
		}
		double expectedPedometerStepsEnergy;
		int weeklyExpectedPedometerSteps = 0;
		// Weekly total of the daily step goals; each Double is truncated as it is added to the int
		// sum.
		for (Double dailySteps : exercisePlan.values()) {
			weeklyExpectedPedometerSteps += dailySteps;
			if (dataLoader.isCancelled()) return summaryPageData;
		}
		expectedPedometerStepsEnergy = DataUtils.convertValue(
				DataUtils.calculateStepsEnergyExpenditure(
						DataUtils.convertValue(latestWeight, weightUnit.getUnit(), Units.Kilogram),
						weeklyExpectedPedometerSteps, strideLength),
				Units.KiloCalorie, exerciseEnergyUnit.getUnit());

		// Weekly planned energy is scaled to the period length. Example: regime 2100 and steps 700
		// per week over 14 days gives 14 * 2100 / 7 + 14 * 700 / 7 = 5600.
		expectedDataSummary.totalExerciseEnergy.value = (numDaysInPeriod * expectedExerciseEnergy / 7) +
				(numDaysInPeriod * expectedPedometerStepsEnergy / 7);

		if (dataLoader.isCancelled()) return summaryPageData;
		// The expected food energy uses the daily budget for the period's last day, times the
		// number of days, so the expected average equals that daily budget.
		expectedDataSummary.totalFoodEnergy.value =
				DataUtils.convertValue(selectMaxAllowedCalorieIntake(endTimeCal.getTime()),
						Units.KiloCalorie, foodEnergyUnit.getUnit()) * numDaysInPeriod;
		expectedDataSummary.averageFoodEnergy.value =
				expectedDataSummary.totalFoodEnergy.value / numDaysInPeriod;


		if (dataLoader.isCancelled()) return summaryPageData;
		tmp = Calendar.getInstance();
		// Planned pedometer energy per day and daily food balance against the expected average
		for (Calendar tmpCal = (Calendar) startTimeCal.clone(); tmpCal.before(endTimeCal); tmpCal.add(Calendar.DATE, 1)) {
			// Each day starts with minus the planned step energy for its weekday as its exercise
			// balance.
			if (!Double.isNaN(exercisePlan.get(DataUtils.getWeekDay(tmpCal.getTime())))) {
				exerciseNetEnergy.put(tmpCal.getTimeInMillis(),
						-DataUtils.convertValue(
								DataUtils.calculateStepsEnergyExpenditure(
										DataUtils.convertValue(latestWeight, weightUnit.getUnit(), Units.Kilogram),
										exercisePlan.get(DataUtils.getWeekDay(tmpCal.getTime())).intValue(), strideLength),
								Units.KiloCalorie, exerciseEnergyUnit.getUnit()));
			}
			// Every day was given 0.0 in the first loop, so each day's food balance becomes minus
			// the expected daily average; registered food energy is added to it below.
			double val = expectedDataSummary.averageFoodEnergy.value;
			tmp.setTime(DataUtils.getStartDayTime(tmpCal.getTime()));
			if (foodNetEnergy.containsKey(tmp.getTimeInMillis())) {
				val = foodNetEnergy.get(tmp.getTimeInMillis()) - val;
			}
			foodNetEnergy.put(tmp.getTimeInMillis(), val);
			if (dataLoader.isCancelled()) return summaryPageData;
		}
		// Planned exercise regime energy per day
		for (Calendar tmpCal = (Calendar) startTimeCal.clone(); tmpCal.before(endTimeCal); tmpCal.add(Calendar.DATE, 1)) {
			// Planned regime energy is subtracted from the day that contains the item's own date,
			// and is stored as a negative balance if that day has no entry yet.
			List<MetsRegimeItemDataHolder> regimeItems = metsPlan.get(DataUtils.getWeekDay(tmpCal.getTime()));
			if (regimeItems != null) {
				for (MetsRegimeItemDataHolder item : regimeItems) {
					double val = DataUtils.convertValue(item.getEnergyExpenditure(latestWeight),
							Units.KiloCalorie, exerciseEnergyUnit.getUnit());
					tmp.setTime(DataUtils.getStartDayTime(item.getDate()));
					if (exerciseNetEnergy.containsKey(tmp.getTimeInMillis())) {
						val = exerciseNetEnergy.get(tmp.getTimeInMillis()) - val;
					}
					exerciseNetEnergy.put(tmp.getTimeInMillis(), val);
					if (dataLoader.isCancelled()) return summaryPageData;
				}
			}
			if (dataLoader.isCancelled()) return summaryPageData;
		}
		// Registered exercise energy is added both to the period total and to the day that
		// contains it, offsetting the negative planned amount.
		for (int i = 0; i < exerciseEnergy.size(); ++i) {
			registredExerciseEnergy += DataUtils.convertValue(exerciseEnergy.get(i).value,
					Units.KiloCalorie, exerciseEnergyUnit.getUnit());
			double val = DataUtils.convertValue(exerciseEnergy.get(i).value,
					Units.KiloCalorie, exerciseEnergyUnit.getUnit());
			tmp.setTime(DataUtils.getStartDayTime(exerciseEnergy.get(i).getDate()));
			if (exerciseNetEnergy.containsKey(tmp.getTimeInMillis())) {
				val += exerciseNetEnergy.get(tmp.getTimeInMillis());
			}
			exerciseNetEnergy.put(tmp.getTimeInMillis(), val);
			if (dataLoader.isCancelled()) return summaryPageData;
		}
		// Meal energy works the same way for food: each meal's energy is added to the total and to
		// its day's balance.
		for (EnergyDataHolder energy : foodEnergy.values()) {
			registredTotalFoodEnergy += DataUtils.convertValue(energy.energy,
					Units.KiloCalorie, foodEnergyUnit.getUnit());
			double val = DataUtils.convertValue(energy.energy,
					Units.KiloCalorie, foodEnergyUnit.getUnit());
			tmp.setTime(DataUtils.getStartDayTime(energy.dtTm));
			if (foodNetEnergy.containsKey(tmp.getTimeInMillis())) {
				val += foodNetEnergy.get(tmp.getTimeInMillis());
			}
			foodNetEnergy.put(tmp.getTimeInMillis(), val);
			if (dataLoader.isCancelled()) return summaryPageData;
		}

		// Food composition is computed from every meal event in the period, including both single
		// foods and dishes.
		registredDataSummary.foodEnergyDistribution = getFoodComposition(foodMeasureEvents);

		registredDataSummary.totalFoodEnergy.value = registredTotalFoodEnergy;
		registredDataSummary.averageFoodEnergy.value = registredTotalFoodEnergy / numDaysInPeriod;
		registredDataSummary.totalExerciseEnergy.value = registredExerciseEnergy;

		summaryPageData.weightGoalEnabled = weightGoalArg.isEnabled();
		summaryPageData.bloodGlucoseGoalEnabled = bgGoal.isEnabled();

		if (weightGoalArg.isEnabled()) {
			List<MeasurementType> weightType = new ArrayList<MeasurementType>();
			List<Units> weightUnits = new ArrayList<Units>();
			weightType.add(MeasurementType.Weight);
			weightUnits.add(weightUnit.getUnit());
			List<ValueDataHolder> weightValues = VarData.selectVarData(this.getReadableDatabase(),
					weightType,
					weightUnits,
					DataUtils.getStartDayTime(startTime),
					DataUtils.getEndDayTime(endTime),
					false);

			// The start weight defaults to the patient's initial weight and is replaced by the
			// last reading before the period when one exists.
			double startWeight = Patient.selectInitialWeight(getReadableDatabase(), weightUnit.getUnit()),
					currentWeight;
			List<ValueDataHolder> startWeightValues;
			startWeightValues = VarData.selectVarData(this.getReadableDatabase(),
					weightType,
					weightUnits,
					new Date(0),
					DataUtils.getStartDayTime(startTime),
					1,
					false);
			if (startWeightValues != null && !startWeightValues.isEmpty()) {
				startWeight = startWeightValues.get(startWeightValues.size() - 1).value;
			}

			// A nonzero weekly rate reports weight change as start minus current weight. Example:
			// start 90 and last reading 87 give 3. If there is no reading in the period, the
			// latest weight is used instead.
			if (!DataUtils.doubleEquals(weightGoalArg.getWeekRate(), 0)) {
				if (weightValues != null && weightValues.size() > 0) {
					currentWeight = weightValues.get(weightValues.size() - 1).value;
				} else {
					currentWeight = latestWeight;
				}
				summaryPageData.registredSummaryData.weightLoss.value = startWeight - currentWeight;
			} else {
				// With a zero rate, the average of the period's readings is compared with the
				// goal's target; with no readings the start weight stands in as the average.
				double averageWeight = startWeight;
				if (weightValues != null && !weightValues.isEmpty()) {
					averageWeight = 0;
					for (ValueDataHolder value : weightValues) {
						averageWeight += value.value;
						if (dataLoader.isCancelled()) return summaryPageData;
					}
					averageWeight /= weightValues.size();
				}
				summaryPageData.registredSummaryData.averageWeight =
						new ValueUnitDataHolder(averageWeight, weightUnit.getUnit());
				summaryPageData.expectedSummaryData.averageWeight =
						new ValueUnitDataHolder(weightGoalArg.upperLimit, weightUnit.getUnit());
			}
			summaryPageData.expectedSummaryData.weightLoss.value = weightGoalArg.getWeekRate();
		}
		if (dataLoader.isCancelled()) return summaryPageData;
		// The blood glucose summary counts readings within normal limits across the whole period,
		// using the same per-type filtering and inclusive limit tests as the monthly chart.
		if (bgGoal.isEnabled()) {
			List<MeasurementType> mList = new ArrayList<MeasurementType>();
			List<Units> uList = new ArrayList<Units>();
			List<MeasurementLimitDataHolder> bgLimits = new ArrayList<MeasurementLimitDataHolder>();
			List<List<ValueDataHolder>> bgData = new ArrayList<List<ValueDataHolder>>();
			List<NameDataHolder> bgTypes = VarData.selectBloodGlucoseTypes();
			double
					numMeasurements = 0,
					numMeasurementsWithinRange = 0;

			uList.add(getMeasurementTypeUnit(MeasurementType.AllBloodGlucose).getUnit());
			mList.add(MeasurementType.AllBloodGlucose);
			for (NameDataHolder type : bgTypes) {
				mList.set(0, MeasurementType.getTypeByTagName(type.tagName));
				MeasurementLimitDataHolder limits =
						Limits.selectLimits(this.getReadableDatabase(),
								mList.get(0),
								uList.get(0),
								LimitState.Normal);
				if (limits.lowerLimitExists() || limits.upperLimitExists()) {
					bgLimits.add(limits);
					bgData.add(VarData.selectVarData(this.getReadableDatabase(),
							mList,
							uList,
							startTimeCal.getTime(),
							endTimeCal.getTime(),
							false));
				}
				if (dataLoader.isCancelled()) return summaryPageData;
			}
			for (int i = 0; i < bgData.size(); ++i) {
				List<ValueDataHolder> data = bgData.get(i);
				if (data != null) {
					MeasurementLimitDataHolder limits = bgLimits.get(i);
					if (limits.lowerLimitExists() || limits.upperLimitExists()) {
						numMeasurements += data.size();
						for (ValueDataHolder dataPoint : data) {
							if (limits.lowerLimitExists() && limits.upperLimitExists()) {
								if (dataPoint.value >= limits.lowerLimit && dataPoint.value <= limits.upperLimit) {
									++numMeasurementsWithinRange;
								}
							} else if (limits.lowerLimitExists() && !limits.upperLimitExists()) {
								if (dataPoint.value >= limits.lowerLimit) {
									++numMeasurementsWithinRange;
								}
							} else if (!limits.lowerLimitExists() && limits.upperLimitExists()) {
								if (dataPoint.value <= limits.upperLimit) {
									++numMeasurementsWithinRange;
								}
							}
							if (dataLoader.isCancelled()) return summaryPageData;
						}
					}
				}
				if (dataLoader.isCancelled()) return summaryPageData;
			}

			summaryPageData.expectedSummaryData.bloodGlucoseGoalValue = bgGoal.upperLimit;
			// Percentage of all counted readings within range. Example: 15 of 20 give 75.
			summaryPageData.registredSummaryData.bloodGlucoseGoalValue = 100 * numMeasurementsWithinRange / numMeasurements;
		}

		if (dataLoader.isCancelled()) return summaryPageData;
		return summaryPageData;
	}
	/**
	 * The holder is shared across all events so DataUtils.updateFoodComposition accumulates into
	 * it; allFoods is cleared per event so each event's foods are added once.
	 */
	private FoodCompositionDataHolder getFoodComposition(List<MeasureEventDataHolder> foodMeasureEvents) {
		FoodCompositionDataHolder foodComposition = new FoodCompositionDataHolder();
		List<FoodItemDishMealDataHolder> allFoods = new ArrayList<FoodItemDishMealDataHolder>();
		for (MeasureEventDataHolder item : foodMeasureEvents) {
			allFoods.clear();
			allFoods.addAll(FoodData.getFoodItemsForMeasureEvent(this.getReadableDatabase(), item.id));
			allFoods.addAll(MyDishData.getMyDishesForMeasureEvent(this.getReadableDatabase(), item.id));
			DataUtils.updateFoodComposition(foodComposition, allFoods);
		}
		return foodComposition;
	}

	public double selectInitialWeight(Units unit) {
		return Patient.selectInitialWeight(this.getReadableDatabase(), unit);
	}

	/**
	 * A clinical study configuration selects the Poland database and always marks the patient as
	 * needing insulin; otherwise Sweden is used, and insulin follows whether the RequiresInsulin
	 * default equals 1.
	 */
	public synchronized void insertDefaultPatient() {
		patient.insertPatient(
				this.getWritableDatabase(),
				configuration.getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)?
						CountryDatabaseSelection.Poland :
						CountryDatabaseSelection.Sweden,
				configuration.getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy) ||
				DataUtils.doubleEquals(SettingType.RequiresInsulin.getDefaultValue(), 1));
	}
	/**
	 * Name of the private shared-preferences file that stores one unit tag per measurement type
	 * tag.
	 */
	private static final String UNIT_SELECTION_FILE_NAME = "TheMotherFuckingUnitSelection";
	/**
	 * Lists the only measurement types whose unit the user may change, with the allowed units:
	 * milligrams per deciliter or millimoles per liter for each blood glucose type, kilograms or
	 * pounds for weight.
	 */
	private static final EnumMap<MeasurementType, List<Units>> SELECTABLE_MEASUREMENT_TYPE_UNITS =
			new EnumMap<MeasurementType, List<Units>>(MeasurementType.class);
	static {
		SELECTABLE_MEASUREMENT_TYPE_UNITS.put(MeasurementType.AllBloodGlucose, new ArrayList<Units>());
		SELECTABLE_MEASUREMENT_TYPE_UNITS.get(MeasurementType.AllBloodGlucose).add(Units.MilligramsPerDeciliter);
		SELECTABLE_MEASUREMENT_TYPE_UNITS.get(MeasurementType.AllBloodGlucose).add(Units.MillimolPerLiter);
		SELECTABLE_MEASUREMENT_TYPE_UNITS.put(MeasurementType.FastingBG, new ArrayList<Units>());
		SELECTABLE_MEASUREMENT_TYPE_UNITS.get(MeasurementType.FastingBG).add(Units.MilligramsPerDeciliter);
		SELECTABLE_MEASUREMENT_TYPE_UNITS.get(MeasurementType.FastingBG).add(Units.MillimolPerLiter);
		SELECTABLE_MEASUREMENT_TYPE_UNITS.put(MeasurementType.NonspecifiedBG, new ArrayList<Units>());
		SELECTABLE_MEASUREMENT_TYPE_UNITS.get(MeasurementType.NonspecifiedBG).add(Units.MilligramsPerDeciliter);
		SELECTABLE_MEASUREMENT_TYPE_UNITS.get(MeasurementType.NonspecifiedBG).add(Units.MillimolPerLiter);
		SELECTABLE_MEASUREMENT_TYPE_UNITS.put(MeasurementType.PostprandialBG, new ArrayList<Units>());
		SELECTABLE_MEASUREMENT_TYPE_UNITS.get(MeasurementType.PostprandialBG).add(Units.MilligramsPerDeciliter);
		SELECTABLE_MEASUREMENT_TYPE_UNITS.get(MeasurementType.PostprandialBG).add(Units.MillimolPerLiter);
		SELECTABLE_MEASUREMENT_TYPE_UNITS.put(MeasurementType.PreprandialBG, new ArrayList<Units>());
		SELECTABLE_MEASUREMENT_TYPE_UNITS.get(MeasurementType.PreprandialBG).add(Units.MilligramsPerDeciliter);
		SELECTABLE_MEASUREMENT_TYPE_UNITS.get(MeasurementType.PreprandialBG).add(Units.MillimolPerLiter);
		SELECTABLE_MEASUREMENT_TYPE_UNITS.put(MeasurementType.Weight, new ArrayList<Units>());
		SELECTABLE_MEASUREMENT_TYPE_UNITS.get(MeasurementType.Weight).add(Units.Kilogram);
		SELECTABLE_MEASUREMENT_TYPE_UNITS.get(MeasurementType.Weight).add(Units.Pound);
	}
	/**
	 * Reads the saved unit for the type; when none is saved, the default comes from the selected
	 * country database. Any exception, including an unknown tag or a missing default, falls back
	 * to the type's own default unit.
	 */
	public UnitDataHolder getMeasurementTypeUnit(MeasurementType type) {
		UnitDataHolder retVal;
		try {
			SharedPreferences prefs = getContext().getSharedPreferences(UNIT_SELECTION_FILE_NAME, Context.MODE_PRIVATE);
			// The default is built before the preference lookup, so a failure while finding it
			// triggers the fallback even when a unit is saved.
			Units unit = Units.getFirstKey(prefs.getString(type.getTagName(),
					DefaultUnits.MeasurementTypeUnits.get(CountryDatabaseSelection.getFirstKey((int)Setting.selectSetting(getReadableDatabase(),
					SettingType.CountryDatabaseSelection))).get(type).getTagName()));
			retVal = new UnitDataHolder(getContext().getResources().getString(unit.getResourceId()),
					Unit.selectUnitDecimals(getReadableDatabase(), unit),
					unit);
		} catch (Exception e) {
			LOG.error("Unable to get for measurement type with tag name" + type.getTagName() + ".", e);
			retVal = new UnitDataHolder(getContext().getResources().getString(type.getDefaultUnits().getResourceId()),
					Unit.selectUnitDecimals(getReadableDatabase(), type.getDefaultUnits()),
					type.getDefaultUnits());
		}
		return retVal;
	}
	/**
	 * Rejects types and units outside SELECTABLE_MEASUREMENT_TYPE_UNITS with
	 * UnsupportedOperationException before anything is written.
	 */
	public void setMeasurementTypeUnit(MeasurementType type, Units unit) {
		if (!SELECTABLE_MEASUREMENT_TYPE_UNITS.containsKey(type) || !SELECTABLE_MEASUREMENT_TYPE_UNITS.get(type).contains(unit)) {
			throw new UnsupportedOperationException(String.format("'%s' can not be chosen as a unit for '%s'.",
					unit.getTagName(), type.getTagName()));
		}
		SharedPreferences prefs = getContext().getSharedPreferences(UNIT_SELECTION_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		List<MeasurementType> measurementTypes = new ArrayList<MeasurementType>();
		String unitTagName = unit.getTagName();
		// All blood glucose types share one unit, so choosing a unit for any of them writes the
		// same tag under all five keys; other types write only their own key.
		switch(type) {
			case FastingBG:
			case NonspecifiedBG:
			case PreprandialBG:
			case PostprandialBG:
			case AllBloodGlucose:
				measurementTypes.add(MeasurementType.AllBloodGlucose);
				measurementTypes.add(MeasurementType.FastingBG);
				measurementTypes.add(MeasurementType.NonspecifiedBG);
				measurementTypes.add(MeasurementType.PostprandialBG);
				measurementTypes.add(MeasurementType.PreprandialBG);
				break;
			default:
				measurementTypes.add(type);
				break;
		}
		for (MeasurementType measurementType : measurementTypes) {
			editor.putString(measurementType.getTagName(), unitTagName);
		}
		// apply writes asynchronously, but later reads through the same preferences object already
		// see the new values.
		editor.apply();
	}
	/**
	 * Selectable types return every allowed unit; any other type returns a single entry, its
	 * default unit for the selected country database.
	 */
	public List<Units> getAvailableMeasurementTypeUnits(MeasurementType measurementType) {
		List<Units> units = new ArrayList<Units>();
		if (!SELECTABLE_MEASUREMENT_TYPE_UNITS.containsKey(measurementType)) {
			units.add(DefaultUnits.MeasurementTypeUnits.get(CountryDatabaseSelection.getFirstKey((int)Setting.selectSetting(getReadableDatabase(),
					SettingType.CountryDatabaseSelection))).get(measurementType));
		}
		else {
			units.addAll(SELECTABLE_MEASUREMENT_TYPE_UNITS.get(measurementType));
		}
		return units;
	}
	/**
	 * Builds the display holder for an explicit unit: its localized name, decimal count from the
	 * Unit table, and the unit itself.
	 */
	public UnitDataHolder getUnit(Units unit) {
		return new UnitDataHolder(getContext().getResources().getString(unit.getResourceId()),
				Unit.selectUnitDecimals(getReadableDatabase(), unit),
				unit);
	}
	public Date getLastSyncTimeUtc() {
		return Sync.getLastSyncTimeUtc(this.getReadableDatabase());
	}
	/**
	 * The name is appended directly, so dbPath must end with a path separator for a valid file
	 * path.
	 */
	public String getDatabaseFileFullPath() {
		return this.dbPath + DatabaseName;
	}
	/**
	 * The patient's record number here is the cached PatientID, so it is null when no active
	 * patient row exists.
	 */
	public String getPatientMrn() {
		return getCurrentPatientId();
	}
	/**
	 * Turns the stored UTC creation time into local time by adding the zone offset in effect now.
	 * Example: at UTC+1 the offset is 3,600,000 ms, so 08:00 UTC becomes 09:00.
	 */
	public Calendar getPatientCreationTime() {
		Calendar creationTimeLocal = Calendar.getInstance();
		Date creationTimeUtc = Patient.selectCreationTime(getReadableDatabase());
		int offsetMillis = TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis());
		creationTimeLocal.setTimeInMillis(creationTimeUtc.getTime() + offsetMillis);
		return creationTimeLocal;
	}
}
