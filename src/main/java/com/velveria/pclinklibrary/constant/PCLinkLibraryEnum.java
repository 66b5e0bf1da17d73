package com.velveria.pclinklibrary.constant;

/**
 * Store the enum types used in the PCLinkLibrary. Where a constant has a value, it is the byte
 * the meter sends or receives for it.
 */
public class PCLinkLibraryEnum {

	/**
	 * User memory of the meter.
	 */
	public enum User {
		CurrentUser(0), User1(1), User2(2), User3(3), User4(4),
		/**
		 * Only compared, never sent to a meter; its value is outside the user bytes 0 to 4.
		 */
		AllUser(0xFF);

		private final int value;

		User(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * How many user memories the meter has.
	 */
	public enum MeterUsers {
		SingleUserTypeZero(0), SingleUserTypeOne(1), TwoUsers(2), FourUsers(4);

		private final int value;

		MeterUsers(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Blood glucose mark: unmarked, before meal, after meal or control solution.
	 */
	public enum BloodGlucoseType {
		General(0), AC(1), PC(2), QC(3);

		private final int value;

		BloodGlucoseType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Kind of 0x22 command.
	 */
	public enum CmdType {
		WakeUpMeter, ProjectCode, GetsSystemClockYear, GetsSystemClockMonthAndDay, GetsSystemClockHourAndMinute
	}

	public enum GenderType {
		Female(0), Male(1), NotDefined(2);

		private final int value;

		GenderType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Kind of a record read from a meter with both functions.
	 */
	public enum MeasurementType {
		BG, BP
	}

	/**
	 * Where a thermometer measured.
	 */
	public enum ObjectType {
		Ear(0), ForeHead(1), Body(4);

		private final int value;

		ObjectType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Supported meters, named "TD" and their project code.
	 */
	public enum MeterModel {
		TD3252, TD3258, TD3261, TD4256, TD4272, TD4283, TD3132, TD1261, TD8002, TD2551, TD8201
	}
}
