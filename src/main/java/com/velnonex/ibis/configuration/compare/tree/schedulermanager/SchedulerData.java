/*
 * Holds one scheduler entry. Workflow name, module name, module type and owner are read from the
 * current row of a JDBC result set. The start day, start time, start date and end date are passed
 * in by the caller. Values are set once in the constructor and exposed through getters only.
 */
package com.velnonex.ibis.configuration.compare.tree.schedulermanager;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SchedulerData {
    private String workflowName;
    private String moduleName;
    private String moduleType;
    private String owner;
    private String startDay;
    private String startTime;
    private String startDate;
    private String endDate;


    public SchedulerData(ResultSet rs, String startDay,
                         String startTime, String startDate,
                         String endDate) throws SQLException {
        // Reads the row the cursor is on now, so the caller must have advanced it with next()
        // first. Columns 1, 2, 4 and 7 are used and columns 3, 5 and 6 are skipped.
        this.workflowName = rs.getString(1);
        this.moduleName = rs.getString(2);
        this.moduleType = rs.getString(4);
        this.owner = rs.getString(7);
        this.startDay = startDay;
        this.startTime = startTime;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getWorkflowName() {
        return this.workflowName;
    }

    public String getStartDay() {
        return this.startDay;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public String getModuleName() {
        return this.moduleName;
    }

    public String getModuleType() {
        return this.moduleType;
    }

    public String getOwner() {
        return this.owner;
    }


}
