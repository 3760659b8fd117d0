/*
 * An abstract changelog check that passes when at least one parameter taken from a changeset
 * matches a configured search string under a configured operator. Subclasses supply the parameter
 * set, a joined form of it for messages, the error message and a simple name. The forward and
 * rollback entry points both route to the same private evaluation. Its parameter definitions
 * declare OPERATOR and SEARCH_STRING, and the search-string validator reads the operator from the
 * batch of values being submitted, so the operator must be part of that batch. Database objects
 * cannot be evaluated.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.OperatorEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RegexGetter;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

/**
 * Base check that compares changeset parameters against a search string
 * using the configured operator.
 */
public abstract class AbstractChangeSetParameterRegexCheck extends AbstractLiquibaseDynamicForecastRule {

    /**
     * One or more ASCII letters, digits, underscores or hyphens, so "my_table-1" passes and
     * "my.table" fails.
     */
    private static final String NAME_REGEX = "^[a-zA-Z0-9_-]+$";

    /**
     * attributes holds the subclass's assembled parameter text, or an empty string when it has
     * none.
     */
    public abstract String getErrorMessage(String attributes,OperatorEnum operator, String searchString);

    /**
     * This is the method that must be overridden to get the changeset Parameters
     */
    public abstract Set<String> getChangeSetParameters(ChangeSet changeSet);

    public abstract Optional<String> getAssembledChangeSetParameters(ChangeSet changeSet);

    public abstract String getSimpleName();

    @Override
    public List<String> getTags() {
        return null;
    }

    @Override
    public String getMinLiquibaseVersion() {
        return null;
    }

    @Override
    public String getMaxLiquibaseVersion() {
        return null;
    }

    @Override
    public List<ScopeEnum> getScope() {
        return Collections.singletonList(ScopeEnum.CHANGELOG);
    }


    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        return doEvaluate(changeSet, dynamicRule);
    }

    private boolean doEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        // Either value is null when its parameter is absent, and OPERATOR must be set before any
        // non-empty changeset parameter reaches operator.matches below.
        String searchString = dynamicRule.getParameterValue(DynamicRuleParameterEnum.SEARCH_STRING);
        OperatorEnum operator = dynamicRule.getEnumParameterValue(DynamicRuleParameterEnum.OPERATOR, OperatorEnum.class);
        Set<String> parameters = getChangeSetParameters(changeSet);

        // Parentheses are removed from each parameter before matching and empty leftovers are
        // skipped, so "(orders)" is compared as "orders" and "()" never counts; a single match is
        // enough to succeed.
        boolean validChangeset = parameters
            .stream()
            .map(parameter -> parameter.replace("(", ""))
            .map(parameter -> parameter.replace(")", ""))
            .anyMatch(parameter -> !parameter.isEmpty() && operator.matches(searchString, parameter, false));
        if (!validChangeset) {
            // On a miss, one failure is recorded, and its message uses the subclass's assembled
            // parameters or an empty string in their place.
            return putResultUnsuccessful(changeSet, getErrorMessage(getAssembledChangeSetParameters(changeSet).orElse(""), operator, searchString), dynamicRule);
        }

        return putResultSuccessful(changeSet, true, dynamicRule);
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dynamicRule) {
        // Rollback ignores the given changes and database and evaluates the changeset itself,
        // exactly as the forward path does.
        return doEvaluate(changeSet, dynamicRule);
    }

    @Override
    public List<String> getSupportedChangesetFormats() {
        return (AbstractLiquibaseRule.SupportedChangesetFormats.ALL);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        // no implementation for evaluating a database object
        // this rule only supports changelog changesets
        throw new UnsupportedOperationException();
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return Arrays
            .asList(
                new RuleParameter<>(DynamicRuleParameterEnum.OPERATOR),
                new RuleParameter<String>(DynamicRuleParameterEnum.SEARCH_STRING,
                    (value, newParameterValues) -> {
                        // The operator is taken from the values submitted with the search string,
                        // not from a stored rule, and validation fails outright if it is missing.
                        Optional<DynamicRuleParameter> operatorParamOpt = newParameterValues.stream()
                            .filter(pv -> pv.getParameterAsEnum() == DynamicRuleParameterEnum.OPERATOR)
                            .findFirst();
                        DynamicRuleParameter operatorParam = operatorParamOpt
                            .orElseThrow(() -> new IllegalArgumentException("Operator is required."));
                        // The operator may arrive as the enum constant or as its name string, so
                        // both forms are tested; in regex mode RegexGetter decides alone and none
                        // of the checks below run.
                        if (operatorParam.getValue() == OperatorEnum.REGEXP
                                || OperatorEnum.REGEXP.name().equals(operatorParam.getValue())) {
                            return new RegexGetter().validate(value);
                        }
                        // Non-regex values are checked in order for being empty, containing a
                        // space, containing a comma, and matching NAME_REGEX, so "a b" gets the
                        // space message and "a,b" the comma message even though NAME_REGEX would
                        // reject both.
                        if (StringUtil.isEmpty(value)) {
                            throw new IllegalArgumentException("Search string may not be empty.");
                        }
                        if (value.contains(" ")) {
                            throw new IllegalArgumentException("Search string may not contain spaces.");
                        }

                        if (value.contains(",")) {
                            throw new IllegalArgumentException(String.format("ERROR: The search string cannot contain a comma, as %s do not allow literal comma usage. To search for multiple " +
                                    "terms in changeset %s, create one check per term.", getSimpleName().toLowerCase(),
                                    getSimpleName().toLowerCase()));
                        }
                        if (!value.matches(NAME_REGEX)) {
                            // The message names the operator value and the subclass's simple name.
                            throw new IllegalArgumentException(String.format("The %s search string is not valid. %s may contain alphanumeric characters, hyphens, and underscores.", operatorParam.getValue(), getSimpleName()));
                        }
                        return true;
                    }, null)
            );
    }
}
