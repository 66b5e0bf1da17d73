/*
 * Works out, from registration counts and a list of scheduled medicine items, how many
 * registrations of each kind (weight, food, blood glucose, blood pressure, exercise, scheduled
 * medicine, scheduled insulin) are still pending, and holds the notification messages built for
 * them. Callers supply most done and expected counts directly; the constructor derives the
 * medicine and insulin counts and id lists itself by walking the medicine items. Each pending
 * getter returns expected minus done, floored at zero, except exercise, which is the size of the
 * remaining list. getTotalNumberOfPendingRegistrations sums all seven. The four public message
 * lists are left for callers to fill.
 */
package com.elrora.data.dataholders;

import com.elrora.data.MedicineItemClasses;

import java.util.ArrayList;
import java.util.List;

public class NotificationDataHolder {
	/**
	 * Public and empty at construction; callers add messages directly, and the matching
	 * getIs...MessageExisting method only reports whether the list is non-empty.
	 */
	public List<NotificationMessageDataHolder> scheduledMedicineMessage = new ArrayList<NotificationMessageDataHolder>();
	public List<NotificationMessageDataHolder> scheduledInsulinMessage = new ArrayList<NotificationMessageDataHolder>();
	public List<NotificationMessageDataHolder> exerciseMessage = new ArrayList<NotificationMessageDataHolder>();
	public List<NotificationMessageDataHolder> bloodGlucoseMessage = new ArrayList<NotificationMessageDataHolder>();

	private int previousRegs = 0;

	private final int totalNumberOfRegistrations;
	private final int numberOfWeightRegistrations;
	private final int numberOfBloodGlucoseRegistrations;
	private final int numberOfBloodPressureRegistrations;
	private final int numberOfFoodRegistrations;
	private final List<String> scheduledMedicineRegistrations;
	private final List<String> scheduledInsulinRegistrations;
	private final List<String> exerciseRegistrations;
	private final int numberOfExerciseRegistrations;

	private final int expectedNumberOfBloodGlucoseRegistrations;
	private final int expectedNumberOfBloodPressureRegistrations;
	private final int expectedNumberOfWeightRegistrations;
	private final int expectedNumberOfFoodRegistrations;
	/**
	 * Items still to be done; its size alone is the pending exercise count, independent of the
	 * expected and done exercise counts.
	 */
	private final List<MetsRegimeItemDataHolder> remainingMets;
	private final int expectedNumberOfExerciseRegistrations;

	/**
	 * These four are not final because the constructor builds them up in its medicine loop instead
	 * of taking them as arguments.
	 */
	private int numberOfScheduledMedicineRegistrations;
	private int expectedNumberOfScheduledMedicineRegistrations;
	private int numberOfScheduledInsulinRegistrations;
	private int expectedNumberOfScheduledInsulinRegistrations;

