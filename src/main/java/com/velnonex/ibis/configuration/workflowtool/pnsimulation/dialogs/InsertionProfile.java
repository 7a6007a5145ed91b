package com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs;

import com.velnonex.ibis.configuration.workflowtool.pnsimulation.engine.CostTimeCalculator;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Hourly distribution of metrical arrivals
 */
public class InsertionProfile {

    private static final IBISTracer Tracer = IBISTracer.getTracer(InsertionProfile.class);

    /**
     * constructs an InsertionProfile from a MapProperty
     *
     * @param mapProperty property object
     * @return null in case of errors in the property object
     */
    public static InsertionProfile fromMapProperty(MapProperty mapProperty) {
        // A missing key gives a null list, and the method then returns null.
        ListProperty list = (ListProperty) mapProperty
                .get("PNSimulation.InsertionProfile");
        if (list != null && !list.isEmpty()) {
            HashMap<Integer, String[]> profileList = new HashMap<Integer, String[]>();
            // Always 24 hours per day, whatever the stored rows contain. Counts beyond hour 23 and
            // days beyond 6 are dropped silently by setDataAt.
            InsertionProfile profile = new InsertionProfile(24);
            try {
                for (Object o : list.getListValue()) {
                    // Each entry's name is the day index and its value holds that day's hourly
                    // counts. Example: name "2", value "0,3,5" sets hours 0 to 2 of day 2. Entries
                    // of other types are skipped.
                    if (o instanceof StringProperty) {
                        int index = Integer.parseInt(
                                ((StringProperty) o).getName());
                        String[] values = ((StringProperty) o).getStringValue().split(",");
                        profileList.put(index, values);
                    }
                }
                // If every entry was skipped, the result is null rather than an all-zero profile.
                if (profileList.isEmpty()) {
                    return null;
                }
                for (Map.Entry<Integer, String[]> mapEntry : profileList.entrySet()) {
                    String[] stringArr = mapEntry.getValue();
                    int dayIndex = mapEntry.getKey();
                    for (int i = 0; i < stringArr.length; i++) {
                        profile.setDataAt(dayIndex, i, Integer
                                .parseInt(stringArr[i]));
                    }
                }
            } catch (Exception ex) {
                Tracer.error("fromMapProperty: corrupt insertion profile");
                return null;
            }
            // The single day is read only after the hourly data parsed without error.
            IntegerProperty singleDayProperty = (IntegerProperty) mapProperty
                    .get("PNSimulation.InsertionProfile.SingleDay");
            if (singleDayProperty != null) {
                profile
                        .setSingleDayIndex(singleDayProperty
                                .getIntegerValue());
            }
            return profile;
        }
        return null;
    }



    private int[][] data;
    /**
     * -1 means no single day is set, and each day uses its own row.
     */
    private int singleDayIndex = -1;

    /**
     * default constructor of a new insertion profile
     *
     * @param hoursOfDay is the number of hours per day
     */
    public InsertionProfile(int hoursOfDay) {
        data = new int[7][hoursOfDay];
    }

    /**
     * returns the data at the point (dayIndex, hourIndex). Returns -1 in case
     * of illegal index parameter
     */
    public final int getDataAt(int dayIndex, int hourIndex) {
        // The day index must still be in range even when a single day is set, because only the row
        // it selects is replaced.
        if (data == null || dayIndex >= data.length
                || hourIndex >= data[dayIndex].length) {
            return -1;
        }
        if (singleDayIndex != -1) {
            if (data[singleDayIndex] == null
                    || hourIndex >= data[singleDayIndex].length) {
                return -1;
            }
            return data[singleDayIndex][hourIndex];
        }
        return data[dayIndex][hourIndex];
    }

    /**
     * returns the data value at the given simulation time
     */
    public final int getDataForTime(long time) {
        // get hour index (0 - 23)
        int hourIndex = (int) CostTimeCalculator.getHours(time);

        // determine which day of week is currently relevant
        int numberOfDays = (int) CostTimeCalculator.getDays(time);
        int daysFromArray = getNumberOfDays();
        // The guard avoids modulo by zero. Example: day 9 of the simulation with 7 day rows uses
        // row 2.
        int dayIndex = daysFromArray > 0 ? numberOfDays % daysFromArray : 0;
        return getDataAt(dayIndex, hourIndex);

    }

