package com.velveria.pclinklibrary.meter.util;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exception.meter.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exception.meter.MeterCmdWrongException;
import com.velveria.pclinklibrary.exception.meter.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmAndBpmMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmMeter;
import com.velveria.pclinklibrary.meter.GeneralBpmMeter;
import com.velveria.pclinklibrary.meter.GeneralIRTMeter;
import com.velveria.pclinklibrary.meter.GeneralWeightScaleMeter;
import com.velveria.pclinklibrary.meter.TD3258;
import com.velveria.pclinklibrary.meter.TD8002;
import com.velveria.pclinklibrary.meter.TD8201;
import com.velveria.pclinklibrary.meter.business.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;

//"Factory Method" - MeterManager Creates The Meter Instance Matching The Connected Meter
public class MeterManager
{
	//Method To Detect Connected Meter Type
	public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection connection)
	{
		AbstractMeter meter = null;
		try
		{
			// These timings apply to detection and match the values most meters below are
			// constructed with.
			connection.setTxOneByteDelayInMillis(50);
			connection.setTxCommandDelayInMillis(100);
			connection.setRxTimeoutInMillis(5000);
			connection.setRetryTimes(3);

			DeviceModelRecord record = detectMeterType(connection);
			if (record != null)
			{
				meter = getConnectedMeter(record, connection);
			}

			return meter;
		}
		catch (NotSupportMeterException e)
		{
			throw new NotSupportMeterException();
		}
	}

	//Method To Detect Meter Type
	private static DeviceModelRecord detectMeterType(AndroidBluetoothConnection connection)
	{
		DeviceModelRecord record = null;
		int[] rx = null;
		
		try
		{
			//1. Send 22 Cmd Twice To Wake Up Meter
			for (int i = 0; i < 2; i++)
			{
				connection.send(MeterCmdService.createTx22Cmd(PCLinkLibraryEnum.CmdType.WakeUpMeter));
			}
			
			//2. Send 24 Cmd
			rx = connection.sendAndReceive(MeterCmdService.createTx24Cmd());
			if (rx != null)
			{
				record = MeterCmdService.parseRx24Cmd(rx);
			}
			//If Response Project Code Is 00 - Send 22 Cmd To Get Project Code
			if (record != null && record.getProjectCode().equals("00"))
			{
				rx = null;
				
				//Send Cmd 22 - Get Meter Project Code
				rx = connection.sendAndReceive(MeterCmdService.createTx22Cmd(PCLinkLibraryEnum.CmdType.ProjectCode));
				record = null;
				record = MeterCmdService.parseRx22Cmd(rx);
			}

			return record;
		}
		catch (ExceedRetryTimesException e)
		{
			throw new ExceedRetryTimesException();
		}
		catch (MeterCmdWrongException e)
		{
			// When rx is still null, this exception is swallowed and control falls through to
			// return whatever record holds at that point.
			if (rx != null)
			{
				String hexString = MeterCmdService.convertToHexString(rx);
				throw new MeterCmdWrongException("wrong cmd in detect meter: " + hexString);
			}
		}
		catch (Exception e)
		{
			// Any other failure during detection is reported as an unsupported meter.
			throw new NotSupportMeterException();
		}

		return record;
	}
	
	//Method To Return A Special Instance To Client
	private static AbstractMeter getConnectedMeter(DeviceModelRecord record, AndroidBluetoothConnection connection)
	{
		AbstractMeter meter = null;
		
		// The project code is prefixed with "TD" to form the enum name; for example, "3258"
		// becomes TD3258. A code with no matching constant is reported as an unsupported meter.
		PCLinkLibraryEnum.MeterModel meterModel;
		try
		{
			meterModel = PCLinkLibraryEnum.MeterModel.valueOf("TD" + record.getProjectCode());
		}
		catch (IllegalArgumentException e)
		{
			throw new NotSupportMeterException();
		}
		PCLinkLibraryEnum.MeterUsers meterUsers = record.getUser();

		switch (meterModel)
		{
			//TD-3252 (Has BGM & BPM Function)
			case TD3252:
				meter = new GeneralBgmAndBpmMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			//TD-3258
			case TD3258:
				meter = new TD3258(connection, meterUsers, 50, 100, 5000, 3);
				break;
			//TD-3261 (Has BGM & BPM Function)
			case TD3261:
				meter = new GeneralBgmAndBpmMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			//TD-4256
			case TD4256:
				meter = new GeneralBgmMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			//TD-4272 & TD-4283
			case TD4272:
			case TD4283:
				meter = new GeneralBgmMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			//TD-3132
			case TD3132:
				meter = new GeneralBpmMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			//TD-1261
			case TD1261:
				meter = new GeneralIRTMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			//TD-8002 - More Retry Times
			case TD8002:
				// Same timings as the others, but 15 retries instead of 3.
				meter = new TD8002(connection, meterUsers, 50, 100, 5000, 15);
				break;
			//TD-2551
			case TD2551:
				meter = new GeneralWeightScaleMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			//TD-8201
			case TD8201:
				// Only this model is built without explicit timing and retry values.
				meter = new TD8201(connection, meterUsers);
				break;
			// Unlisted models return null, the same result as when no record was detected.
			default:
				break;
		}

		return meter;
	}
}
