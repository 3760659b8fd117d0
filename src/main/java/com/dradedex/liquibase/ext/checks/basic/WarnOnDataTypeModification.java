/*
 * Flags changesets that change a column's data type. Modeled modifyDataType changes match on type,
 * and raw SQL is tested against two whole-text regexes over lower-cased, comment-stripped SQL.
 * getReservedPhrase returns an empty list and doCheck(AbstractSQLChange) never calls the inherited
 * check, so SQL matching rests only on the two static patterns.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.core.ModifyDataTypeChange;
import liquibase.util.StringUtil;

public class WarnOnDataTypeModification extends AbstractNotAllowedToContainRule {

	/**
	 * Matches ALTER TABLE followed anywhere later by MODIFY. DOTALL lets .* cross line breaks, and
	 * the leading and trailing .* let matches() cover the whole text. For example, "alter table
	 * t\nmodify price decimal(10,2)" matches.
	 */
	private static Pattern pattern1 = Pattern.compile(".*alter([\\s]+)table([\\s]*|[\\[]*).*modify([\\s]*|[\\[]*).*", Pattern.DOTALL|Pattern.MULTILINE);
	/**
	 * Matches ALTER TABLE followed anywhere later by ALTER COLUMN, as in "alter table t alter
	 * column price type numeric".
	 */
	private static Pattern pattern2 = Pattern.compile(".*alter([\\s]+)table([\\s]*|[\\[]*).*alter([\\s]*)column([\\s]*|[\\[]*).*", Pattern.DOTALL|Pattern.MULTILINE);
		
	@Override
    public List<Pattern> getReservedPhrase() {
        // No reserved phrases are supplied; SQL detection happens entirely in
        // doCheck(AbstractSQLChange) below.
        return new ArrayList<>();
    }

    @Override
    public String getFailureMessage() {
        return "Liquibase recommends that changesets which result in modification of a column’s data type are reviewed carefully to " +
                "prevent the unintentional loss of data.  Review this changeset to confirm that the referenced table is being dropped " +
                "safely ";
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
    public String getDescription() {
        return "This check warns a user when a change will result in modification of a data type so they can ensure that modifying the " +
                "data type won't lead to unintentional loss of data";
    }

    @Override
    public String getName() {
        return "Warn when 'MODIFY <column>' detected";
    }

    @Override
    public String getShortName() {
        return "ModifyDataTypeWarn";
    }

    @Override
    public int getPriority() {
        return 50;
    }
    
    @Override
    public List<Class<? extends Change>> getOtherCompatibleChangeTypes() {
    	// Listing ModifyDataTypeChange routes the modeled change type to doCheck(Change).
    	return Collections.singletonList(ModifyDataTypeChange.class);
    }

    @Override
    public MatcherContext doCheck(AbstractSQLChange change) {
        MatcherContext matcherContext = new MatcherContext();
        String sql = this.getSql(change);
        // Null or empty SQL yields a context with no match set.
        if (StringUtil.isEmpty(sql)) {
            return matcherContext;
        }
        // The patterns use lower-case literals and no CASE_INSENSITIVE flag, so the SQL is
        // lower-cased before matching.
        sql = StringUtil.stripComments(sql, change.getChangeSet()).toLowerCase();
        Matcher m1 = pattern1.matcher(sql);
        Matcher m2 = pattern2.matcher(sql);
        
        // Either statement form is enough to flag the change.
        matcherContext.matchResult = m1.matches()||m2.matches();
        return matcherContext;
    }

    @Override
    public MatcherContext doCheck(Change change) {
        MatcherContext matcherContext = new MatcherContext();
        // Only the change's type is checked.
        matcherContext.matchResult = change instanceof ModifyDataTypeChange;
        return matcherContext;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
    	return null;
    }
}
