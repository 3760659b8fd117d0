package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class SqlNotAllowedToContainUseDatabase extends AbstractNotAllowedToContainRule {

   @Override
   public String getFailureMessage() {
      return "Liquibase recommends that Changesets which include USE DATABASE are reviewed carefully to ensure the "
            + "specified database is as intended.";
   }

   @Override
   public List<ScopeEnum> getScope() {
      return Collections.singletonList(ScopeEnum.CHANGELOG);
   }

   @Override
   public String getDescription() {
      return "This check warns a user when generated or raw SQL contains 'USE DATABASE' directive.";
   }

   @Override
   public String getName() {
      return "Warn on Detection of 'USE DATABASE' statements";
   }

   @Override
   public String getShortName() {
      return "WarnOnUseDatabase";
   }

   @Override
   public int getPriority() {
      return 25;
   }

   @Override
   public List<Pattern> getReservedPhrase() {
     // All four patterns are case-insensitive, and the leading \b keeps words such as 'reuse' from
     // matching. The lookahead exempts USE ROLE, USE SECONDARY ROLES, USE SCHEMA and USE
     // WAREHOUSE, so 'USE mydb' is flagged and 'use role admin' is not.
     return Arrays.asList(
        Pattern.compile("(?i)(\\b)use\\s+(?!secondary\\s+roles\\b|role\\b|schema\\b|warehouse\\b)\\s*.*\\b"),
          /*
           * USE is not followed by secondary roles, role, schema, warehouse, or a
           * delimiter character
           */
          Pattern.compile("(?i)(\\b)use\\s+(?!secondary\\s+roles\\b|role\\b|schema\\b|warehouse\\b)\\s*\\[.+].*"),
          /*
           * USE is not followed by secondary roles, role, schema, warehouse, or a
           * [ , one or more character followed by ]
           */
          Pattern.compile("(?i)(\\b)use\\s+(?!secondary\\s+roles\\b|role\\b|schema\\b|warehouse\\b)\\s*\".+\".*"),
          /*
           * USE is not followed by secondary roles, role, schema, warehouse, or a
           * " , one or more character followed by "
           */
          Pattern.compile("(?i)(\\b)use\\s+(?!secondary\\s+roles\\b|role\\b|schema\\b|warehouse\\b)\\s*`.+`.*")
          /*
           * USE is not followed by secondary roles, role, schema, warehouse, or a
           * ` , one or more character followed by `
           */
      );
   }

   @Override
   public List<String> getTags() {
      return Collections.emptyList();
   }

   @Override
   public List<String> getSupportedChangesetFormats() {
      // Unlike the GRANT and REVOKE checks, this rule applies to every changeset format.
      return AbstractLiquibaseRule.SupportedChangesetFormats.ALL;
   }

    @Override
    public List<RuleParameter<?>> getParameters() {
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
    public Extension getExtension() {
        return Extension.PROVIDED;
    }
}
