package com.dradedex.liquibase.ext.rules.api;

import com.dradedex.liquibase.ext.rules.core.LiquibaseRuleResult;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import liquibase.changelog.ChangeSet;
import liquibase.license.pro.LicenseTier;
import liquibase.structure.DatabaseObject;

/**
 * Immutable and thread safe representation of a generic rule declaration for the
 * evaluation of {@link Facts} provided at check time.
 *
 */
public interface Rule extends Comparable<Rule> {

    /**
     * A rule that does not override getName gets this shared value, so names are unique only when
     * implementations override it.
     */
    String DEFAULT_NAME = "rule";
    String DEFAULT_DESCRIPTION = "description";
    /**
     * One below Integer.MAX_VALUE, which leaves Integer.MAX_VALUE as a distinct value beyond the
     * default. Ordering comes from each implementation's compareTo, since Comparable gets no
     * default here.
     */
    int DEFAULT_PRIORITY = Integer.MAX_VALUE - 1;
    /**
     * @return Uniquely identifies the rule.
     */
    default String getName() { return DEFAULT_NAME;}

    /**
     * @return Briefly describes the facts this rule would engage.
     */
    default String getDescription() { return DEFAULT_DESCRIPTION; }

    /**
     * @return Defines rule priority about other defined rules (highest priority first).
     */
    default int getPriority() { return DEFAULT_PRIORITY; }

    /**
     * Resets any caches kept by the rule. Does nothing by default.
     */
    default void resetRuleCaches() {};


    /**
     * This has no default, so every implementation must supply its own id.
     */
    UUID getId();

    /**
     * Provides a storage area for changeset level check results.
     *
     * @return The results for this rule evaluated at changeset level.
     */
    Map<ChangeSet, LiquibaseRuleResult> getResults();

    /**
     * Provides a storage area for database object level check results.
     *
     * @return The results for this rule evaluated at database object level.
     */
    Map<DatabaseObject, LiquibaseRuleResult> getDatabaseResults();

    /**
     * Each scope returned here can need a different license tier, which getRequiredLicense reports
     * per scope.
     */
    List<ScopeEnum> getScope();

    LicenseTier getRequiredLicense(ScopeEnum scope);

    /**
     * Determines if this rule should be executed given the facts.
     *
     * @param facts Known facts for rule evaluation.
     * @return true in case this rule must be executed given the provided facts, false otherwise.
     */
    boolean evaluate(Facts facts);

    /**
     * Performs the actions to be executed when this rule is triggered.
     *
     * @param facts Known facts for rule evaluation.
     * @throws Exception Thrown when an exception happens when running the action of this rule.
     */
    void execute(Facts facts) throws Exception;

}
