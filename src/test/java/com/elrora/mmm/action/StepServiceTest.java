package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.elrora.data.DataUtils;
import com.elrora.data.PedometerSensitivity;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.NewUser;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Step counting from the accelerometer. The app starts the service only for a paid role; here it is
 * started directly, behind that gate, and fed the phone's accelerometer through Robolectric.
 */
@RunWith(AppRunner.class)
public class StepServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Test
    public void theStartedServiceCountsStepsAnnouncesThemAndStoresTheDaysCount() {
        NewUser.signUp();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(accelerometer);
        ServiceController<StepService> service = Robolectric.buildService(StepService.class, new Intent(app, StepService.class))
                .create().startCommand(0, 1);
        // Ten strides: the first five are held back until the sixth confirms the walk.
        walk(shadowOf(sensors).getListeners().get(0), 10, 8);
        assertEquals(10, service.get().getStepCount());
        Intent announced = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> StepService.STEP_COUNT_CHANGED_ACTION.equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(10, announced.getIntExtra(StepService.PEDOMETER_STEP_COUNT_KEY, 0));
        Notification ongoing = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(30);
        TextView text = ongoing.contentView.apply(app, null).findViewById(R.id.steps_count);
        assertEquals("10 of - steps", text.getText().toString());

        service.destroy();
        assertEquals(10, NewUser.db().selectDailySumSteps(DataUtils.getEndDayTime(new Date())).numberOfSteps);
        TopLevelPage page = NewUser.open(TopLevelPage.class, NewUser.today().putExtra(TopLevelPage.SELECTED_PAGE_ID_KEY, TopLevelPage.EXERCISE_PAGE_ID));
        NewUser.waitFor(page, "10");
    }

    @Test
    public void stoppingTheCountAfterMidnightFilesItUnderYesterday() {
        NewUser.signUp();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(accelerometer);
        StepService service = Robolectric.buildService(StepService.class, new Intent(app, StepService.class))
                .create().startCommand(0, 1).get();
        walk(shadowOf(sensors).getListeners().get(0), 10, 8);
        // Midnight passes before the next step or day-shift broadcast.
        ((MMMApplication) app).getTodayDate().add(Calendar.DATE, -1);
        service.stopCountingSteps();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals(10, NewUser.db().selectDailySumSteps(DataUtils.getEndDayTime(yesterday.getTime())).numberOfSteps);
    }

    @Test
    public void aStepCountsOnlyWhenItsSwingExceedsTheSensitivity() {
        // A swing of ±4 m/s² moves the averaged signal by 10.7: above High's 10, below Medium's 15.
        assertEquals(5, newSteps(PedometerSensitivity.High, 10, 4));
        assertEquals(0, newSteps(PedometerSensitivity.Medium, 10, 4));
        assertEquals(5, newSteps(PedometerSensitivity.Medium, 10, 6));
        assertEquals(0, newSteps(PedometerSensitivity.VeryLow, 10, 6));
        StepDetector.setSensitivity(PedometerSensitivity.Medium);
    }

    /** The step broadcasts a new detector sends for a walk at the sensitivity (the first five steps go in one). */
    private int newSteps(PedometerSensitivity sensitivity, int steps, float swing) {
        StepDetector.setSensitivity(sensitivity);
        shadowOf(app).clearBroadcastIntents();
        walk(new StepDetector(app), steps, swing);
        return (int) shadowOf(app).getBroadcastIntents().stream().filter(i -> StepDetector.NEW_STEP_ACTION.equals(i.getAction())).count();
    }

    /** Accelerometer samples swinging around gravity, two a step, each delivered before the next. */
    private void walk(SensorEventListener listener, int steps, float swing) {
        for (int i = 0; i < 2 * steps + 3; i++) {
            listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] { 0, 0, 9.81f + (i % 2 == 0 ? swing : -swing) }).setTimestamp(System.nanoTime()).build());
            NewUser.idle();
        }
    }
}
