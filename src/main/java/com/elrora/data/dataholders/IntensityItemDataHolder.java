package com.elrora.data.dataholders;

/**
 * Data holding class for Exercise intensity items as used to select type of exercise.
 *
 */
public class IntensityItemDataHolder extends PrimaryKeyDataHolder
{
	private static final long serialVersionUID = -5636252352824200561L;

	private double intensityValue = 0.0;

	public IntensityItemDataHolder(String idArg, String nameArg, String tagNameArg, double intensityValueArg)
	{
		super(idArg, nameArg, tagNameArg);
		this.intensityValue = intensityValueArg;
	}

	@Override
	public String toString()
	{
		// Returns the name, so views that display items through toString show the name.
		return this.name;
	}

	public double getIntensityValue()
	{
		return intensityValue;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean retValue = false;

		if (o != null && o instanceof IntensityItemDataHolder)
		{
			String oId = ((IntensityItemDataHolder) o).id;

			// Equality goes by id only; name, tag and intensity value are ignored.
			if(id.equals(oId)) {
				retValue = true;
			}
		}

		return retValue;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;

		// Equality goes by id only, so the hash is built from id alone.
		result = prime * result + id.hashCode();

		return result;
	}
}
