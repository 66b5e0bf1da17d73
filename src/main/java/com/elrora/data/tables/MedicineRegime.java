/*
 * Reads the medicine-regime tables of an SQLite database through static query methods. Each method
 * builds one SQL string, binds its parameters as strings and maps the cursor rows into data
 * holders or a number. Dates are formatted as "yyyy-MM-dd HH:mm:ss" text, so the SQL checks
 * against StartDate, EndDate and DtTm are string comparisons; because the fields have fixed widths
 * and run from year down to second, text order matches time order. The regime-item methods run a
 * main query, close that cursor, then run two more queries per returned item to attach its class
 * and its latest registration. Every method wraps any failure in a RuntimeException and passes the
 * connection and its current cursor to AbstractDbHelper.closeQuietly when it ends.
 */
package com.elrora.data.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.NotificationMessageDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MedicineRegime
{

    /**
     * Builds the due notifications for the day of relativeDate: one message per regime time slot
     * whose start time has been reached by the clock time of dateTimeNotification and whose
     * structure ID is not in valueMedicineRegimeStrucureIDs. medicineItemClass decides which rows
     * count: Normal takes only items with no MedicineItemClass row, and any other value takes only
     * items whose stored class maps to it.
     */
    public static List<NotificationMessageDataHolder> selectMedicineRegimeMessages(SQLiteDatabase connection,
                                                                                   Date relativeDate,
                                                                                   Calendar dateTimeNotification,
                                                                                   List<String> valueMedicineRegimeStrucureIDs,
                                                                                   MedicineItemClasses medicineItemClass)
    {
        List<NotificationMessageDataHolder> noteMsgList = new ArrayList<NotificationMessageDataHolder>();

        StringBuilder tmpBld = new StringBuilder();
        Cursor cursor = null;
        // The same string is bound to both date parameters, so a regime matches when relativeDate
        // lies within its StartDate..EndDate span, inclusive at both ends.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(relativeDate);

        tmpBld.append("SELECT MedicineItem.Name,");
        tmpBld.append("DayDefinition.TagName,");
        tmpBld.append("MedicineRegimeStructure.MedicineRegimeStructureID,");
        tmpBld.append("DayDefinitionTime.StartHour,");
        tmpBld.append("DayDefinitionTime.StartMinute,");
        tmpBld.append("MedicineItemClass.Class ");
        tmpBld.append("FROM MedicineRegimeStructure ");
        tmpBld.append("INNER JOIN DayDefinition ON DayDefinition.DayDefinitionID=MedicineRegimeStructure.DayDefinitionID ");
        // Each structure row joins to every DayDefinitionTime row of its day definition, so a
        // structure with two time windows yields two rows and can produce two messages.
        tmpBld.append("INNER JOIN DayDefinitionTime ON DayDefinitionTime.DayDefinitionID=DayDefinition.DayDefinitionID ");
        tmpBld.append("INNER JOIN MedicineRegime ON MedicineRegime.MedicineRegimeID=MedicineRegimeStructure.MedicineRegimeID ");
        tmpBld.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=MedicineRegimeStructure.WeekDayID ");
        tmpBld.append("INNER JOIN MedicineItem ON MedicineItem.MedicineItemID=MedicineRegime.MedicineItemID ");
        // The left join keeps items that have no class row; column 5 is then NULL, which the
        // Normal branch below relies on.
        tmpBld.append("LEFT OUTER JOIN MedicineItemClass ON MedicineItemClass.MedicineItemID=MedicineItem.MedicineItemID ");
        // Only regimes with RowState exactly 1 are notified, while the counting and listing
        // methods below accept any RowState below 2.
        tmpBld.append("WHERE MedicineRegime.StartDate<=? AND MedicineRegime.EndDate>=? AND WeekDay.TagName=? AND MedicineRegime.RowState=1");

        try
        {
            // Both the date bounds and the weekday tag come from relativeDate;
            // dateTimeNotification only supplies the clock time for the due check and the date
            // stamped on each message.
            cursor = connection.rawQuery(tmpBld.toString(),
                                         new String[] { dateStr, dateStr, DataUtils.getWeekDay(relativeDate).getTagName() });

            // An empty result skips both loops, and the method returns an empty list.
            if (cursor.moveToFirst())
            {
                Calendar day;
                int hour;
                int minute;

                // The class filter runs in Java rather than in SQL, so both branches read every
                // matching row and drop those of another class.
                if (MedicineItemClasses.Normal.equals(medicineItemClass))
                {
                    do
                    {
                        if (cursor.isNull(5))
                        {
                            // Starts from the current moment so that hour and minute are set on
                            // today; once the slot is due, the date is replaced by the
                            // notification's date further down.
                            day = Calendar.getInstance();

                            hour = cursor.getInt(3);
                            minute = cursor.getInt(4);

                            day.set(Calendar.HOUR_OF_DAY, hour);
                            day.set(Calendar.MINUTE, minute);
                            // Milliseconds stay as taken from the current time; only hour, minute
                            // and second come from the slot.
                            day.set(Calendar.SECOND, 0);

                            // Both values are minutes since midnight: 08:30 gives 8*60+30 = 510.
                            // A time at or before the notification's clock time is due; later
                            // times are not returned by this call.
                            int dayMinutes = (day.get(Calendar.HOUR_OF_DAY) * 60) + day.get(Calendar.MINUTE);
                            int nowMinutes = (dateTimeNotification.get(Calendar.HOUR_OF_DAY) * 60) + dateTimeNotification.get(Calendar.MINUTE);

                            // Example: a slot at 08:30 (510) against a notification at 09:00 (540)
                            // is kept, while one at 12:00 (720) is skipped until a later call.
                            if (dayMinutes <= nowMinutes)
                            {
                                // Moves the slot onto the notification's calendar day, so the
                                // message carries the slot time on that day even when today's date
                                // differs.
                                day.set(Calendar.YEAR, dateTimeNotification.get(Calendar.YEAR));
                                day.set(Calendar.MONTH, dateTimeNotification.get(Calendar.MONTH));
                                day.set(Calendar.DAY_OF_MONTH, dateTimeNotification.get(Calendar.DAY_OF_MONTH));

                                // IDs already in the caller's list are left out, so the caller
                                // passes the structures it wants excluded; matching is on the text
                                // of column 2.
                                if (!valueMedicineRegimeStrucureIDs.contains(cursor.getString(2)))
                                {
                                    noteMsgList.add(new NotificationMessageDataHolder(cursor.getString(0),
                                                                                      cursor.getString(1),
                                                                                      day));
                                }
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
                else
                {
                    do
                    {
                        // The isNull check comes first, so getInt is never called on a missing
                        // class; rows with no class row are handled only by the Normal branch.
                        if (!cursor.isNull(5) &&
                            MedicineItemClasses.getFirstKey(cursor.getInt(5)).equals(medicineItemClass))
                        {
                            // From here the steps match the Normal branch: build today's slot
                            // time, compare minutes, move it to the notification's date and skip
                            // excluded structure IDs.
                            day = Calendar.getInstance();

                            hour = cursor.getInt(3);
                            minute = cursor.getInt(4);

                            day.set(Calendar.HOUR_OF_DAY, hour);
                            day.set(Calendar.MINUTE, minute);
                            day.set(Calendar.SECOND, 0);

                            int dayMinutes = (day.get(Calendar.HOUR_OF_DAY) * 60) + day.get(Calendar.MINUTE);
                            int nowMinutes = (dateTimeNotification.get(Calendar.HOUR_OF_DAY) * 60) + dateTimeNotification.get(Calendar.MINUTE);

                            if (dayMinutes <= nowMinutes)
                            {
                                day.set(Calendar.YEAR, dateTimeNotification.get(Calendar.YEAR));
                                day.set(Calendar.MONTH, dateTimeNotification.get(Calendar.MONTH));
                                day.set(Calendar.DAY_OF_MONTH, dateTimeNotification.get(Calendar.DAY_OF_MONTH));

                                if (!valueMedicineRegimeStrucureIDs.contains(cursor.getString(2)))
                                {
                                    noteMsgList.add(new NotificationMessageDataHolder(cursor.getString(0),
                                                                                      cursor.getString(1),
                                                                                      day));
                                }
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including one from the cursor or the date helpers, reaches the caller
            // as an unchecked exception with the cause attached.
            throw new RuntimeException("Unable to select medicine regime notifications.", e);
        }
        finally
        {
            // Runs on both the success and the failure path; cursor may still be null when
            // rawQuery itself threw.
            AbstractDbHelper.closeQuietly(connection, cursor);
        }

        return noteMsgList;
    }

    /**
     * Turns the date into the same text format and weekday tag that the other overload binds, so
     * both overloads count the same rows for the same moment.
     */
    public static int selectNumberOfMedicinesInRegime(SQLiteDatabase connection,
                                                      Date date)
    {
        return selectNumberOfMedicinesInRegime(connection,
                                               new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date),
                                               DataUtils.getWeekDay(date).getTagName());
    }

    /**
     * Counts the regime structure rows for one weekday whose regime covers dateStr and has
     * RowState below 2. The count is of structure rows, so a regime with two structure rows on
     * that weekday counts twice; dateStr must use the yyyy-MM-dd HH:mm:ss text form for the
     * comparisons to order correctly.
     */
    public static int selectNumberOfMedicinesInRegime(SQLiteDatabase connection,
                                                      String dateStr,
                                                      String weekDayTagName)
    {
        // Stays 0 only if no row comes back, although a COUNT without GROUP BY always yields one
        // row.
        int numberOfMedicines = 0;
        StringBuilder tmpBld = new StringBuilder();
        Cursor cursor = null;

        tmpBld.append("SELECT COUNT(0) FROM MedicineRegimeStructure ");
        tmpBld.append("INNER JOIN MedicineRegime ON MedicineRegime.MedicineRegimeID=MedicineRegimeStructure.MedicineRegimeID ");
        tmpBld.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=MedicineRegimeStructure.WeekDayID ");
        tmpBld.append("WHERE MedicineRegime.StartDate<=? AND MedicineRegime.EndDate>=? AND WeekDay.TagName=? AND MedicineRegime.RowState<2");

        try
        {
            cursor = connection.rawQuery(tmpBld.toString(),
                                         new String[] { dateStr, dateStr, weekDayTagName });

            if (cursor.moveToFirst())
            {
                numberOfMedicines = cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to select number of medicines in medicine regime.", e);
        }
        finally
        {
            AbstractDbHelper.closeQuietly(connection, cursor);
        }

        return numberOfMedicines;
    }

    /**
     * Lists every regime time slot scheduled on the weekday of date, ordered by start hour and
     * then by name with the LOCALIZED collation, and fills in each slot's item class and that
     * day's latest registration. Items start as not editable and Normal; the class lookup may
     * change both.
     */
    public static List<RegimeMedicineItemDataHolder> selectMedicineRegimeItems(
        SQLiteDatabase connection,
        Date date)
    {
        List<RegimeMedicineItemDataHolder> itemList = new ArrayList<RegimeMedicineItemDataHolder>();
        List<String> structIDList = new ArrayList<String>();
        StringBuilder tmpBld = new StringBuilder();
        // The formatter is reused for the registration day bounds and for parsing DtTm back into a
        // Calendar, so all of them use one pattern.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Cursor cursor = null;
        String dateStr = formatter.format(date);

        formatter.setTimeZone(TimeZone.getDefault());

        tmpBld.append("SELECT ");
        tmpBld.append("MedicineItem.MedicineItemID,");
        tmpBld.append("MedicineItem.Name,");
        tmpBld.append("MedicineItem.ColorA,");
        tmpBld.append("MedicineItem.ColorR,");
        tmpBld.append("MedicineItem.ColorG,");
        tmpBld.append("MedicineItem.ColorB,");
        tmpBld.append("MedicineRegimeStructure.Value AS ExpectedRegs,");
        tmpBld.append("DayDefinition.TagName,");
        tmpBld.append("DayDefinitionTime.StartHour,");
        tmpBld.append("DayDefinitionTime.StartMinute,");
        tmpBld.append("DayDefinitionTime.EndHour,");
        tmpBld.append("DayDefinitionTime.EndMinute,");
        tmpBld.append("MedicineRegimeStructure.MedicineRegimeStructureID,");
        tmpBld.append("MedicineRegime.RowState ");
        tmpBld.append("FROM MedicineItem ");
        tmpBld.append("INNER JOIN MedicineRegime ON MedicineRegime.MedicineItemID=MedicineItem.MedicineItemID ");
        tmpBld.append("INNER JOIN MedicineRegimeStructure ON MedicineRegimeStructure.MedicineRegimeID=MedicineRegime.MedicineRegimeID ");
        tmpBld.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=MedicineRegimeStructure.WeekDayID ");
        tmpBld.append("INNER JOIN DayDefinition ON DayDefinition.DayDefinitionID=MedicineRegimeStructure.DayDefinitionID ");
        tmpBld.append("INNER JOIN DayDefinitionTime ON DayDefinitionTime.DayDefinitionID=DayDefinition.DayDefinitionID ");
        // The parameter order here is the weekday tag first, then the date twice, and the argument
        // array below follows that order.
        tmpBld.append("WHERE WeekDay.TagName=? AND MedicineRegime.StartDate<=? AND MedicineRegime.EndDate>=? ");
        tmpBld.append("AND MedicineRegime.RowState<2 ");
        // Sorting uses StartHour only, not the minute, so slots in the same hour are ordered by
        // medicine name.
        tmpBld.append("ORDER BY StartHour,MedicineItem.Name COLLATE LOCALIZED");

        try
        {
            cursor = connection.rawQuery(tmpBld.toString(),
                                         new String[] { DataUtils.getWeekDay(date).getTagName(), dateStr, dateStr });

            if (cursor.moveToFirst())
            {
                do
                {
                    // Columns 2 to 5 are alpha, red, green and blue, which Color.argb packs into
                    // one int; for example 255,255,0,0 becomes 0xFFFF0000. Column 6 is the
                    // expected amount for the slot, column 12 is the structure ID used by the
                    // per-item lookups below, and the last argument is true only when RowState is
                    // 0.
                    itemList.add(new RegimeMedicineItemDataHolder(cursor.getString(0),
                                                                  cursor.getString(1),
                                                                  Color.argb(cursor.getInt(2),
                                                                             cursor.getInt(3),
                                                                             cursor.getInt(4),
                                                                             cursor.getInt(5)),
                                                                  cursor.getDouble(6),
                                                                  cursor.getString(7),
                                                                  cursor.getInt(8),
                                                                  cursor.getInt(9),
                                                                  cursor.getInt(11),
                                                                  cursor.getString(12),
                                                                  false,
                                                                  MedicineItemClasses.Normal,
                                                                  (cursor.getInt(13) == 0)));
                }
                while (cursor.moveToNext());
            }

            // Closed here because the variable is reused for the per-item queries; only the cursor
            // still open at exit reaches closeQuietly.
            cursor.close();

            // The two calendars bracket the whole calendar day of date, 00:00:00 to 23:59:59, in
            // the default zone; milliseconds are not cleared, but the formatter drops them.
            Calendar startDayCal = Calendar.getInstance();

            startDayCal.setTime(date);
            startDayCal.set(Calendar.HOUR_OF_DAY, 0);
            startDayCal.set(Calendar.MINUTE, 0);
            startDayCal.set(Calendar.SECOND, 0);

            Calendar lastDayCal = Calendar.getInstance();

            lastDayCal.setTime(date);
            lastDayCal.set(Calendar.HOUR_OF_DAY, 23);
            lastDayCal.set(Calendar.MINUTE, 59);
            lastDayCal.set(Calendar.SECOND, 59);

            tmpBld = new StringBuilder();
            // Columns: 0 event ID, 1 event time DtTm, 2 TS, 3 RowState, 4 registered value.
            tmpBld.append("SELECT MeasureEvent.MeasureEventID,MeasureEvent.DtTm,MeasureEvent.TS,MeasureEvent.RowState,MyMedicineData.Val FROM MeasureEvent ");
            tmpBld.append("INNER JOIN MyMedicineData ON MyMedicineData.MeasureEventID=MeasureEvent.MeasureEventID ");
            tmpBld.append("INNER JOIN MedicineRegimeStructure ON MedicineRegimeStructure.MedicineRegimeStructureID=MyMedicineData.MedicineRegimeStructureID ");
            tmpBld.append("WHERE MedicineRegimeStructure.MedicineRegimeStructureID=? AND ");
            tmpBld.append("MeasureEvent.DtTm>=? AND MeasureEvent.DtTm<=? ");
            // Newest TS comes first, so the first cursor row is the registration applied below.
            tmpBld.append("ORDER BY MeasureEvent.TS DESC");

            // Looks up the class by item ID; if an item has several class rows, only the first is
            // read.
            StringBuilder mmicQry = new StringBuilder();
            mmicQry.append("SELECT MedicineItemClass.Class FROM MedicineItemClass ");
            mmicQry.append("WHERE MedicineItemClass.MedicineItemID=?");

            // Runs two queries per item and changes the holders in place, so the same list is
            // returned with its entries filled in.
            for (RegimeMedicineItemDataHolder dHolder : itemList)
            {
                cursor = connection.rawQuery(mmicQry.toString(),
                                             new String[] { dHolder.id });

                if (cursor.moveToFirst())
                {
                    MedicineItemClasses mmic = MedicineItemClasses.getFirstKey(cursor.getInt(0));

                    // Items of any class other than Normal get editable registrations; items
                    // without a class row keep the values set at construction.
                    dHolder.setRegistrationsEditable(mmic != MedicineItemClasses.Normal);
                    dHolder.setMedicineItemClass(mmic);
                }

                cursor.close();

                String structID = dHolder.getMedicineRegimeStructureId();

                // The bounds are formatted from the day calendars on every pass, giving the same
                // two strings for each item.
                cursor = connection.rawQuery(tmpBld.toString(),
                                             new String[] { structID,
                                                            formatter.format(startDayCal.getTime()),
                                                            formatter.format(lastDayCal.getTime()) });

                // Only the latest registration (ordered by TS) of each regime structure is applied
                if (cursor.moveToFirst() && !structIDList.contains(structID))
                {
                    // Remembers the structure, so a second slot row for the same structure (one
                    // per DayDefinitionTime) gets no registration data.
                    structIDList.add(structID);

                    // A latest registration with RowState 0 or below still marks the structure as
                    // handled but sets nothing, so the holder keeps its defaults.
                    if (cursor.getInt(3) > 0)
                    {
                        dHolder.setPerformedRegisteredMeasureEventId(cursor.getString(0));
                        // DtTm is parsed back with the same pattern that the bounds were compared
                        // in.
                        dHolder.setMeasureEventTime(DataUtils.stringToCalendar(cursor.getString(1), formatter));
                        dHolder.setActualRegistrations(cursor.getDouble(4));
                    }
                }

                cursor.close();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to select medicine regimes.", e);
        }
        finally
        {
            AbstractDbHelper.closeQuietly(connection, cursor);
        }

        return itemList;
    }

    /**
     * Range variant of the method above: it returns slots on every weekday for regimes that
     * overlap startDate..endDate, and looks for registrations from the start of startDate's day to
     * the end of endDate's day. With no weekday filter, a structure appears once per time window,
     * not once per day in the range.
     */
    public static List<RegimeMedicineItemDataHolder> selectMedicineRegimeItems(
        SQLiteDatabase connection,
        Date startDate,
        Date endDate)
    {
        List<RegimeMedicineItemDataHolder> itemList = new ArrayList<RegimeMedicineItemDataHolder>();
        List<String> structIDList = new ArrayList<String>();
        StringBuilder tmpBld = new StringBuilder();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Cursor cursor = null;
        String startDateStr = formatter.format(startDate);
        String endDateStr = formatter.format(endDate);

        formatter.setTimeZone(TimeZone.getDefault());

        tmpBld.append("SELECT ");
        tmpBld.append("MedicineItem.MedicineItemID,");
        tmpBld.append("MedicineItem.Name,");
        tmpBld.append("MedicineItem.ColorA,");
        tmpBld.append("MedicineItem.ColorR,");
        tmpBld.append("MedicineItem.ColorG,");
        tmpBld.append("MedicineItem.ColorB,");
        tmpBld.append("MedicineRegimeStructure.Value AS ExpectedRegs,");
        tmpBld.append("DayDefinition.TagName,");
        tmpBld.append("DayDefinitionTime.StartHour,");
        tmpBld.append("DayDefinitionTime.StartMinute,");
        tmpBld.append("DayDefinitionTime.EndHour,");
        tmpBld.append("DayDefinitionTime.EndMinute,");
        tmpBld.append("MedicineRegimeStructure.MedicineRegimeStructureID,");
        tmpBld.append("MedicineRegime.RowState ");
        tmpBld.append("FROM MedicineItem ");
        tmpBld.append("INNER JOIN MedicineRegime ON MedicineRegime.MedicineItemID=MedicineItem.MedicineItemID ");
        tmpBld.append("INNER JOIN MedicineRegimeStructure ON MedicineRegimeStructure.MedicineRegimeID=MedicineRegime.MedicineRegimeID ");
        tmpBld.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=MedicineRegimeStructure.WeekDayID ");
        tmpBld.append("INNER JOIN DayDefinition ON DayDefinition.DayDefinitionID=MedicineRegimeStructure.DayDefinitionID ");
        tmpBld.append("INNER JOIN DayDefinitionTime ON DayDefinitionTime.DayDefinitionID=DayDefinition.DayDefinitionID ");
        tmpBld.append("WHERE MedicineRegime.StartDate<=? AND MedicineRegime.EndDate>=? ");
        tmpBld.append("AND MedicineRegime.RowState<2 ");
        tmpBld.append("ORDER BY StartHour,MedicineItem.Name COLLATE LOCALIZED");

        try
        {
            // endDateStr is bound to StartDate<=? and startDateStr to EndDate>=?, which is an
            // overlap test: a regime from day 5 to day 20 overlaps a range from day 18 to day 25
            // because day 5 <= day 25 and day 20 >= day 18.
            cursor = connection.rawQuery(tmpBld.toString(),
                                         new String[] { endDateStr, startDateStr });

            if (cursor.moveToFirst())
            {
                do
                {
                    itemList.add(new RegimeMedicineItemDataHolder(cursor.getString(0),
                                                                  cursor.getString(1),
                                                                  Color.argb(cursor.getInt(2),
                                                                             cursor.getInt(3),
                                                                             cursor.getInt(4),
                                                                             cursor.getInt(5)),
                                                                  cursor.getDouble(6),
                                                                  cursor.getString(7),
                                                                  cursor.getInt(8),
                                                                  cursor.getInt(9),
                                                                  cursor.getInt(11),
                                                                  cursor.getString(12),
                                                                  false,
                                                                  MedicineItemClasses.Normal,
                                                                  (cursor.getInt(13) == 0)));
                }
                while (cursor.moveToNext());
            }

            cursor.close();

            // Unlike the single-day method, the window starts at midnight of startDate and ends at
            // 23:59:59 of endDate, so registrations on any day in the range are candidates.
            Calendar startDayCal = Calendar.getInstance();

            startDayCal.setTime(startDate);
            startDayCal.set(Calendar.HOUR_OF_DAY, 0);
            startDayCal.set(Calendar.MINUTE, 0);
            startDayCal.set(Calendar.SECOND, 0);

            Calendar lastDayCal = Calendar.getInstance();

            lastDayCal.setTime(endDate);
            lastDayCal.set(Calendar.HOUR_OF_DAY, 23);
            lastDayCal.set(Calendar.MINUTE, 59);
            lastDayCal.set(Calendar.SECOND, 59);

            tmpBld = new StringBuilder();
            tmpBld.append("SELECT MeasureEvent.MeasureEventID,MeasureEvent.DtTm,MeasureEvent.TS,MeasureEvent.RowState,MyMedicineData.Val FROM MeasureEvent ");
            tmpBld.append("INNER JOIN MyMedicineData ON MyMedicineData.MeasureEventID=MeasureEvent.MeasureEventID ");
            tmpBld.append("INNER JOIN MedicineRegimeStructure ON MedicineRegimeStructure.MedicineRegimeStructureID=MyMedicineData.MedicineRegimeStructureID ");
            tmpBld.append("WHERE MedicineRegimeStructure.MedicineRegimeStructureID=? AND ");
            tmpBld.append("MeasureEvent.DtTm>=? AND MeasureEvent.DtTm<=? ");
            tmpBld.append("ORDER BY MeasureEvent.TS DESC");

            StringBuilder mmicQry = new StringBuilder();
            mmicQry.append("SELECT MedicineItemClass.Class FROM MedicineItemClass ");
            mmicQry.append("WHERE MedicineItemClass.MedicineItemID=?");

            for (RegimeMedicineItemDataHolder dHolder : itemList)
            {

                cursor = connection.rawQuery(mmicQry.toString(),
                                             new String[] { dHolder.id });

                if (cursor.moveToFirst())
                {
                    MedicineItemClasses mmic = MedicineItemClasses.getFirstKey(cursor.getInt(0));

                    dHolder.setRegistrationsEditable(mmic != MedicineItemClasses.Normal);
                    dHolder.setMedicineItemClass(mmic);
                }

                cursor.close();

                String structID = dHolder.getMedicineRegimeStructureId();

                cursor = connection.rawQuery(tmpBld.toString(),
                                             new String[] { structID,
                                                            formatter.format(startDayCal.getTime()),
                                                            formatter.format(lastDayCal.getTime()) });

                // Only the latest registration (ordered by TS) of each regime structure is applied
                if (cursor.moveToFirst() && !structIDList.contains(structID))
                {
                    // Because the whole range is searched, each structure receives only its single
                    // newest registration in the range, not one per day.
                    structIDList.add(structID);

                    if (cursor.getInt(3) > 0)
                    {
                        dHolder.setPerformedRegisteredMeasureEventId(cursor.getString(0));
                        dHolder.setMeasureEventTime(DataUtils.stringToCalendar(cursor.getString(1), formatter));
                        dHolder.setActualRegistrations(cursor.getDouble(4));
                    }
                }

                cursor.close();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to select medicine regimes.", e);
        }
        finally
        {
            AbstractDbHelper.closeQuietly(connection, cursor);
        }

        return itemList;
    }

    /**
     * Returns the Value column of one structure, or NaN when no row has that ID, so callers must
     * test the result with Double.isNaN rather than ==.
     */
    public static double selectMedicineRegimeStructureDefaultValue(SQLiteDatabase connection,
                                                                   String medicineRegimeStructureId)
    {
        double value = Double.NaN;
        StringBuilder tmpBld = new StringBuilder();
        Cursor cursor = null;

        tmpBld.append("SELECT ");
        tmpBld.append("MedicineRegimeStructure.Value AS ExpectedRegs ");
        tmpBld.append("FROM MedicineRegimeStructure ");
        tmpBld.append("WHERE MedicineRegimeStructure.MedicineRegimeStructureID=?");

        try
        {
            cursor = connection.rawQuery(tmpBld.toString(),
                                         new String[] { medicineRegimeStructureId });

            if (cursor.moveToFirst())
            {
                value = cursor.getDouble(0);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to select medicine regime structure default value.", e);
        }
        finally
        {
            AbstractDbHelper.closeQuietly(connection, cursor);
        }

        return value;
    }

    /**
     * Lists medicines whose regime covers date and has RowState above 1, the rows that the listing
     * methods above exclude with RowState<2. Every holder gets defaultResultValue as its value,
     * and Normal as its class when no class row exists. There is no weekday, slot or registration
     * data and no ORDER BY, so the list order is whatever SQLite returns.
     */
    public static List<NonRegimeMedicineItemDataHolder> selectNonMedicineRegimeItems(SQLiteDatabase connection,
                                                                                     Date date,
                                                                                     double defaultResultValue)
    {
        List<NonRegimeMedicineItemDataHolder> itemList = new ArrayList<NonRegimeMedicineItemDataHolder>();

        StringBuilder tmpBld = new StringBuilder();
        Cursor cursor = null;
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        tmpBld.append("SELECT ");
        tmpBld.append("MedicineItem.MedicineItemID,");
        tmpBld.append("MedicineItem.Name,");
        tmpBld.append("MedicineItem.ColorA,");
        tmpBld.append("MedicineItem.ColorR,");
        tmpBld.append("MedicineItem.ColorG,");
        tmpBld.append("MedicineItem.ColorB,");
        tmpBld.append("MedicineItemClass.Class ");
        tmpBld.append("FROM MedicineRegime ");
        tmpBld.append("INNER JOIN MedicineItem ON MedicineItem.MedicineItemID=MedicineRegime.MedicineItemID ");
        tmpBld.append("LEFT OUTER JOIN MedicineItemClass ON MedicineItemClass.MedicineItemID=MedicineItem.MedicineItemID ");
        // Returns one row per matching regime and class row, so a medicine with two qualifying
        // regimes, or with two class rows, appears more than once.
        tmpBld.append("WHERE MedicineRegime.StartDate<=? AND MedicineRegime.EndDate>=? AND MedicineRegime.RowState>1");

        try
        {
            // date is formatted twice with the same result; together the two bounds test that this
            // single moment lies inside the regime.
            cursor = connection.rawQuery(tmpBld.toString(),
                                         new String[] { formatter.format(date), formatter.format(date) });

            if (cursor.moveToFirst())
            {
                do
                {
                    itemList.add(new NonRegimeMedicineItemDataHolder(cursor.getString(0),
                                                                     cursor.getString(1),
                                                                     Color.argb(cursor.getInt(2),
                                                                                cursor.getInt(3),
                                                                                cursor.getInt(4),
                                                                                cursor.getInt(5)),
                                                                     defaultResultValue,
                                                                     (cursor.isNull(6) ? MedicineItemClasses.Normal :
                                                                      MedicineItemClasses.getFirstKey(cursor.getInt(6)))));
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to select non-regime medicine items.", e);
        }
        finally
        {
            AbstractDbHelper.closeQuietly(connection, cursor);
        }

        return itemList;
    }

}