    /**
     * @param dayIndex is the index of the desired day
     * @return the number of hours of a day without concerning a replication
     * single day
     */
    public final int getHoursOfDay(int dayIndex) {
        // Ignores the single-day setting and reports the stored row length.
        if (dayIndex >= getNumberOfDays()) {
            return -1;
        }
        return data[dayIndex].length;
    }

    /**
     * returns the data at the point (dayIndex, hourIndex) without concerning
     * replication single day.
     */
    public final int getInternalDataAt(int dayIndex, int hourIndex) {
        if (data == null || dayIndex >= data.length
                || hourIndex >= data[dayIndex].length) {
            return -1;
        }
        return data[dayIndex][hourIndex];
    }

    /**
     * @return the number of days (dimension of day array)
     */
    public final int getNumberOfDays() {
        if (data == null) {
            return 0;
        }
        return data.length;
    }

    /**
     * @return the single day index as replication all days requirement
     */
    public final int getSingleDayIndex() {
        return singleDayIndex;
    }

    /**
     * sets the data for each point (Day, Hour)
     */
    public final void setDataAt(int dayIndex, int hourIndex, int count) {
        // Writes outside the grid are ignored without notice.
        if (data == null || dayIndex >= data.length
                || hourIndex >= data[dayIndex].length) {
            return;
        }
        data[dayIndex][hourIndex] = count;
    }

    /**
     * Sets the single day index for replication of only one day
     *
     * @param theSingleDayIndex represents the index of the replicated day
     */
    public final void setSingleDayIndex(int theSingleDayIndex) {
        this.singleDayIndex = theSingleDayIndex;
    }

    /**
     * create property objects from this settings object. group property node is
     * hidden
     */
    public final void toMapProperty(MapProperty mapProperty) {
        ListProperty list = new ListProperty("PNSimulation.InsertionProfile");
        for (int i = 0; i < getNumberOfDays(); i++) {
            // All-zero days are not written. A profile read back starts at zero, so a missing day
            // restores as zeros.
            if (isDefaultDay(data[i])) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < getHoursOfDay(i); j++) {
                sb.append(getInternalDataAt(i, j));
                sb.append(",");
            }
            // Drops the trailing comma, so "1,2,3," becomes "1,2,3".
            sb.setLength(sb.length() - 1);
            if (sb.length() > 0) {
                list.addProperty(new StringProperty(Integer.toString(i), sb
                        .toString()));
            }
        }

        // Nothing is stored for an all-zero profile, so fromMapProperty returns null for it.
        if (list.size() > 0 && !isDefaultProfile()) {
            mapProperty.setProperty(list);
        }

        // The single day is written even when the hourly list is not. fromMapProperty ignores it
        // if no list is present, so it only survives a round trip when some count is nonzero.
        if (getSingleDayIndex() != -1) {
            mapProperty.setProperty(new IntegerProperty(
                    "PNSimulation.InsertionProfile.SingleDay", getSingleDayIndex()));
        }
    }

    @Override
    public String toString() {
        String NEWLINE = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < getNumberOfDays(); i++) {
            for (int j = 0; j < getHoursOfDay(i); j++) {
                sb.append(data[i][j]);
                if (j < getHoursOfDay(i) - 1) {
                    sb.append(", ");
                }
            }
            sb.append(NEWLINE);
        }
        return sb.toString();
    }

    /**
     * returns true if the passed array refers to the default profile without
     * data
     */
    private boolean isDefaultDay(int[] hourArr) {
        // A zero-length row also counts as a default day.
        for (int i = 0; i < hourArr.length; i++) {
            if (hourArr[i] != 0) {
                return false;
            }
        }
        return true;
    }

    private boolean isDefaultProfile() {
        for (int i = 0; i < getNumberOfDays(); i++) {
            for (int j = 0; j < getHoursOfDay(i); j++) {
                if (getInternalDataAt(i, j) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

}
