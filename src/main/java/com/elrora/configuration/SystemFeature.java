/*
 * App features whose access FeatureRoleMatrix decides per role. Each constant has an entry there.
 */
package com.elrora.configuration;

public enum SystemFeature
{
	FoodInput,
	FoodCreateDish,
    FoodInputMacroNutrients,
    FoodInputMostUsed,
    BGGoal,
    Pedometer,
	BGInput,
	DeviceDownload,
	ScheduledMedicine,
	ExercisePlan,
	ExerciseInput,
    PedometerGoal,
    Weight,
	Insulin,
	BPInput,
	Trends
}
