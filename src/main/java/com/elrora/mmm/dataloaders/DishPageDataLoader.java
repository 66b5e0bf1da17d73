/*
 * Loads one dish and the settings its page needs. The dish is either loaded by id or, when a dish
 * object is passed in, completed with its stored items, whose gram amounts are then scaled to the
 * dish amount. Next come the desired fat, protein and carbohydrate percentages from the settings,
 * a gram unit and the food energy unit. isCancelled is checked before each query, and null is
 * returned if the task was cancelled.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;

public class DishPageDataLoader extends DataLoader<DishPageDataLoader.LoaderInputData, DishPageDataLoader.LoaderOutputData> {
    public final class LoaderOutputData{
        public final FoodItemDishMealDataHolder dish;
        public final float desiredMacronutrientDistributionFat;
        public final float desiredMacronutrientDistributionProtein;
        public final float desiredMacronutrientDistributionCarbs;
        public final UnitDataHolder foodWeightUnit;
        public final UnitDataHolder foodEnergyUnit;

        public LoaderOutputData(FoodItemDishMealDataHolder dish, float desiredMacronutrientDistributionFat, float desiredMacronutrientDistributionProtein, float desiredMacronutrientDistributionCarbs, UnitDataHolder foodWeightUnit, UnitDataHolder foodEnergyUnit) {
            this.dish = dish;
            this.desiredMacronutrientDistributionFat = desiredMacronutrientDistributionFat;
            this.desiredMacronutrientDistributionProtein = desiredMacronutrientDistributionProtein;
            this.desiredMacronutrientDistributionCarbs = desiredMacronutrientDistributionCarbs;
            this.foodWeightUnit = foodWeightUnit;
            this.foodEnergyUnit = foodEnergyUnit;
        }
    }

    /**
     * The public constructors set only one of the id or the dish; when a dish is given, it is used
     * and the id stays null.
     */
    public static class LoaderInputData{
        private final String myDishId;
        public final FoodItemDishMealDataHolder dish;
        public LoaderInputData(String myDishId) { this(myDishId, null); }
        public LoaderInputData(FoodItemDishMealDataHolder dish) { this(null, dish); }
        private LoaderInputData(String myDishId, FoodItemDishMealDataHolder dish){
            this.myDishId = myDishId;
            this.dish = dish;
        }
    }

    public DishPageDataLoader(DataLoaderListener<LoaderOutputData> resultListener, PatientDBHelper patientDBHelper, View... progressIndicators){
        super(patientDBHelper, resultListener, progressIndicators);
    }

    @Override
    protected LoaderOutputData doInBackground(LoaderInputData... values) {
        FoodItemDishMealDataHolder dish;

        final String dishId = values[0].myDishId;
        dish = values[0].dish;

        if (isCancelled()) return null;
        // Without a dish object the whole dish is loaded by id, and its items are not scaled here.
        if (dish == null) dish = patientDB.getMyDish(dishId);
        else {
            // Stored items are appended to the dish's existing foodItems list. Scaling multiplies
            // each item by dish.gramAmount / dish.serveSize, e.g. serveSize 200 and gramAmount 100
            // turn a 50 g item into 25 g.
            dish.foodItems.addAll(patientDB.getItemsForMyDish(dish.id));
            // scale the item amounts to the dish amount
            for (FoodItemDishMealDataHolder foodItemDishMealDataHolder: dish.foodItems)
                foodItemDishMealDataHolder.gramAmount = foodItemDishMealDataHolder.gramAmount * dish.gramAmount / dish.serveSize;
        }

        if (isCancelled()) return null;
        // The three desired macronutrient percentages are read as settings and narrowed to float.
        final float desiredMacronutrientDistributionFat = (float)patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageFat);

        if (isCancelled()) return null;
        final float desiredMacronutrientDistributionProtein = (float)patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageProtein);

        if (isCancelled()) return null;
        final float desiredMacronutrientDistributionCarbs = (float)patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageCarboHydrates);

        if (isCancelled()) return null;
        // Food weights are always shown in grams, while the energy unit follows the unit set for
        // the FoodEnergy measurement type.
        final UnitDataHolder foodWeightUnit = patientDB.getUnit(Units.Gram);

        if (isCancelled()) return null;
        final UnitDataHolder foodEnergyUnit = patientDB.getMeasurementTypeUnit(MeasurementType.FoodEnergy);

        if (isCancelled()) return null;
        return new LoaderOutputData(dish,
                desiredMacronutrientDistributionFat, desiredMacronutrientDistributionProtein, desiredMacronutrientDistributionCarbs,
                foodWeightUnit, foodEnergyUnit);
    }
}
