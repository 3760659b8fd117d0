/*
 * Supplies a single 'select *' pattern, its failure message and metadata to the
 * AbstractNotAllowedToContainRule base with changelog scope. Unlike the grant and revoke rules, it
 * does not override getSupportedChangesetFormats, so that choice is inherited.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class SqlNotAllowedToContainSelectAll extends AbstractNotAllowedToContainRule {

	@Override
	public List<Pattern> getReservedPhrase() {
		// Zero or more whitespace characters may separate 'select' from the asterisk, so 'select
		// *' and 'select*' both match. 'select count(*)' does not match, because other text sits
		// between the keyword and the asterisk. The pattern is lowercase with no flags.
		return Collections.singletonList(Pattern.compile("select\\s*\\*"));
	}

	@Override
	public String getName() {
		return "Warn on Detection of 'SELECT *'";
	}

	@Override
	public String getFailureMessage() {
		return "Liquibase recommends that Changesets which include 'SELECT *' are reviewed carefully to ensure "
				+ "that selecting all fields in a query is necessary and won’t lead to unacceptable resource "
				+ "utilization which can degrade performance of the database.";
	}

	@Override
	public List<String> getTags() {
		return Collections.emptyList();
	}

	@Override
	public List<ScopeEnum> getScope() {
		return Collections.singletonList(ScopeEnum.CHANGELOG);
	}

	@Override
	public String getDescription() {
		return "This check warns a user when generated or raw SQL contains 'SELECT *' statements so that they can ensure "
				+ " selecting all fields from a table in a query is safe and necessary";
	}

	@Override
	public String getShortName() {
		return "SqlSelectStarWarn";
	}

    @Override
    public int getPriority() {
        return 55;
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
    public List<RuleParameter<?>> getParameters() {
        return null;
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }
}
