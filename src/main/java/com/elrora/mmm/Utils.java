/*
 * Static helpers for locale-aware number formatting and parsing, date formatting, day counting,
 * dp/px/sp conversion, medicine limits and trend smoothing. butterFiltFilt is the main chain:
 * spans of up to nine days get a straight-line fit through polyFit. Longer spans are collapsed by
 * getDailySums, filled to one value per day by getLinearInterpolatedValues, optionally
 * mirror-padded, and passed through Signal's third-order Butterworth low-pass. NUMBER_FORMAT and
 * INT_FORMAT are shared mutable statics: formatValue changes their fraction digits on every call,
 * and recreateFormatters replaces them.
 */
package com.elrora.mmm;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.TypedValue;

import com.elrora.data.DataUtils;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.data.signal.Signal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

public class Utils
{
    public static final String dd = "dd";
    public static final String dd_MMM = "dd MMM";
    public static final String dd_MMMM = "dd MMMM";
    public static final String yyyy_MM_dd = "yyyy-MM-dd";
    public static final String HH_mm = "HH:mm";

    /**
     * Its reciprocal, 1/6 ≈ 0.167, is the cutoff handed to Signal.ButterFiltFilt for a series
     * holding one value per day.
     */
    private static final double TREND_DAY_RANGE = 6.0;

    // Filter order for the IIR Butterworth filter.
    private static final int LP_FILTER_ORDER = 3;



    /**
     * Not final and shared by every caller, so settings made by one call stay in effect for the
     * next; NumberFormat instances are not synchronized.
     */
    private static NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();
    private static NumberFormat INT_FORMAT = NumberFormat.getIntegerInstance();

    /**
     * The new instances follow the current default locale but lose the HALF_EVEN rounding mode and
     * minimum integer digit set in the static block below.
     */
    public static void recreateFormatters()
    {
        NUMBER_FORMAT = NumberFormat.getNumberInstance();
        INT_FORMAT = NumberFormat.getIntegerInstance();
    }

    /**
     * @param decimals 5 means 0 to 5 decimals.
     */
    public static String formatValue(double value, int decimals)
    {
        // Both limits are reset on each call because they persist on the shared formatter; for
        // example, 3.14159 with 2 gives "3.14", 2.0 with 2 gives "2", and 2.5 with 0 rounds
        // half-even to "2".
        NUMBER_FORMAT.setMinimumFractionDigits(0);
        NUMBER_FORMAT.setMaximumFractionDigits(decimals);

        return NUMBER_FORMAT.format(value);
    }

    public static double parseDouble(String value) throws ParseException
    {
        // Parses the longest leading number and ignores any trailing text; a ParseException is
        // thrown only when the text does not start with a number.
        return NUMBER_FORMAT.parse(value).doubleValue();
    }

    public static String formatInteger(int value)
    {
        return INT_FORMAT.format(value);
    }

    public static int parseInteger(String value) throws ParseException
    {
        // The integer instance parses integers only, so "3.7" stops at the separator and yields 3.
        return INT_FORMAT.parse(value).intValue();
    }

    public static String formatShortDate(Date date, Context context)
    {
        // Uses the short date pattern from the device settings.
        return DateFormat.getDateFormat(context).format(date);
    }

    public static String formatDate(String format, Date date)
    {
        // A new SimpleDateFormat is created in the default locale on each call; format is normally
        // one of the pattern constants above.
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(date);
    }

    public static int toPixels(float dips, Resources resources)
    {
        // The cast truncates, so 1.5 dp at density 1.5 gives 2.25, which becomes 2 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, resources.getDisplayMetrics());
    }

    public static float pixelsToSp(Context context, float px)
    {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // Reverses the sp-to-px scaling, so 30 px at a scaledDensity of 1.5 gives 20 sp.
        return px/scaledDensity;
    }

    public static int daysBetween(Calendar startCal, Calendar endCal)
    {
        // Works on copies so that the callers' calendars keep their times.
        Calendar startCalCopy = Calendar.getInstance();
        startCalCopy.setTime(startCal.getTime());

        Calendar endCalCopy = Calendar.getInstance();
        endCalCopy.setTime(endCal.getTime());

        // Moving both to noon makes the rounded quotient count calendar days: 23:50 to 00:10 on
        // the next day gives 1, and a 23- or 25-hour daylight-saving day still rounds to 1.
        startCalCopy.set(Calendar.HOUR_OF_DAY, 12);
        startCalCopy.set(Calendar.MINUTE, 0);
        startCalCopy.set(Calendar.SECOND, 0);
        startCalCopy.set(Calendar.MILLISECOND, 0);

        endCalCopy.set(Calendar.HOUR_OF_DAY, 12);
        endCalCopy.set(Calendar.MINUTE, 0);
        endCalCopy.set(Calendar.SECOND, 0);
        endCalCopy.set(Calendar.MILLISECOND, 0);

        return (int)Math.round((endCalCopy.getTimeInMillis() - startCalCopy.getTimeInMillis())/(1000.0 * 60 * 60 * 24));
    }

