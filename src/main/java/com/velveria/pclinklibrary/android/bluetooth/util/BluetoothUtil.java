/*
 * Static helpers that drive the device's default Bluetooth adapter: switching the radio on and
 * off, running discovery, collecting unbonded devices found in a scan, bonding and unbonding
 * devices, and looking up bonded or addressed devices. Every method shares the one adapter cached
 * by getBluetoothAdapter. After an adapter state change, the code spins on the adapter's state, so
 * the calling thread blocks until the change is seen. Search and pairing first turn the radio on
 * and cancel discovery, keep a BroadcastReceiver registered while they work, and turn any
 * exception into AndroidDeviceBluetoothUtilException.
 */
package com.velveria.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.velveria.pclinklibrary.exception.connection.AndroidDeviceBluetoothUtilException;
import com.velveria.pclinklibrary.exception.connection.NotSupportBluetoothException;
import com.velveria.pclinklibrary.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothUtil {

    /**
     * Filled lazily by getBluetoothAdapter and reused by every method; stays null on hardware
     * without Bluetooth.
     */
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * Compile-time switch for the debug logging throughout this class; since it is true, those log
     * calls run.
     */
    private static final boolean D = true;

    /**
     * Milliseconds paused by deviceDelay after each bond change, and by btThreadSleep.
     */
    private static final int THREAD_SLEEP_TIME = 2000;

    public static synchronized BluetoothAdapter getBluetoothAdapter() {
        // Once an adapter is cached it is returned directly; while none exists, each call retries
        // the lookup and throws again.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            LogUtil.error(BluetoothUtil.class, "Mobile device does not support Bluetooth.");
            throw new NotSupportBluetoothException("Mobile device does not support Bluetooth.");
        } else {
            return bluetoothAdapter;
        }
    }

    /**
     * Turn on Bluetooth module, need to WAIT!
     */
    public static synchronized void turnOnBlutoothModule() {
        if (D)
            LogUtil.debug(BluetoothUtil.class, "start turnOnBlutoothModule()");

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        // Does nothing when the radio is already on; enable() returning false means the request
        // was refused, so the method throws instead of waiting.
        if (bluetoothAdapter.isEnabled() == false) {
            // Enable Bluetooth
            if (bluetoothAdapter.enable() == false) {
                LogUtil.error(BluetoothUtil.class, "Enable Bluetooth fail.");
                throw new AndroidDeviceBluetoothUtilException("Enable Bluetooth fail.");
            }
            // enable() only starts the switch, so this spins until STATE_ON; the thread holds the
            // class lock meanwhile, which blocks the other synchronized methods here.
            while (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                // busy-wait until the adapter is on
            }
            if (D)
                LogUtil.debug(BluetoothUtil.class, "Enable Bluetooth");
        }

        if (D)
            LogUtil.debug(BluetoothUtil.class, "end turnOnBlutoothModule()");
    }

    /**
     * Turn off Bluetooth module, need to WAIT!
     */
    public static synchronized void turnOffBlutoothModule() {
        if (D)
            LogUtil.debug(BluetoothUtil.class, "start turnOffBlutoothModule()");

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        if (bluetoothAdapter.isEnabled()) {
            // Disable Bluetooth
            boolean disabling = bluetoothAdapter.disable();
            // When disable() returns false the loop is skipped and the method returns without
            // waiting, possibly with the radio still on.
            while (disabling && bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) {
                // busy-wait until the adapter is off
            }
            if (D)
                LogUtil.debug(BluetoothUtil.class, "Disable Bluetooth");
        }

        if (D)
            LogUtil.debug(BluetoothUtil.class, "end turnOffBlutoothModule()");
    }

    /**
     * Start discovering remote Bluetooth device, need to WAIT!
     */
    public static synchronized void startDiscovery() {
        if (D)
            LogUtil.debug(BluetoothUtil.class, "start startDiscovery()");

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        // startDiscovery() only acts when no scan is running; a scan that is already running is
        // left alone.
        if (bluetoothAdapter.isDiscovering() == false) {
            // Enable discovery
            boolean starting = bluetoothAdapter.startDiscovery();

            // Waits only if the scan request was accepted, so a false return from the adapter does
            // not leave the thread spinning.
            while (starting && !bluetoothAdapter.isDiscovering()) {
                // wait
            }
        }

        if (D)
            LogUtil.debug(BluetoothUtil.class, "end startDiscovery()");
    }

    /**
     * Cancel discovering remote Bluetooth device, need to WAIT!
     */
    public static synchronized void cancelDiscovery() {
        if (D)
            LogUtil.debug(BluetoothUtil.class, "start cancelDiscovery()");

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        if (bluetoothAdapter.isDiscovering()) {
            // Cancel discovery
            boolean cancelling = bluetoothAdapter.cancelDiscovery();

            // Waits only if cancelDiscovery() returned true; otherwise the method returns while a
            // scan may still be running.
            while (cancelling && bluetoothAdapter.isDiscovering()) {
                // wait
            }
        }

        if (D)
            LogUtil.debug(BluetoothUtil.class, "end cancelDiscovery()");
    }

    /**
     * Search for unpaired remote Bluetooth devices, need to WAIT!
     * 
     * @param context Application activity
     * @return list of remote devices
     */
    public static List<BluetoothDevice> searchRemoteDevices(Context context) {
        try {
            turnOnBlutoothModule();
            // Stopping any running scan first makes the startDiscovery() call below begin a fresh
            // scan after the receiver is registered, since startDiscovery() skips when a scan is
            // already active.
            cancelDiscovery();

            // Final so the anonymous receiver can add to it. A device reported by several
            // ACTION_FOUND broadcasts is added once per broadcast, because nothing removes
            // duplicates.
            final List<BluetoothDevice> remoteDeviceList = new ArrayList<BluetoothDevice>();

            BroadcastReceiver discoverBTDeviceReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // If it's already paired, skip it
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Only devices with BOND_NONE are kept; bonded or currently bonding
                        // devices are left out.
                        if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                            remoteDeviceList.add(remoteDevice);
                        }
                    }
                }
            };

            // Register the BroadcastReceiver
            context.registerReceiver(discoverBTDeviceReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

            // Start to discovery
            startDiscovery();

            // Wait until the scan has finished so that found devices are delivered
            while (getBluetoothAdapter().isDiscovering()) {
                // wait
            }

            // Unregister the BroadcastReceiver, need to register again next time
            context.unregisterReceiver(discoverBTDeviceReceiver);

            // The receiver is unregistered once the scan has finished, so the list holds the
            // ACTION_FOUND broadcasts delivered during the scan.
            return remoteDeviceList;
        } catch (Exception ex) {
            // Any failure, including missing Bluetooth support, becomes this exception; the cause
            // is only logged, not attached.
            LogUtil.error(BluetoothUtil.class, "Search remote Bluetooth device fail.", ex);
            throw new AndroidDeviceBluetoothUtilException("Search remote Bluetooth device fail.");
        }
    }

    /**
     * Pair with remote device and pairing passkey is '111111'.
     * 
     * @param context Application activity
     * @param remoteDeviceList list of remote device
     * @return remote pairing devices which pair successfully
     */
    public static List<BluetoothDevice> pairWithRemoteDevices(Context context,
            List<BluetoothDevice> remoteDeviceList) {
        try {
            turnOnBlutoothModule();
            cancelDiscovery();

            // Final alias so the receiver can answer pairing requests only for devices in this
            // call's list.
            final List<BluetoothDevice> pairingTargets = remoteDeviceList;

            BroadcastReceiver pairBTDeviceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Answer the pairing request with the fixed PIN, only for devices being paired here
                    BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                    // contains relies on BluetoothDevice.equals; requests for devices outside the
                    // list are left unanswered.
                    if (device != null && pairingTargets.contains(device)) {
                        setPin(device, "111111");
                    }
                }
            };

            // Register the BroadcastReceiver
            context.registerReceiver(pairBTDeviceReceiver, new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST"));

            // Holds the devices for which createBond returned true, recorded before bonding
            // finishes, so it can include devices whose bonding later fails.
            List<BluetoothDevice> pairedRemoteDeviceList = new ArrayList<BluetoothDevice>();
            for (BluetoothDevice remoteDevice : remoteDeviceList) {
                // 以無限迴圈等待與遠端裝置配對完成，當配對成功或失敗時將會自動離開無限迴圈，配對結果暫未判斷
                if (createBond(remoteDevice) == true) {
                    pairedRemoteDeviceList.add(remoteDevice);
                }

                int bondState;
                // Polls until the state is BOND_NONE or BOND_BONDED; a device whose createBond
                // call returned false normally stays BOND_NONE and exits at once.
                while (true) {
                    bondState = remoteDevice.getBondState();

                    // 配對失敗
                    if (bondState == BluetoothDevice.BOND_NONE) {
                        break;
                    }

                    // 配對成功
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        break;
                    }

                    // 配對中
                    if (bondState == BluetoothDevice.BOND_BONDING) {
                        continue;
                    }
                }

                // Pauses only on HTC devices before the next device is bonded.
                deviceDelay(THREAD_SLEEP_TIME);
            }

            // Unregister the BroadcastReceiver, need to register again next time
            context.unregisterReceiver(pairBTDeviceReceiver);

            return pairedRemoteDeviceList;
        } catch (Exception ex) {
            LogUtil.error(BluetoothUtil.class, "Pair remote Bluetooth device fail.", ex);
            throw new AndroidDeviceBluetoothUtilException("Pair remote Bluetooth device fail.");
        }
    }

    /**
     * Un-pair to remote device.
     * 
     * @param context Application activity
     * @param pairedRemoteDeviceList list of remote device
     */
    public static void unPairWithRemoteDevices(Context context,
            List<BluetoothDevice> pairedRemoteDeviceList) {
        try {
            turnOnBlutoothModule();

            cancelDiscovery();

            for (BluetoothDevice remoteDevice : pairedRemoteDeviceList) {
                boolean removed = removeBond(remoteDevice);
                // Waits for BOND_NONE only when removeBond returned true; a failed request moves
                // straight on to the next device.
                while (removed && remoteDevice.getBondState() != BluetoothDevice.BOND_NONE) {

                }

                deviceDelay(THREAD_SLEEP_TIME);
            }
        } catch (Exception ex) {
            LogUtil.error(BluetoothUtil.class, "Un-pair remote Bluetooth device fail.", ex);
            throw new AndroidDeviceBluetoothUtilException("Un-pair remote Bluetooth device fail.");
        }
    }

    /**
     * Un-pair to remote device.
     * 
     * @param context Application activity
     * @param pairedRemoteDevice remote device
     */
    public static void unPairWithRemoteDevice(Context context,
            BluetoothDevice pairedRemoteDevice) {
        try {
            turnOnBlutoothModule();

            cancelDiscovery();

            boolean removed = removeBond(pairedRemoteDevice);
            // Same wait as in unPairWithRemoteDevices, for a single device.
            while (removed && pairedRemoteDevice.getBondState() != BluetoothDevice.BOND_NONE) {

            }

            deviceDelay(THREAD_SLEEP_TIME);

        } catch (Exception ex) {
            LogUtil.error(BluetoothUtil.class, "Un-pair remote Bluetooth device fail.", ex);
            throw new AndroidDeviceBluetoothUtilException("Un-pair remote Bluetooth device fail.");
        }
    }

    /**
     * Get pired device list
     * 
     * @return list of paired remote devices
     */
    public static List<BluetoothDevice> getPairedDevices() {

        try {
            // Takes the cached adapter before turnOnBlutoothModule(); it is the same instance the
            // helper uses.
            BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter();
            turnOnBlutoothModule();

            List<BluetoothDevice> pairedRemoteDeviceList = new ArrayList<BluetoothDevice>();

            // Get a set of currently paired devices
            Set<BluetoothDevice> pairedRemoteDeviceSet = mBluetoothAdapter.getBondedDevices();

            // If there are paired devices, add each one to the list
            if (pairedRemoteDeviceSet.size() > 0) {
                for (BluetoothDevice pairedBluetoothDevice : pairedRemoteDeviceSet) {
                    pairedRemoteDeviceList.add(pairedBluetoothDevice);
                }

                return pairedRemoteDeviceList;
            } else {
                return pairedRemoteDeviceList;
            }
        } catch (Exception ex) {
            LogUtil.error(BluetoothUtil.class, "Search remote Bluetooth device fail.", ex);
            throw new AndroidDeviceBluetoothUtilException("Search remote Bluetooth device fail.");
        }

    }

    /**
     * Get pired device
     * 
     * @param macAddress mac address
     * @return paired remote device based on mac address
     * @throws AndroidDeviceBluetoothUtilException if Bluetooth is unavailable or the lookup fails
     */
    public static BluetoothDevice getPairedDevice(String macAddress) {
        try {
            BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter();
            turnOnBlutoothModule();

            // getRemoteDevice accepts only upper-case colon-separated addresses, so lower-case
            // input is upper-cased first; it returns a device for any valid address without
            // checking the bonded set. A null or malformed address ends in the wrapped exception.
            return mBluetoothAdapter.getRemoteDevice(macAddress.toUpperCase());

        } catch (Exception ex) {
            LogUtil.error(BluetoothUtil.class, "Search remote Bluetooth device fail.", ex);
            throw new AndroidDeviceBluetoothUtilException("Search remote Bluetooth device fail.");
        }
    }

    /**
     * Check device series
     * 
     * @param deviceName device name
     * @return If this meter support this library
     */
    public static boolean checkMeterSeries(String deviceName) {
        // Case-sensitive substring test: "velveria 100" matches, "Velveria 100" does not; a null
        // name throws NullPointerException.
        return (deviceName.contains("velveria") || deviceName.contains("diamond")
                || deviceName.contains("fora"));
    }

    public static void deviceDelay(int time) {
        try {
            if (D)
                LogUtil.debug(BluetoothUtil.class, "Manufacturer:" + Build.MANUFACTURER);

            // Sleeps only when the upper-cased manufacturer is exactly "HTC"; on other devices it
            // returns immediately.
            if (Build.MANUFACTURER.toUpperCase().equals("HTC")) {
                if (D)
                    LogUtil.debug(BluetoothUtil.class, "hTC device need to delay:" + time
                        + " millisecond");
                Thread.sleep(time);
            }
        } catch (InterruptedException ex) {
            // An interrupt during the sleep is logged and not rethrown, so the caller carries on.
            LogUtil.warn(BluetoothUtil.class, ex.getMessage(), ex);
        }
    }

    /**
     * Returns null for a null pin, an encoding failure, or an encoding of zero or more than 16
     * bytes. A six-digit PIN encodes to 6 bytes, one per ASCII digit.
     */
    private static byte[] convertPinToBytes(String pin) {
        byte[] pinBytes = null;
        if (pin == null) {
            return null;
        }
        try {
            pinBytes = pin.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        if (pinBytes.length <= 0 || pinBytes.length > 16) {
            return null;
        }
        return pinBytes;
    }

    /**
     * 手機作為配對的來源裝置，遠端裝置是為「目標裝置」；配對的過程將需要交換配對碼(Pin)，將達到配對安全性Pin碼交換分為兩種；但因裝置支援度不一恐造成無法配對(待測試強化) >>
     * 來源 PIN: 代表配對的過程由手機來發起，且以程式設定配對PIN碼交由目標裝置來作為配對身份的認證者(Request Pin)，例如HEBI，配對時的密碼需與目標裝置相符才能配對成功 >>
     * 來源 Confirm: 代表配對的過程由手機來發起，且由手機本身決定是否配對成功(只能接受或拒絕)，配對結果有OK或Cancel兩種 >> 目標裝置無論選OK或Cancel都會無限等待手機作為配對來源當前是否已準備好接受配對資訊
     * 
     * @param btDevice
     * @param pin
     * @return true if success otherwise false;
     */
    private static boolean setPin(BluetoothDevice btDevice, String pin) {
        if (D)
            LogUtil.debug(BluetoothUtil.class, "BluetoothDevice Name : " + btDevice.getName());

        boolean returnValue = false;
        try {
            // Looks up setPin(byte[]) by reflection on the runtime class; a missing method, an
            // invocation error, or a null result failing to unbox is logged, and the method
            // returns false.
            Method setPinMethod = btDevice.getClass().getMethod("setPin", new Class[] { byte[].class });
            returnValue = (Boolean) setPinMethod.invoke(btDevice,
                    new Object[] { convertPinToBytes(pin) });

            if (D)
                LogUtil.debug(BluetoothUtil.class, "BluetoothDevice." + "setPin(...) is called");

        } catch (Exception ex) {
            LogUtil.error(BluetoothUtil.class, ex.getMessage(), ex);
        }

        if (D)
            LogUtil.debug(BluetoothUtil.class, "setPin(...) Result : " + returnValue);

        return returnValue;
    }

    private static boolean createBond(BluetoothDevice btDevice) {
        if (D)
            LogUtil.debug(BluetoothUtil.class, "BluetoothDevice Name : " + btDevice.getName());

        boolean doing = false;
        try {
            // Invokes createBond() by reflection; true only means the bonding request started, and
            // the caller polls the bond state for the outcome.
            Method createBondMethod = btDevice.getClass().getMethod("createBond");
            doing = (Boolean) createBondMethod.invoke(btDevice);

        } catch (Exception ex) {
            LogUtil.error(BluetoothUtil.class, ex.getMessage(), ex);
        }

        if (D)
            LogUtil.debug(BluetoothUtil.class, "createBond(...) Result : " + doing);

        return doing;
    }

    private static boolean removeBond(BluetoothDevice btDevice) {
        if (D)
            LogUtil.debug(BluetoothUtil.class, "BluetoothDevice Name : " + btDevice.getName());

        boolean doing = false;
        try {
            // Invokes removeBond() by reflection; failures are logged and reported as false, which
            // makes callers skip their wait.
            Method removeBondMethod = btDevice.getClass().getMethod("removeBond");
            doing = (Boolean) removeBondMethod.invoke(btDevice);
        } catch (Exception ex) {
            LogUtil.error(BluetoothUtil.class, ex.getMessage(), ex);
        }

        if (D)
            LogUtil.debug(BluetoothUtil.class, "removeBond(...) Result : " + doing);

        return doing;
    }

    /**
     * Sleeps THREAD_SLEEP_TIME on every device, unlike deviceDelay; an interrupt is logged and
     * swallowed.
     */
    private static void btThreadSleep() {
        try {
            Thread.sleep(BluetoothUtil.THREAD_SLEEP_TIME);
        } catch (InterruptedException ex) {
            LogUtil.warn(BluetoothUtil.class, ex.getMessage(), ex);
        }
    }
}
