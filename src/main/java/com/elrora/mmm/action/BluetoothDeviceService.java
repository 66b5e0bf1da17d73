/*
 * Polls on a fixed timer for paired Bluetooth meters, downloads their stored blood pressure and
 * glucose measurements into the patient database, and reports progress and outcome through
 * broadcasts. onStartCommand starts the timer, and its task calls connectToDevice. connectToDevice
 * first listens for a meter to connect in, then falls back to connecting out to each matching
 * paired device. On success it passes the shared connection field to downloadFromMeter, which
 * registers the meter, reads its records through readRecords and stores them. A receiver cancels
 * the timer when the adapter turns off, and the connection field is reset to null after every
 * attempt.
 */
package com.elrora.mmm.action;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.elrora.data.DeviceInterfaceType;
import com.elrora.data.DeviceType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.BluetoothResult;
import com.elrora.data.dataholders.DeviceBloodGlucoseRecordDataHolder;
import com.elrora.data.dataholders.DeviceBloodPressureRecordDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exception.commu.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exception.meter.ExceedRetryTimesException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothDeviceService extends Service {
    
    /**
     * Broadcast keys: progress text travels under BT_INFO_MESSAGE with BT_INFO_ACTION, and the
     * final BluetoothResult under BT_DOWNLOAD_RESULT_KEY with whichever completion action applies.
     */
    public static final String BT_CONNECTED_ACTION = "com.elrora.mmm.action.ConnectService.BT_CONNECTED_ACTION";
    public static final String BT_INFO_ACTION      = "com.elrora.mmm.action.ConnectService.BT_INFO_ACTION";
    public static final String BT_INFO_MESSAGE     = "com.elrora.mmm.action.ConnectService.BT_INFO_MESSAGE";
    public static final String BT_DOWNLOAD_DONE_ACTION    = "com.elrora.mmm.action.ConnectService.BT_DOWNLOAD_DONE_ACTION";
    public static final String BT_DOWNLOAD_RESULT_KEY     = "com.elrora.mmm.action.ConnectService.BT_DOWNLOAD_RESULT_KEY";
    public static final String BT_COMMUNICATION_TIMEOUT_ACTION   = "com.elrora.mmm.action.ConnectService.BT_COMMUNICATION_TIMEOUT_ACTION";
    public static final String BT_EXCEED_RETRY_TIMES_ACTION      = "com.elrora.mmm.action.ConnectService.BT_EXCEED_RETRY_TIMES_ACTION";
    public static final String BT_UNKNOWN_ERROR_ACTION           = "com.elrora.mmm.action.ConnectService.BT_UNKNOWN_ERROR_ACTION";

    /**
     * Milliseconds: the first search runs 2 s after start and then every 20 s, and listening for
     * an incoming meter connection gives up after 8 s.
     */
    private static final long INITIAL_DELAY = 2000;
    private static final long SEARCH_INTERVAL = 1000*20;
    private static final long LISTEN_TIMEOUT = 1000*8;
	
    private static final Logger LOG = LoggerFactory.getLogger(BluetoothDeviceService.class);
    private Timer timer;
    private IntentFilter intentFilter;
    
    /**
     * Only STATE_OFF acts, by cancelling the search timer; turning Bluetooth back on does not
     * restart it, so searching resumes only through another onStartCommand.
     */
    private final BroadcastReceiver bluetoothIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The -1 default for a missing extra never equals STATE_OFF, so such intents are
                // ignored.
                if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    stopTimer();
                }
            }
        }
    };
    
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service, so no binder is offered.
		return null;
	}
	
	@Override
	public void onCreate() {
	    intentFilter = new IntentFilter();
	    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	    // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
	    // the service.
	    this.registerReceiver(bluetoothIntentReceiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
	    this.unregisterReceiver(bluetoothIntentReceiver);
	    stopTimer();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startTimer();
		// START_STICKY lets the system recreate the service after it is killed, which calls
		// onStartCommand again and restarts the timer.
		return START_STICKY;
	}
	
	private void startTimer() {
		// Cancels any earlier timer so repeated start commands leave a single search schedule.
		stopTimer();
		
		timer = new Timer();
		// Every run executes on this timer's one background thread, so connectToDevice calls never
		// overlap; a run blocking past 20 s delays later runs, which fixed-rate scheduling then
		// fires in quick succession to catch up.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
                LOG.debug("Searching for FORA meter.");
				try {
					connectToDevice("DIAMOND MOBILE", "Velveria");
				} catch (Exception ex) {
					LOG.error("Failed to connect to FORA meter. Unknown error.", ex);
				}
			}
		}, INITIAL_DELAY, SEARCH_INTERVAL);
	}
	
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}
	
    /**
     * Shared by connectToDevice and downloadFromMeter; non-null only while an attempt is in
     * progress, which is also what the re-entry guard below checks.
     */
    private AndroidBluetoothConnection connection = null;
	/**
	 * Returns quietly when Bluetooth is off, an attempt already holds the connection, or no names
	 * are given; otherwise every path through the finally block disconnects and clears the
	 * connection.
	 */
	private void connectToDevice(String... deviceNames) throws InterruptedException {
	    
	    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if( !bluetoothAdapter.isEnabled() ) {
            return;
        }
	    
        if( connection != null ) {
            return;
        }
        
        if ( deviceNames==null || deviceNames.length == 0 ) {
            return;
        }
        
        connection = ConnectionManager.createAndroidBluetoothConnection();
        
        if( connection == null ) {
            LOG.error("Unable to create Bluetooth connection.");
            return;
        }
        
        try {
            List<BluetoothDevice> devices = BluetoothUtil.getPairedDevices();
            List<BluetoothDevice> pairedFORADevices = new ArrayList<BluetoothDevice>();
            
            if (devices != null && devices.size() > 0) {
                // For each name fragment only the first paired device whose name contains it is
                // taken, so each fragment adds at most one device, and one device can appear twice
                // if its name contains both fragments.
                for (String name : deviceNames) {
                    for (BluetoothDevice device : devices) {
                        if (device.getName() != null && device.getName().contains(name)) {
                            pairedFORADevices.add(device);
                            break;
                        }
                    }
                }
            } else {
                LOG.debug("No paired FORA devices available.");
            }
            
            if (pairedFORADevices != null && pairedFORADevices.size() > 0) {
                
                LOG.debug("{} paired FORA devices available.", pairedFORADevices.size());               
                // Listening first lets a meter that opens the connection itself be accepted.
                connection.listen();
                
                long startConnectTime = 0L;
                
                startConnectTime = System.currentTimeMillis();
                // After 8 s the loop just exits; whether anything connected is decided by the name
                // and address read next.
                while(connection.getState() != AndroidBluetoothConnection.STATE_ACCEPTED) {
                    Thread.sleep(0);
                    if( System.currentTimeMillis() - startConnectTime > LISTEN_TIMEOUT ) {
                        LOG.debug("Timed out while listening.");
                        break;
                    }
                }
                
                String deviceName = connection.getConnectedDeviceName();
                String deviceMac = connection.getConnectedDeviceAddress();
                LOG.debug("Connected device name is '{}'. Connected device mac is '{}'.", deviceName, deviceMac);

                // A null name or address means nothing was accepted, so outgoing connections are
                // tried in list order.
                if( deviceName == null || deviceMac == null ) {

                    deviceLoop:
                    for (BluetoothDevice device : pairedFORADevices) {
                        
                        // Catches a connection that arrived late on the listener while an earlier
                        // device was being tried, ending the loop without another connect.
                        if(connection.getState() == AndroidBluetoothConnection.STATE_CONNECTED || connection.getState() == AndroidBluetoothConnection.STATE_ACCEPTED){
                            deviceName = connection.getConnectedDeviceName();
                            deviceMac = connection.getConnectedDeviceAddress();
                            break;
                        }
                        
                        BluetoothDevice bluetoothDevice = BluetoothUtil.getPairedDevice(device.getAddress());
                        connection.connect(bluetoothDevice);
                        
                        startConnectTime = System.currentTimeMillis();
                        try {
                            // Each device gets up to 10 s; reaching STATE_CONNECTED breaks out of
                            // the whole device loop with that device's name and address, otherwise
                            // the exception thrown next is caught at once, logged, and the next
                            // device is tried.
                            do {
                                if(connection.getState() == AndroidBluetoothConnection.STATE_CONNECTED) {
                                    deviceName = connection.getConnectedDeviceName();
                                    deviceMac = connection.getConnectedDeviceAddress();
                                    break deviceLoop;
                                }
                            } while( ( System.currentTimeMillis() - startConnectTime ) <= 10000 );
                            throw new CommunicationTimeoutException();
                        } catch (CommunicationTimeoutException ex) {
                            LOG.debug("Failed to connect to FORA meter '" + device.getName() + "'. Connection timed out.", ex);
                        }
                    }
                }
                
                // Both name and address must be known; otherwise nothing is downloaded and the
                // outer finally disconnects.
                if( deviceName != null && deviceMac != null ) {
                    // PAUSE is set for the whole download and reset in the finally below on
                    // success and on every failure.
                    MMMNotificationManager.PAUSE = true;
                    LOG.debug("Connected to FORA device '{}'.", deviceName);      
                    // Starts as the success action; each catch replaces it with the matching
                    // failure action before the broadcast.
                    String downloaAction = BT_DOWNLOAD_DONE_ACTION;
                    
                    //==== Download items from connected meter ====
                    BluetoothResult result = null;
                    try {
                        result = downloadFromMeter(deviceMac);
                    } catch (CommunicationTimeoutException e) {
                        downloaAction = BT_COMMUNICATION_TIMEOUT_ACTION;
                        LOG.error("Unable to download device measurements due to timeout.", e);
                    } catch (ExceedRetryTimesException e) {
                        downloaAction = BT_EXCEED_RETRY_TIMES_ACTION;
                        LOG.error("Unable to download device measurements due to too many failed attempts.", e);
                    } catch (Exception e) {
                        downloaAction = BT_UNKNOWN_ERROR_ACTION;
                        LOG.error("Unable to download device measurements. Unknown error.", e);
                    } finally {
                        //==== Notify that the download is done ====
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(downloaAction);
                        // When downloadFromMeter throws, result stays null, so failure broadcasts
                        // carry a null result.
                        bcIntent.putExtra(BT_DOWNLOAD_RESULT_KEY, result );
                        this.getBaseContext().sendBroadcast(bcIntent);
                        MMMNotificationManager.PAUSE = false;
                    }
                } 
            } else {
                LOG.debug("No paired FORA devices available.");
            }
        } finally {
            // Runs after early returns past creation, errors and InterruptedException alike, so
            // the next timer run finds the connection null and passes the guard.
            if( connection != null ) {
                connection.disconnect();
            }
            connection = null;
        }
    }

    
    
    /**
     * Announces the connection, identifies the meter and sets its clock, records it as a device,
     * reads and stores its records, clears the meter only when the stored counts match, then turns
     * it off. Library exceptions propagate to connectToDevice, which maps them to failure actions;
     * the returned BluetoothResult is filled by the insert calls.
     */
    private BluetoothResult downloadFromMeter(String macAddress) {
        
        int insBgRecords = 0;
        int insBpRecords = 0;
        BluetoothResult result = new BluetoothResult();
        AbstractMeter meter;
        
        // Two broadcasts go out: a bare connected action, then an info message with the localized
        // connected text.
        Intent bcIntent = new Intent();
        Context context = this.getBaseContext();
        bcIntent.setAction(BT_CONNECTED_ACTION);
        context.sendBroadcast(bcIntent);

        bcIntent = new Intent();
        bcIntent.setAction(BT_INFO_ACTION);
        String msg = getResources().getString(R.string.bluetooth_connected);
        bcIntent.putExtra(BT_INFO_MESSAGE, msg);
        context.sendBroadcast(bcIntent);

        // Detection uses the shared connection field, so this must run while connectToDevice holds
        // an open connection.
        meter = MeterManager.detectConnectedMeter(connection);
        Date nowTime = new Date();
        // The meter clock is set to the phone's current time before any record is read.
        meter.setSystemClock(nowTime);
        String serialNumber = meter.getSerialNumberRecord().getSerialNumber();
        meter.getSystemClock();
        // Stored under serial number and MAC with the glucose meter type for any detected meter.
        storeMeter(serialNumber, macAddress);

        // Get number of stored records
        int index = meter.getStorageNumberAndNewestIndex( PCLinkLibraryEnum.User.CurrentUser ).getStorageNumber();

        // Capacity falls back to 1 when the count is zero or negative, since ArrayList rejects a
        // negative capacity; with index -1 readRecords then reads nothing.
        List<DeviceBloodPressureRecordDataHolder> bloodPressureRecords = new ArrayList<DeviceBloodPressureRecordDataHolder>( index > 0 ? index:1 );
        List<DeviceBloodGlucoseRecordDataHolder> bloodGlucoseRecords = new ArrayList<DeviceBloodGlucoseRecordDataHolder>( index > 0 ? index:1 );

        LOG.info("Reading {} device records.", index);
        readRecords( meter, index, bloodPressureRecords, bloodGlucoseRecords );
        LOG.info("{} records read from device.", bloodPressureRecords.size() + bloodGlucoseRecords.size());
        

        //==== If no new records are found there is no point in looking further... ====
        if (( bloodPressureRecords.size() > 0 ) || ( bloodGlucoseRecords.size() > 0)) {
            
            // Each insert returns a list whose size is taken as the number of stored rows and used
            // in the clear check below.
            PatientDBHelper patientDB = PatientDBHelper.getInstance(this.getApplicationContext(), MMMApplication.getConfiguration());

            if (bloodPressureRecords.size() > 0) {
                insBpRecords = patientDB.insertDeviceBpRecords(bloodPressureRecords, macAddress, result).size();
            }
    
            if (bloodGlucoseRecords.size() > 0) {
                insBgRecords = patientDB.insertDeviceBgRecords(bloodGlucoseRecords, macAddress, result).size();				
            }
        }
        
        
        //==== Delete measurements from the meter if all measurements were stored in the system and we are not running in debug. ====
        if (( !MMMApplication.getConfiguration().isDebug() ) && ( insBpRecords == (bloodPressureRecords.size() * 3)) && 
                ( insBgRecords == bloodGlucoseRecords.size()) ) {
            // Runs only outside debug mode, when stored pressure rows equal three times the
            // downloaded pressure records and stored glucose rows equal the downloaded glucose
            // records; for example 4 pressure and 2 glucose records need 12 and 2. With nothing
            // downloaded, both sides are 0 and the clear still runs.
            meter.clearMeasureRecords(PCLinkLibraryEnum.User.CurrentUser );
        } 
        // Runs whether or not the records were cleared.
        meter.turnOffMeterOrBluetooth(0);

        LOG.info("Bg records: {} downloaded, {} stored. Bp records: {} downloaded, {} stored.", 
                bloodGlucoseRecords.size(), insBgRecords, bloodPressureRecords.size(), insBpRecords);

        return result;        
    }
    
    /**
     * Fetches the database helper itself, so it can be called without a prior database lookup.
     */
    private void storeMeter(String serialNumber, String macAddress) {
        PatientDBHelper patientDB = PatientDBHelper.getInstance(this.getApplicationContext(), MMMApplication.getConfiguration());
        patientDB.insertDevice(DeviceInterfaceType.BlueTooth, DeviceType.BloodGlucoseMeter, serialNumber, macAddress);
    }


    /**
     * Clears both output lists, then reads each position from 0 to index - 1, broadcasting
     * progress before each read. Records of neither class, and glucose records of any type other
     * than the three mapped ones, are skipped, so the lists can end up shorter than index.
     */
    private void readRecords( AbstractMeter meter, int index, 
            List<DeviceBloodPressureRecordDataHolder> bloodPressureRecords, List<DeviceBloodGlucoseRecordDataHolder> bloodGlucoseRecords )
    {
        String infoString = getResources().getString(R.string.bluetooth_transfer );
        Intent bcIntent = new Intent();
        Context context = this.getBaseContext();
        
        bloodPressureRecords.clear();
        bloodGlucoseRecords.clear();
        
        for ( int pos = 0; pos < index; pos++ ) {
            
            bcIntent = new Intent();
            bcIntent.setAction(BT_INFO_ACTION);
            // With index 10, the third pass sends the transfer text followed by " 3 / 10".
            String msg = infoString + String.format(" %d / %d", (pos + 1), index);
            bcIntent.putExtra(BT_INFO_MESSAGE, msg);
            context.sendBroadcast(bcIntent);
            
            AbstractRecord datarecord = meter.getStorageDataRecord( pos, PCLinkLibraryEnum.User.CurrentUser);
    
            if ( datarecord instanceof BloodPressureRecord ) { // Blutdruck-Datensatz
                BloodPressureRecord bprecord = (BloodPressureRecord) datarecord;
                // The data holder takes diastolic before systolic, the reverse of the usual
                // reading order.
                bloodPressureRecords.add(
                    new DeviceBloodPressureRecordDataHolder( 
                        bprecord.getMeasureTime(),
                        bprecord.isAvg(),
                        bprecord.getDiastolicValue(), 
                        bprecord.getSystolicValue(), 
                        bprecord.getPulseValue()
                    ));            
            }
            
            if( datarecord instanceof BloodGlucoseRecord ) {
                BloodGlucoseRecord bgrecord = (BloodGlucoseRecord) datarecord;
                // General maps to NonSpecefied, AC to Fasting and PC to PostPrandial; any other
                // type is dropped and never stored.
                switch(bgrecord.getType()){
                    case General:
                        bloodGlucoseRecords.add(
                                new DeviceBloodGlucoseRecordDataHolder(
                                        bgrecord.getMeasureTime(), 
                                        DeviceBloodGlucoseRecordDataHolder.BloodGlucoseType.NonSpecefied, 
                                        bgrecord.getGlucoseValue()));
                        break;
                    case AC:
                        bloodGlucoseRecords.add(
                                new DeviceBloodGlucoseRecordDataHolder(
                                        bgrecord.getMeasureTime(), 
                                        DeviceBloodGlucoseRecordDataHolder.BloodGlucoseType.Fasting, 
                                        bgrecord.getGlucoseValue()));
                        break;
                    case PC:
                        bloodGlucoseRecords.add(
                                new DeviceBloodGlucoseRecordDataHolder(
                                        bgrecord.getMeasureTime(), 
                                        DeviceBloodGlucoseRecordDataHolder.BloodGlucoseType.PostPrandial, 
                                        bgrecord.getGlucoseValue()));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