    public static int daysBetween(Date startDate, Date endDate)
    {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);

        return daysBetween(startCal, endCal);
    }

    public static double convertToDouble(int wholePart, int fractionPart, int capacity)
    {
        // movePointLeft places the fraction digits after the point: (3, 25, 2) gives 0.25 + 3 =
        // 3.25, and (3, 5, 2) gives 3.05.
        BigDecimal mantissa = new BigDecimal(fractionPart).movePointLeft(capacity);
        return new BigDecimal(wholePart).add(mantissa).doubleValue();
    }

    public static int getIntegralPartOf(double val)
    {
        // The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
        return (int)val;
    }

    public static int getFractionalPartOf(double val, int decimals)
    {
        if (decimals == 0)
            return 0;

        // Works on the Double.toString text, padding the digits after '.' with zeros and then
        // cutting them, without rounding: 3.5 with 2 decimals becomes "3.50", which gives 50, and
        // 3.14159 with 2 gives 14.
        String value = ""+val;

        int idx = value.indexOf(".");
        int idx2 = idx + 1 + decimals;
        // Negative when the text already has enough digits, in which case no zeros are added.
        int length = idx2 - value.length();
        for (int i = 0; i < length; i++)
            value += "0";

        String mantissa;
        mantissa = value.substring((idx + 1), idx2);

        return Integer.parseInt(mantissa);
    }

    public static double roundMeasurementValue(double val, int scale)
    {
        // pow ends as 10^scale for a scale of 1 or more; a scale of 2 gives 100.
        int pow = 10;
        for (int i = 1; i < scale; i++)
            pow *= 10;

        double tmp = val * pow;

        // Rounds half up by hand: 0.125 with scale 2 gives 12.5, which becomes 13 and returns
        // 0.13.
        if (tmp - (int) tmp >= 0.5f)
            tmp++;

        return (double) ((int) tmp) / pow;
    }

    public static int calculateDifferenceBetweenDays(Date start, Date stop) {

        // Integer division drops partial days, unlike daysBetween, so 23:00 to 01:00 on the next
        // day gives 0.
        long diffInMillis = stop.getTime() - start.getTime();
        // convert milliseconds to days
        return (int) (diffInMillis / 1000L / 60L / 60L / 24L);

    }

    /**
     * Expects x in ascending time order. A null list or one with at most two entries is returned
     * as the same reference. The interpolation branch overwrites the values of holders it creates
     * itself, not those of x.
     */
    public static List<ValueDataHolder> butterFiltFilt(List<ValueDataHolder> x, boolean isTransformedToDailyMeans, boolean extrapolate)
    {
        List<ValueDataHolder> linearInterpolatedValues;
        if (x != null && x.size() > 2)
        {
            // Whole calendar days from the first entry to the last.
            int dayRange = daysBetween(x.get(0).getCalendar(), x.get(x.size() - 1).getCalendar());

            // Spans of at most nine calendar days, that is a dayRange of 8 or less, get a fitted
            // straight line evaluated at each point's millisecond offset from the first point.
            if ((dayRange + 1) <= 9)
            {
                double coeff[] = polyFit(x, 1);
                List<ValueDataHolder> polyFitList = new ArrayList<>();
                double polyValue;
                for (ValueDataHolder data : x) {
                    polyValue = coeff[0] + (coeff[1] * (data.getCalendar().getTimeInMillis() - x.get(0).getCalendar().getTimeInMillis()));
                    polyFitList.add(new ValueDataHolder("", data.tagName, data.getCalendar(), polyValue, data.getUnit()));
                }
                return polyFitList;
            }

            Units unit = x.get(0).getUnit();
            // Turns the input into one value per calendar day: the daily sum, or the daily mean
            // when isTransformedToDailyMeans is set, with the days between them filled linearly.
            linearInterpolatedValues = getLinearInterpolatedValues(getDailySums(x), unit, isTransformedToDailyMeans);
            String tagName = x.get(0).tagName;

            int samples = 0;
            int size = linearInterpolatedValues.size();
            double[] linearInterpValues;
            if (extrapolate)
            {
                // The padding is 10% of the series, floored and capped at 7: 45 days give 4, and
                // 100 days give 10, which is cut to 7.
                samples = (int) Math.floor(0.1 * linearInterpolatedValues.size());

                if (samples > 7)
                    samples = 7;

                int totalLength = (2*samples + size);
                linearInterpValues = new double[totalLength];

                int i;
                for (i = 0; i < samples; i++) {
                    // Mirrors the series without repeating its edge points: with samples = 2 and
                    // size = 30, the front becomes v2, v1 and the tail after v29 becomes v28, v27.
                    linearInterpValues[i] = linearInterpolatedValues.get(samples - i).value;
                    linearInterpValues[totalLength-samples + i] = linearInterpolatedValues.get(size - 2 - i).value;
                }

                for (i = samples; i < (samples + size); i++)
                    linearInterpValues[i] = linearInterpolatedValues.get(i - samples).value;
            }
            else
            {
                linearInterpValues = new double[size];
                for (int k = 0; k < linearInterpValues.length; k++)
                    linearInterpValues[k] = linearInterpolatedValues.get(k).value;
            }

            // The filtered array has the padded length, so the first real value sits at index
            // samples.
            double[] filteredValues = Signal.ButterFiltFilt(linearInterpValues, linearInterpValues.length, 1.0 / TREND_DAY_RANGE, LP_FILTER_ORDER);

            //Remove the padded data.
            for (int k = 0; k < size; k++) {
                // The offset skips the front padding; the interpolated holders were created with
                // an empty tag, so the original tagName is restored here.
                linearInterpolatedValues.get(k).setValue(filteredValues[k + samples], unit);
                linearInterpolatedValues.get(k).tagName = tagName;
            }
        }
        else
        {
            linearInterpolatedValues = x;
        }

        return linearInterpolatedValues;
    }

    private static double[] polyFit(List<ValueDataHolder> x, int order){
        double[] xticks = new double[x.size()];
        double[] y = new double[x.size()];

        int index = 0;

        for (ValueDataHolder data : x)
        {
            // Times are milliseconds from the first sample, so the slope coeff[1] is per
            // millisecond and coeff[0] is the value at the first sample.
            xticks[index] = data.getCalendar().getTimeInMillis() - x.get(0).getCalendar().getTimeInMillis() ;
            y[index] = data.value;

            index++;
        }

        try
        {
            return polyFit(xticks, y, order);
        }
        catch (Exception e)
        {
            // Wraps checked exceptions so that the calling helper declares none.
            throw new RuntimeException(e);
        }
    }

    private static double[] polyFit(double[] x, double[] y, int order) throws Exception
    {
        if (x == null || y == null)
            throw new Exception();

        if (order < 0)
            throw new IllegalArgumentException("Invalid model order.");

        if (x.length != y.length)
            throw new IllegalArgumentException("Dimension missmatch.");

        if (x.length < 2)
            throw new IllegalArgumentException("The minimum length of x and y is 2.");

        double[] coefficients = new double[order+1];

        // Signal.polyfit fills coefficients in place; butterFiltFilt uses index 0 as the intercept
        // and index 1 as the slope.
        Signal.polyfit(x, y, x.length, coefficients, coefficients.length);

        return coefficients;
    }

    private static List<ValueDataHolder> getLinearInterpolatedValues(List<DailySumHolder> xSum, Units unit, boolean isTransformedToDailyMeans)
    {
        List<ValueDataHolder> linInterpValueList;

        if (xSum == null)
            throw new RuntimeException("The value list is null");

        if (xSum.size() != 0) {
            linInterpValueList = new ArrayList<>();

            for (int k = 1; k < xSum.size(); k++) {
                // Each step writes nrOfDays values starting on the earlier day and leaves out the
                // later day: sums of 10 on day 1 and 16 on day 4 give 10, 12 and 14, and 16 is
                // written by the next step or by the final add.
                int nrOfDays = daysBetween(xSum.get(k - 1).getCalendar().getTime(), xSum.get(k).getCalendar().getTime());
                double prevValue = xSum.get(k - 1).getValue(isTransformedToDailyMeans);
                double nextValue = xSum.get(k).getValue(isTransformedToDailyMeans);
                double interpStep = (nextValue - prevValue)/(double)nrOfDays;

                for (int i = 0; i < nrOfDays; i++) {
                    // getCalendar returns a new clone on each call, so adding i days never moves
                    // the stored day.
                    Calendar tmpCal = xSum.get(k - 1).getCalendar();
                    tmpCal.add(Calendar.DATE, i);
                    linInterpValueList.add(new ValueDataHolder("", "", tmpCal, i*interpStep + prevValue, unit));
                }
            }

            //Add the last value.
            linInterpValueList.add(new ValueDataHolder("", "", xSum.get(xSum.size() - 1).getCalendar(), xSum.get(xSum.size() - 1).getValue(isTransformedToDailyMeans), unit));
        }
        else
            linInterpValueList = new ArrayList<>();

        return linInterpValueList;
    }

    /**
     * Finds all measurements during the same day and sums up the values.
     */
    private static List<DailySumHolder> getDailySums(List<ValueDataHolder> x)
    {
        if (x == null)
            throw new RuntimeException("The value list is null");

        List<DailySumHolder> dailySumList = new ArrayList<>();

        int nrOfItems = 0;
        double refValue = 0;

        for (int k = 0; k < x.size(); k++)
        {
            // A change of calendar day closes the running sum of the previous day, so each day's
            // entries must be next to each other: 2 and 3 on one day followed by 5 two days later
            // give (day 1, 5, 2 samples) and (day 3, 5, 1 sample).
            if (k != 0 && daysBetween(x.get(k-1).getCalendar(), x.get(k).getCalendar()) != 0)
            {
                dailySumList.add(new DailySumHolder(x.get(k-1).getCalendar(), refValue, nrOfItems));
                refValue = x.get(k).value;
                nrOfItems = 1;
            }
            else
            {
                refValue += x.get(k).value;
                nrOfItems++;
            }
        }

        // Writes out the sum of the last day, which the loop never closes.
        dailySumList.add(new DailySumHolder(x.get(x.size()-1).getCalendar(), refValue, nrOfItems));

        return dailySumList;
    }

    private static class DailySumHolder
    {
        private final Calendar cal;
        private final double sumValue;
        private final int numberOfCalculatedSamples;

        public DailySumHolder(Calendar calArg, double valueArg, final int nrOfCalculatedSamplesArg)
        {
            // Cloned and set to noon so that daysBetween and the interpolated days line up;
            // milliseconds are left unchanged.
            cal = (Calendar)calArg.clone();
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            sumValue = valueArg;
            numberOfCalculatedSamples = nrOfCalculatedSamplesArg;
        }

        public Calendar getCalendar()
        {
            return (Calendar)cal.clone();
        }

        public double getValue(boolean isConvertedToMeanValue)
        {
            // The mean divides the sum by the sample count, so a sum of 5 over 2 samples gives
            // 2.5.
            return isConvertedToMeanValue ? sumValue / numberOfCalculatedSamples : sumValue;
        }
    }

    public static final EnumMap<MedicineItemClasses, DataUtils.MinMaxValuesHolder> MedicineItemClassLimits;
    //Create default min and max values for medicine classes and set up the number formatter.
    static {
        // Insulin is the only class given a range, 1 to 300 Units; every other class gets the
        // empty holder from getValidMedicineClassRange.
        MedicineItemClassLimits = new EnumMap<>(MedicineItemClasses.class);
        MedicineItemClassLimits.put(MedicineItemClasses.Insulin, new DataUtils.MinMaxValuesHolder(1.0, 300.0, Units.Units));
        // These settings apply only to the first NUMBER_FORMAT instance.
        NUMBER_FORMAT.setRoundingMode(RoundingMode.HALF_EVEN);
        NUMBER_FORMAT.setMinimumIntegerDigits(1);
    }

    public static DataUtils.MinMaxValuesHolder getValidMedicineClassRange(MedicineItemClasses medicineItemClass)
    {
        return MedicineItemClassLimits.containsKey(medicineItemClass)
                ? MedicineItemClassLimits.get(medicineItemClass)
                : DataUtils.MinMaxValuesHolder.getEmpty();
    }

    public static String getLimitText(MeasurementLimitDataHolder limits, int numDecimals)
    {
        // Both limits give "low-high", so 3.9 and 10 with one decimal give "3.9-10"; only an upper
        // limit gives "< upper", any other case gives "> lower", and null limits give "".
        return limits != null?
                limits.lowerLimitExists() && limits.upperLimitExists()?
                        Utils.formatValue(limits.lowerLimit, numDecimals) + "-" +
                                Utils.formatValue(limits.upperLimit, numDecimals)

                        :limits.upperLimitExists()?
                        "< " + Utils.formatValue(limits.upperLimit, numDecimals)

                        :"> " + Utils.formatValue(limits.lowerLimit, numDecimals)

                : "";
    }

    public static double stringsToDouble(String wholeValue, String decimalValue)
    {
        // The two parts are joined, and the locale separator is swapped for '.': "12" and ",5" in
        // a comma locale give 12.5. If neither part holds the separator, the digits merge, so "12"
        // and "5" give 125.
        char deciamlSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

        return Double.parseDouble((wholeValue + decimalValue).replace(deciamlSeparator, '.'));
    }
}