	public NotificationDataHolder(int totalNumberOfRegistrationsArg, int numberOfWeightRegistrationsArg,
			int numberOfBloodGlucoseRegistrationsArg, int numberOfBloodPressureRegistrationsArg,
			int numberOfFoodRegistrationsArg, List<String> exerciseRegistrationsArg,
			int expectedNumberOfWeightRegistrationsArg, int expectedNumberOfBloodGlucoseRegistrationsArg,
			int expectedNumberOfBloodPressureRegistrationsArg, int expectedNumberOfFoodRegistrationsArg,
			int expectedNumberOfExerciseRegistrationsArg, int previousRegsArg, List<MetsRegimeItemDataHolder> remainingMetsArg, List<RegimeMedicineItemDataHolder> medicines) {
		this.totalNumberOfRegistrations = totalNumberOfRegistrationsArg;
		this.numberOfWeightRegistrations = numberOfWeightRegistrationsArg;
		this.numberOfBloodGlucoseRegistrations = numberOfBloodGlucoseRegistrationsArg;
		this.numberOfBloodPressureRegistrations = numberOfBloodPressureRegistrationsArg;
		this.numberOfFoodRegistrations = numberOfFoodRegistrationsArg;
		this.scheduledMedicineRegistrations = new ArrayList<String>();
		this.scheduledInsulinRegistrations = new ArrayList<String>();
		// The caller's list is kept as is, so getRegisteredExerciseItems returns that same object;
		// a null argument throws a NullPointerException on the next line.
		this.exerciseRegistrations = exerciseRegistrationsArg;
		// Taken once here, so items added to the list later do not change the done exercise count.
		this.numberOfExerciseRegistrations = this.exerciseRegistrations.size();

		this.expectedNumberOfBloodGlucoseRegistrations = expectedNumberOfBloodGlucoseRegistrationsArg;
		this.expectedNumberOfBloodPressureRegistrations = expectedNumberOfBloodPressureRegistrationsArg;
		this.expectedNumberOfWeightRegistrations = expectedNumberOfWeightRegistrationsArg;
		this.expectedNumberOfFoodRegistrations = expectedNumberOfFoodRegistrationsArg;
		this.previousRegs = previousRegsArg;
		// A null remaining list becomes an empty one, so getNumberOfPendingExerciseRegistrations
		// returns 0 instead of failing.
		this.remainingMets = remainingMetsArg == null ? new ArrayList<MetsRegimeItemDataHolder>() : remainingMetsArg;
		this.expectedNumberOfExerciseRegistrations = expectedNumberOfExerciseRegistrationsArg;

		this.numberOfScheduledMedicineRegistrations = 0;
		this.expectedNumberOfScheduledMedicineRegistrations = 0;
		this.numberOfScheduledInsulinRegistrations= 0;
		this.expectedNumberOfScheduledInsulinRegistrations= 0;		
		// Items whose class is neither Insulin nor Normal are ignored. Example: two insulin items,
		// one registered and one unregistered from a deleted regime, give expected 2, done 1, and
		// both ids in the insulin list, so one insulin registration stays pending. A null
		// medicines list throws here.
		for(RegimeMedicineItemDataHolder m: medicines) {
			if(m.medicineItemClass.equals(MedicineItemClasses.Insulin)) {
				this.expectedNumberOfScheduledInsulinRegistrations++;
				if(m.getIsMedicineRegistered()) {
					this.numberOfScheduledInsulinRegistrations++;
					scheduledInsulinRegistrations.add(m.getMedicineRegimeStructureId());
				} else if(m.deletedRegime) {
					this.scheduledInsulinRegistrations.add(m.getMedicineRegimeStructureId());
				}
			} else if(m.medicineItemClass.equals(MedicineItemClasses.Normal)) {
				this.expectedNumberOfScheduledMedicineRegistrations++;
				if(m.getIsMedicineRegistered()) {
					this.numberOfScheduledMedicineRegistrations++;
					scheduledMedicineRegistrations.add(m.getMedicineRegimeStructureId());					
				} else if(m.deletedRegime) {
					this.scheduledMedicineRegistrations.add(m.getMedicineRegimeStructureId());
				}
			}
		}
	}

	public List<String> getRegisteredExerciseItems() {
		return this.exerciseRegistrations;
	}
	
	public List<String> getRegisteredScheduledMedicineItems() {
		return this.scheduledMedicineRegistrations;
	}
	
	public List<String> getRegisteredScheduledInsulinItems() {
		return this.scheduledInsulinRegistrations;
	}
	
	public int getPreviousNumberOfRegistrations() {
		return this.previousRegs;
	}

	public int getTotalNumberOfRegistrations() {
		return this.totalNumberOfRegistrations;
	}

	public int getNumberOfPendingWeightRegistrations() {
		// Floored at zero so that extra registrations never make the count negative: expected 3
		// with 5 done gives 0, not -2.
		int diff = this.expectedNumberOfWeightRegistrations - this.numberOfWeightRegistrations;
		return diff > 0 ? diff : 0;
	}

	public int getNumberOfPendingFoodRegistrations() {
		int diff = this.expectedNumberOfFoodRegistrations - this.numberOfFoodRegistrations;
		return diff > 0 ? diff : 0;
	}

