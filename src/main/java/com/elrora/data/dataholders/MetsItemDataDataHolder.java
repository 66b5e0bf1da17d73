/*
 * Holds one activity row with its measure event id, date, duration, energy expenditure and
 * intensity id and name. Dates are cloned on the way in and out, so callers cannot change the
 * stored value. The copy constructor and clone both route through copy, which first copies the
 * base key fields and then these.
 */
package com.elrora.data.dataholders;

import java.util.Date;

/**
 * Base class for rows connected to activity information model for METS (measured and regime based).
 */
public class MetsItemDataDataHolder extends PrimaryKeyDataHolder
{
	private static final long serialVersionUID = -3080584609550684939L;

	protected String measureEventId;
	protected Date date;
	public int duration;
	public double energyExpenditure;
	public String energyIntensityId;
	protected String energyIntensityName;

	public MetsItemDataDataHolder(String id, String name, String tagName)
	{
		super(id, name, tagName);
	}

	public MetsItemDataDataHolder(String itemIdArg, String itemNameArg, String measureEventIdArg, Date dateArg,
			int durationArg, double energyExpenditureArg, String energyIntensityNameArg, String energyIntensityIdArg)
	{
		// Rows built this way always have an empty tagName.
		this(itemIdArg, itemNameArg, "");

		this.measureEventId = measureEventIdArg;
		// A null date stays null; any other date is cloned.
		this.date = dateArg == null ? null : (Date) dateArg.clone();
		this.duration = durationArg;
		this.energyExpenditure = energyExpenditureArg;
		this.energyIntensityName = energyIntensityNameArg;
		this.energyIntensityId = energyIntensityIdArg;
	}

	public String getMeasureEventId()
	{
		return this.measureEventId;
	}

	public Date getDate()
	{
		return this.date == null ? null : (Date) this.date.clone();
	}

	public String getEnergyIntensityName()
	{
		return this.energyIntensityName;
	}

	public void setDate(Date dateArg)
	{
		// Unlike the constructor, this throws NullPointerException on a null argument.
		this.date = (Date) dateArg.clone();
	}

	public void setEnergyIntensityName(String energyIntensityName)
	{
		this.energyIntensityName = energyIntensityName;
	}

	public IntensityItemDataHolder getIntensityItem()
	{
		// Builds a lookup item with an empty tag and zero intensity; IntensityItemDataHolder
		// equality goes by id only, so it still matches the full item with the same id.
		return new IntensityItemDataHolder(this.energyIntensityId, this.energyIntensityName, "", 0.0);
	}

	public MetsItemDataDataHolder(MetsItemDataDataHolder sourceDataHolder)
	{
		super(sourceDataHolder);
		copy(sourceDataHolder);
	}

	public Object clone()
	{
		return new MetsItemDataDataHolder(this);
	}

	public void copy(MetsItemDataDataHolder sourceMetsItem)
	{
		super.copy(sourceMetsItem);
		this.measureEventId = sourceMetsItem.measureEventId;
		this.date = sourceMetsItem.date == null ? null : (Date)sourceMetsItem.date.clone();
		this.duration = sourceMetsItem.duration;
		this.energyExpenditure = sourceMetsItem.energyExpenditure;
		this.energyIntensityName = sourceMetsItem.energyIntensityName;
		this.energyIntensityId = sourceMetsItem.energyIntensityId;
	}
}
