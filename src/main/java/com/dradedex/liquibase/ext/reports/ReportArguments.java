package com.dradedex.liquibase.ext.reports;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The report settings a command runs with. The three flags tell that the name, path or format came
 * from the global configuration rather than from the command's own arguments.
 */
@Data
@AllArgsConstructor
public class ReportArguments {
    private Boolean enabled;
    private String name;
    private String path;
    private ReportFormat format;
    private boolean nameFromConfiguration;
    private boolean pathFromConfiguration;
    private boolean formatFromConfiguration;
}
