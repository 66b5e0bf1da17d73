/*
 * Energy value tied to a measure event id and a date.
 */
package com.elrora.data.dataholders;

import java.util.Date;

public class EnergyDataHolder {
	public String measureEventID;
	
	public Date dtTm;
	
	public double energy;
	
	public EnergyDataHolder(String measureEventID, Date dtTm, double energy) {
		this.measureEventID = measureEventID;
		this.dtTm = dtTm;
		this.energy = energy;
	}
}
