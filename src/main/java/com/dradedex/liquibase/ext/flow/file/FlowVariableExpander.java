package com.dradedex.liquibase.ext.flow.file;

import com.dradedex.liquibase.ext.flow.action.FlowShellCommandAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.util.StringUtil;

/**
 * Expands ${name} references in flow file values and runs `backtick` values as shell commands.
 */
public class FlowVariableExpander {

    /**
     * Scope key: while true, quotes in substituted values are escaped, so the value stays inside a
     * quoted literal of a condition.
     */
    public static final String QUOTE_REPLACEMENT = "QUOTE_REPLACEMENT";

    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^${}]+)}");

    /**
     * Bounds the passes over one value, so variables that refer to each other still end.
     */
    private static final int MAX_PASSES = 10;

    private FlowVariableExpander() {
    }

    public static Map<String, Object> expandVariables(Map<String, Object> toExpand, Map<String, Object> variables) {
        return expandVariables(toExpand, variables, false);
    }

    /**
     * Returns a new map with the same keys in the same order; keys are never expanded. Strings,
     * and strings inside nested maps and lists, get each ${name} replaced by the variable's value;
     * a value that is only "${name}" takes the variable's value as it is. Names without a value
     * stay as written, unless useConfiguration looks them up in the Liquibase configuration
     * (defaults file, environment, system properties). Null in gives null out.
     */
    public static Map<String, Object> expandVariables(Map<String, Object> toExpand, Map<String, Object> variables, boolean useConfiguration) {
        if (toExpand == null) {
            return null;
        }
        boolean quoteReplacement = Boolean.TRUE.equals(Scope.getCurrentScope().get(QUOTE_REPLACEMENT, Boolean.class));
        LinkedHashMap<String, Object> expanded = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : toExpand.entrySet()) {
            expanded.put(entry.getKey(), expandValue(entry.getValue(), variables, useConfiguration, quoteReplacement));
        }
        return expanded;
    }

    private static Object expandValue(Object value, Map<String, Object> variables, boolean useConfiguration, boolean quoteReplacement) {
        if (value instanceof Map) {
            return expandVariables((Map<String, Object>) value, variables, useConfiguration);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(expandValue(item, variables, useConfiguration, quoteReplacement));
            }
            return list;
        }
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            Matcher whole = VARIABLE_PATTERN.matcher(text);
            if (whole.matches()) {
                Object variableValue = lookup(whole.group(1), variables, useConfiguration);
                if (variableValue == null) {
                    return text;
                }
                if (!(variableValue instanceof String)) {
                    return variableValue;
                }
                if (!quoteReplacement) {
                    text = (String) variableValue;
                    continue;
                }
            }
            Matcher matcher = VARIABLE_PATTERN.matcher(text);
            StringBuffer buffer = new StringBuffer();
            while (matcher.find()) {
                Object variableValue = lookup(matcher.group(1), variables, useConfiguration);
                String replacement = variableValue == null ? matcher.group() : String.valueOf(variableValue);
                if (variableValue != null && quoteReplacement) {
                    replacement = replacement.replace("\"", "\\\"").replace("'", "\\'");
                }
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(buffer);
            String result = buffer.toString();
            if (result.equals(text)) {
                break;
            }
            text = result;
        }
        return text;
    }

    private static Object lookup(String name, Map<String, Object> variables, boolean useConfiguration) {
        if (variables != null && variables.get(name) != null) {
            return variables.get(name);
        }
        if (useConfiguration) {
            return Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class)
                    .getCurrentConfiguredValue(null, null, name).getValue();
        }
        return null;
    }

    /**
     * Returns a new map in which each value written as `command` is replaced by the trimmed output
     * of that shell command. Null in gives null out.
     */
    public static Map<String, Object> execShellCommandsToExpand(Map<String, Object> toExpand) {
        if (toExpand == null) {
            return null;
        }
        LinkedHashMap<String, Object> expanded = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : toExpand.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                String text = (String) value;
                if (text.length() > 1 && text.startsWith("`") && text.endsWith("`")) {
                    try {
                        value = shellExec(text.substring(1, text.length() - 1));
                    } catch (Exception e) {
                        throw new UnexpectedLiquibaseException(String.format("Unable to expand '%s' for '%s': %s", text, entry.getKey(), e.getMessage()), e);
                    }
                }
            }
            expanded.put(entry.getKey(), value);
        }
        return expanded;
    }

    /**
     * Runs the command through the shell action of the FlowShellCommandActionService with the
     * highest priority and returns its trimmed output. A non-zero exit code fails.
     */
    public static String shellExec(String command) throws Exception {
        FlowShellCommandAction action = FlowShellCommandAction.create(command);
        action.run(false);
        if (action.getExitCode() != 0) {
            throw new CommandExecutionException(String.format("Shell command '%s' failed with exit code %d: %s",
                    command, action.getExitCode(), StringUtil.trimToEmpty(action.getCommandOutput())));
        }
        return StringUtil.trimToEmpty(action.getCommandOutput());
    }
}
