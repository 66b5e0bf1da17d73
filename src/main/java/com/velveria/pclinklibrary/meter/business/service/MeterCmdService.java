package com.velveria.pclinklibrary.meter.business.service;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.CmdType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.GenderType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ObjectType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.exception.meter.CheckSumErrException;
import com.velveria.pclinklibrary.exception.meter.MeterCmdWrongException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.SpO2DeviceStatusRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.SystemClockRecord;
import com.velveria.pclinklibrary.meter.record.TeleMedicalProfileRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;
import com.velveria.pclinklibrary.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MeterCmdService {
	/**
	 * This is a compile-time constant: when it is false, the guarded debug blocks are left out of
	 * the compiled code.
	 */
	private static final boolean D = true;

	/**
	 * Convert command to display Hex String.
	 * 
	 * @param cmd the command you want to convert.
	 * @return
	 */
	public static String convertToHexString(int[] cmd) {
		// Hex digits are not zero-padded, so 0x05 shows as "5"; an empty array gives "[]".
		StringBuffer resultStr = new StringBuffer("[");
		for (int i = 0; i < cmd.length; i++) {
			if (i != cmd.length - 1) {
				resultStr.append(Integer.toHexString(cmd[i]) + ", ");
			} else {
				resultStr.append(Integer.toHexString(cmd[i]));
			}
		}
		resultStr.append("]");
		return resultStr.toString();
	}

	/**
	 * Convert command to display Decimal String.
	 * 
	 * @param cmd the command you want to convert.
	 * @return
	 */
	public static String convertToDecString(int[] cmd) {
		return Arrays.toString(cmd);
	}

	/**
	 * Calculate One-Byte Checksum.
	 * 
	 * @param cmd the command you want to calculate.
	 * @param startIndex the start index of command that you want to calculate of One-Byte Checksum.
	 * @param endIndex the end index of command that you want to calculate of One-Byte Checksum.
	 * @return
	 */
	public static int calculateOneByteCheckSum(int[] cmd, int startIndex, int endIndex) {
		// Sums bytes startIndex..endIndex inclusive and keeps the low 8 bits: 0x51 + 0x27 + 0xA3 =
		// 0x11B gives 0x1B. An empty range, where end is below start, gives 0.
		int checkSum = 0;
		for (int i = startIndex; i <= endIndex; i++) {
			checkSum = checkSum + cmd[i];
		}
		checkSum = checkSum & 0xFF;

		return checkSum;
	}

	/**
	 * Check Checksum of last One-Byte.
	 * 
	 * @param cmd the command you want to check.
	 * @return
	 */
	public static boolean isDoLastByteCheckSumSuccess(int[] cmd) {
		// The last byte must equal the checksum of all earlier bytes; an empty array throws
		// ArrayIndexOutOfBoundsException.
		int lastByteCheckSumFromCmd = cmd[cmd.length - 1];
		int calculatedLastByteCheckSum = calculateOneByteCheckSum(cmd, 0, cmd.length - 2);
		return lastByteCheckSumFromCmd == calculatedLastByteCheckSum;
	}

	/**
	 * Check Checksum of last Two-Byte.
	 * 
	 * @param cmd the command you want to check.
	 * @return
	 */
	public static boolean isDoTwoByteCheckSumSuccess(int[] cmd) {
		// The stored 16-bit checksum sits little-endian in bytes 2 and 3. The computed sum covers
		// bytes 4 up to length-3, read as little-endian words: even indexes add as low bytes and
		// odd indexes add shifted up 8 as high bytes. The last two bytes are left out, and the sum
		// is cut to 16 bits before comparing.
		int checkSumFromCmd = (cmd[3] << 8) + cmd[2];
		int calculatedLastTwoByteCheckSum = 0;
		for (int i = 4; i < cmd.length - 2; i++) {
			if (i % 2 == 0) {
				calculatedLastTwoByteCheckSum += cmd[i];
			} else {
				calculatedLastTwoByteCheckSum += (cmd[i] << 8);
			}
		}
		calculatedLastTwoByteCheckSum = calculatedLastTwoByteCheckSum & 0xFFFF;

		return checkSumFromCmd == calculatedLastTwoByteCheckSum;
	}

	/**
	 * Append One-Byte Checksum to command.
	 * 
	 * @param sourceCmd the command you want to append One-Byte Checksum.
	 * @return
	 */
	public static int[] appendOneByteCheckSumToCmd(int[] sourceCmd) {
		// Returns a new array one element longer and leaves sourceCmd unchanged. The seven-byte
		// frames built below [0x51, code, four data bytes, 0xA3] become 8 bytes.
		int checkSum = calculateOneByteCheckSum(sourceCmd, 0, sourceCmd.length - 1);
		int[] cmdWithCheckSum = new int[sourceCmd.length + 1];
		System.arraycopy(sourceCmd, 0, cmdWithCheckSum, 0, sourceCmd.length);
		cmdWithCheckSum[cmdWithCheckSum.length - 1] = checkSum;
		return cmdWithCheckSum;
	}

	/**
	 * Create command of "Send to get series number of front part".
	 * @return
	 */
	public static int[] createTx27Cmd() {
		// Bytes 2-5 stay 0; only the start byte, the code and 0xA3 are set.
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x27;
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Create command of "Send to get series number of rear part".
	 * @return
	 */
	public static int[] createTx28Cmd() {
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x28;
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Parse command of "Received series number of front part" and "Received series number of rear part".
	 * 
	 * @param rx27Cmd the command would you like to parse.
	 * @param rx28Cmd the command would you like to parse.
	 * @return
	 */
	public static SerialNumberRecord parseRx27CmdAndRx28Cmd(int[] rx27Cmd, int[] rx28Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx27Cmd);
		rxCmdList.add(rx28Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x27);
		verifyCmdList.add(0x28);

		// rx27Cmd is paired with 0x27 and rx28Cmd with 0x28, so swapping the arguments fails
		// verification.
		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		StringBuilder serialNumber = new StringBuilder();
		// The rear part comes first. Within each reply, bytes 5 down to 2 are taken as two hex
		// digits each, giving 16 hex chars in all. For example, bytes 2..5 of 0x01, 0x02, 0xAB,
		// 0x0C give "0cab0201".
		for (int i = 5; i >= 2; i--) {
			// Single-digit bytes are zero-padded so each byte always adds exactly two characters.
			if (rx28Cmd[i] < 16) {
				serialNumber.append("0");
			}
			serialNumber.append(Integer.toHexString(rx28Cmd[i]));
		}
		for (int i = 5; i >= 2; i--) {
			if (rx27Cmd[i] < 16) {
				serialNumber.append("0");
			}
			serialNumber.append(Integer.toHexString(rx27Cmd[i]));
		}

		if (D) {
			LogUtil.debug(MeterCmdService.class, "Serial Number : " + serialNumber);
		}

		// Return record
		return new SerialNumberRecord(rxCmdList, serialNumber.toString());
	}

	/**
	 * Create command of "Send to get storage number and newest index" of the
	 * given user.
	 * @param user(current user or user1 ~ user4)
	 * @return
	 */
	public static int[] createTx2BCmd(PCLinkLibraryEnum.User user) {
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x2B;
		// The user value goes in byte 2 here, whereas the 0x25/0x26 requests put it in byte 5.
		cmdBytes[2] = user.getValue();
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Parse command of StorageNumberAndNewestIndexRecord.
	 * 
	 * @param user(current user or user1 ~ user4)
	 * @param rx2BCmd the command would you like to parse.
	 * @return
	 */
	public static StorageNumberAndNewestIndexRecord parseRx2BCmd(PCLinkLibraryEnum.User user, int[] rx2BCmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx2BCmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x2B);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		int storageNumber = (rx2BCmd[3] << 8) + rx2BCmd[2];
		int newestIndex = (rx2BCmd[5] << 8) + rx2BCmd[4];

		if (D) {
			LogUtil.debug(MeterCmdService.class, "User(0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
			LogUtil.debug(MeterCmdService.class, "Storage Number : " + storageNumber);
			LogUtil.debug(MeterCmdService.class, "Newest Index : " + newestIndex);
		}

		// Return record
		return new StorageNumberAndNewestIndexRecord(rxCmdList, user, storageNumber, newestIndex);
	}

	/**
	 * Create command of "Send to get Tele-Medical profile".
	 * 
	 * @param index the record index you want to send.
	 * @return
	 */
	public static int[] createTx16Cmd(int index) {
		// The frame is 134 bytes, the same size the profile parser reads. The checksum covers
		// bytes 0..132, including the 0xA3 at 132.
		int[] tx16Cmd = new int[134];
		tx16Cmd[0] = 0x51;
		tx16Cmd[1] = 0x16;
		tx16Cmd[2] = index;
		tx16Cmd[tx16Cmd.length - 2] = 0xA3;
		tx16Cmd[tx16Cmd.length - 1] = calculateOneByteCheckSum(tx16Cmd, 0, tx16Cmd.length - 2);
		return tx16Cmd;
	}

	/**
	 * Parse command of Telemedical Profile Record.
	 * 
	 * @return
	 */
	public static TeleMedicalProfileRecord parseRx16Cmd(int[] rx16Cmd1, int[] rx16Cmd2, int[] rx16Cmd3, int[] rx16Cmd4, int[] rx16Cmd5) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx16Cmd1);
		rxCmdList.add(rx16Cmd2);
		rxCmdList.add(rx16Cmd3);
		rxCmdList.add(rx16Cmd4);
		rxCmdList.add(rx16Cmd5);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x16);
		verifyCmdList.add(0x16);
		verifyCmdList.add(0x16);
		verifyCmdList.add(0x16);
		verifyCmdList.add(0x16);

		// Profile replies are 134-byte frames, so the two-byte checksum is checked as well.
		verifyRxCmd(rxCmdList, verifyCmdList, true);

		// Start to parse commands.
		StringBuffer gatewayType = new StringBuffer();
		// The first profile reply holds five fixed-width fields in bytes 4..131, of 16, 32, 16, 32
		// and 32 chars. Each byte becomes one char as-is, and padding is not trimmed.
		for (int i = 4; i < 20; i++) {
			gatewayType.append((char) rx16Cmd1[i]);
		}
		StringBuffer gatewayId = new StringBuffer();
		for (int i = 20; i < 52; i++) {
			gatewayId.append((char) rx16Cmd1[i]);
		}
		StringBuffer deviceType = new StringBuffer();
		for (int i = 52; i < 68; i++) {
			deviceType.append((char) rx16Cmd1[i]);
		}
		StringBuffer deviceId = new StringBuffer();
		for (int i = 68; i < 100; i++) {
			deviceId.append((char) rx16Cmd1[i]);
		}
		StringBuffer apn = new StringBuffer();
		for (int i = 100; i < 132; i++) {
			apn.append((char) rx16Cmd1[i]);
		}
		StringBuffer dataPostAddress = new StringBuffer();
		// Each of the other four replies carries one 128-char field in bytes 4..131.
		for (int i = 4; i < 132; i++) {
			dataPostAddress.append((char) rx16Cmd2[i]);
		}
		StringBuffer timePostAddress = new StringBuffer();
		for (int i = 4; i < 132; i++) {
			timePostAddress.append((char) rx16Cmd3[i]);
		}
		StringBuffer dataGetsAddress = new StringBuffer();
		for (int i = 4; i < 132; i++) {
			dataGetsAddress.append((char) rx16Cmd4[i]);
		}
		StringBuffer timeGetsAddress = new StringBuffer();
		for (int i = 4; i < 132; i++) {
			timeGetsAddress.append((char) rx16Cmd5[i]);
		}

		if (D) {
			LogUtil.debug(MeterCmdService.class, "GatewayType[D00~D15] : " + gatewayType);
			LogUtil.debug(MeterCmdService.class, "GatewayId[D16~D47] : " + gatewayId);
			LogUtil.debug(MeterCmdService.class, "DeviceType[D18~D63] : " + deviceType);
			LogUtil.debug(MeterCmdService.class, "DeviceId[D64~D95] : " + deviceId);
			LogUtil.debug(MeterCmdService.class, "APN[D96~D127] : " + apn);
			LogUtil.debug(MeterCmdService.class, "DataPostAddress : " + dataPostAddress);
			LogUtil.debug(MeterCmdService.class, "TimePostAddress : " + timePostAddress);
			LogUtil.debug(MeterCmdService.class, "DataGetsAddress : " + dataGetsAddress);
			LogUtil.debug(MeterCmdService.class, "TimeGetsAddress : " + timeGetsAddress);
		}

		// Return record
		return new TeleMedicalProfileRecord(rxCmdList, gatewayType.toString(), gatewayId.toString(), deviceType.toString(), deviceId.toString(), apn
				.toString(), dataPostAddress.toString(), timePostAddress.toString(), dataGetsAddress.toString(), timeGetsAddress.toString());
	}

	/**
	 * Create command of "Send to get SpO2 device status".
	 * @return
	 */
	public static int[] createTx21Cmd() {
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x21;
		cmdBytes[4] = 0x04;
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Parse command of SpO2 Device Status Record.
	 * 
	 * @param rx21Cmd the command would you like to parse.
	 * @return
	 */
	public static SpO2DeviceStatusRecord parseRx21Cmd(int[] rx21Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx21Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x21);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		int globalFlag = rx21Cmd[4];
		int statusCode = rx21Cmd[5];

		if (D) {
			LogUtil.debug(MeterCmdService.class, "Global Flag : " + globalFlag);
			LogUtil.debug(MeterCmdService.class, "Status Code : " + statusCode);
		}

		// Return record
		return new SpO2DeviceStatusRecord(rxCmdList, globalFlag, statusCode);
	}

	/**
	 * Create command of "Send to get system time".
	 * @return
	 */
	public static int[] createTx23Cmd() {
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x23;
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Parse command of System Clock Record.
	 * 
	 * @param rx23Cmd the command would you like to parse.
	 * @return
	 */
	public static SystemClockRecord parseRx23Cmd(int[] rx23Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx23Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x23);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		Date systemClockTime = convertRxCmdToDateObj(rx23Cmd);

		if (D) {
			LogUtil.debug(MeterCmdService.class, "System Clock Time : " + systemClockTime);
		}

		// Return record
		return new SystemClockRecord(rxCmdList, systemClockTime);
	}

	/**
	 * Create command of "Send to get meter project code and accounts". 
	 * You can get project code and revision version and number of accounts.
	 * @return
	 */
	public static int[] createTx24Cmd() {
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x24;
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Parse command of Device Model Record.
	 * 
	 * @param rx24Cmd the command would you like to parse.
	 * @return
	 */
	public static DeviceModelRecord parseRx24Cmd(int[] rx24Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx24Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x24);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		String projectCode = Integer.toHexString(rx24Cmd[3]) + Integer.toHexString(rx24Cmd[2]);
		// The revision byte is shown as a letter offset by 64, so 1 becomes 'A'.
		String revisionNo = "" + (char) (rx24Cmd[4] + 64);
		MeterUsers user = MeterUsers.SingleUserTypeOne;
		// Any other user byte keeps the SingleUserTypeOne default.
		switch (rx24Cmd[5]) {
		case 0x00:
			user = MeterUsers.SingleUserTypeZero;
			break;
		case 0x01:
			user = MeterUsers.SingleUserTypeOne;
			break;
		case 0x02:
			user = MeterUsers.TwoUsers;
			break;
		case 0x04:
			user = MeterUsers.FourUsers;
			break;
		}

		if (D) {
			LogUtil.debug(MeterCmdService.class, "Project Code : " + projectCode);
			LogUtil.debug(MeterCmdService.class, "Revision No. : " + revisionNo);
			LogUtil.debug(MeterCmdService.class, "User(0:SingeUser , 1:SingleUser , 2: 2 Users , 4:4 Users) : " + user.getValue());
		}

		// Return record
		return new DeviceModelRecord(rxCmdList, projectCode, revisionNo, user);
	}

	/**
	 * Create command of "Set bluetooth device to next status".
	 * @param cmdType(WakeUpMeter, ProjectCode or a part of the system clock)
	 * @return
	 */
	public static int[] createTx22Cmd(CmdType cmdType) {
		int[] cmd = null;
		if (cmdType == CmdType.WakeUpMeter) {
			int[] cmdBytes = new int[7];
			cmdBytes[0] = 0x51;
			cmdBytes[1] = 0x22;
			cmdBytes[6] = 0xA3;
			cmd = appendOneByteCheckSumToCmd(cmdBytes);
		} else if (cmdType == CmdType.ProjectCode) {
			int[] cmdBytes = new int[7];
			cmdBytes[0] = 0x51;
			cmdBytes[1] = 0x22;
			cmdBytes[2] = 0x02;
			cmdBytes[6] = 0xA3;
			cmd = appendOneByteCheckSumToCmd(cmdBytes);
		} else if (cmdType == CmdType.GetsSystemClockYear) {
			int[] cmdBytes = new int[7];
			cmdBytes[0] = 0x51;
			cmdBytes[1] = 0x22;
			cmdBytes[2] = 0x02;
			cmdBytes[6] = 0xA3;
			cmd = appendOneByteCheckSumToCmd(cmdBytes);
		} else if (cmdType == CmdType.GetsSystemClockMonthAndDay) {
			int[] cmdBytes = new int[7];
			cmdBytes[0] = 0x51;
			cmdBytes[1] = 0x22;
			cmdBytes[2] = 0x04;
			cmdBytes[6] = 0xA3;
			cmd = appendOneByteCheckSumToCmd(cmdBytes);
		} else if (cmdType == CmdType.GetsSystemClockHourAndMinute) {
			int[] cmdBytes = new int[7];
			cmdBytes[0] = 0x51;
			cmdBytes[1] = 0x22;
			cmdBytes[2] = 0x06;
			cmdBytes[6] = 0xA3;
			cmd = appendOneByteCheckSumToCmd(cmdBytes);
		} else {
			int[] cmdBytes = new int[7];
			cmdBytes[0] = 0x51;
			cmdBytes[1] = 0x22;
			cmdBytes[6] = 0xA3;
			cmd = appendOneByteCheckSumToCmd(cmdBytes);
		}

		return cmd;
	}

	/**
	 * Verify received command of "Set bluetooth device to next status".
	 * 
	 * @param rx22Cmd the command would you like to parse.
	 * @return
	 */
	public static boolean parseRx22Cmds(int[] rx22Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx22Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x22);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		return true;
	}

	/**
	 * Parse command of Device Model Record.
	 * 
	 * @param rx22Cmd the command would you like to parse.
	 * @return
	 */
	public static DeviceModelRecord parseRx22Cmd(int[] rx22Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx22Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x22);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		String projectCode = Integer.toHexString(rx22Cmd[5]) + Integer.toHexString(rx22Cmd[4]);
		String revisionNo = "";
		MeterUsers user = MeterUsers.SingleUserTypeOne;

		if (D) {
			LogUtil.debug(MeterCmdService.class, "Project Code : " + projectCode);
			LogUtil.debug(MeterCmdService.class, "Revision No. : " + revisionNo);
			LogUtil.debug(MeterCmdService.class, "User(0:SingeUser , 1:SingleUser , 2: 2 Users , 4:4 Users) : " + user.getValue());
		}

		// Return record
		return new DeviceModelRecord(rxCmdList, projectCode, revisionNo, user);
	}

	/**
	 * Parse command of System Clock Record by year/month/date and hour/minute.
	 * 
	 * @param rx22CmdYear, rx22CmdMonthAndDay, rx22CmdHourAndMinute - the commands would you like to parse.
	 * @return
	 */
	public static SystemClockRecord parseRx22Cmd(int[] rx22CmdYear, int[] rx22CmdMonthAndDay, int[] rx22CmdHourAndMinute) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx22CmdYear);
		rxCmdList.add(rx22CmdMonthAndDay);
		rxCmdList.add(rx22CmdHourAndMinute);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x22);
		verifyCmdList.add(0x22);
		verifyCmdList.add(0x22);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands. A 0x22 reply carries its two data bytes in bytes 4 and 5, as
		// the project code reply does.
		int year = rx22CmdYear[5] + 2000;
		int month = rx22CmdMonthAndDay[4];
		int day = rx22CmdMonthAndDay[5];
		int hour = rx22CmdHourAndMinute[4];
		int minute = rx22CmdHourAndMinute[5];

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		// Calendar months are 0-based.
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date systemClockTime = calendar.getTime();

		if (D) {
			LogUtil.debug(MeterCmdService.class, "System Clock Time : " + systemClockTime);
		}

		// Return record
		return new SystemClockRecord(rxCmdList, systemClockTime);
	}

	/**
	 * Create command of "Send to get Bloog Pressure or Blood Glucose Record(first part)".
	 * 
	 * @param dataIndex the record index you want to send.
	 * @param user(current user or user1 ~ user4)
	 * @return
	 */
	public static int[] createTx25Cmd(int dataIndex, User user) {
		isOutOfIndex(dataIndex);
		int dataLowIndex = convertDataLowIndex(dataIndex);
		int dataHighIndex = convertDataHighIndex(dataIndex);
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x25;
		cmdBytes[2] = dataLowIndex;
		cmdBytes[3] = dataHighIndex;
		cmdBytes[5] = user.getValue();
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Create command of "Send to get Bloog Pressure or Blood Glucose Record(second part)".
	 * 
	 * @param dataIndex the record index you want to send.
	 * @param user(current user or user1 ~ user4)
	 * @return
	 */
	public static int[] createTx26Cmd(int dataIndex, User user) {
		isOutOfIndex(dataIndex);
		int dataLowIndex = convertDataLowIndex(dataIndex);
		int dataHighIndex = convertDataHighIndex(dataIndex);
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x26;
		cmdBytes[2] = dataLowIndex;
		cmdBytes[3] = dataHighIndex;
		cmdBytes[5] = user.getValue();
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Parse command of Bloog Glucose Record.
	 * 
	 * @param user(current user or user1 ~ user4)
	 * @param rx25Cmd rx26Cmd
	 * @return
	 */
	public static BloodGlucoseRecord parseRx25CmdAndRx26CmdToBloodGlucoseRec(User user, int[] rx25Cmd, int[] rx26Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx25Cmd);
		rxCmdList.add(rx26Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x25);
		verifyCmdList.add(0x26);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		Date measureTime = convertRxCmdToDateObj(rx25Cmd);

		boolean isTxed = false;
		if (((rx25Cmd[5] >> 6) & 1) == 1) {
			isTxed = true;
		}

		// This is a little-endian 16-bit value: low byte at 2, high byte at 3.
		int glucoseValue = (rx26Cmd[3] << 8) + rx26Cmd[2];

		int ambientValue = rx26Cmd[4];

		// The low 6 bits hold the code number and the top 2 bits the glucose type; for example,
		// 0x85 gives code 5 and type 2, PC.
		int codeNo = rx26Cmd[5] & 0x3F;

		BloodGlucoseType type = BloodGlucoseType.General;
		switch (rx26Cmd[5] >> 6) {
		case 0:
			type = BloodGlucoseType.General;
			break;
		case 1:
			type = BloodGlucoseType.AC;
			break;
		case 2:
			type = BloodGlucoseType.PC;
			break;
		case 3:
			type = BloodGlucoseType.QC;
			break;
		}

		if (D) {
			LogUtil.debug(MeterCmdService.class, "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
			LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
			LogUtil.debug(MeterCmdService.class, "The reading has been transmitted or not : " + isTxed);
			LogUtil.debug(MeterCmdService.class, "Glucose Value : " + glucoseValue);
			LogUtil.debug(MeterCmdService.class, "Ambient Value : " + ambientValue);
			LogUtil.debug(MeterCmdService.class, "Code No : " + codeNo);
			LogUtil.debug(MeterCmdService.class, "Type (0:General , 1:AC , 2:PC , 3:QC) : " + type.getValue());
		}

		// Return record
		return new BloodGlucoseRecord(rxCmdList, measureTime, user, isTxed, glucoseValue, codeNo, type, ambientValue);
	}

	/**
	 * Parse command of Bloog Pressure Record.
	 * 
	 * @param user(current user or user1 ~ user4)
	 * @param rx25Cmd rx26Cmd
	 * @return
	 */
	public static BloodPressureRecord parseRx25CmdAndRx26CmdToBloodPressureRec(User user, int[] rx25Cmd, int[] rx26Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx25Cmd);
		rxCmdList.add(rx26Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x25);
		verifyCmdList.add(0x26);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		Date measureTime = convertRxCmdToDateObj(rx25Cmd);

		boolean isArrhy = false;
		// Bit 6 of byte 4 and bits 5-7 of byte 5 are flags stored alongside the minute and hour.
		if (((rx25Cmd[4] >> 6) & 1) == 1) {
			isArrhy = true;
		}

		boolean isEve = false;
		if (((rx25Cmd[5] >> 5) & 1) == 1) {
			isEve = true;
		}

		boolean isTxed = false;
		if (((rx25Cmd[5] >> 6) & 1) == 1) {
			isTxed = true;
		}

		boolean isAvg = false;
		// Byte values are 0..255, so shifting by 7 leaves only bit 7.
		if ((rx25Cmd[5] >> 7) == 1) {
			isAvg = true;
		}

		int systolicValue = rx26Cmd[2];

		int mapValue = rx26Cmd[3];

		int diastolicValue = rx26Cmd[4];

		int pulseValue = rx26Cmd[5];

		if (D) {
			LogUtil.debug(MeterCmdService.class, "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
			LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
			LogUtil.debug(MeterCmdService.class, "Is Arrhythmia or not(true:Arrhythmia , false:Normal) : " + isArrhy);
			LogUtil.debug(MeterCmdService.class, "Is evening time measurement(true:Evening time measurement, false:Day time measurement) : " + isEve);
			LogUtil.debug(MeterCmdService.class, "The reading has been transmitted or not : " + isTxed);
			LogUtil.debug(MeterCmdService.class, "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : "
					+ isAvg);
			LogUtil.debug(MeterCmdService.class, "Systolic Value : " + systolicValue);
			LogUtil.debug(MeterCmdService.class, "MAP Value : " + mapValue);
			LogUtil.debug(MeterCmdService.class, "Diastolic Value : " + diastolicValue);
			LogUtil.debug(MeterCmdService.class, "Pulse Value : " + pulseValue);
		}

		// Return record
		return new BloodPressureRecord(rxCmdList, measureTime, user, systolicValue, diastolicValue, mapValue, pulseValue, isArrhy, isTxed, isAvg, isEve);
	}

	/**
	 * Parse command of Bloog Pressure and Bloog Glucose Record.
	 * 
	 * @param user(current user or user1 ~ user4)
	 * @param rx25Cmd rx26Cmd
	 * @return
	 */
	public static AbstractRecord parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRec(User user, int[] rx25Cmd, int[] rx26Cmd) {
		MeasurementType type = MeasurementType.BG;
		// Bit 7 of the minute byte of the 0x25 reply selects the record kind: set means blood
		// pressure, clear means blood glucose.
		if (rx25Cmd[4] >> 7 == 1) {
			type = MeasurementType.BP;
		}

		return (type == MeasurementType.BP) ? parseRx25CmdAndRx26CmdToBloodPressureRec(user, rx25Cmd, rx26Cmd)
				: parseRx25CmdAndRx26CmdToBloodGlucoseRec(user, rx25Cmd, rx26Cmd);
	}

	/**
	 * Parse command of Temperature Record.
	 * 
	 * @param user(current user or user1 ~ user4)
	 * @param rx25Cmd rx26Cmd
	 * @return
	 */
	public static TemperatureRecord parseRx25CmdAndRx26CmdToTemperatureRec(User user, int[] rx25Cmd, int[] rx26Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx25Cmd);
		rxCmdList.add(rx26Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x25);
		verifyCmdList.add(0x26);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		Date measureTime = convertRxCmdToDateObj(rx25Cmd);

		ObjectType objectType = ObjectType.Ear;
		switch (rx25Cmd[4] >> 6) {
		case 0:
			objectType = ObjectType.Ear;
			break;
		case 1:
			objectType = ObjectType.ForeHead;
			break;
		default:
			objectType = ObjectType.Body;
			break;
		}

		boolean isTxed = false;
		if (((rx25Cmd[5] >> 6) & 1) == 1) {
			isTxed = true;
		}

		// Temperatures are 16-bit little-endian values in tenths; bytes 0x70, 0x01 give 368, so
		// 36.8.
		double objectTemperatureValue = ((rx26Cmd[3] << 8) + rx26Cmd[2]) * 0.1;

		double ambientTemperatureValue = ((rx26Cmd[5] << 8) + rx26Cmd[4]) * 0.1;

		if (D) {
			LogUtil.debug(MeterCmdService.class, "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
			LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
			LogUtil.debug(MeterCmdService.class, "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + objectType.getValue());
			LogUtil.debug(MeterCmdService.class, "The reading has been transmitted or not : " + isTxed);
			LogUtil.debug(MeterCmdService.class, "Object Temperature Value : " + objectTemperatureValue);
			LogUtil.debug(MeterCmdService.class, "Ambient Temperature Value : " + ambientTemperatureValue);
		}

		// Return record
		return new TemperatureRecord(rxCmdList, measureTime, user, objectType, isTxed, objectTemperatureValue, ambientTemperatureValue);
	}

	/**
	 * Create command of "Send to get version of mask and firmware".
	 * @return
	 */
	public static int[] createTx29Cmd() {
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x29;
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Create command of "Send to get version of mask and firmware".
	 * @return
	 */
	public static int[] createSpO2MeterTx29Cmd() {
		// This is identical to createTx29Cmd except that byte 5 is 0x03.
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x29;
		cmdBytes[5] = 0x03;
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Parse command of Mask Or Firmware Version With Date Record.
	 * 
	 * @param rx29Cmd the command would you like to parse.
	 * @return
	 */
	public static MaskOrFirmwareVersionWithDateRecord parseRx29Cmd(int[] rx29Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx29Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x29);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		Date createDate = convertRxCmdToDateObj(rx29Cmd);

		int maskVersion = rx29Cmd[4];

		int firmwareVersion = rx29Cmd[5];

		if (D) {
			LogUtil.debug(MeterCmdService.class, "Create Date : " + createDate);
			LogUtil.debug(MeterCmdService.class, "Mask Version : " + maskVersion);
			LogUtil.debug(MeterCmdService.class, "Firmware Version : " + firmwareVersion);
		}

		// Return record
		return new MaskOrFirmwareVersionWithDateRecord(rxCmdList, maskVersion, firmwareVersion, createDate);
	}

	/**
	 * Create command of "Send to set system time".
	 * 
	 * @param date the time you want to set.
	 * @return
	 */
	public static int[] createTx33Cmd(Date date) {
		if (D) {
			LogUtil.debug(MeterCmdService.class, "Date : " + date);
		}

		// Convert time to meter command.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.getInstance uses the default time zone, so the meter receives local wall-clock
		// time; seconds are not sent.
		int year = calendar.get(Calendar.YEAR) - 2000;
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// Insert time into tx33 command.
		int[] tx33Cmd = new int[8];
		tx33Cmd[0] = 0x51;
		tx33Cmd[1] = 0x33;
		// This is the inverse of the packing read in convertRxCmdToDateObj. Month bits 0-2 sit
		// above the 5-bit day, and month bit 3 goes into bit 0 of the next byte, under the year
		// offset. The year offset has 7 bits, so only offsets 0 to 127 fit.
		tx33Cmd[2] = ((month & 7) << 5) + day;
		tx33Cmd[3] = (year << 1) + (month >> 3);
		tx33Cmd[4] = minute;
		tx33Cmd[5] = hour;
		tx33Cmd[tx33Cmd.length - 2] = 0xA3;
		// The checksum covers bytes 0..6, including the 0xA3.
		tx33Cmd[tx33Cmd.length - 1] = calculateOneByteCheckSum(tx33Cmd, 0, tx33Cmd.length - 2);

		// Return tx33 command.
		return tx33Cmd;
	}

	/**
	 * Verify received command of "Send to set system time".
	 * 
	 * @param rx33Cmd the command would you like to parse.
	 * @return
	 */
	public static boolean parseRx33Cmd(int[] rx33Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx33Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x33);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		return true;
	}

	/**
	 * Create tx37 and tx38 commands carrying the given serial number.
	 * 
	 * @param serialNo the serial number that you need to send (at most 8 chars).
	 * @return
	 */
	public static List<int[]> createTx37CmdAndTx38Cmd(String serialNo) {
		// Lengths up to and including 8 are accepted; a null serialNo throws NullPointerException
		// here.
		if (serialNo.length() > 8) {
			throw new RuntimeException("Serial number length must be less the 8 chars.");
		}
		// The string is stored reversed, so its last char lands in the first slot. Slots past the
		// string length stay 0.
		String reversed = new StringBuilder(serialNo).reverse().toString();
		int[] serialNoArray = new int[8];
		for (int i = 0; i < reversed.length(); i++) {
			serialNoArray[i] = reversed.charAt(i);
		}

		// Insert tx37 command.
		int[] tx37Cmd = new int[8];
		tx37Cmd[0] = 0x51;
		tx37Cmd[1] = 0x37;
		// Reversed chars 0-3 go into tx37 and chars 4-7 into tx38.
		tx37Cmd[2] = serialNoArray[0];
		tx37Cmd[3] = serialNoArray[1];
		tx37Cmd[4] = serialNoArray[2];
		tx37Cmd[5] = serialNoArray[3];
		tx37Cmd[tx37Cmd.length - 2] = 0xA3;
		tx37Cmd[tx37Cmd.length - 1] = calculateOneByteCheckSum(tx37Cmd, 0, tx37Cmd.length - 2);

		// Insert tx38 command.
		int[] tx38Cmd = new int[8];
		tx38Cmd[0] = 0x51;
		tx38Cmd[1] = 0x38;
		tx38Cmd[2] = serialNoArray[4];
		tx38Cmd[3] = serialNoArray[5];
		tx38Cmd[4] = serialNoArray[6];
		tx38Cmd[5] = serialNoArray[7];
		tx38Cmd[tx38Cmd.length - 2] = 0xA3;
		tx38Cmd[tx38Cmd.length - 1] = calculateOneByteCheckSum(tx38Cmd, 0, tx38Cmd.length - 2);

		// Return tx37 and tx38 command.
		List<int[]> tx37CmdAndTx38Cmd = new ArrayList<int[]>();
		tx37CmdAndTx38Cmd.add(tx37Cmd);
		tx37CmdAndTx38Cmd.add(tx38Cmd);
		return tx37CmdAndTx38Cmd;
	}

	/**
	 * Parse command of rx37Cmd Record.
	 * 
	 * @param rx37Cmd rx38Cmd
	 * @return
	 */
	public static boolean parseRx37CmdAndRx38Cmd(int[] rx37Cmd, int[] rx38Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx37Cmd);
		rxCmdList.add(rx38Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x37);
		verifyCmdList.add(0x38);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		return true;
	}

	/**
	 * Create command of "Send to get SpO2 reading".
	 * @return
	 */
	public static int[] createTx49Cmd() {
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x49;
		cmdBytes[4] = 0x04;
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Parse command of SpO2 Record.
	 * 
	 * @param rx49Cmd the command would you like to parse.
	 * @return
	 */
	public static SpO2Record parseRx49Cmd(int[] rx49Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx49Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x49);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date measureTime = calendar.getTime();

		int spO2 = rx49Cmd[4];

		int pulse = rx49Cmd[5];

		if (D) {
			LogUtil.debug(MeterCmdService.class, "SpO2 : " + spO2);
			LogUtil.debug(MeterCmdService.class, "Pulse : " + pulse);
		}

		// Return record
		return new SpO2Record(rxCmdList, measureTime, spO2, pulse);
	}

	/**
	 * Create tx50 command for the given device index.
	 * 
	 * @param deviceIndex the device's index.
	 * @return
	 */
	public static int[] createTx50Cmd(int deviceIndex) {
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x50;
		cmdBytes[2] = deviceIndex;
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Create tx50 command for all devices.
	 * 
	 * @return
	 */
	public static int[] createTx50Cmd() {
		// Unlike the indexed overload, this one sets byte 4 to 0x04 and leaves byte 2 at 0.
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x50;
		cmdBytes[4] = 0x04;
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Create tx52 command for the given user.
	 * 
	 * @param user(current user or user1 ~ user4)
	 * @return
	 */
	public static int[] createTx52Cmd(User user) {
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x52;
		cmdBytes[2] = user.getValue();
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}
	
	/**
	 * Create tx52 command without user.
	 * @return
	 */
	public static int[] createTx52Cmd() {
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x52;
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Parse command of rx52Cmd Record.
	 * 
	 * @param rx52Cmd the command would you like to parse.
	 * @return
	 */
	public static boolean parseRx52Cmd(int[] rx52Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx52Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x52);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		return true;
	}

	/**
	 * Create tx54 command.
	 * @return
	 */
	public static int[] createTx54Cmd(){
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0x54;
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);		
	}
	
	/**
	 * Create command of "Send to get Body Composition Record". You can send
	 * from the newest index, and then it responds Records.
	 * 
	 * @param dataIndex the record index you want to send.
	 * @return
	 */
	public static int[] createTx71Cmd(int dataIndex) {
		isOutOfIndex(dataIndex);
		int dataLowIndex = convertDataLowIndex(dataIndex);
		int dataHighIndex = convertDataHighIndex(dataIndex);
		// The index low byte goes at position 3 and the high byte at 4; with the checksum
		// appended, the frame is 7 bytes.
		int[] tx71Cmd = new int[] { 0x51, 0x71, 0x02, dataLowIndex, dataHighIndex, 0xA3 };
		return appendOneByteCheckSumToCmd(tx71Cmd);
	}

	/**
	 * Parse command of Body Composition Record.
	 * 
	 * @param rx71Cmd the command would you like to parse.
	 * @return
	 */
	public static WeightScaleRecord parseRx71CmdToWeightScaleRec(int[] rx71Cmd) {

		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx71Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x71);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		Date measureTime = convertRxCmdToDateObj(rx71Cmd);

		int code = rx71Cmd[9];

		GenderType gender = GenderType.NotDefined;
		// Any gender byte other than 0 or 1 maps to NotDefined.
		switch (rx71Cmd[10]) {
		case 0:
			gender = GenderType.Female;
			break;
		case 1:
			gender = GenderType.Male;
			break;
		default:
			gender = GenderType.NotDefined;
			break;
		}

		int height = rx71Cmd[11];

		// Unlike the other replies, this one stores multi-byte values high byte first: bytes 0x02,
		// 0x9A give 666, so a weight of 66.6.
		double weight = ((rx71Cmd[16] << 8) + rx71Cmd[17]) * 0.1;

		int age = rx71Cmd[14];

		double bmi = ((rx71Cmd[20] << 8) + rx71Cmd[21]) * 0.1;

		// BMR is read the same way but is not scaled.
		int bmr = (rx71Cmd[22] << 8) + rx71Cmd[23];

		double bf = ((rx71Cmd[24] << 8) + rx71Cmd[25]) * 0.1;

		if (D) {
			LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
			LogUtil.debug(MeterCmdService.class, "Code : " + code);
			LogUtil.debug(MeterCmdService.class, "Gender : " + gender.toString());
			LogUtil.debug(MeterCmdService.class, "Height : " + height);
			LogUtil.debug(MeterCmdService.class, "Weight : " + weight);
			LogUtil.debug(MeterCmdService.class, "Age : " + age);
			LogUtil.debug(MeterCmdService.class, "BMI : " + bmi);
			LogUtil.debug(MeterCmdService.class, "BMR : " + bmr);
			LogUtil.debug(MeterCmdService.class, "BF : " + bf);
		}

		// Return record
		return new WeightScaleRecord(rxCmdList, measureTime, code, gender, height, weight, age, bmi, bmr, bf);
	}

	/**
	 * Create command of "Send to enter measurement parameter".
	 * 
	 * @param weightScaleMemoryCode
	 * @param gender
	 * @param height
	 * @param age
	 * @return
	 */
	public static int[] createTx72Cmd(int weightScaleMemoryCode, GenderType gender, int height, int age) {
		// Height is scaled by 0.39 and by 10, then rounded; 170 becomes 663 (0x0297).
		int heightInInch = (int) Math.round(height * 0.39 * 10);
	    
		// The first value takes bits 8-15 and the second bits 0-7. For 663 that gives 2 and 151,
		// which are sent in that order after the raw height.
		int heightHighByte = (heightInInch & 0xFF00) / 256;
		int heightLowByte = (heightInInch & 0x00FF);
		
	    int[] tx72Cmd = new int[] {0x51, 0x72, 0x07, weightScaleMemoryCode, gender.getValue(), 
	    							height, heightHighByte, heightLowByte, age, 0x00, 0xA3};
	    return appendOneByteCheckSumToCmd(tx72Cmd);
	}

	/**
	 * Parse command of Rx72Cmd Record.
	 * 
	 * @param rx72Cmd the command would you like to parse.
	 * @return
	 */
	public static boolean parseRx72Cmd(int[] rx72Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx72Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x72);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		return true;
	}

	/**
	 * Create command of "Send to get Blood Glucose Record". You can send
	 * from the newest index, and then it responds Records.
	 * 
	 * @param dataIndex the record index you want to send.
	 * @param bloodGlucoseType(general, ac, pc or qc)
	 * @param user(current user or user1 ~ user4)
	 * @return
	 */
	public static int[] createTx84Cmd(int dataIndex, BloodGlucoseType bloodGlucoseType, User user) {
		isOutOfIndex(dataIndex);
		int dataLowIndex = convertDataLowIndex(dataIndex);
		int dataHighIndex = convertDataHighIndex(dataIndex);
		// This is a 22-byte frame: the index is at 2-3, the glucose type at 6 and the user at 7.
		// The remaining bytes stay zero up to the 0xA3 and the checksum.
		int[] tx84Cmd = new int[22];
		tx84Cmd[0] = 0x51;
		tx84Cmd[1] = 0x84;
		tx84Cmd[2] = dataLowIndex;
		tx84Cmd[3] = dataHighIndex;
		tx84Cmd[6] = bloodGlucoseType.getValue();
		tx84Cmd[7] = user.getValue();
		tx84Cmd[tx84Cmd.length - 2] = 0xA3;
		tx84Cmd[tx84Cmd.length - 1] = calculateOneByteCheckSum(tx84Cmd, 0, tx84Cmd.length - 2);
		return tx84Cmd;
	}

	/**
	 * If data index is out of range, throw exception.
	 * 
	 * @param dataIndex
	 */
	private static void isOutOfIndex(int dataIndex) {
		// This keeps the index within the two bytes that convertDataLowIndex and
		// convertDataHighIndex split it into.
		if ((dataIndex > 65535) || (dataIndex < 0)) {
			throw new RuntimeException("Data index must between 0 and 65535.");
		}
	}

	/**
	 * Parse command of Bloog Glucose Record.
	 * 
	 * @param user(current user or user1 ~ user4)
	 * @param rx84Cmd
	 * @return
	 */
	public static BloodGlucoseRecord parseRx84CmdToBloodGlucoseRec(User user, int[] rx84Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx84Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x84);

		// 0x84 replies are 22-byte frames and are also checked with the two-byte checksum. Their
		// fields sit 4 bytes later than in the 0x25/0x26 pair.
		verifyRxCmd(rxCmdList, verifyCmdList, true);

		// Start to parse commands.
		Date measureTime = convertRxCmdToDateObj(rx84Cmd);

		boolean isTxed = false;
		if (((rx84Cmd[7] >> 6) & 1) == 1) {
			isTxed = true;
		}

		// These are the same fields as in the 0x25/0x26 pair, moved to bytes 8-11.
		int glucoseValue = (rx84Cmd[9] << 8) + rx84Cmd[8];

		int ambientValue = rx84Cmd[10];

		int codeNo = rx84Cmd[11] & 0x3F;

		BloodGlucoseType type = BloodGlucoseType.General;
		switch (rx84Cmd[11] >> 6) {
		case 0:
			type = BloodGlucoseType.General;
			break;
		case 1:
			type = BloodGlucoseType.AC;
			break;
		case 2:
			type = BloodGlucoseType.PC;
			break;
		case 3:
			type = BloodGlucoseType.QC;
			break;
		}

		if (D) {
			LogUtil.debug(MeterCmdService.class, "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
			LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
			LogUtil.debug(MeterCmdService.class, "The reading has been transmitted or not : " + isTxed);
			LogUtil.debug(MeterCmdService.class, "Glucose Value : " + glucoseValue);
			LogUtil.debug(MeterCmdService.class, "Ambient Value : " + ambientValue);
			LogUtil.debug(MeterCmdService.class, "Code No : " + codeNo);
			LogUtil.debug(MeterCmdService.class, "Type (0:Normal , 1:AC , 2:PC , 3:QC) : " + type.getValue());
		}

		// Return record
		return new BloodGlucoseRecord(rxCmdList, measureTime, user, isTxed, glucoseValue, codeNo, type, ambientValue);
	}

	/**
	 * Parse command of Bloog Pressure Record.
	 * 
	 * @param user(current user or user1 ~ user4)
	 * @param rx84Cmd
	 * @return
	 */
	public static BloodPressureRecord parseRx84CmdToBloodPressureRec(User user, int[] rx84Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx84Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x84);

		verifyRxCmd(rxCmdList, verifyCmdList, true);

		// Start to parse commands.
		Date measureTime = convertRxCmdToDateObj(rx84Cmd);

		boolean isArrhy = false;
		// The flags sit in bytes 6 and 7, the minute and hour bytes of the packed timestamp.
		if (((rx84Cmd[6] >> 6) & 1) == 1) {
			isArrhy = true;
		}

		boolean isEve = false;
		if (((rx84Cmd[7] >> 5) & 1) == 1) {
			isEve = true;
		}

		boolean isTxed = false;
		if (((rx84Cmd[7] >> 6) & 1) == 1) {
			isTxed = true;
		}

		boolean isAvg = false;
		if ((rx84Cmd[7] >> 7) == 1) {
			isAvg = true;
		}

		int systolicValue = rx84Cmd[8];

		int mapValue = rx84Cmd[9];

		int diastolicValue = rx84Cmd[10];

		int pulseValue = rx84Cmd[11];

		if (D) {
			LogUtil.debug(MeterCmdService.class, "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
			LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
			LogUtil.debug(MeterCmdService.class, "Is Arrhythmia or not(true:Arrhythmia , false:Normal) : " + isArrhy);
			LogUtil.debug(MeterCmdService.class, "Is evening time measurement(true:Evening time measurement, false:Day time measurement) : " + isEve);
			LogUtil.debug(MeterCmdService.class, "The reading has been transmitted or not : " + isTxed);
			LogUtil.debug(MeterCmdService.class, "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : "
					+ isAvg);
			LogUtil.debug(MeterCmdService.class, "Systolic Value : " + systolicValue);
			LogUtil.debug(MeterCmdService.class, "MAP Value : " + mapValue);
			LogUtil.debug(MeterCmdService.class, "Diastolic Value : " + diastolicValue);
			LogUtil.debug(MeterCmdService.class, "Pulse Value : " + pulseValue);
		}

		// Return record
		return new BloodPressureRecord(rxCmdList, measureTime, user, systolicValue, diastolicValue, mapValue, pulseValue, isArrhy, isTxed, isAvg, isEve);
	}

	/**
	 * Parse command of Temperature Record.
	 * 
	 * @param user(current user or user1 ~ user4)
	 * @param rx84Cmd
	 * @return
	 */
	public static TemperatureRecord parseRx84CmdToTemperatureRec(User user, int[] rx84Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx84Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x84);

		verifyRxCmd(rxCmdList, verifyCmdList, true);

		// Start to parse commands.
		Date measureTime = convertRxCmdToDateObj(rx84Cmd);

		ObjectType objectType = ObjectType.Ear;
		switch (rx84Cmd[6] >> 6) {
		case 0:
			objectType = ObjectType.Ear;
			break;
		case 1:
			objectType = ObjectType.ForeHead;
			break;
		default:
			objectType = ObjectType.Body;
			break;
		}

		boolean isTxed = false;
		if (((rx84Cmd[7] >> 6) & 1) == 1) {
			isTxed = true;
		}

		double objectTemperatureValue = ((rx84Cmd[9] << 8) + rx84Cmd[8]) * 0.1;

		double ambientTemperatureValue = ((rx84Cmd[11] << 8) + rx84Cmd[10]) * 0.1;

		if (D) {
			LogUtil.debug(MeterCmdService.class, "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
			LogUtil.debug(MeterCmdService.class, "Measure Time : " + measureTime);
			LogUtil.debug(MeterCmdService.class, "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + objectType.getValue());
			LogUtil.debug(MeterCmdService.class, "The reading has been transmitted or not : " + isTxed);
			LogUtil.debug(MeterCmdService.class, "Object Temperature Value : " + objectTemperatureValue);
			LogUtil.debug(MeterCmdService.class, "Ambient Temperature Value : " + ambientTemperatureValue);
		}

		// Return record
		return new TemperatureRecord(rxCmdList, measureTime, user, objectType, isTxed, objectTemperatureValue, ambientTemperatureValue);
	}

	/**
	 * Create command of "Send to get serial number".
	 * 
	 * @return
	 */
	public static int[] createTx86Cmd() {
		// This uses the same 22-byte frame with no parameters.
		int[] tx86Cmd = new int[22];
		tx86Cmd[0] = 0x51;
		tx86Cmd[1] = 0x86;
		tx86Cmd[tx86Cmd.length - 2] = 0xA3;
		tx86Cmd[tx86Cmd.length - 1] = calculateOneByteCheckSum(tx86Cmd, 0, tx86Cmd.length - 2);
		return tx86Cmd;
	}

	/**
	 * Parse command of Serial Number Record.
	 * 
	 * @param rx86Cmd the command would you like to parse.
	 * @return
	 */
	public static SerialNumberRecord parseRx86Cmd(int[] rx86Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx86Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x86);

		verifyRxCmd(rxCmdList, verifyCmdList, true);

		// Start to parse commands.
		StringBuilder serialNumber = new StringBuilder();
		// This walks bytes 19 down to 4, the reverse of the order in which createTx87Cmd writes
		// them, and drops 0x20 bytes. Bytes are not zero-padded here, so a byte under 0x10 adds a
		// single hex digit.
		for (int i = 19; i >= 4; i--) {
			if (rx86Cmd[i] != 0x20) {
				serialNumber.append(Integer.toHexString(rx86Cmd[i]));
			}
		}

		if (D) {
			LogUtil.debug(MeterCmdService.class, "Serial Number : " + serialNumber);
		}

		// Return record
		return new SerialNumberRecord(rxCmdList, serialNumber.toString());
	}

	/**
	 * Create command of "Send to set serial number".
	 * 
	 * @param serialNo the serial number to send (at most 16 chars).
	 * @return
	 */
	public static int[] createTx87Cmd(String serialNo) {
		// Lengths up to and including 16 are accepted; a null serialNo throws NullPointerException
		// here.
		if (serialNo.length() > 16) {
			throw new RuntimeException("Serial number length must be less the 16 chars.");
		}
		String reversed = new StringBuilder(serialNo).reverse().toString();
		int[] serialNoArray = new int[16];
		for (int i = 0; i < reversed.length(); i++) {
			serialNoArray[i] = reversed.charAt(i);
		}
		int[] tx87Cmd = new int[22];
		tx87Cmd[0] = 0x51;
		tx87Cmd[1] = 0x87;
		// All 16 slots are copied into bytes 4..19, so a shorter serial leaves zeros at the high
		// end.
		for (int i = 0; i < serialNoArray.length; i++) {
			tx87Cmd[i + 4] = serialNoArray[i];
		}
		tx87Cmd[tx87Cmd.length - 2] = 0xA3;
		tx87Cmd[tx87Cmd.length - 1] = calculateOneByteCheckSum(tx87Cmd, 0, tx87Cmd.length - 2);
		return tx87Cmd;
	}

	/**
	 * Parse command of Rx87Cmd Record.
	 * 
	 * @param rx87Cmd the command would you like to parse.
	 * @return
	 */
	public static boolean parseRx87Cmd(int[] rx87Cmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rx87Cmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0x87);

		verifyRxCmd(rxCmdList, verifyCmdList, true);

		// Start to parse commands.
		return true;
	}

	/**
	 * Create txBA command.
	 * 
	 * @return
	 */
	public static int[] createTxBACmd() {
		int[] cmdBytes = new int[7];
		cmdBytes[0] = 0x51;
		cmdBytes[1] = 0xBA;
		cmdBytes[6] = 0xA3;
		return appendOneByteCheckSumToCmd(cmdBytes);
	}

	/**
	 * Parse command of rxBACmd Record.
	 * 
	 * @param rxBACmd the command would you like to parse.
	 * @return
	 */
	public static boolean parseRxBACmd(int[] rxBACmd) {
		// Verify received commands
		List<int[]> rxCmdList = new ArrayList<int[]>();
		rxCmdList.add(rxBACmd);

		List<Integer> verifyCmdList = new ArrayList<Integer>();
		verifyCmdList.add(0xBA);

		verifyRxCmd(rxCmdList, verifyCmdList, false);

		// Start to parse commands.
		return true;
	}

	/**
	 * Verify received commands when BT device receive command from BG meter.
	 * 
	 * @param rxCmdList
	 * @param verifyCmdList
	 * @param needToDoLastTwoByteCheckSum
	 */
	private static void verifyRxCmd(List<int[]> rxCmdList, List<Integer> verifyCmdList, boolean needToDoLastTwoByteCheckSum) {
		// Each reply is paired by index with its expected command code, so both lists must have
		// the same length and order. Each reply is checked in a fixed order: first the one-byte
		// checksum, then the optional two-byte checksum, then the code at index 1. The first
		// failure throws, so no parser reads fields from an unverified reply.
		for (int i = 0; i < rxCmdList.size(); i++) {
			if (!isDoLastByteCheckSumSuccess(rxCmdList.get(i))) {
				throw new CheckSumErrException();
			}

			if (needToDoLastTwoByteCheckSum && !isDoTwoByteCheckSumSuccess(rxCmdList.get(i))) {
				throw new CheckSumErrException();
			}

			if (rxCmdList.get(i)[1] != verifyCmdList.get(i)) {
				throw new MeterCmdWrongException(String.format("%s content incorrect.", convertToHexString(rxCmdList.get(i))));
			}
		}
	}

	/**
	 * Convert received command to Date object.
	 * 
	 * @param rxCmd the command would you like to convert.
	 * @return
	 */
	private static Date convertRxCmdToDateObj(int[] rxCmd) {
		int day = 0;
		int month = 0;
		int year = 0;
		int minute = 0;
		int hour = 0;
		
		// Reply types store their timestamp differently. 0x23 and 0x25 pack it into bytes 2-5,
		// 0x84 uses the same packing in bytes 4-7, 0x29 carries only the date, and 0x71 uses one
		// plain byte per field. For any other code every field stays 0, and the lenient default
		// Calendar normalizes month -1 and day 0 instead of throwing.
		switch(rxCmd[1]) {
		case 0x23:
		case 0x25:
			// Packed layout: the day is in bits 0-4 of the first byte, and the month is split
			// between bits 5-7 of that byte and bit 0 of the next. The year minus 2000 is in bits
			// 1-7 of the next byte. For month 9 (0b1001), the first byte supplies 001 and bit 0 of
			// the second byte adds 8.
			day = rxCmd[2] & 31;
			month = (rxCmd[2] >> 5) + ((rxCmd[3] & 1) << 3);
			year = (rxCmd[3] >> 1) + 2000;
			// The minute and hour bytes also carry flag bits, which the blood pressure and glucose
			// parsers read, so only the low 6 and 5 bits are kept here.
			minute = rxCmd[4] & 63;
			hour = rxCmd[5] & 31;
			break;
		case 0x29:
			day = rxCmd[2] & 31;
			month = (rxCmd[2] >> 5) + ((rxCmd[3] & 1) << 3);
			year = (rxCmd[3] >> 1) + 2000;
			break;
		case 0x71:
			day = rxCmd[6];
			month = rxCmd[5];
			year = rxCmd[4] + 2000;
			minute = rxCmd[8];
			hour = rxCmd[7];
			break;
		case 0x84:
			day = rxCmd[4] & 31;
			month = (rxCmd[4] >> 5) + ((rxCmd[5] & 1) << 3);
			year = (rxCmd[5] >> 1) + 2000;
			minute = rxCmd[6] & 63;
			hour = rxCmd[7] & 31;
			break;
		}

		// Calculate date.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Convert record index to low byte index.
	 * 
	 * @param dataIndex the record index you want to send.
	 * @return
	 */
	private static int convertDataLowIndex(int dataIndex) {
		// Indexes 0..255 pass through unchanged; above that only the low 8 bits are kept, so 300
		// gives 44. Callers run isOutOfIndex first.
		int dataLowIndex;
		if (dataIndex > 255) {
			dataLowIndex = dataIndex & 0xFF;
		} else {
			dataLowIndex = dataIndex;
		}
		return dataLowIndex;
	}

	/**
	 * Convert record index to high byte index.
	 * 
	 * @param dataIndex the record index you want to send.
	 * @return
	 */
	private static int convertDataHighIndex(int dataIndex) {
		int dataHighIndex = 0;
		// For example, 300 gives 1; indexes up to 255 keep 0.
		if (dataIndex > 255) {
			dataHighIndex = dataIndex >> 8;
		}
		return dataHighIndex;
	}	
}
