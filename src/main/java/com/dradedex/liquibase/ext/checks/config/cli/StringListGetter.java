package com.dradedex.liquibase.ext.checks.config.cli;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import liquibase.util.StringUtil;

public class StringListGetter extends AbstractCommandLineValueGetter<String> {

    private final Set<String> validOptions;

    public StringListGetter() {
        this(null);
    }

    public StringListGetter(Set<String> validOptions) {
        super(String.class);
        this.validOptions = validOptions;
    }

    @Override
    public boolean validate(String input) {
        return validate(input, validOptions, "is not a valid word.");
    }

    @Override
    public String convert(String input) {
        // The whole string is upper-cased, matching validate, which compares each upper-cased
        // entry against validOptions.
        return input.toUpperCase();
    }

    public static boolean validate(String input, Set<String> validOptions, String errorMessage) {
        // A null option set turns checking off, so any list passes, and options are only matched
        // in upper case.
        if (validOptions != null) {
            List<String> splits = split(input);
            for (String split : splits) {
                String upper = split.toUpperCase();
                if (!validOptions.contains(upper)) {
                    throw new IllegalArgumentException(split + " " + errorMessage.trim());
                }
            }
        }
        return true;
    }

    public static List<String> split(String input) {
        // Null or empty input yields an empty list, which passes validation even when options are
        // set.
        if (StringUtil.isEmpty(input)) {
            return Collections.emptyList();
        }
        return StringUtil.splitAndTrim(input, ",");
    }

    @Override
    public String describe() {
        if (validOptions == null || validOptions.isEmpty()) {
            return "comma-separated list";
        }
        return "comma-separated list; valid values: " + StringUtil.join(validOptions, ", ");
    }
}
