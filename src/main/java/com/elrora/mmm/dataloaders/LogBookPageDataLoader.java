package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MealEnergyDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.business.BloodPressurePageDataHolder;
import com.elrora.mmm.business.LogbookPageDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Loads one day's logbook entries from seven sources and merges them into one list ordered by
 * time. It also returns the step count and the day's meals keyed by tag name. Each step returns
 * null as soon as the task is cancelled.
 */
public class LogBookPageDataLoader
        extends DataLoader<LogBookPageDataLoader.LoaderInputData, LogBookPageDataLoader.LoaderOutputData> {
	/**
	 * The flag decides where the step count comes from: the database is read only when the day is
	 * not today.
	 */
	public static class LoaderInputData extends DataLoader.LoaderInputData{
        public final boolean currentDayIsToday;
		public LoaderInputData(Date currentDate, boolean currentDayIsToday) {
			super(currentDate);
            this.currentDayIsToday = currentDayIsToday;
		}
	}

    /**
     * meals maps a meal's tag name to its event. numSteps stays 0 when the day is today.
     */
    public final class LoaderOutputData{
        public final List<LogbookPageDataHolder> items;
        public final int numSteps;
        public final Map<String,MeasureEventDataHolder> meals;
        public LoaderOutputData(List<LogbookPageDataHolder> items, int numSteps, Map<String,MeasureEventDataHolder> meals){
            this.items = items;
            this.numSteps = numSteps;
            this.meals = meals;
        }
    }

	public LogBookPageDataLoader(PatientDBHelper patientDB,
			DataLoaderListener<LoaderOutputData> listener, View progressIndicator) {
        super(patientDB, listener, progressIndicator);
	}

	@Override
	protected LoaderOutputData doInBackground(LoaderInputData... params) {
        // Only the first input is read; any further params are ignored.
        Date currentDate = params[0].currentDate;
        boolean currentDayIsToday = params[0].currentDayIsToday;

        Calendar currentDateCal = Calendar.getInstance();

        // update the date for which to fetch data
        final Date endTime = DataUtils.getEndDayTime(currentDate);

        List<LogbookPageDataHolder> items = new ArrayList<>();
        int numSteps = 0;
        // get all meals for this date and match with food items
        Map<String, MeasureEventDataHolder> meals = new HashMap<>();

        // make sure that the time of day to fetch data from is set to the start of the day
        currentDateCal.setTime(currentDate);
        Date startTime = DataUtils.getStartDayTime(currentDateCal.getTime());

        List<LogbookPageDataHolder> bgItems;
        List<LogbookPageDataHolder> weightItems;
        List<LogbookPageDataHolder> bpItems;
        List<LogbookPageDataHolder> foodItems;
        List<LogbookPageDataHolder> medicineItems;
        List<LogbookPageDataHolder> exerciseItems;
        List<LogbookPageDataHolder> insulinItems;

        // Cancellation is checked before each source, so an abandoned load stops between database
        // queries. A null from a loader means it stopped early, and the next check then ends the
        // whole load.
        if(isCancelled()){
            return null;
        }
        bgItems = this.loadBg(startTime, endTime);
        if(bgItems != null){
            items.addAll(bgItems);
        }

        if(isCancelled()){
            return null;
        }
        weightItems = this.loadWeight(startTime, endTime);
        if(weightItems != null){
            items.addAll(weightItems);
        }

        if(isCancelled()){
            return null;
        }
        bpItems = this.loadBp(startTime, endTime);
        if(bpItems != null){
            items.addAll(bpItems);
        }

        if(isCancelled()){
            return null;
        }
        // loadFood also fills meals as a side effect, so meals is complete only once this step has
        // run.
        foodItems = this.loadFood(startTime, endTime, meals);
        if(foodItems != null){
            items.addAll(foodItems);
        }

        if(isCancelled()){
            return null;
        }
        medicineItems = this.loadMedicine(startTime, endTime);
        if(medicineItems != null){
            items.addAll(medicineItems);
        }

        if(isCancelled()){
            return null;
        }
        exerciseItems = this.loadExercise(startTime, endTime);
        if(exerciseItems != null){
            items.addAll(exerciseItems);
        }

        if(isCancelled()){
            return null;
        }
        insulinItems = this.loadInsulin(startTime, endTime);
        if(insulinItems != null){
            items.addAll(insulinItems);
        }

        if(isCancelled()){
            return null;
        }
        // sort the data on time
        Collections.sort(items, new Comparator<LogbookPageDataHolder>() {
            @Override
            public int compare(LogbookPageDataHolder lhs, LogbookPageDataHolder rhs) {
                return lhs.getTime().compareTo(rhs.getTime());
            }
        });

        // add data for number of steps
        // if current date is today, then the number of steps will come from the sensor
        // otherwise we need to get the data from the database.
        if (!currentDayIsToday) {
            numSteps = patientDB.selectDailySumSteps(currentDate).numberOfSteps;
        }
        return new LoaderOutputData(items, numSteps, meals);
	}

    /**
     * Builds glucose entries for every configured glucose type. Each type is read in the user's
     * unit for that type.
     */
    private List<LogbookPageDataHolder> loadBg(Date startTime, Date endTime){
        List<LogbookPageDataHolder> items = new ArrayList<>();

        // first we need to get the correct search input for loading blood glucose data
        List<MeasurementType> varDataTypes = new ArrayList<>();
        // This list is kept parallel to varDataTypes: the unit at index i belongs to the type at
        // index i, because selectVarData receives both lists together.
        List<Units> varDataTypeUnits = new ArrayList<>();
        List<NameDataHolder> bgTypes = PatientDBHelper.selectBloodGlucoseTypes();
        for (NameDataHolder bgType : bgTypes) {
            MeasurementType type = MeasurementType.getTypeByTagName(bgType.tagName);
            varDataTypes.add(type);
            varDataTypeUnits.add(patientDB.getMeasurementTypeUnit(type).getUnit());
            if(isCancelled()){
                return null;
            }
        }

        // get the blood glucose measurements for the selected day
        List<ValueDataHolder> varData = patientDB.selectVarData(varDataTypes, varDataTypeUnits, startTime, endTime);
        if(isCancelled()){
            return null;
        }

        // convert the blood glucose data holders in to logbook page data holders
        for (ValueDataHolder bg : varData) {
            // Unit and limits are fetched per reading, so readings in different units each get
            // limits in their own unit.
            UnitDataHolder unitDH = patientDB.getUnit(bg.getUnit());
            // get the limits that where valid for this measurement
            MeasurementLimitDataHolder limit = patientDB.selectLimits(MeasurementType.getTypeByTagName(bg.tagName), bg.getUnit(), LimitState.Normal);
            items.add(new LogbookPageDataHolder(bg, unitDH, limit));

            if(isCancelled()){
                return null;
            }
        }
        return items;
    }

    /**
     * Weight entries are all read in the single unit configured for weight, and that unit is
     * attached to every entry.
     */
    private List<LogbookPageDataHolder> loadWeight(Date startTime, Date endTime){
        List<LogbookPageDataHolder> items = new ArrayList<>();

        // get the correct unit for human weight
        UnitDataHolder weightUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Weight);
        if(isCancelled()){
            return null;
        }

        // get all human weight data entries
        List<ValueDataHolder> varData = patientDB.selectVarData(MeasurementType.Weight, weightUnit.getUnit(), startTime,
                endTime);
        if(isCancelled()){
            return null;
        }

        // convert the human weight data holders in to logbook page data holders
        for (ValueDataHolder weight : varData) {
            items.add(new LogbookPageDataHolder(weight, weightUnit));
            if(isCancelled()){
                return null;
            }
        }
        return items;
    }

    /**
     * Builds one entry per grouped blood pressure reading, with the Normal limits for systolic and
     * diastolic pressure.
     */
    private List<LogbookPageDataHolder> loadBp(Date startTime, Date endTime){
        List<LogbookPageDataHolder> items = new ArrayList<>();

        // get all different blood pressure types given the configuration of MMM.
        List<MeasurementType> bpTypes = new ArrayList<>();
        List<Units> bpTypesUnits = new ArrayList<>();
        List<NameDataHolder> selectBloodPressureTypes = PatientDBHelper.selectBloodPressureTypes();
        for (NameDataHolder bpNameDH : selectBloodPressureTypes) {
            MeasurementType type = MeasurementType.getTypeByTagName(bpNameDH.tagName);
            bpTypes.add(type);
            bpTypesUnits.add(patientDB.getMeasurementTypeUnit(type).getUnit());
            if (isCancelled()) {
                return null;
            }
        }

        // get the blood pressure data from the database.
        List<ValueDataHolder> varData = patientDB.selectVarData(bpTypes, bpTypesUnits, startTime, endTime);
        if(isCancelled()){
            return null;
        }

        // group the blood pressure data into blood pressure items
        // a BP item contains systolic, diastolic and pulse data.
        List<List<ValueDataHolder>> groupedBp = BloodPressurePageDataHolder.groupMeasurements(varData);
        if(isCancelled()){
            return null;
        }
        // get unit (according to user settings)
        UnitDataHolder pressureUnit = patientDB.getMeasurementTypeUnit(MeasurementType.SystolicBp);
        if(isCancelled()){
            return null;
        }
        // Pulse keeps its own unit, apart from the pressure unit.
        UnitDataHolder pulseUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Pulse);
        if(isCancelled()){
            return null;
        }

        // get the valid limits for the systolic and diastolic blood pressure measurement
        MeasurementLimitDataHolder systolicMl = patientDB.selectLimits(
                MeasurementType.SystolicBp, pressureUnit.getUnit(), LimitState.Normal);
        if(isCancelled()){
            return null;
        }
        // Diastolic limits are looked up in the systolic unit, pressureUnit, so both pressures
        // share one unit.
        MeasurementLimitDataHolder diastolicMl = patientDB.selectLimits(
                MeasurementType.DiastolicBp, pressureUnit.getUnit(), LimitState.Normal);

        // convert the blood pressure data holders in to logbook page data holders
        for (List<ValueDataHolder> group : groupedBp) {
            // Each group must hold at least three values. Index 0 also supplies the entry's time,
            // and the values at 0, 1 and 2 are passed as the three readings in that order.
            items.add(new LogbookPageDataHolder(
                    new BloodPressurePageDataHolder(
                            group.get(0).getCalendar(), group.get(0),
                            group.get(1), group.get(2), pressureUnit, pulseUnit,
                            systolicMl, diastolicMl)));
            if(isCancelled()){
                return null;
            }
        }
        return items;
    }

    /**
     * Builds one entry per meal event of the day and records each event in meals under its tag
     * name. A later meal with the same tag name replaces the earlier one.
     */
    private List<LogbookPageDataHolder> loadFood(Date startTime, Date endTime, Map<String, MeasureEventDataHolder> meals){
        List<LogbookPageDataHolder> items = new ArrayList<>();
        // add data for food items

        // get unit for the meal energy value
        UnitDataHolder foodUnit = patientDB.getUnit(Units.KiloCalorie);
        if(isCancelled()){
            return null;
        }

        // get all meals for the selected date
        List<MeasureEventDataHolder> mealMes = patientDB.selectMeasureEvent(startTime, endTime);
        // get all calculated meal energy values for the selected date
        HashMap<String, MealEnergyDataHolder> mealEnergies = patientDB.getEnergyList(startTime, endTime);
        MealEnergyDataHolder mealEnergy;

        // go through all the meals for this date and convert them to logbook page data holders
        // then calculate the amount of energy contained in each meal
        for(MeasureEventDataHolder me : mealMes){
            // try to get the calculated meal energy for this meal, if not available the
            // value of the energy for the meal will be set to zero (0)
            mealEnergy = mealEnergies.get(me.id);

            if(isCancelled()){
                return null;
            }

            // A meal with no computed energy is shown with an energy of 0 in the kilocalorie unit.
            LogbookPageDataHolder food = new LogbookPageDataHolder(me, foodUnit, mealEnergy != null ? mealEnergy.energy : 0);
            items.add(food);

            // store this meal for later use.
            meals.put(me.tagName, me);
        }
        return items;
    }

    /**
     * Keeps only regime items of class Normal that are marked registered. A null result from the
     * query yields an empty list. Insulin regime items go to loadInsulin instead, so no item
     * appears in both lists.
     */
    private List<LogbookPageDataHolder> loadMedicine(Date startTime, Date endTime){
        List<LogbookPageDataHolder> items = new ArrayList<>();

        // get all medicine items that have been registered for the selected date
        List<RegimeMedicineItemDataHolder> medicines = new ArrayList<>();
        if(isCancelled()){
            return null;
        }
        medicines = patientDB.selectRegimeMedicineItems(startTime, endTime);
        if(isCancelled()){
            return null;
        }

        // only interested in "normal" medicine items (not insulin), that have been marked
        // as registered
        if (medicines != null) {
            for (RegimeMedicineItemDataHolder medicine : medicines) {
                if (medicine.getMedicineItemClass().equals(MedicineItemClasses.Normal)) {
                    if (medicine.getIsMedicineRegistered()) {
                        items.add(new LogbookPageDataHolder(medicine));
                    }
                }
                if(isCancelled()){
                    return null;
                }
            }
        }
        return items;
    }

    /**
     * Entries for manually recorded exercise, with their energy in the kilocalorie unit.
     */
    private List<LogbookPageDataHolder> loadExercise(Date startTime, Date endTime){
        List<LogbookPageDataHolder> items = new ArrayList<>();
        // add data for exercise items

        // get all exercises that the user has recorded manually
        List<MetsItemDataDataHolder> exercises = patientDB.selectMyMetsData(startTime, endTime);

        // get the correct unit for registered energy
        UnitDataHolder energyUnit = patientDB.getUnit(Units.KiloCalorie);
        for (MetsItemDataDataHolder exercise : exercises) {
            if(isCancelled()){
                return null;
            }
            // add the exercise item to the list of logbook page items
            items.add(new LogbookPageDataHolder(exercise,energyUnit));
        }
        return items;
    }

    /**
     * Combines bolus insulin recorded outside the regime with registered regime insulin items, all
     * in the insulin unit.
     */
    private List<LogbookPageDataHolder> loadInsulin(Date startTime, Date endTime){
        List<LogbookPageDataHolder> items = new ArrayList<>();
        // add injected bolus insulin data

        // first get the data for all injected bolus insulin items (not scheduled to be injected)
        List<NonRegimeMedicineItemDataHolder> bolusMedicines = patientDB.getRegistredNonRegimeMedicineData(startTime, endTime, MedicineItemClasses.Insulin);
        if(isCancelled()){
            return null;
        }

        // get the correct unit for insulin
        UnitDataHolder insulinUnit = patientDB.getUnit(Units.Units);
        // convert the bolus insulin data holders in to logbook page data holders
        for (NonRegimeMedicineItemDataHolder bi : bolusMedicines) {
            if(isCancelled()){
                return null;
            }
            items.add(new LogbookPageDataHolder(bi, insulinUnit));
        }

        // get all scheduled insulin items that have been marked as registered
        List<RegimeMedicineItemDataHolder> insulinMedicines = new ArrayList<>();
        if(isCancelled()){
            return null;
        }
        // This is the same query loadMedicine uses; the split by class below keeps the two result
        // sets apart.
        insulinMedicines = patientDB.selectRegimeMedicineItems(startTime, endTime);

        // take only scheduled insulin items that have been marked as registered
        for (RegimeMedicineItemDataHolder medicine : insulinMedicines) {
            if(isCancelled()){
                return null;
            }
            if (medicine.getMedicineItemClass().equals(MedicineItemClasses.Insulin)) {
                if (medicine.getIsMedicineRegistered()) {
                    items.add(new LogbookPageDataHolder(medicine, insulinUnit));
                }
            }
        }
        return items;
    }
}
