/*
 * Application class that installs the singleton MMMConfiguration into MMMApplication at startup.
 * ACRA reports crashes by mail with the listed fields and the last 300 lines of log.txt, and shows
 * a toast.
 */
package com.elrora.mmmminisystem;

import com.elrora.configuration.Configuration;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;

import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
    formKey = "",
	mailTo = "crash-reports@mail.example", customReportContent = { ReportField.APP_VERSION_NAME,
			ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.BRAND, ReportField.PHONE_MODEL,
			ReportField.STACK_TRACE, ReportField.APPLICATION_LOG }, mode = ReportingInteractionMode.TOAST, resToastText = R.string.ACRACrash, 
			applicationLogFile = "log.txt", applicationLogFileLines=300           
)

public class MMMMobile extends MMMApplication {

	@Override
	public void onCreate() {
		// Runs before super.onCreate() so the configuration is already set when the base class
		// starts up.
		Configuration configuration = MMMConfiguration.getInstance(this);
		MMMApplication.initConfiguration(configuration);

		super.onCreate();
	}

}
