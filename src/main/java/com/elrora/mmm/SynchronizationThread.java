/*
 * Runs one server synchronization of the patient database as an Android background task.
 * onPreExecute first writes step data into the database through StepService on the UI thread.
 * doInBackground then calls StartServerOperation with the credentials of the first InputData and
 * turns each of the four caught exception types into one of the integer result codes.
 * onPostExecute only logs that code, and subclasses cannot replace doInBackground because it is
 * final.
 */
package com.elrora.mmm;

import android.content.Context;
import android.os.AsyncTask;

import com.elrora.data.InvalidCredentialsException;
import com.elrora.data.NewVersionCodeException;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.WebAccountNotInitializedException;
import com.elrora.mmm.action.StepService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SynchronizationThread extends AsyncTask<SynchronizationThread.InputData, Void, Integer>
{
    /**
     * Inner, not static, so an instance of it can only be created through an enclosing
     * SynchronizationThread; null credentials are stored as empty strings.
     */
    public class InputData
    {
        public final String username;
        public final String password;
        public InputData(String username, String password)
        {
            this.username = username == null ? "" : username ;
            this.password = password == null ? "" : password;
        }
    }

    /**
     * Result codes returned by doInBackground; 0 means none of the four handled exceptions was
     * thrown.
     */
    public static final int SYNCHRONIZATION_SUCCEDED = 0;
    public static final int NEW_VERSION_CODE = 1;
    public static final int WEB_ACCOUNT_NOT_INITIALIZED = 2;
    public static final int ILLEGAL_STATE = 3;
    public static final int WRONG_CREDENTIALS = 4;

    private static final Logger LOG = LoggerFactory.getLogger(SynchronizationThread.class);

    private final PatientDBHelper patientDB;
    private final Context context;

    public SynchronizationThread(PatientDBHelper patientDB, Context context)
    {
        this.patientDB = patientDB;
        this.context = context;
    }

    @Override
    final protected Integer doInBackground(InputData... params)
    {
        // execute must be given at least one InputData, and only the first one is read.
        String username = params[0].username;
        String password = params[0].password;

        int result = SYNCHRONIZATION_SUCCEDED;
        LOG.debug("Synchronization thread started.");
        try
        {
            // Any exception other than the four caught below leaves doInBackground uncaught
            // instead of becoming a result code.
            patientDB.StartServerOperation(username, password, true);

        }
        catch(WebAccountNotInitializedException wani)
        {
            result = WEB_ACCOUNT_NOT_INITIALIZED;
            LOG.error("Synchronization thread synchronization failed. Web account not initialized.", wani);
        }
        catch(IllegalStateException ise)
        {
            result = ILLEGAL_STATE;
            LOG.error("Synchronization thread synchronization failed. Illegal state.", ise);
        }
        catch(NewVersionCodeException ex)
        {
            result = NEW_VERSION_CODE;
            LOG.error("Synchronization thread synchronization failed. New version code.", ex);
        }
        catch(InvalidCredentialsException ice)
        {
            result = WRONG_CREDENTIALS;
            LOG.error("Synchronization thread synchronization failed. Invalid credentials.", ice);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        LOG.debug("Synchronization thread finished with result '{}'.", result);
    }

    @Override
    protected void onPreExecute()
    {
        LOG.debug("Synchronization thread starting.");

        // Runs on the UI thread before doInBackground starts, so the step data is already in the
        // database when the server operation begins.
        StepService.updateStepsInDatabase(context);
    }
}
