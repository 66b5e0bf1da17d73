package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryExceptionMessage;
import com.velveria.pclinklibrary.exception.meter.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.SystemClockRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Provide the common operations of each meter.
 * 
 */
public abstract class AbstractMeter {

	/**
	 * Use this connection instance to communicate with BPM/BGM.
	 */
	protected final AbstractConnection connection;
	
	/**
	 * The meter that could support how many users. 
	 */
	private PCLinkLibraryEnum.MeterUsers meterUsers;
	
	/**
	 * Create AbstractMeter.
	 * 
	 * @param connection - Use this connection instance to communicate with BPM/BGM.
	 */
	public AbstractMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers){
		// This constructor leaves the connection's byte delay, command delay, receive timeout and
		// retry count as they already are.
		this.connection = connection;
		this.meterUsers = meterUsers;
	}
	
	/**
	 * Create AbstractMeter and set time-out value.
	 * 
	 * @param connection - Use this connection instance to communicate with BPM/BGM.
	 * @param txOneByteDelayInMillis - Transmit every byte delay time. (Warning: If this time is too short, meter will be crash.)
	 * @param txCommandDelayInMillis - Every transmission command time interval. (Warning: If this time is too short, meter will be crash.)
	 * @param rxTimeoutInMillis - Receive data time out value.
	 * @param retryTimes - The number of times to retry.
	 */
	public AbstractMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers,
			int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes){
		this.connection = connection;
		this.meterUsers = meterUsers;
		// These settings are stored on the connection object, not the meter, so any other meter
		// using the same connection sees them too.
		this.connection.setTxOneByteDelayInMillis(txOneByteDelayInMillis);
		this.connection.setTxCommandDelayInMillis(txCommandDelayInMillis);
		this.connection.setRxTimeoutInMillis(rxTimeoutInMillis);
		this.connection.setRetryTimes(retryTimes);
	}
	
	/**
	 * Get system clock from BPM/BGM.
	 *
	 * @return Return SystemClockRecord Object.
	 */
	public SystemClockRecord getSystemClock(){
		int[] rx23Cmd = this.connection.sendAndReceive(MeterCmdService.createTx23Cmd());
		return MeterCmdService.parseRx23Cmd(rx23Cmd);
	}
	
	/**
	 * Set system clock to BGM/BPM.
	 * 
	 * @param date - The date data to be set.
	 * @return Return true if successful.
	 */
	public boolean setSystemClock(Date date){
		// The result comes only from parsing the meter's reply to the 33 command.
		int[] rx33Cmd = this.connection.sendAndReceive(MeterCmdService.createTx33Cmd(date));
		return MeterCmdService.parseRx33Cmd(rx33Cmd);
	}
	
	/**
	 * Get device model from BGM/BPM.
	 * 
	 * @return Return DeviceModelRecord object.
	 */
	public DeviceModelRecord getDeviceModel(){
		int[] rx24Cmd = this.connection.sendAndReceive(MeterCmdService.createTx24Cmd());
		return MeterCmdService.parseRx24Cmd(rx24Cmd);
	}

	/**
	 * Get storage number and newest index from BPM/BGM.
	 *
	 * @param user - Current user, User1 or User2.
	 * @return Return StorageNumberAndNewestIndexRecord Object.
	 */
	public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User user){
		// The same user is passed to both the request and the parser, so the reply is read for the
		// user that was asked for.
		int[] rx2BCmd = this.connection.sendAndReceive(MeterCmdService.createTx2BCmd(user));
		return MeterCmdService.parseRx2BCmd(user, rx2BCmd);
	}

	/**
	 * Get measure record of the current user with data index.
	 * <p><b>This is factory method.</b>
	 * <p>Because each meter can't support the same users, in some test cases,
	 * this method can't be invoked or implemented. For example,  
	 * the calls may look like this: 
	 * <pre>{@code 
	 * P.method(dataIndex);
	 * } </pre>
	 * 
	 * @param dataIndex - Measured data index. The index of measure record must between 0 and 65535.
	 * 
	 * @return Return the measure records of the user.
	 * 
	 * @throws MethodCanNotBeInvokedException throws if this method can't be invoked.
	 */
	public AbstractRecord getStorageDataRecord(int dataIndex) throws MethodCanNotBeInvokedException{
		// CurrentUser passes checkUserType for every listed meterUsers value, so this overload
		// never fails the user check.
		return getStorageDataRecord(dataIndex, PCLinkLibraryEnum.User.CurrentUser);
	}
	
	/**
	 * Get measure record of the specified user with data index.
	 * <p><b>This is factory method.</b>
	 * <p>Because each meter can't support the same users, in some test cases, 
	 * this method can't be invoked or implemented. For example,  
	 * the calls may look like this: 
	 * <pre>{@code 
	 * P.method(dataIndex, PCLinkLibraryEnum.User.User1);
	 * } </pre>
	 * 
	 * @param dataIndex - Measured data index. The index of measure record must between 0 and 65535.
	 * @param user - Current user, User1 or User2.
	 * 
	 * @return Return the measure records of the user.
	 * 
	 * @throws MethodCanNotBeInvokedException throws if this method can't be invoked.
	 */
	public abstract AbstractRecord getStorageDataRecord(int dataIndex, PCLinkLibraryEnum.User user)  throws MethodCanNotBeInvokedException;
	
	/**
	 * Get all measure records of the specified user.
	 * 
	 * @return Return all measure records of the user.
	 */
	public List<AbstractRecord> getAllStorageDataRecord(PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException{
		// Checking first means an unsupported user fails before any command is sent.
		this.checkUserType(user);
		//Get all measure records of the specified user.
		final StorageNumberAndNewestIndexRecord storageNumberAndNewestIndexRecord = this.getStorageNumberAndNewestIndex(user);
		// Only the count is used. Indices 0 to storageNumber-1 are fetched, e.g. 3 gives 0, 1, 2.
		// A count of zero or below returns an empty list.
		final int storageNumber = storageNumberAndNewestIndexRecord.getStorageNumber();
		List<AbstractRecord> storageRecordList = new ArrayList<AbstractRecord>();
		
		// If any record fails, the exception leaves this method and the records already fetched
		// are discarded, because the list is never returned.
		for(int i=0; i < storageNumber; i++){
			storageRecordList.add(this.getStorageDataRecord(i, user));
		}
		
		return storageRecordList;
	}
	
	/**
	 * Make sure the user is supported by this metter.
	 * 
	 * @throws MethodCanNotBeInvokedException If not supported user.
	 */
	protected void checkUserType(PCLinkLibraryEnum.User user) throws MethodCanNotBeInvokedException{
		
		// Starts as false, so a meterUsers value with no case below rejects every user. A null
		// meterUsers makes the switch throw NullPointerException.
		boolean checkResult = false;
		switch (this.meterUsers){
		case SingleUserTypeZero:
		case SingleUserTypeOne:
			// A null user throws NullPointerException here instead of
			// MethodCanNotBeInvokedException.
			if(user.equals(PCLinkLibraryEnum.User.CurrentUser) || user.equals(PCLinkLibraryEnum.User.User1)){
				checkResult = true;
			}
			break;
		case TwoUsers:
			if(user.equals(PCLinkLibraryEnum.User.CurrentUser) || user.equals(PCLinkLibraryEnum.User.User1) || user.equals(PCLinkLibraryEnum.User.User2)){
				checkResult = true;
			}
			break;
		case FourUsers:
			// FourUsers accepts every user except AllUser, including CurrentUser.
			if(user.equals(PCLinkLibraryEnum.User.AllUser)){
				checkResult = false;
			}else{
				checkResult = true;
			}
			break;
		}
		
		if(checkResult == false){
			throw new MethodCanNotBeInvokedException(PCLinkLibraryExceptionMessage.METER_IS_NOT_SUPPORT_THE_FUNCTION);
		}
		
	}

	/**
	 * Get serial number of the meter.
	 */
	public SerialNumberRecord getSerialNumberRecord(){
		// The serial number spans two replies, 27 then 28. Both are fetched before parsing, and
		// they are passed to the parser in that order.
		int[] rx27Cmd = this.connection.sendAndReceive(MeterCmdService.createTx27Cmd());
		int[] rx28Cmd = this.connection.sendAndReceive(MeterCmdService.createTx28Cmd());
		return MeterCmdService.parseRx27CmdAndRx28Cmd(rx27Cmd, rx28Cmd);
	}

	/**
	 * Get mask or firmware version and test date from BPM/BGM.
	 * 
	 * @return Return MaskOrFirmwareVersionWithDateRecord Object.
	 */
	public MaskOrFirmwareVersionWithDateRecord getMaskOrFirmwareVersion(){
		int[] rx29Cmd = this.connection.sendAndReceive(MeterCmdService.createTx29Cmd());
		return MeterCmdService.parseRx29Cmd(rx29Cmd);
	}

	/**
	 * Send the turn-off command to the meter or its Bluetooth module. No reply is awaited.
	 * 
	 * @param deviceIndex - Device index sent with the command.
	 */
	public void turnOffMeterOrBluetooth(int deviceIndex) {
		// Only sends; no reply is read, so nothing from the meter is checked here.
		this.connection.send(MeterCmdService.createTx50Cmd(deviceIndex));
	}
	
	/**
	 * Clear all measure records of the user.
	 * 
	 * @param user - Current user, User1 or User2.
	 * @return Return true if successful.
	 */
	public boolean clearMeasureRecords(PCLinkLibraryEnum.User user){
		// True or false comes only from parsing the reply to the 52 command.
		int[] rx52Cmd = this.connection.sendAndReceive(MeterCmdService.createTx52Cmd(user));
		return MeterCmdService.parseRx52Cmd(rx52Cmd);
	}
	
	/**
	 * In PCL Mode, the meter will go to sleep if no action between meter and Mobile device.
	 * Wake up the meter.
	 */
	public void wakeUpMeter(){
		// The reply is read and then discarded; the call is made only for the exchange itself.
		this.connection.sendAndReceive(MeterCmdService.createTx22Cmd(PCLinkLibraryEnum.CmdType.WakeUpMeter));
	}
	
	/**
	 * Send the BA command to check the Bluetooth distance to the meter.
	 */
	public void checkBTDistence(){
		// As with wake-up, the reply is discarded; the call is made only for the round trip.
		this.connection.sendAndReceive(MeterCmdService.createTxBACmd());
	}
}
