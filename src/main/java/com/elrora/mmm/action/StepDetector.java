/*
 * Turns accelerometer readings into step broadcasts. The three axes are averaged into one signal,
 * and the turning points of that signal are tracked. A swing from a minimum to a maximum counts as
 * a step when it is taller than the sensitivity and close in size to the swing before it. Steps
 * are held back until six arrive with gaps under five seconds, and from then on each step is sent
 * as a package-scoped broadcast.
 */
package com.elrora.mmm.action;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.elrora.data.PedometerSensitivity;

import java.util.Date;

public class StepDetector implements SensorEventListener {

	public static final String InitialStepsKey = "StepDetectorInitialStepsKey";
	
	public static final String NEW_STEP_ACTION = "com.elrora.mmm.action.StepDetector.NEW_STEP_ACTION";

	private static final int InitialStepsLimit = 5;
	private static final long StepToStepMaximumTimeMilliseconds = 5000;
	/**
	 * Shared by every detector in the process; setSensitivity replaces both this and
	 * SensitivityValue, the minimum swing height.
	 */
	private static  PedometerSensitivity Sensitivity = PedometerSensitivity.Medium; 
	private static  float SensitivityValue = (float) Sensitivity.getDefaultValue(); 
    private static final float offSetValue = 240.0f;
    private final float[] lastValues = new float[6];
	private final float scaleFactor = 4.0f;
	private final int[] previousDirections = new int[6];
	private final float[][] previousOutliers= { new float[6], new float[6] };
	private final float[] previousDiff = new float[6];
	private int previousMatch = -1;
	private final Context context;
	private final Intent broadcastIntent = new Intent();
	private long millisecondTimeOfLastStep = 0;
	private int initialStepsCount = 0;
	private boolean isWalking = false;
	/**
	 * Extra steps carried by the next broadcast: 5 while warming up, so the first broadcast also
	 * credits the held-back steps, then 0.
	 */
	private int startupSteps = InitialStepsLimit;

	public StepDetector(Context context) {	
		super();
		this.context = context;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		Sensor sensor =  event.sensor;
		synchronized (this) {
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float vSum = 0.0f;
				for (int i = 0; i < 3; i++) {
					vSum += offSetValue + (event.values[i] * scaleFactor);
				}
				int v = 0;
				// Equals 240 + 4*(x+y+z)/3; at rest with 9.81 on z alone this is about 253.1.
				float value = vSum / 3.0f;
				int direction = (value > lastValues[v] ? 1 : (value < lastValues[v] ? -1 : 0));
				// A reversal means the last sample was a turning point: extType 0 means the signal
				// now rises, so lastValues held a minimum; 1 means it held a maximum.
				if (direction == -previousDirections[v]) {
					int extType = (direction > 0 ? 0 : 1); 
					previousOutliers[extType][v] = lastValues[v];
					float diff = Math.abs(previousOutliers[extType][v] - previousOutliers[1 - extType][v]);
					if (diff > SensitivityValue) {
						// With previousDiff 30, diff must lie between 20 and 90; isNotContra
						// rejects a swing that ends on the opposite extreme to the last counted
						// one, so one full cycle counts once.
						boolean isAlmostAsLargeAsPrevious = diff > (previousDiff[v] * 2.0f/3.0f);
						boolean isPreviousLargeEnough = previousDiff[v] > (diff/3.0f);
						boolean isNotContra = (previousMatch != 1 - extType);
						if (isAlmostAsLargeAsPrevious && isPreviousLargeEnough && isNotContra) {
							// Wall-clock time of the event: now, minus the event's age measured
							// against System.nanoTime.
							long millisecondTimeOfCurrentStep = new Date().getTime() + (event.timestamp - System.nanoTime()) / 1000000L;
							isWalking = millisecondTimeOfCurrentStep - millisecondTimeOfLastStep < StepToStepMaximumTimeMilliseconds;
							// The first qualifying step and the next four only count up. The sixth
							// within 5 s gaps broadcasts with extra 5, so the receiver adds 1 + 5
							// = 6; a gap of 5 s or more restarts at 1.
							if (!isWalking) {
								startupSteps = InitialStepsLimit;
								initialStepsCount = 1;
							} else if (initialStepsCount < InitialStepsLimit) {
								initialStepsCount++;
								startupSteps = InitialStepsLimit;
							} else {
								broadcastIntent.putExtra(InitialStepsKey, startupSteps);
								broadcastIntent.setAction(NEW_STEP_ACTION);
								broadcastIntent.setPackage(context.getPackageName());
								context.sendBroadcast(broadcastIntent);
								startupSteps = 0;
							}
							millisecondTimeOfLastStep = millisecondTimeOfCurrentStep;
							previousMatch = extType;
						} else {
							previousMatch = -1;
						}
					}
					// Set on every reversal, even below the sensitivity, so the shape test
					// compares neighbouring swings.
					previousDiff[v] = diff;
				}
				previousDirections[v] = direction;
				lastValues[v] = value;
			}
		}
	}

	public static PedometerSensitivity getSensitivity(){
		return Sensitivity;
	}
	
	public static void setSensitivity (PedometerSensitivity sensitivity) {
		Sensitivity = sensitivity;
		SensitivityValue = (float) sensitivity.getDefaultValue();
	}
}
