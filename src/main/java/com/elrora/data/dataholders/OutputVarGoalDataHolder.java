/*
 * Adds to the inherited limits a start date, an initial value, a weekly rate of change and enable
 * flags, and works out when the upper limit will be reached at that rate.
 */
package com.elrora.data.dataholders;

import com.elrora.data.DataUtils;

import java.util.Calendar;
import java.util.Date;

public class OutputVarGoalDataHolder extends LimitsDataHolder {

	private static final long serialVersionUID = -715683477252566431L;

	private Date startDate;
	private Date latestChangeDate;
	private double initialValue = 0.0d;
	private double weekRate = 0.0d;
	private boolean enabled = true;
	private boolean enabledIsEditable = true;

	public Date getStartDate() {
		return startDate;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	/**
	 * Uses the initial value as the current value and the start date as its date, with the
	 * inherited upper limit as the goal.
	 */
	public Date getEndDateOfUpperLimit() {
		return calculateEndDateOfUpperLimit(this.weekRate, this.initialValue, this.upperLimit, this.startDate,
				this.latestChangeDate);
	}

	/**
	 * When weekRate equals 0 according to DataUtils.doubleEquals, latestChangeDate is returned
	 * unchanged, even if it is null.
	 */
	public static Date calculateEndDateOfUpperLimit(double weekRate, double currentValue, double goalValue,
			Date dateOfCurrentValue, Date latestChangeDate) {
		Date endDate = latestChangeDate;

		if (!DataUtils.doubleEquals(weekRate, 0d)) {
			double span = currentValue - goalValue;
			// Example: current 90, goal 80, weekRate 0.5 gives 10 × 7 / 0.5 = 140 days. The
			// ceiling is taken before the absolute value, so a quotient of 3.5 gives 4 days, while
			// -3.5 gives 3.
			int nrOfDays = (int) Math.abs(Math.ceil((span * 7d) / weekRate));

			// Days are added in the default time zone, starting from the time of day of
			// dateOfCurrentValue.
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateOfCurrentValue);
			cal.add(Calendar.DAY_OF_MONTH, nrOfDays);

			endDate = cal.getTime();
		}

		return endDate;
	}

	public double getWeekRate() {
		return weekRate;
	}

	public void setWeekRate(double weekRate) {
		this.weekRate = weekRate;
	}

	public double getInitialValue() {
		return this.initialValue;
	}

	public void setInitialValue(double initialValue) {
		this.initialValue = initialValue;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabledIsEditable() {
		return enabledIsEditable;
	}

	public void setEnabledIsEditable(boolean enabledIsEditable) {
		this.enabledIsEditable = enabledIsEditable;
	}

	public Date getLatestChangeDate() {
		return latestChangeDate;
	}

	public void setLatestChangeDate(Date latestChangeDate) {
		this.latestChangeDate = latestChangeDate;
	}

}
