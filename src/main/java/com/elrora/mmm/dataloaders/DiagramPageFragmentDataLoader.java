/*
 * Base class for the diagram page loaders, which take exactly one progress view. Its input adds
 * the number of days to load and a flag that makes subclasses serve sample data instead of the
 * patient's own.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.PatientDBHelper;

import java.util.Date;

public abstract class DiagramPageFragmentDataLoader<S extends DiagramPageFragmentDataLoader.LoaderInputData
									, T> extends DataLoader<S, T>
{
	public DiagramPageFragmentDataLoader(PatientDBHelper patientDB, DataLoaderListener<T> listener, View progressIndicator)
	{
		super(patientDB, listener, progressIndicator);
	}

	public static class LoaderInputData extends DataLoader.LoaderInputData
	{
		public final int daysToLoad;
		public final boolean restrictedUser;

		public LoaderInputData(Date currentDate, int daysToLoad, boolean restrictedUser)
		{
			super(currentDate);
			this.daysToLoad = daysToLoad;
			this.restrictedUser = restrictedUser;
		}
	}
}
