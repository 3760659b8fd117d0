/*
 * Holds four global report settings under liquibase.reports, built once in a static block and read
 * through static fields. The name default comes from the command-argument helper, so both places
 * show the same example name.
 */
package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.command.helpers.VisibleReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportFormat;
import com.dradedex.liquibase.ext.util.ValueHandlerUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * The global report settings (liquibase.reports.*), used when a command gets no --report-* value.
 */
public class ReportConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> ENABLED;
    public static final ConfigurationDefinition<String> NAME;
    public static final ConfigurationDefinition<String> PATH;
    public static final ConfigurationDefinition<ReportFormat> FORMAT;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.reports");
        ENABLED = builder.define("enabled", Boolean.class)
                .setDescription("Enable or disable reporting.")
                .setDefaultValue(false)
                .build();
        NAME = builder.define("name", String.class)
                .setDescription("The name of the report.")
                .setDefaultValue(VisibleReportCommandArguments.REPORT_NAME_EXAMPLE)
                .build();
        // The default is a relative path, so reports land in the working directory unless a path
        // is given.
        PATH = builder.define("path", String.class)
                .setDescription("The path to the directory to generate the report.")
                .setDefaultValue("./")
                .build();
        // The value handler turns a raw configured value into the enum and reports problems under
        // the label Report Format. HTML is the default.
        FORMAT = builder.define("format", ReportFormat.class)
                .setDescription("The format of the report. Currently, can only be set to \"html\".")
                .setDefaultValue(ReportFormat.HTML)
                .setValueHandler(value -> ValueHandlerUtil.getEnum(ReportFormat.class, value, "Report Format"))
                .build();
    }
}
