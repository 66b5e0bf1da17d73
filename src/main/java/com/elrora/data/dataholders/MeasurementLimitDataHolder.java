/*
 * Ties a pair of lower and upper limits to a limit state, measurement type and unit fixed at
 * construction. The limits themselves are the public fields inherited from LimitsDataHolder. Each
 * limit exists only when it differs from the -1 default.
 */
package com.elrora.data.dataholders;

import com.elrora.data.DataUtils;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.Units;

public class MeasurementLimitDataHolder extends LimitsDataHolder
{
	private static final long serialVersionUID = -7604466801322611588L;
	
	private final LimitState limitState;
	private final MeasurementType measurementType;
	private final Units unit;

	public MeasurementLimitDataHolder(LimitState limitState, MeasurementType measurementType, Units unit)
	{
		this.limitState = limitState;
		this.measurementType = measurementType;
		this.unit = unit;
	}

	public final LimitState getLimitState()
	{
		return this.limitState;
	}

	public final Units getUnit()
	{
		return this.unit;
	}

	public final MeasurementType getMeasurementType()
	{
		return this.measurementType;
	}

	/***
	 *  
	 * @return true if the upper limit exists
	 */
	public boolean upperLimitExists()
	{
		// A limit set to -1 is treated as absent, e.g. an upperLimit of 120 exists while the
		// default -1 does not.
		return !DataUtils.doubleEquals(this.upperLimit, -1);
	}

	/***
	 *  
	 * @return true if the lower limit exists
	 */
	public boolean lowerLimitExists()
	{
		return !DataUtils.doubleEquals(this.lowerLimit, -1);
	}
}
