/*
 * Holds one medicine item outside a regime with its color, class, registration count and the
 * measure event that records it. Whether it is registered is read from
 * performedRegisteredMeasureEventId being non-empty. setActualRegistrations only takes effect
 * while registrationsEditable is true, so a caller that locks editing must set the count first.
 */
package com.elrora.data.dataholders;

import com.elrora.data.MedicineItemClasses;

import java.util.Calendar;

/**
 * Extension of PrimaryKeyDataHolder for a non-regime medicine item,
 * holding its color and what the user has registered for it.
 */

public class NonRegimeMedicineItemDataHolder extends PrimaryKeyDataHolder
{
	private static final long serialVersionUID = -2138316990857669237L;

	
	String performedRegisteredMeasureEventId="";//empty string means is not registered
	boolean registrationsEditable=true;
	
	/**
	 * Null until setMeasureEventTime is called; the same Calendar object is stored and returned,
	 * not a copy.
	 */
	Calendar measureEventTime = null; // Calendar time

	int medicineColor;
	double actualRegistrations;
	MedicineItemClasses medicineItemClass;

	public NonRegimeMedicineItemDataHolder(
		String myMedicineItemIdArg,  String medicineNameArg, int medicineColorArg,
		double expectedRegistrationsArg,
		MedicineItemClasses medicineItemClassArg)
	{

		// Items built here get an empty tagName.
		super(myMedicineItemIdArg,medicineNameArg,"");
		medicineColor = medicineColorArg;
		// The registration count starts at the expected value passed in.
		actualRegistrations = expectedRegistrationsArg;
		medicineItemClass = medicineItemClassArg;
	}

	public int getMedicineColor()
	{
		return medicineColor;
	}
	
	public boolean getIsMedicineRegistered()
	{
		return performedRegisteredMeasureEventId.length() > 0;
	}
	
	public void setPerformedRegisteredMeasureEventId(String perfMeEvId)
	{
		performedRegisteredMeasureEventId=perfMeEvId;
	}
	
	public String getPerformedRegisteredMeasureEventId()
	{
		return performedRegisteredMeasureEventId;
	}

	public double getActualRegistrations()
	{
		return actualRegistrations;
	}
	public void setActualRegistrations(double actualRegistrationsArg)
	{
		// When editing is off, the new value is dropped without error.
		if (this.registrationsEditable)
		{
			this.actualRegistrations = actualRegistrationsArg;
		}
	}

	public boolean isRegistrationsEditable()
	{
		return registrationsEditable;
	}
	public MedicineItemClasses getMedicineItemClass()
	{
		return medicineItemClass;
	}

	public void setRegistrationsEditable(boolean isEditable)
	{
		this.registrationsEditable = isEditable;
	}
	public void setMedicineItemClass(MedicineItemClasses medicineItemClassArg)
	{
		this.medicineItemClass = medicineItemClassArg;
	}

	public final Calendar getMeasureEventTime() {
		return measureEventTime;
	}

	public final void setMeasureEventTime(Calendar measureEventTime) {
		this.measureEventTime = measureEventTime;
	}
}
