/*
 * Lists every parameter a configurable check can take. Each constant pairs the description shown
 * at the prompt with a factory for the getter that converts and validates typed text, and with a
 * default value. RuleParameter reads these three to build its prompt, convert answers and fall
 * back on defaults. Calling getValueGetter runs the stored supplier, so each call builds a new
 * getter. enumOptionsToString joins constant names into the option lists that EnumGetter shows and
 * puts in its errors.
 */
package com.dradedex.liquibase.ext.checks.config;

import com.dradedex.liquibase.ext.checks.ChangesetAttributes;
import com.dradedex.liquibase.ext.checks.config.cli.AbstractCommandLineValueGetter;
import com.dradedex.liquibase.ext.checks.config.cli.BooleanGetter;
import com.dradedex.liquibase.ext.checks.config.cli.EnumGetter;
import com.dradedex.liquibase.ext.checks.config.cli.PositiveNonZeroIntGetter;
import com.dradedex.liquibase.ext.checks.config.cli.RegexGetter;
import com.dradedex.liquibase.ext.checks.config.cli.StringEnumListGetter;
import com.dradedex.liquibase.ext.checks.config.cli.StringGetter;
import com.dradedex.liquibase.ext.checks.config.cli.StringListGetter;
import com.dradedex.liquibase.ext.checks.dynamic.ObjectTypesEnum;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.api.ScriptTypeEnum;

import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The parameters a configurable check can take: the prompt's description, how a typed value is read, and the
 * default value.
 */
