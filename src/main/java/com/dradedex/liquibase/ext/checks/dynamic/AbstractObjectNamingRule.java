/*
 * Checks the names of database objects against a configured search string, either in changesets
 * (forward or rollback changes) or in database objects from a snapshot. For each change and each
 * configured object type, names come from parsed SQL for SQL changes, or else from the change's
 * own fields through the object type's callbacks. Each name is compared using the configured
 * operator, and the subclass's operatorMatchCallback decides whether that result is a failure; the
 * subclass also words the message. When no object type yields any name, the changeset or object is
 * marked not applicable. getParameters ties the search-string validation and the case-sensitivity
 * option to whether the operator is REGEXP.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.JSqlParserCache;
import com.dradedex.liquibase.ext.checks.SqlParseException;
import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.OperatorEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RegexGetter;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.cli.StringEnumListGetter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.command.checks.ChecksRunCommandStep;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.change.AbstractChange;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;

public abstract class AbstractObjectNamingRule extends AbstractLiquibaseDynamicForecastRule {

	@Override
	public List<ScopeEnum> getScope() {
		// Both scopes are served: CHANGELOG by the ChangeSet overloads and DATABASE by the
		// DatabaseObject overload.
		return Arrays.asList(ScopeEnum.CHANGELOG, ScopeEnum.DATABASE);
	}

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

	/**
	 * For a non-REGEXP operator this returns the configured value. For REGEXP it keeps the default
	 * and throws if a CASE_SENSITIVE parameter has been set at all.
	 */
	private Boolean getCaseSensitiveParam(DynamicRule dynamicRule, OperatorEnum operator) throws Exception {
	    Boolean caseSensitive = (Boolean)DynamicRuleParameterEnum.CASE_SENSITIVE.defaultValue;
            if (operator != OperatorEnum.REGEXP) {
                caseSensitive = dynamicRule.getParameterValue(DynamicRuleParameterEnum.CASE_SENSITIVE);
            } else {
                //make sure the case sensitive parameter is not set with REGEXP
                if (dynamicRule.getParameter(DynamicRuleParameterEnum.CASE_SENSITIVE) != null) {
                    throw new Exception(
                        "Rule is using a " + OperatorEnum.REGEXP + " operator, but also has a value for the "
                                + DynamicRuleParameterEnum.CASE_SENSITIVE + " param.");
                }
            }
            return caseSensitive;

    }

    private List<ObjectTypesEnum> getObjectTypesParam(DynamicRule dynamicRule) {
        return StringEnumListGetter.split(dynamicRule.getParameterValue(DynamicRuleParameterEnum.OBJECT_TYPES), ObjectTypesEnum.class, true);
	} 


    @Override
	public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
		return doEvaluate(changeSet.getChanges(), changeSet, dynamicRule, false);
	}

	/**
	 * Shared by forward and rollback evaluation. isRollback only changes how results are recorded,
	 * because it is forwarded to each result-recording call.
	 */
	private boolean doEvaluate(List<Change> changes, ChangeSet changeSet, DynamicRule dynamicRule, boolean isRollback) {
	    OperatorEnum operator = dynamicRule.getEnumParameterValue(DynamicRuleParameterEnum.OPERATOR, OperatorEnum.class);
        String searchString = dynamicRule.getParameterValue(DynamicRuleParameterEnum.SEARCH_STRING);

        Boolean caseSensitive = (Boolean)DynamicRuleParameterEnum.CASE_SENSITIVE.defaultValue;
        // If the case-sensitivity check throws, an unsuccessful result is recorded but evaluation
        // still continues, using the default value.
        try {
            caseSensitive = getCaseSensitiveParam(dynamicRule, operator);
        } catch (Exception e) {
            putResultUnsuccessful(changeSet, e.getMessage(), dynamicRule, isRollback);
        }
		List<ObjectTypesEnum> objectTypes = getObjectTypesParam(dynamicRule);

		// Set once any object type yields at least one name, whether or not that name matches; it
		// decides the not-applicable outcome.
		boolean typeMatched = false;
        for (Change change : changes) {
            //check for match if type is applicable
            for (ObjectTypesEnum objectType : objectTypes) {
                // Rebuilt for each change and object type, so every failure message names the type
                // that produced the value.
                List<String> valuesToCompare = new ArrayList<>();
                
                // AbstractSQLChange is itself an AbstractChange, so when shouldParseSql returns
                // false, SQL changes fall through to the field-based callback below.
                if (change instanceof AbstractSQLChange && shouldParseSql()) {
                    try {
                        // Comments are stripped first, then the SQL is split on the change's end
                        // delimiter, so each piece is parsed on its own.
                        String[] splitSqls = StringUtil.splitSQL(StringUtil.stripComments(getSql((AbstractSQLChange) change), changeSet),
                                ((AbstractSQLChange) change).getEndDelimiter(), changeSet);
                        for (String splitSql : splitSqls) {
                            Statements statements = JSqlParserCache.parseSql(splitSql, true);
                            List<String> names = new ArrayList<>();
                            for (Statement statement : statements.getStatements()) {
                                names.addAll(objectType.sqlCallback.apply(statement));
                            }
                            // A piece contributes names only if none of its names is null or
                            // empty; one empty name drops every name from that piece.
                            if (!names.isEmpty() && notAllEmpty(names)) {
                                valuesToCompare
                                        .addAll(names.stream().map(AbstractObjectNamingRule::cleanseQuotes).collect(Collectors.toList()));
                            }
                        }
                    } catch (SqlParseException e) {
                        // The log level comes from a scope argument and defaults to FINE. The
                        // exception leaves the split loop, so later pieces of this change are
                        // skipped for this type, while names already collected are still compared.
                        Level level = Scope.getCurrentScope().get(ChecksRunCommandStep.SQL_PARSE_EXCEPTION_LOG_AT_LEVEL_ARG.getName(),
                                Level.FINE);
                        Scope.getCurrentScope().getLog(getClass()).log(level, "Failed to parse SQL", e);

                        addFailureRuleIteration(changeSet, "Some or all of the SQL could not be parsed by this check. Please review the changeset or SQL directly to make sure it is valid.", RuleIteration.FailureReason.SQL_PARSING, dynamicRule, isRollback);
                    }
                } else if (change instanceof AbstractChange) {
                    // A null result means this object type does not apply to the change.
                    List<String> returnValues = objectType.abstractChangeCallback.apply((AbstractChange) change);
                    if (returnValues != null && notAllEmpty(returnValues)) {
                        valuesToCompare.addAll(returnValues);
                    }
                }

                for (String valueToCompare : valuesToCompare) {
                    typeMatched = true;
                    // Each extracted name is tested on its own; a subclass returning !matches from
                    // operatorMatchCallback would report every name that fails to match.
                    boolean matches = operator.matches(searchString, valueToCompare, caseSensitive);

                    if (operatorMatchCallback(matches)) {
                        addFailureRuleIteration(changeSet,
                                getFailureMessage(objectType, operator, searchString, "the indicated changeset", valueToCompare), dynamicRule, isRollback);
                    }
                }
            }
        }
        
		if (!typeMatched) {
		    addNonApplicableRuleIteration(changeSet, String.format("Changeset '%s' not applicable for rule '%s'", changeSet.toString(), dynamicRule.getShortName()), RuleIteration.FailureReason.OBJECT_TYPE_NOT_APPLICABLE, dynamicRule);
		}
        // The overall outcome is derived by returnAtEndOfRule from the iterations recorded above.
        return returnAtEndOfRule(changeSet, dynamicRule, isRollback);
	}
	
	@Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dr) {
       return doEvaluate(changes, changeSet, dr, true);
    }

    /**
     * Unlike the changeset path, names here come straight from the object type. They are not
     * quote-stripped and not filtered for empty values.
     */
    @Override
	public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {

	    OperatorEnum operator = dynamicRule.getEnumParameterValue(DynamicRuleParameterEnum.OPERATOR, OperatorEnum.class);
        String searchString = dynamicRule.getParameterValue(DynamicRuleParameterEnum.SEARCH_STRING);

        Boolean caseSensitive = (Boolean)DynamicRuleParameterEnum.CASE_SENSITIVE.defaultValue;
        try {
            caseSensitive = getCaseSensitiveParam(dynamicRule, operator);
        } catch (Exception e) {
            putResultUnsuccessful(databaseObject, e.getMessage(), dynamicRule);
        }
        
		List<ObjectTypesEnum> objectTypes = getObjectTypesParam(dynamicRule);

		boolean typeMatched = false;

		for (ObjectTypesEnum objectType : objectTypes) {
			// The initial capacity of 1 is only a sizing hint; the list grows as names are added.
			List<String> valuesToCompare = new ArrayList<>(1);
			valuesToCompare.addAll(objectType.getNamesFromDatabaseObject(databaseObject));

			for (String valueToCompare : valuesToCompare) {
				typeMatched = true;
	            boolean matches = operator.matches(searchString, valueToCompare, caseSensitive);

	            if (operatorMatchCallback(matches)) {
	            	addFailureRuleIteration(databaseObject, getFailureMessage(objectType, operator, searchString, "this database object", valueToCompare), dynamicRule);
	            }
			}
		}

		if (!typeMatched) {
			addNonApplicableRuleIteration(databaseObject, String.format("Object '%s' not applicable for rule '%s'", databaseObject.getName(), dynamicRule.getShortName()), RuleIteration.FailureReason.OBJECT_TYPE_NOT_APPLICABLE, dynamicRule);
		}

		return returnAtEndOfRule(databaseObject, dynamicRule);
	}

	/**
	 * Subclasses can override this to return false, so SQL changes are read through
	 * abstractChangeCallback instead of being parsed.
	 */
	public boolean shouldParseSql() {
	    return true;
	}
	
	/**
	 * Returns true when StringUtil.isEmpty is false for every element; an empty list also yields
	 * true.
	 */
	private boolean notAllEmpty(List<String> listToCheck) {
        return listToCheck.stream().noneMatch(StringUtil::isEmpty);
    }


	/**
	 * Receives the operator's result for one name; returning true records a failure for that name.
	 */
	public abstract boolean operatorMatchCallback(boolean operatorCallback);

	/**
	 * objectDescription is either "the indicated changeset" or "this database object", depending
	 * on which evaluation path calls it.
	 */
	public abstract String getFailureMessage(ObjectTypesEnum objectType, OperatorEnum operator, String searchString, String objectDescription, String valueToCompare);


    @Override
	public List<RuleParameter<?>> getParameters() {
		return Arrays.asList(new RuleParameter<>(DynamicRuleParameterEnum.OPERATOR),
		                     new RuleParameter<>(DynamicRuleParameterEnum.SEARCH_STRING,
		                                         (value, newParameterValues) -> {
                                                     // Requires an OPERATOR entry among the new parameter
                                                     // values, because Optional.get throws when it is
                                                     // absent.
                                                     Optional<DynamicRuleParameter> operatorParamOpt = newParameterValues.stream()
				                                        .filter(pv -> pv.getParameterAsEnum()
				                                                == DynamicRuleParameterEnum.OPERATOR).findFirst();
				                                                DynamicRuleParameter operatorParam = operatorParamOpt.get();
                                                                // The operator value may arrive as the enum or as
                                                                // its name string. A REGEXP search string must
                                                                // compile as a regex via RegexGetter; any other must
                                                                // simply be non-empty.
                                                                if (operatorParam.getValue() == OperatorEnum.REGEXP
                                                                        || OperatorEnum.REGEXP.name().equals(operatorParam.getValue())) {
				                                                    return new RegexGetter().validate(value); 
				                                                } else if (StringUtil.isEmpty(value)) { 
				                                                    throw new IllegalArgumentException("The search string is empty or contains invalid characters.");
				                                                }
				                                                return true;
                                                     },
                                         null),
		                     new RuleParameter<>(DynamicRuleParameterEnum.OBJECT_TYPES), 
				             new RuleParameter<>(DynamicRuleParameterEnum.CASE_SENSITIVE, null,
				                                 newParameterValues -> {
				                                     // Decides whether CASE_SENSITIVE applies: it does
				                                     // only for non-REGEXP operators. A string operator
				                                     // is converted with valueOf, which throws for an
				                                     // unknown name.
				                                     Optional<DynamicRuleParameter> operatorParamOpt = newParameterValues.stream()
                                                        .filter(pv -> pv.getParameterAsEnum() == DynamicRuleParameterEnum.OPERATOR)
                                                        .findFirst();
                                                    DynamicRuleParameter operatorParam = operatorParamOpt.get();
                                                    Object operator;
                                                    if (operatorParam.getValue() instanceof String) {
                                                        operator = OperatorEnum.valueOf((String)operatorParam.getValue());
                                                    } else {
                                                        operator = operatorParam.getValue();
                                                    }
                                                     return operator != OperatorEnum.REGEXP;
                                             })
		                     );
	}
	
	/**
	 * Removes at most one leading and one trailing quote character, chosen independently rather
	 * than as a pair. For example, "[Orders]" becomes Orders, and "[Orders`" also becomes Orders.
	 */
	private static String cleanseQuotes(String objectName) {
        // Name could be wrapped in quotes; strip them before comparing
        List<String> startQuotes = Arrays.asList("\"", "[", "`");
        List<String> endQuotes = Arrays.asList("\"", "]", "`");
        String newTableName = objectName;
        for (String startQuote : startQuotes) {
            if (objectName.startsWith(startQuote)) {
                newTableName = newTableName.substring(startQuote.length());
                // Stops after the first opener found, so a name like ""[x" loses only the double
                // quote.
                break;
            }
        }
        for (String endQuote : endQuotes) {
            // Tests the original name but trims the already shortened string, so a leading quote
            // that was removed does not block the trailing check.
            if (objectName.endsWith(endQuote)) {
                newTableName = newTableName.substring(0, newTableName.length() - endQuote.length());
                break;
            }
        }
        
        return newTableName;
    }

}
