/*
 * Holds a lower and upper limit, where -1 marks that limit as unset.
 */
package com.elrora.data.dataholders;

import java.io.Serializable;

public class LimitsDataHolder implements Serializable
{
	private static final long serialVersionUID = 4913369371538847570L;
	public double lowerLimit = -1;
	public double upperLimit = -1;
}
