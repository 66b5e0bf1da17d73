/*
 * Base class for the background loaders. It shows the given progress views before the task runs
 * and hides them when it finishes or is cancelled. It reports to an optional listener: after a
 * normal finish the listener gets handleResult and then dataLoaderDone, and after cancellation it
 * gets only dataLoaderDone. Subclasses supply doInBackground and read through the shared
 * patientDB.
 */
package com.elrora.mmm.dataloaders;

import android.os.AsyncTask;
import android.view.View;

import com.elrora.data.PatientDBHelper;

import java.util.Date;

public abstract class DataLoader<S, T> extends AsyncTask<S, Void, T>
{
	private final View[] progressIndicators;
	protected final PatientDBHelper patientDB;
	private final DataLoaderListener<T> listener;

	public enum EnergyHistoryAction
	{
		ChangeCurrentDay,
		MoveBackward,
		MoveForward
	}

	/**
	 * The array may be null or hold null views, and both cases are skipped when showing or hiding.
	 */
	public DataLoader(PatientDBHelper patientDB, DataLoaderListener<T> listener, View... progressIndicators)
	{
		super();

		this.progressIndicators = progressIndicators;
		this.patientDB = patientDB;
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(T result)
	{
		hideProgressIndicator();

		if(listener != null)
		{
			listener.handleResult(result);
		}
		super.onPostExecute(result);

		// dataLoaderDone always follows handleResult, so the listener has the result before it is
		// told loading ended.
		if(listener != null)
		{
			listener.dataLoaderDone();
		}
	}

	@Override
	protected void onPreExecute()
	{
		if(progressIndicators != null)
		{
			for(View v : progressIndicators)
			{
				if(v != null)
				{
					v.setVisibility(View.VISIBLE);
				}
			}
		}
		super.onPreExecute();
	}

	@Override
	protected void onCancelled()
	{
		hideProgressIndicator();

		super.onCancelled();
		// Cancelled loads still signal the end, so a listener waiting for dataLoaderDone is
		// released without a result.
		if(listener != null)
		{
			listener.dataLoaderDone();
		}
	}

	/**
	 * The result may be null when doInBackground stopped early. The superclass passes on to
	 * onCancelled(), which tells the listener.
	 */
	@Override
	protected void onCancelled(T result)
	{
		hideProgressIndicator();

		super.onCancelled(result);
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden views take no layout space.
	 */
	private void hideProgressIndicator()
	{
		if(progressIndicators != null)
		{
			for(View v : progressIndicators)
			{
				if(v != null)
				{
					v.setVisibility(View.GONE);
				}
			}
		}
	}

	public static class LoaderInputData
	{
		public final Date currentDate;

		public LoaderInputData(Date currentDate)
		{
			this.currentDate = currentDate;
		}
	}

	public interface DataLoaderListener<V>
	{
		void handleResult(V result);
		void dataLoaderDone();
	}
}
