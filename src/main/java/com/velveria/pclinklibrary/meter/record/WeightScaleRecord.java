/*
 * Holds one weighing entry: its measure time, code, gender, height, weight, age, bmi, bmr and bf.
 * The raw frames are kept by AbstractRecord. Every value is set once in the constructor and read
 * back through getters, with nothing computed here.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

public class WeightScaleRecord extends AbstractRecord {

	private Date measureTime;
	private int code;
	private PCLinkLibraryEnum.GenderType gender;
	private int height;
	private double weight;
	private int age;
	private double bmi;
	private int bmr;
	private double bf;

	/**
	 * The types alternate: height, age and bmr are int, while weight, bmi and bf are double. An
	 * int passed where a double is expected widens silently, so a misplaced height would still
	 * compile as a weight.
	 */
	public WeightScaleRecord(List<int[]> rawRxCmdList, Date measureTime, int code, PCLinkLibraryEnum.GenderType gender, int height, double weight,
			int age, double bmi, int bmr, double bf) {
		super(rawRxCmdList);
		this.measureTime = measureTime;
		this.code = code;
		this.gender = gender;
		this.height = height;
		this.weight = weight;
		this.age = age;
		this.bmi = bmi;
		this.bmr = bmr;
		this.bf = bf;
	}

	public Date getMeasureTime() {
		return measureTime;
	}

	public int getCode() {
		return code;
	}

	public PCLinkLibraryEnum.GenderType getGender() {
		return gender;
	}

	public int getHeight() {
		return height;
	}

	public double getWeight() {
		return weight;
	}

	public int getAge() {
		return age;
	}

	public double getBmi() {
		return bmi;
	}

	public int getBmr() {
		return bmr;
	}

	public double getBf() {
		return bf;
	}
}
