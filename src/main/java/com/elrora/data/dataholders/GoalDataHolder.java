/*
 * Immutable goal setting: whether it is on, its target value and its end date; the two-argument
 * constructor sets the end date to the current time.
 */
package com.elrora.data.dataholders;

import java.util.Date;

public class GoalDataHolder
{
	public final boolean goalEnabled;
	public final double goalValue;
	public final Date goalEndDate;

	public GoalDataHolder(boolean goalEnabled, double goalValue)
	{
		this(goalEnabled, goalValue, new Date());
	}

	public GoalDataHolder(boolean goalEnabled, double goalValue, Date goalEndDate)
	{
		this.goalEnabled = goalEnabled;
		this.goalValue = goalValue;
		this.goalEndDate = goalEndDate;
	}
}