public enum DynamicRuleParameterEnum {
    /**
     * Getters that need an enum class are built with lambdas, because a no-argument constructor
     * reference cannot pass the class.
     */
    ATTRIBUTE("The changeset attribute(s) to check, comma separated", () -> new StringEnumListGetter<>(ChangesetAttributes.class, true), null),
    /**
     * This is the only parameter whose default is true. RuleParameter.getDefaultValue falls back
     * to this value when the rule gives no default of its own.
     */
    CASE_SENSITIVE("Whether the search is case sensitive", BooleanGetter::new, true),
    CHANGE_TYPE_LIST("Comma separated list of change types", StringListGetter::new, null),
    COLLECTION_NAME("The name of the collection", StringGetter::new, null),
    CONSTRAINT("The constraint", StringGetter::new, null),
    DBMS("The database type", StringGetter::new, null),
    DOCUMENT("The document", StringGetter::new, null),
    DOCUMENTS("The documents", StringGetter::new, null),
    EXCEPTIONS_LIST("Comma separated list of names to exclude from the check", StringGetter::new, null),
    KEYS("The keys", StringGetter::new, null),
    LOGIC_CONDITIONAL("The logic of the chain: short names of checks joined with & (and), | (or), ! (not) and parentheses", StringGetter::new, null),
    LOOKAHEAD_MESSAGE("Message to show when the lookahead pattern is found", StringGetter::new, null),
    /**
     * The lookahead and lookbehind patterns go through RegexGetter like the primary search string.
     * Each has its own found and not-found message parameters.
     */
    LOOKAHEAD_SEARCH_STRING("Regular expression to find after the primary search string", RegexGetter::new, null),
    LOOKBEHIND_MESSAGE("Message to show when the lookbehind pattern is found", StringGetter::new, null),
    LOOKBEHIND_SEARCH_STRING("Regular expression to find before the primary search string", RegexGetter::new, null),
    MAX_COLUMNS("The maximum number of columns allowed", PositiveNonZeroIntGetter::new, null),
    MAX_ROWS("The maximum number of rows allowed", PositiveNonZeroIntGetter::new, null),
    MESSAGE("Message to show when the check is triggered", StringGetter::new, null),
    MONGO_CHANGE_TYPE("The MongoDB change type", () -> new EnumGetter<>(MongoChangeType.class), null),
    NEGATIVE_LOOKAHEAD_MESSAGE("Message to show when the lookahead pattern is not found", StringGetter::new, null),
    NEGATIVE_LOOKBEHIND_MESSAGE("Message to show when the lookbehind pattern is not found", StringGetter::new, null),
    OBJECT_TYPES("Comma separated list of object types", () -> new StringEnumListGetter<>(ObjectTypesEnum.class, true), null),
    OPERATOR("How the search string is compared", () -> new EnumGetter<>(OperatorEnum.class), null),
    OPTIONS("The options", StringGetter::new, null),
    PATH("The path", StringGetter::new, null),
    PATH_FILTER_REGEX("Regular expression for the changelog paths the check applies to", RegexGetter::new, null),
    PATTERN_A("Regular expression of pattern A", RegexGetter::new, null),
    PATTERN_B("Regular expression of pattern B", RegexGetter::new, null),
    PRIMARY_SEARCH_STRING("Regular expression to search for", RegexGetter::new, null),
    PRIVILEGE_LIST("Comma separated list of privileges", StringListGetter::new, null),
    /**
     * Boolean switches such as this one default to false, so a check that never sets them behaves
     * as if they were off.
     */
    RELATIVE_TO_CHANGELOG("Whether the path is relative to the changelog", BooleanGetter::new, false),
    REQUIRES_SNAPSHOT("Whether the script needs a database snapshot", BooleanGetter::new, false),
    /**
     * This is a boolean, but its default is null, so no value is assumed for it.
     */
    RUN_IN_TRANSACTION_VALUE("The runInTransaction value required", BooleanGetter::new, null),
    SCRIPT_ARGS("Arguments for the script", StringGetter::new, null),
    SCRIPT_DESCRIPTION("Description of the script", StringGetter::new, null),
    SCRIPT_MESSAGE("Message of the script", StringGetter::new, null),
    SCRIPT_PATH("Path of the script", StringGetter::new, null),
    SCRIPT_SCOPE("Scope(s) the script runs in, comma separated", () -> new StringEnumListGetter<>(ScopeEnum.class, true), null),
    SCRIPT_TYPE("Type of the script", () -> new EnumGetter<>(ScriptTypeEnum.class), null),
    SEARCH_STRING("The string to search for", StringGetter::new, null),
    SPLIT_STATEMENTS("Whether SQL is split into statements before searching", BooleanGetter::new, false),
    SQL_FILE_EXCEPTIONS_LIST("Comma separated list of SQL files to exclude from the check", StringListGetter::new, null),
    STRIP_COMMENTS("Whether comments are removed before searching", BooleanGetter::new, false);

    /**
     * These fields are public and final, and RuleParameter reads them directly.
     */
    public final String description;
    /**
     * The type is Object because defaults differ in type: Boolean here, or null when there is no
     * default.
     */
    public final Object defaultValue;
    /**
     * A supplier is held instead of a getter, so getValueGetter hands out a new getter on each
     * call.
     */
    private final Supplier<AbstractCommandLineValueGetter<?>> valueGetter;

    /**
     * The arguments come in the order description, getter, default, which differs from the order
     * the fields are declared in.
     */
    DynamicRuleParameterEnum(String description, Supplier<AbstractCommandLineValueGetter<?>> valueGetter, Object defaultValue) {
        this.description = description;
        this.valueGetter = valueGetter;
        this.defaultValue = defaultValue;
    }

    /**
     * RuleParameter calls this in both getOptions and convertAndValidate, so each of those gets
     * its own getter.
     */
    public AbstractCommandLineValueGetter<?> getValueGetter() {
        return valueGetter.get();
    }

    /**
     * Joins the constant names with a comma and a space. For example, OperatorEnum.values() gives
     * "STARTS_WITH, ENDS_WITH, CONTAINS, REGEXP", and an empty array gives an empty string.
     */
    public static String enumOptionsToString(Enum<?>[] options) {
        return Arrays.stream(options).map(Enum::name).collect(Collectors.joining(", "));
    }
}
