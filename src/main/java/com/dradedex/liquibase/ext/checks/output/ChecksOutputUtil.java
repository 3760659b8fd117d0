package com.dradedex.liquibase.ext.checks.output;

import com.dradedex.liquibase.ext.rules.core.RuleIteration;

import liquibase.change.Change;
import liquibase.change.core.SQLFileChange;
import liquibase.changelog.ChangeSet;
import liquibase.util.StringUtil;

public class ChecksOutputUtil {

    /**
     * Returns ": Line N" for the line that wholly contains the match, or "" when there is no
     * context, no SQL text, or the match crosses a line break.
     */
    public static String determineLineNumberForMatch(RuleIteration ruleIteration) {
        if (ruleIteration.getMatcherContext() == null) {
            return "";
        }
        String sqlText = ruleIteration.getMatcherContext().sqlText;
        if (StringUtil.isEmpty(sqlText)) {
            return "";
        }
        // Carriage returns stay at the ends of the lines, so the positions count them as the match
        // offsets do.
        String[] lines = sqlText.split("\n");
        // Single-line text is reported as line 1 without checking the match offsets.
        if (lines.length == 1) {
            return ": Line 1";
        }

        int start = ruleIteration.getMatcherContext().start;
        int end = ruleIteration.getMatcherContext().end;
        int position = 0;
        int counter = 1;

        for (String line: lines) {
            if (start >= position && end <= position + line.length()) {
                return ": Line " + counter;
            }
            // The +1 counts the newline removed by split; for "ab\ncd" the second line starts at
            // offset 3.
            position += line.length() + 1;
            counter++;
        }
        return "";
    }

    /**
     * Determine the changeset's file path and if it uses a sqlFile then append the sql file path to it
     * @param changeSet changeset to check
     * @param change change of the changeset
     * @return changeset file path
     */
    public static String determineChangesetFilePath(ChangeSet changeSet, Change change) {
        if (!(change instanceof SQLFileChange)) {
            return changeSet.getFilePath();
        }

        SQLFileChange sqlFileChange = (SQLFileChange) change;
        if (sqlFileChange.getPath() != null) {
            return changeSet.getFilePath() + " :: " + sqlFileChange.getPath();
        }

        return changeSet.getFilePath();
    }
}
