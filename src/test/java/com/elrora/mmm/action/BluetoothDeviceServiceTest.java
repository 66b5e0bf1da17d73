/*
 * Runs BluetoothDeviceService against a bonded meter whose replies come from MeterStandIn. It also
 * checks the meter-reply parsing of the library's MeterCmdService directly. Each service run is
 * started with startCommand and ends with one of four broadcasts, which awaitResult polls for and
 * clears. The database is then read per measurement type for the readings' day. The download test
 * also opens the glucose and pressure pages, then runs the service a second time against the
 * emptied meter.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.BluetoothResult;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.NewUser;
import com.elrora.mmm.host.MeterStandIn;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exception.meter.CheckSumErrException;
import com.velveria.pclinklibrary.exception.meter.MeterCmdWrongException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppRunner.class)
public class BluetoothDeviceServiceTest {

    /**
     * Any of these actions ends a run; awaitResult returns the first one it finds.
     */
    private static final List<String> RESULTS = Arrays.asList(BluetoothDeviceService.BT_DOWNLOAD_DONE_ACTION,
            BluetoothDeviceService.BT_COMMUNICATION_TIMEOUT_ACTION, BluetoothDeviceService.BT_EXCEED_RETRY_TIMES_ACTION,
            BluetoothDeviceService.BT_UNKNOWN_ERROR_ACTION);

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothDevice meter;
    private PatientDBHelper db;

    @Before
    public void bondMeter() {
        // Bluetooth is switched on for the platform's default adapter and for the adapter the
        // library returns. The meter with a fixed address is then made the only bonded device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        meter = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(meter).setName("Velveria TD-3258");
        shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
        db = NewUser.db();
    }

    @Test
    public void downloadStoresReadingsAndClearsTheMeter() throws Exception {
        NewUser.signUp();
        // Two glucose readings at 07:05 and 12:40 and one pressure reading at 09:15. The checks
        // below find the first as fasting and the second as postprandial.
        MeterStandIn stand = new MeterStandIn().addGlucose(at(7, 5), 1, 95).addGlucose(at(12, 40), 2, 160)
                .addPressure(at(9, 15), 128, 82, 71);
        stand.answer(meter);
        ServiceController<BluetoothDeviceService> service = Robolectric.buildService(BluetoothDeviceService.class).create()
                .startCommand(0, 1);

        Intent result = awaitResult();
        assertEquals(BluetoothDeviceService.BT_DOWNLOAD_DONE_ACTION, result.getAction());
        assertEquals(95, value(MeasurementType.FastingBG, Units.MilligramsPerDeciliter), 0.5);
        assertEquals(160, value(MeasurementType.PostprandialBG, Units.MilligramsPerDeciliter), 0.5);
        assertEquals(128, value(MeasurementType.SystolicBp, Units.MillimeterHg), 0.5);
        // An empty MeterStandIn after the run shows that the service cleared the meter once it had
        // downloaded.
        assertEquals(0, stand.size());
        // the pages show them for their day
        NewUser.waitFor(NewUser.open(TopLevelPage.class, NewUser.today().putExtra(TopLevelPage.SELECTED_PAGE_ID_KEY, TopLevelPage.BG_PAGE_ID)), "8.9 mmol/L");
        NewUser.waitFor(NewUser.open(TopLevelPage.class, NewUser.today().putExtra(TopLevelPage.SELECTED_PAGE_ID_KEY, TopLevelPage.BP_PAGE_ID)), "128/82 mmHg");

        // a second run finds the meter empty; the shadow hands out one socket per test, so a fresh one
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        stand.answer(meter);
        // Start id 2 runs the same service instance again.
        service.startCommand(0, 2);
        result = awaitResult();
        assertEquals(BluetoothDeviceService.BT_DOWNLOAD_DONE_ACTION, result.getAction());
        assertEquals(0, ((BluetoothResult) result.getSerializableExtra(BluetoothDeviceService.BT_DOWNLOAD_RESULT_KEY))
                .getNumDownloadedRecords());
        service.destroy();
    }

    @Test
    public void silentMeterEndsInFailureAndStoresNothing() throws Exception {
        // With no MeterStandIn answering and no signed-up user, the run ends with the retry-limit
        // broadcast and no result extra.
        ServiceController<BluetoothDeviceService> service = Robolectric.buildService(BluetoothDeviceService.class).create()
                .startCommand(0, 1);

        Intent result = awaitResult();
        assertEquals(BluetoothDeviceService.BT_EXCEED_RETRY_TIMES_ACTION, result.getAction());
        assertNull(result.getSerializableExtra(BluetoothDeviceService.BT_DOWNLOAD_RESULT_KEY));
        service.destroy();
    }

    @Test
    public void glucoseRecordDecodesTypeAndPackedTime() {
        // 2023-09-14 21:47, after meal, 160 mg/dL: month 9 is split over bytes 2 and 3
        int[] rx25 = {0x51, 0x25, 0x2E, 0x2F, 0x2F, 0x15, 0xA3, 0xBA};
        int[] rx26 = {0x51, 0x26, 0xA0, 0x00, 0x19, 0x85, 0xA3, 0x58};
        // The parser returns either record kind; the cast holds because these two replies carry a
        // glucose reading.
        BloodGlucoseRecord record = (BloodGlucoseRecord) MeterCmdService
                .parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRec(PCLinkLibraryEnum.User.CurrentUser, rx25, rx26);
        assertEquals(PCLinkLibraryEnum.BloodGlucoseType.PC, record.getType());
        assertEquals(160, record.getGlucoseValue());
        assertEquals(new GregorianCalendar(2023, Calendar.SEPTEMBER, 14, 21, 47).getTime(), record.getMeasureTime());
    }

    @Test
    public void replyWithWrongChecksumOrCodeIsRejected() {
        int[] badSum = {0x51, 0x2B, 0x03, 0x00, 0x02, 0x00, 0xA3, 0x25};
        int[] otherCode = {0x51, 0x2C, 0x03, 0x00, 0x02, 0x00, 0xA3, 0x25};
        try {
            MeterCmdService.parseRx2BCmd(PCLinkLibraryEnum.User.CurrentUser, badSum);
            // Reached only when no exception was thrown. Any other exception type propagates, so
            // either case fails the test.
            throw new AssertionError("checksum not checked");
        } catch (CheckSumErrException expected) {
        }
        try {
            MeterCmdService.parseRx2BCmd(PCLinkLibraryEnum.User.CurrentUser, otherCode);
            throw new AssertionError("command code not checked");
        } catch (MeterCmdWrongException expected) {
        }
    }

    /** The broadcast that ends a run of the service. */
    private Intent awaitResult() throws InterruptedException {
        // Polls up to 1200 times at 100 ms, about two minutes, scanning every broadcast sent so
        // far.
        for (int i = 0; i < 1200; i++) {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (RESULTS.contains(intent.getAction())) {
                    // Clearing the recorded broadcasts keeps the first run's result from being
                    // returned for the second run.
                    shadowOf(app).clearBroadcastIntents();
                    return intent;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("The service did not finish.");
    }

    private double value(MeasurementType type, Units unit) {
        // Covers 00:00 to 23:59 of the readings' day and requires exactly one reading of the type
        // within it.
        List<ValueDataHolder> values = db.selectVarData(type, unit, at(0, 0), at(23, 59));
        assertEquals(1, values.size());
        return values.get(0).value;
    }

    /** A time on the day of the readings. */
    private static Date at(int hour, int minute) {
        // Day 0 of NewUser.at; the download test finds these readings on the pages opened for
        // today.
        return NewUser.at(0, hour, minute);
    }
}
