/*
 * Flags each SQL change in a changeset whose generated SQL matches a configured regular expression
 * while the change itself has no end delimiter set. The database-aware internalEvaluate reads four
 * required rule parameters and compiles the search pattern once, with case sensitivity taken from
 * a parameter. It then hands each AbstractSQLChange to CheckForSpecificPatternsInSQL.doCheck and
 * records a failure for every offending change, taking the final result from returnAtEndOfRule.
 * The other two evaluate overloads throw. getParameters declares the same four parameters and
 * supplies the default message template whose placeholders getFailureMessage fills.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;

import org.apache.commons.lang3.StringUtils;

public class EndDelimiterExistsWhenPatternExists extends AbstractLiquibaseDynamicForecastRule {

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
		// Declared for changelog scope only, which fits with the DatabaseObject overload below
		// being unsupported.
		return Collections.singletonList(ScopeEnum.CHANGELOG);
	}

	@Override
	public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
		// All four parameters are looked up by enum key, and the checks below make any missing one
		// fail with NullPointerException before any change is inspected.
		DynamicRuleParameter searchStringParam = dynamicRule.getParameter(DynamicRuleParameterEnum.SEARCH_STRING);
		DynamicRuleParameter messageParam = dynamicRule.getParameter(DynamicRuleParameterEnum.MESSAGE);
		DynamicRuleParameter stripCommentsParam = dynamicRule.getParameter(DynamicRuleParameterEnum.STRIP_COMMENTS);
		DynamicRuleParameter caseSensitiveParam = dynamicRule.getParameter(DynamicRuleParameterEnum.CASE_SENSITIVE);

		Objects.requireNonNull(searchStringParam);
		Objects.requireNonNull(messageParam);
		Objects.requireNonNull(stripCommentsParam);
		Objects.requireNonNull(caseSensitiveParam);

		// Flags stay 0 (case-sensitive) unless CASE_SENSITIVE is false; for example, pattern
		// 'create procedure' with CASE_SENSITIVE false also matches 'CREATE PROCEDURE'. A null
		// value would throw on unboxing the Boolean.
		int flags = 0;
		if (!((Boolean) caseSensitiveParam.getValue())) {
			flags = Pattern.CASE_INSENSITIVE;
		}
		
		// The raw text is kept for the failure message, while the compiled Pattern is reused for
		// every change in the loop.
		String searchStringParamValue = searchStringParam.getValue().toString();
		Pattern searchString = Pattern.compile(searchStringParamValue, flags);
		String messageTemplate = (String) messageParam.getValue();
		Boolean stripComments = (Boolean) stripCommentsParam.getValue();

        // Changes that are not AbstractSQLChange are skipped. Each SQL change is checked on its
        // own, so one changeset can produce several failures.
        for (Change change : changeSet.getChanges()) {

            try {
                if (change instanceof AbstractSQLChange) {

                    // Only the match result of the returned context is used here; the trailing
                    // null and false are passed through as given.
                    MatcherContext matcherContext = CheckForSpecificPatternsInSQL.doCheck(change, database,
                            searchString, stripComments, null, false);

                    // A change fails only when the pattern matched and its end delimiter is null
                    // or empty. For example, matching SQL with endDelimiter '/' passes, while the
                    // same SQL with no delimiter is reported.
                    if (matcherContext.matchResult && StringUtils.isEmpty(((AbstractSQLChange) change).getEndDelimiter())) {
                        addFailureRuleIteration(changeSet, change,
                                getFailureMessage(messageTemplate, searchStringParamValue, changeSet), dynamicRule, false);
                    }
                }
            } catch(IllegalStateException ise) {
                // SQL generation can throw IllegalStateException; the change is logged and
                // reported through the overload without the boolean flag, and the loop goes on to
                // the remaining changes.
                Scope.getCurrentScope().getLog(CheckForSpecificPatternsInSQL.class).info("Error generating SQL for change '"+change.getDescription()+"': "+ise.getMessage());
                addFailureRuleIteration(changeSet, change, "Unable to generate SQL for change '"+change.getDescription()+"'. Checks executed against the H2 database for this object type are not available.", dynamicRule);
            }
        }
        // Called after every change has been examined, so all failures added above are in place
        // before the result is computed.
        return returnAtEndOfRule(changeSet, dynamicRule);
	}

	private String getFailureMessage(String messageTemplate, String searchString, ChangeSet changeSet) {
		// Both replacements are literal, not regex: the '<' + enum text + '>' token becomes the
		// raw pattern text, and '<CHANGESET>' becomes changeSet.toString().
		return messageTemplate.replace("<" + DynamicRuleParameterEnum.SEARCH_STRING + ">", searchString).replace("<CHANGESET>", changeSet.toString());
	}

	@Override
	public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
		// This check generates SQL against a Database, so the overloads without one throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDescription() {
		return "This check triggers when a changeset contains the supplied pattern string or regex, but does not have an end delimiter set specifically in the changeset or via options such as 'pro-global-end-delimiter' or 'endDelimiter' attribute in a modifyChangesets tag.";
	}

	@Override
	public String getShortName() {
		return "EndDelimiterExistsWhenPatternExists";
	}

	@Override
	public int getPriority() {
		return 65;
	}

	@Override
	public List<RuleParameter<?>> getParameters() {
		// The first three parameters use default settings; MESSAGE gets a default template built
		// from the same SEARCH_STRING token that getFailureMessage replaces, plus the
		// '<CHANGESET>' token.
		return Arrays.asList(new RuleParameter<>(DynamicRuleParameterEnum.SEARCH_STRING),
				new RuleParameter<>(DynamicRuleParameterEnum.CASE_SENSITIVE),
				new RuleParameter<>(DynamicRuleParameterEnum.STRIP_COMMENTS), new RuleParameter<>(
						DynamicRuleParameterEnum.MESSAGE, null, null, "The pattern '<"
								+ DynamicRuleParameterEnum.SEARCH_STRING + ">' was found without an end delimiter in Changeset '<CHANGESET>'.", false));
	}

	@Override
	public Extension getExtension() {
		return Extension.PROVIDED;
	}

}
