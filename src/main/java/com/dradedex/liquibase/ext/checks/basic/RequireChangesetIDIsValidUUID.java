/*
 * Checks that each changeset ID is a UUID or GUID in 8-4-4-4-12 hex form; it runs at the forecast
 * stage and is disabled by default. internalEvaluate matches the whole ID against a compiled
 * pattern. It reports a failure that quotes the offending ID, or a success when the ID matches.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.BasicRule;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.api.StageEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseBasicRule;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.changelog.ChangeSet;
import liquibase.structure.DatabaseObject;

public class RequireChangesetIDIsValidUUID extends AbstractLiquibaseBasicRule {

    /**
     * Anchored, case-insensitive groups of 8, 4, 4, 4 and 12 hex digits.
     * "123e4567-e89b-12d3-a456-426614174000" and its upper-case form match, while "1" or the same
     * digits without hyphens do not. Version and variant digits are not checked.
     */
    private final Pattern UUID_PATTERN = Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",Pattern.CASE_INSENSITIVE);


    @Override
    public StageEnum getStage() {
        // The stage is set explicitly here because this class extends the plain basic rule rather
        // than the forecast base class.
        return StageEnum.FORECAST;
    }

    @Override
    public List<ScopeEnum> getScope() {
        return Collections.singletonList(ScopeEnum.CHANGELOG);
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

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, BasicRule basicRule) {
        // matches() requires the entire ID to fit the pattern, so a UUID with a prefix or suffix,
        // such as "cs-" in front of one, fails.
        Matcher matcher = UUID_PATTERN.matcher(changeSet.getId());
        if (!matcher.matches()) {
            return putResultUnsuccessful(changeSet,
                    "The changeset ID \"" + changeSet.getId() + "\" does not follow the required 8-4-4-4-12 pattern UUID or GUID pattern. " +
                            "Please review and update the changeset ID.",
                    basicRule);
        }
        return putResultSuccessful(changeSet, true, basicRule);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, BasicRule basicRule) {
        // should never be called as we evaluate at the changeset level
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDescription() {
        return "Alerts when a changeset ID does not follow the 8-4-4-4-12 pattern of UUID or GUID.";
    }

    @Override
    public String getShortName() {
        return "RequireChangesetIDisUUID";
    }

    @Override
    public int getPriority() {
        return 580;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return null;
    }

    @Override
    public String getName() {
        return "Require Changeset ID is valid UUID";
    }

    @Override
    public boolean isEnabledByDefault() {
        return false;
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }

}
