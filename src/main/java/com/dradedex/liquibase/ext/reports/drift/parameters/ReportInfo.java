/*
 * Carries the descriptive details of one report run: report name, command and its arguments, user
 * and host, output path, the names of the report parameters, version and the diff-changelog flag.
 * Every value comes through the constructor except the date, which is taken when the object is
 * built. getPath is the only getter that reshapes its field.
 */
package com.dradedex.liquibase.ext.reports.drift.parameters;

import java.util.Date;

public class ReportInfo {
    private final String reportName;
    private final String commandName;
    /**
     * Set once at construction, so it records when this object was created, not when it is later
     * read; getDate returns this same Date instance.
     */
    private final Date date = new Date();
    private final String createdByUser;
    private final String hostName;
    private final String path;
    private final String commandArgs;
    private final String reportNameParameterName;
    private final String reportPathParameterName;
    private final String reportFormatParameterName;
    private final String liquibaseVersion;
    /**
     * Boxed Boolean, so it stays null when the caller passes null, and getIsDiffChangelog returns
     * it unchanged.
     */
    private final Boolean isDiffChangelog;

    /**
     * A null path becomes an empty string, and a lone "." becomes "./" so it ends with a
     * separator. Any other value, such as "reports" or "out/", is returned exactly as stored.
     */
    public String getPath() {
        if (path != null) {
            if (path.equals(".")) {
                return "./";
            }
            return path;
        }
        return "";
    }

    public ReportInfo(
            String reportName,
            String commandName,
            String createdByUser,
            String hostName,
            String path,
            String commandArgs,
            String reportNameParameterName,
            String reportPathParameterName,
            String reportFormatParameterName,
            String liquibaseVersion,
            Boolean isDiffChangelog) {
        this.reportName = reportName;
        this.commandName = commandName;
        this.createdByUser = createdByUser;
        this.hostName = hostName;
        this.path = path;
        this.commandArgs = commandArgs;
        this.reportNameParameterName = reportNameParameterName;
        this.reportPathParameterName = reportPathParameterName;
        this.reportFormatParameterName = reportFormatParameterName;
        this.liquibaseVersion = liquibaseVersion;
        this.isDiffChangelog = isDiffChangelog;
    }

    public String getReportName() {
        return reportName;
    }

    public String getCommandName() {
        return commandName;
    }

    public Date getDate() {
        return date;
    }

    public String getCreatedByUser() {
        return createdByUser;
    }

    public String getHostName() {
        return hostName;
    }

    public String getCommandArgs() {
        return commandArgs;
    }

    public String getReportNameParameterName() {
        return reportNameParameterName;
    }

    public String getReportPathParameterName() {
        return reportPathParameterName;
    }

    public String getReportFormatParameterName() {
        return reportFormatParameterName;
    }

    public String getLiquibaseVersion() {
        return liquibaseVersion;
    }

    public Boolean getIsDiffChangelog() {
        return isDiffChangelog;
    }
}
