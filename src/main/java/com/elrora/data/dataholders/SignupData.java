/*
 * Collects sign-up form input (email, password, each with a repeat, birth date, weight and height
 * with units, sex, country and diabetes type) and checks the email and password formats. The
 * string setters turn null into an empty string. Unit and birth-date values are copied in and out,
 * so callers never hold the stored objects. getInstance fills everything except the email and
 * password fields.
 */
package com.elrora.data.dataholders;

import android.util.Patterns;

import com.elrora.data.CountryDatabaseSelection;
import com.elrora.data.DiabetesType;

import java.io.Serializable;
import java.util.Calendar;

public class SignupData implements Serializable {

	private static final long serialVersionUID = -1069500335310074566L;

	public static final int passwordMinLength = 6;
	public static final int passwordMaxLength = 15;

	private String email = "";	
	private String password = "";
	private String emailRepeat = "";
	private String passwordRepeat = "";
	/**
	 * Created at construction time, so setDateOfBirth changes only year, month and day, and the
	 * time of day stays as it was then.
	 */
	private Calendar dateOfBirth = Calendar.getInstance();
	private double initialWeight = 0;
	private UnitDataHolder initialWeightUnit = UnitDataHolder.getEmptyUnit();
	private double height = 0;
	private UnitDataHolder heightUnit = UnitDataHolder.getEmptyUnit();
	public boolean isFemale = false;
	/**
	 * Defaults used when the caller sets nothing: Sweden and Type2, so requiresInsulin is false.
	 */
	public CountryDatabaseSelection country = CountryDatabaseSelection.Sweden;
	public DiabetesType diabetesType = DiabetesType.Type2;

	public SignupData() {

	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email == null ? "" : email;
	}

	public String getEmailRepeat() {
		return emailRepeat;
	}

	public void setEmailRepeat(String emailRepeat) {
		this.emailRepeat = emailRepeat == null ? "" : emailRepeat;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password == null ? "" : password;
	}

	public String getPasswordRepeat() {
		return passwordRepeat;
	}

	public void setPasswordRepeat(String password) {
		this.passwordRepeat = password == null ? "" : password;
	}

	public Calendar getDateOfBirth() {
		// A clone is returned, so callers cannot change the stored birth date.
		return (Calendar) dateOfBirth.clone();
	}

	/**
	 * month follows Calendar.MONTH, which starts at 0 for January.
	 */
	public void setDateOfBirth(int year, int month, int day) {
		this.dateOfBirth.set(Calendar.YEAR, year);
		this.dateOfBirth.set(Calendar.MONTH, month);
		this.dateOfBirth.set(Calendar.DAY_OF_MONTH, day);
	}

	public double getInitialWeight() {
		return initialWeight;
	}

	public void setInitialWeight(double initialWeight, UnitDataHolder unit) {
		if (unit == null) {
			// Thrown before anything is assigned, so a rejected call leaves both the weight and
			// the unit as they were.
			throw new IllegalArgumentException();
		}

		this.initialWeight = initialWeight;
		// The given unit's values are copied into the held unit object rather than storing the
		// caller's reference.
		this.initialWeightUnit.copy(unit);
	}

	public UnitDataHolder getInitialWeightUnit() {
		// Returns a fresh copy so changes by the caller do not reach the stored unit.
		UnitDataHolder unit = UnitDataHolder.getEmptyUnit();
		unit.copy(this.initialWeightUnit);
		return unit;
	}

	public double getHeight() {
		return height;
	}

	public UnitDataHolder getHeightUnit() {
		UnitDataHolder unit = UnitDataHolder.getEmptyUnit();
		unit.copy(this.heightUnit);
		return unit;
	}

	public void setHeight(double height, UnitDataHolder unit) {
		if (unit == null) {
			throw new IllegalArgumentException();
		}

		this.height = height;
		this.heightUnit.copy(unit);
	}

	public boolean requiresInsulin() {
		// True only for Type1; every other type gives false.
		return this.diabetesType.equals(DiabetesType.Type1);
	}
	
	public static boolean emailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean passwordValid(String password) {
		boolean valid = false;

		// Length is checked first, so "abc12" (5 characters) fails before the pattern runs.
		// "abc123" passes, while "abc 123" fails because a space is in none of the ranges.
		if (password != null && password.length() >= SignupData.passwordMinLength && password.length() <= SignupData.passwordMaxLength) {
			// a-ö, A-Ö, 0-9: character ranges allowed in a password.
			// ^: ensure match starts at the start of the line.
			// *: any number of characters - 0 or more.
			// $: ensures match end at the end of the line.
			valid = password.matches("^[a-\u00f6A-\u00d60-9]*$");
		}

		return valid;
	}
	
	/**
	 * Email and password fields stay empty strings here and must be set separately. A null unit
	 * makes the setters throw IllegalArgumentException.
	 */
	public static SignupData getInstance(int birthYear, int birthMonth, int birthDay, double initialWeight, UnitDataHolder weightUnit,
			double height, UnitDataHolder heightUnit, boolean isFemale, CountryDatabaseSelection country, DiabetesType diabetesType) {
		SignupData object = new SignupData();
		object.setDateOfBirth(birthYear, birthMonth, birthDay);
		object.setInitialWeight(initialWeight, weightUnit);
		object.setHeight(height, heightUnit);
		object.isFemale = isFemale;
		object.country = country;
		object.diabetesType = diabetesType;

		return object;
	}
}
