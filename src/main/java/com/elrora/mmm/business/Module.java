/*
 * Names seven feature areas of the app, one constant per kind of data it records.
 */
package com.elrora.mmm.business;

public enum Module {
	FOOD, MET, BLOOD_GLUCOSE, BLOOD_PRESSURE, WEIGHT, INSULIN, MEDECINE;
}
