/*
 * Ranks rule severities, each with an ordering value and an exit value from 0 to 4. It parses
 * severities read from YAML, maps exit values back to constants, and decides from the chosen
 * checks outputs whether a severity is printed to the console.
 */
package com.dradedex.liquibase.ext.rules.api;

import com.dradedex.liquibase.ext.command.checks.ChecksOutput;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;

public enum SeverityEnum {
    /**
     * BLOCKER and INFO take the int extremes, so they rank above and below any other value.
     */
    BLOCKER(Integer.MAX_VALUE, 4),
    CRITICAL(300, 3),
    MAJOR(200, 2),
    MINOR(100, 1),
    INFO(Integer.MIN_VALUE, 0);

    private final int value;
    private final int exitValue;

    SeverityEnum(int value, int exitValue) {
        this.value = value;
        this.exitValue = exitValue;
    }

    /**
     * Returns the numeric value of a severity
     */
    public int getValue() {
        return value;
    }

    public int getExitValue() {
        return exitValue;
    }

    /**
     * The exact constant name is tried first; otherwise the text must equal a value or an exit
     * value, so 2 or 200 both give MAJOR, while "major" or null throws.
     */
    public static SeverityEnum fromYamlFile(Object val) {
        String stringVal = String.valueOf(val);
        try {
            return SeverityEnum.valueOf(stringVal);
        } catch (IllegalArgumentException e) {
            // not a name, so match either the numeric value or the exit value
            Optional<SeverityEnum> severityEnumOpt = Arrays.stream(SeverityEnum.values()).
                    filter(se -> String.valueOf(se.getValue()).equals(stringVal) || String.valueOf(se.getExitValue()).equals(stringVal)).findFirst();
            if (severityEnumOpt.isPresent()) {
                return severityEnumOpt.get();
            } else {
                throw new IllegalArgumentException("Cannot convert severity value of '" + val + "'.");
            }
        }
    }

    public boolean shouldOutputToChecksRunConsole(LinkedHashSet<ChecksOutput> checksOutputs) {
        if (checksOutputs.contains(ChecksOutput.all) || checksOutputs.contains(ChecksOutput.issues)) {
            return true;
        }
        if (checksOutputs.stream().anyMatch(ChecksOutput.SEVERITY_RELATED_KEYS::contains)) {
            // When only severity-specific outputs are chosen, a set holding issues3 prints
            // CRITICAL, whose exit value is 3, but not MAJOR.
            return checksOutputs.contains(ChecksOutput.valueOf("issues" + this.exitValue));
        }
        return false;
    }

    public static SeverityEnum fromExitValue(int exitValue) {
        Optional<SeverityEnum> optSeverity = Arrays.stream(SeverityEnum.values())
                .filter(se -> se.getExitValue() == exitValue)
                .findFirst();
        // Returns null instead of throwing when no constant has the exit value, for example 5.
        return optSeverity.orElse(null);
    }
}
