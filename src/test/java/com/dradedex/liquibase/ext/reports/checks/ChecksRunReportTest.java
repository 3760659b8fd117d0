/*
 * Builds a checks-run report from hand-filled parameters, writes it as HTML into a temporary
 * directory, and checks that the page shows the changeset's triggered check in table cells and
 * names the settings file used.
 */
package com.dradedex.liquibase.ext.reports.checks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.command.ChecksRunReportGenerator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksRunReportTest {

    @Test
    void theChecksRunReportListsEachTriggeredCheckUnderItsChangeset(@TempDir Path reportDir) throws Exception {
        ChecksRunReportParameters parameters = new ChecksRunReportParameters();
        parameters.getOperationInfo().getChecksSettingsFiles().add("liquibase.checks-settings.conf");
        TriggeredCheck check = new TriggeredCheck();
        check.setCheckName("WarnOnTableDrops");
        check.setMessage("Table reports_customer is dropped");
        ChangelogChecksRunInfo.ChangeSetCheckResults results = new ChangelogChecksRunInfo.ChangeSetCheckResults();
        results.setChangeSetId("reports-3");
        results.setChangeSetAuthor("reports");
        results.getTriggeredChecks().add(check);
        parameters.getChangelogChecksRunInfo().getChangeSetCheckResults().add(results);
        parameters.getChangelogChecksRunInfo().getChecksRun().add("WarnOnTableDrops");

        // The first argument is the report name, and the test then reads checks.html from the
        // given directory, so a change to the name must also change the path read below.
        new ChecksRunReportGenerator().generateReport("checks", reportDir.toString(), parameters);

        String html = new String(Files.readAllBytes(reportDir.resolve("checks.html")), StandardCharsets.UTF_8);
        // Matching whole <td> cells, not just the text, ties each value to a table cell. The HTML
        // is passed as the failure message, so a miss prints the whole report.
        assertTrue(html.contains("<td>reports-3</td>") && html.contains("<td>WarnOnTableDrops</td>")
                && html.contains("<td>Table reports_customer is dropped</td>"), html);
        assertTrue(html.contains("liquibase.checks-settings.conf"), html);
    }
}
