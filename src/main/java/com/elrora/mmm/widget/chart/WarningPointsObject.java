package com.elrora.mmm.widget.chart;

/**
 * Element type of BloodPressureChart's warnings list, which nothing fills or reads yet.
 */
public class WarningPointsObject {
}
