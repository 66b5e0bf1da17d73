/*
 * Checks Utils.butterFiltFilt on timed glucose readings. A short span is fitted with one straight
 * line, sampled at each reading's own time. Longer spans become one value per day, stamped at
 * noon, with empty days filled in. The second flag chooses daily means or sums, and the third,
 * held in a variable named extrapolate, must not move a peak off its day.
 */
package com.elrora.mmm;

import static org.junit.Assert.assertEquals;

import com.elrora.data.Units;
import com.elrora.data.dataholders.ValueDataHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/** The trend line of the diagrams: a least-squares line over nine days or less, else one low-pass filtered value a day. */
public class UtilsTest {

    private static ValueDataHolder reading(int day, int hour, double value) {
        Calendar time = Calendar.getInstance();
        // Clearing first zeroes the minutes, seconds and milliseconds, so the timestamp
        // comparisons below are exact.
        time.clear();
        time.set(2024, Calendar.JUNE, 1 + day, hour, 0, 0);
        return new ValueDataHolder("", "BGFASTING", time, value, Units.MillimolPerLiter);
    }

    @Test
    public void nineDaysOrLessGetTheLeastSquaresLineAtEachReading() {
        List<ValueDataHolder> readings = Arrays.asList(reading(0, 8, 5), reading(2, 8, 9), reading(4, 8, 7), reading(8, 8, 11));
        int[] days = {0, 2, 4, 8};

        List<ValueDataHolder> trend = Utils.butterFiltFilt(readings, true, true);

        for (int i = 0; i < days.length; i++) {
            // Least squares over days 0, 2, 4, 8 and values 5, 9, 7, 11: the means are 3.5 and 8,
            // Sxy is 22 and Sxx is 35, so the slope is 22/35 and the intercept is 8 - 3.5 * 22/35
            // = 5.8.
            assertEquals(5.8 + days[i] * 22.0 / 35, trend.get(i).value, 1e-9);
            assertEquals(readings.get(i).getCalendar().getTimeInMillis(), trend.get(i).getCalendar().getTimeInMillis());
        }
    }

    @Test
    public void longerSpansGetOneFilteredValueADay() {
        List<ValueDataHolder> readings = new ArrayList<>();
        for (int day = 0; day < 20; day++) {
            readings.add(reading(day, 7, 4));
            readings.add(reading(day, 19, 6));
        }
        List<ValueDataHolder> means = Utils.butterFiltFilt(readings, true, true);
        // With the second flag false each day holds the sum 4 + 6 = 10 instead of the mean 5, and
        // a constant daily input keeps the filtered output constant.
        List<ValueDataHolder> sums = Utils.butterFiltFilt(readings, false, false);
        assertEquals(20, means.size());
        for (int day = 0; day < 20; day++) {
            assertEquals(5, means.get(day).value, 1e-9);
            assertEquals(10, sums.get(day).value, 1e-9);
            assertEquals(reading(day, 12, 0).getCalendar().getTimeInMillis(), means.get(day).getCalendar().getTimeInMillis());
        }

        // Days without readings are filled in, and the padding is cut off again: the peak stays on its day.
        List<ValueDataHolder> peak = Arrays.asList(reading(0, 8, 2), reading(10, 8, 12), reading(20, 8, 2));
        for (boolean extrapolate : new boolean[] {true, false}) {
            List<ValueDataHolder> trend = Utils.butterFiltFilt(peak, true, extrapolate);
            // Readings on days 0, 10 and 20 give 21 daily values, one for each day from the first
            // to the last.
            assertEquals(21, trend.size());
            int highest = 0;
            for (int day = 1; day < 21; day++) {
                highest = trend.get(day).value > trend.get(highest).value ? day : highest;
            }
            assertEquals(10, highest);
        }
    }
}