	public int getNumberOfPendingBloodGlucoseRegistrations() {
		int diff = this.expectedNumberOfBloodGlucoseRegistrations - this.numberOfBloodGlucoseRegistrations;
		return diff > 0 ? diff : 0;
	}

	public int getNumberOfPendingBloodPressureRegistrations() {
		int diff = this.expectedNumberOfBloodPressureRegistrations - this.numberOfBloodPressureRegistrations;
		return diff > 0 ? diff : 0;
	}

	public int getNumberOfPendingScheduledMedicineRegistrations() {
		int diff = this.expectedNumberOfScheduledMedicineRegistrations - this.numberOfScheduledMedicineRegistrations;
		return diff > 0 ? diff : 0;
	}

	public int getNumberOfPendingScheduledInsulinRegistrations() {
		int diff = this.expectedNumberOfScheduledInsulinRegistrations - this.numberOfScheduledInsulinRegistrations;
		return diff > 0 ? diff : 0;
	}

	public int getNumberOfPendingExerciseRegistrations() {
		// Unlike the other pending getters, this uses no expected-minus-done difference.
		return this.remainingMets.size();
	}

	public boolean getIsScheduledMedicineMessageExisting() {
		return this.scheduledMedicineMessage.size() > 0;
	}
	public boolean getIsScheduledInsulinMessageExisting() {
		return this.scheduledInsulinMessage.size() > 0;
	}

	public boolean getIsExerciseMessageExisting() {
		return this.exerciseMessage.size() > 0;
	}

	public boolean getIsBloodGlucoseMessageExisting() {
		return this.bloodGlucoseMessage.size() > 0;
	}

	public int getNumberOfWeightRegistrations() {
		return this.numberOfWeightRegistrations;
	}

	public int getNumberOfBloodGlucoseRegistrations() {
		return this.numberOfBloodGlucoseRegistrations;
	}

	public int getNumberOfFoodRegistrations() {
		return this.numberOfFoodRegistrations;
	}

	public int getNumberOfBloodPressureRegistrations() {
		return this.numberOfBloodPressureRegistrations;
	}

	public int getNumberOfScheduledMedicineRegistrations() {
		return this.numberOfScheduledMedicineRegistrations;
	}

	public int getNumberOfScheduledInsulinRegistrations() {
		return this.numberOfScheduledInsulinRegistrations;
	}
	
	public int getNumberOfExerciseRegistrations() { 
		return this.numberOfExerciseRegistrations; 
	}

	public int getExpectedNumberOfWeightRegistrations() {
		return this.expectedNumberOfWeightRegistrations;
	}

	public int getExpectedNumberOfBloodGlucoseRegistrations() {
		return this.expectedNumberOfBloodGlucoseRegistrations;
	}

	public int getExpectedNumberOfBloodPressureRegistrations() {
		return this.expectedNumberOfBloodPressureRegistrations;
	}

	public int getExpectedNumberOfFoodRegistrations() {
		return this.expectedNumberOfFoodRegistrations;
	}

	public int getExpectedNumberOfScheduledMedicineRegistrations() {
		return this.expectedNumberOfScheduledMedicineRegistrations;
	}
	public int getExpectedNumberOfScheduledInsulinRegistrations() {
		return this.expectedNumberOfScheduledInsulinRegistrations;
	}

	public int getExpectedNumberOfExerciseRegistrations() {
		return this.expectedNumberOfExerciseRegistrations;
	}
	
	public int getTotalNumberOfPendingRegistrations() {
		// Each term is already floored at zero, so a surplus in one category cannot offset what is
		// pending in another.
		return this.getNumberOfPendingBloodGlucoseRegistrations() + this.getNumberOfPendingBloodPressureRegistrations() +
				this.getNumberOfPendingExerciseRegistrations() + this.getNumberOfPendingFoodRegistrations() + 
				this.getNumberOfPendingScheduledMedicineRegistrations() + this.getNumberOfPendingScheduledInsulinRegistrations() +
				this.getNumberOfPendingWeightRegistrations();
	}
}
