/*
 * Keyed measure event with a meal definition id, a row state and a timestamp kept as a private
 * copy.
 */
package com.elrora.data.dataholders;

import java.util.Date;

public class MeasureEventDataHolder extends PrimaryKeyDataHolder
{
	private static final long serialVersionUID = 4317924581053745534L;
	private Date dtTm;
	public String mealDefinitionId;
	public int rowState;

	public MeasureEventDataHolder(String id, String name, String tagName)
	{
		super(id, name, tagName);
	}

	public void setDtTm(Date dtTm)
	{
		this.dtTm = (Date)dtTm.clone();
	}

	public Date getDtTm()
	{
		// setDtTm must run before this, otherwise the unset date throws NullPointerException.
		return (Date)dtTm.clone();
	}
}
