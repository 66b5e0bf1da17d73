/*
 * Fixed table of which user roles may use each app feature, with a limitation number for each
 * role. A lazily created singleton builds the table once in its constructor. getFeatureInformation
 * returns a role's entry together with its limitation, while isAuthorized only says whether the
 * role is listed. Every SystemFeature constant gets an entry, and Unknown is never listed, so
 * Unknown is never authorized.
 */
package com.elrora.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeatureRoleMatrix
{
	/**
	 * Maps each feature to the roles allowed on it, and a role missing from a list is not allowed.
	 * The map is not changed after the constructor builds it.
	 */
	private final HashMap<SystemFeature, List<RoleHolder>> featureMap;
	/**
	 * Created on the first getInstance call.
	 */
	private static FeatureRoleMatrix instance;

	/**
	 * Entries given without a number get InfiniteLimitation. LimitedPatient appears with 14 or 1
	 * on some features, without a number on Weight, and not at all on the rest.
	 */
	private FeatureRoleMatrix()
	{
		featureMap = new HashMap<>();

		List<RoleHolder> roles = new ArrayList<>();
		roles.add(new RoleHolder(SystemRoles.EMRPatient));
		roles.add(new RoleHolder(SystemRoles.LimitedPatient, 14));
		roles.add(new RoleHolder(SystemRoles.Patient));
		featureMap.put(SystemFeature.FoodInput, roles);

		roles = new ArrayList<>();
		roles.add(new RoleHolder(SystemRoles.EMRPatient));
		roles.add(new RoleHolder(SystemRoles.LimitedPatient, 1));
		roles.add(new RoleHolder(SystemRoles.Patient));
		featureMap.put(SystemFeature.FoodCreateDish, roles);

        roles = new ArrayList<>();
        roles.add(new RoleHolder(SystemRoles.EMRPatient));
        roles.add(new RoleHolder(SystemRoles.Patient));
        featureMap.put(SystemFeature.FoodInputMacroNutrients, roles);

        roles = new ArrayList<>();
        roles.add(new RoleHolder(SystemRoles.EMRPatient));
        roles.add(new RoleHolder(SystemRoles.Patient));
        featureMap.put(SystemFeature.FoodInputMostUsed, roles);

        roles = new ArrayList<>();
        roles.add(new RoleHolder(SystemRoles.EMRPatient));
        roles.add(new RoleHolder(SystemRoles.Patient));
        featureMap.put(SystemFeature.BGGoal, roles);

        roles = new ArrayList<>();
        roles.add(new RoleHolder(SystemRoles.EMRPatient));
        roles.add(new RoleHolder(SystemRoles.Patient));
        featureMap.put(SystemFeature.Pedometer, roles);

        roles = new ArrayList<>();
        roles.add(new RoleHolder(SystemRoles.EMRPatient));
        roles.add(new RoleHolder(SystemRoles.Patient));
        featureMap.put(SystemFeature.PedometerGoal, roles);

        roles = new ArrayList<>();
        roles.add(new RoleHolder(SystemRoles.EMRPatient));
        roles.add(new RoleHolder(SystemRoles.LimitedPatient, 14));
        roles.add(new RoleHolder(SystemRoles.Patient));
        featureMap.put(SystemFeature.BGInput, roles);

        roles = new ArrayList<>();
        // Only EMRPatient is listed for device download.
        roles.add(new RoleHolder(SystemRoles.EMRPatient));
        featureMap.put(SystemFeature.DeviceDownload, roles);

		roles = new ArrayList<>();
		roles.add(new RoleHolder(SystemRoles.EMRPatient));
		roles.add(new RoleHolder(SystemRoles.Patient));
		featureMap.put(SystemFeature.ScheduledMedicine, roles);

		roles = new ArrayList<>();
		roles.add(new RoleHolder(SystemRoles.EMRPatient));
		roles.add(new RoleHolder(SystemRoles.LimitedPatient,1));
		roles.add(new RoleHolder(SystemRoles.Patient));
		featureMap.put(SystemFeature.ExercisePlan, roles);

		roles = new ArrayList<>();
		roles.add(new RoleHolder(SystemRoles.EMRPatient));
		roles.add(new RoleHolder(SystemRoles.LimitedPatient,14));
		roles.add(new RoleHolder(SystemRoles.Patient));
		featureMap.put(SystemFeature.ExerciseInput, roles);

		roles = new ArrayList<>();
		roles.add(new RoleHolder(SystemRoles.EMRPatient));
		roles.add(new RoleHolder(SystemRoles.LimitedPatient));
		roles.add(new RoleHolder(SystemRoles.Patient));
		featureMap.put(SystemFeature.Weight, roles);

		roles = new ArrayList<>();
		roles.add(new RoleHolder(SystemRoles.EMRPatient));
		roles.add(new RoleHolder(SystemRoles.Patient));
		featureMap.put(SystemFeature.Insulin, roles);

		roles = new ArrayList<>();
		roles.add(new RoleHolder(SystemRoles.EMRPatient));
		roles.add(new RoleHolder(SystemRoles.LimitedPatient, 14));
		roles.add(new RoleHolder(SystemRoles.Patient));
		featureMap.put(SystemFeature.BPInput, roles);

		roles = new ArrayList<>();
		roles.add(new RoleHolder(SystemRoles.EMRPatient));
		roles.add(new RoleHolder(SystemRoles.Patient));
		featureMap.put(SystemFeature.Trends, roles);
	}

	/**
	 * synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized FeatureRoleMatrix getInstance()
	{
		if (instance == null)
		{
			instance = new FeatureRoleMatrix();
		}

		return instance;
	}

	/**
	 * Returns null when the role is not in the feature's list; for example, LimitedPatient with
	 * Trends gives null. LimitedPatient with FoodInput returns the holder whose limitation is 14.
	 */
	public RoleHolder getFeatureInformation(final SystemFeature systemFeature, final SystemRoles systemRole)
	{
		final List<RoleHolder> roleHolderList = featureMap.get(systemFeature);
		RoleHolder returnRole = null;
		if(roleHolderList != null)
		{
			for (RoleHolder role : roleHolderList)
			{
				if (role.getRole().equals(systemRole))
				{
					returnRole = role;
					break;
				}
			}
		}

		return returnRole;
	}

	/**
	 * Relies on every SystemFeature having a list, which the constructor provides. It returns true
	 * exactly when getFeatureInformation would return a non-null holder.
	 */
	public boolean isAuthorized(final SystemFeature feature, final SystemRoles role){

		final List<RoleHolder> roleLimitations = featureMap.get(feature);
		boolean isAuthorized = false;

		for(RoleHolder roleHolder : roleLimitations){
			if(roleHolder.getRole() == role){
				isAuthorized = true;
				break;
			}
		}

		return isAuthorized;
	}
}
