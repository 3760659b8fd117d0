package com.dradedex.liquibase.ext.reports.checks;

import java.util.ArrayList;
import java.util.List;

import liquibase.report.OperationInfo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * What the 'checks run' report shows: the run itself, and the changelog and database findings the
 * console output gathers while it prints them.
 */
@Data
public class ChecksRunReportParameters {
    private final ChecksOperationInfo operationInfo = new ChecksOperationInfo();
    private final ChangelogChecksRunInfo changelogChecksRunInfo = new ChangelogChecksRunInfo();
    private final DatabaseChecksRunInfo databaseChecksRunInfo = new DatabaseChecksRunInfo();

    /**
     * The host's operation details plus the settings files read and the count of checks triggered
     * over all of them.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class ChecksOperationInfo extends OperationInfo {
        private List<String> checksSettingsFiles = new ArrayList<>();
        private int checksTriggered;
    }
}
