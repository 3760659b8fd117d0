/*
 * Supplies two lowercase 'revoke' patterns, a failure message and descriptive metadata to the
 * AbstractNotAllowedToContainRule base. It declares changelog scope and limits itself to the
 * UNMODELED changeset formats.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class SqlNotAllowedToContainRevoke extends AbstractNotAllowedToContainRule {

	@Override
	public List<ScopeEnum> getScope() {
		return Collections.singletonList(ScopeEnum.CHANGELOG);
	}

	@Override
	public List<String> getTags() {
		return Collections.emptyList();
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
	public List<Pattern> getReservedPhrase() {
		// The keyword must be followed by whitespace or an opening square bracket. 'revoke insert
		// on t from u' matches the first pattern and 'revoke[' matches the second, while 'revoked'
		// matches neither. Both are compiled without flags, so as written they match lowercase
		// letters only.
		return Arrays.asList(Pattern.compile("revoke\\s"), Pattern.compile("revoke\\["));
	}

	@Override
	public String getFailureMessage() {
		return "A statement revoking privileges from a role or user was detected in your changelog. Revoking " +
						"privileges can lead to issues with data access and the proper function of database objects and " +
						"applications that depend on the role or user.  We recommend this changeset be carefully reviewed.";
	}

	@Override
	public String getName() {
		return "Warn on Detection of 'REVOKE' Statements";
	}

	@Override
	public String getDescription() {
		return "This check warns a user when SQL contains 'REVOKE' statements so that they can ensure that the privilege " +
						"being revoked won't lead to data access and dependency issues.";
	}

	@Override
	public String getShortName() {
		return "SqlRevokeWarn";
	}

    @Override
    public int getPriority() {
        return 20;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return null;
    }

	@Override
	public List<String> getSupportedChangesetFormats() {
		// Returns the shared UNMODELED format list held by AbstractLiquibaseRule, matching the
		// grant rules in this package.
		return AbstractLiquibaseRule.SupportedChangesetFormats.UNMODELED;
	}

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }
}
