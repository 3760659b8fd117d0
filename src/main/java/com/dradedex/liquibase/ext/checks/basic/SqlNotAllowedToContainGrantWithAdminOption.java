/*
 * Supplies one regular expression for GRANT statements that carry a WITH ADMIN OPTION clause,
 * along with its messages and metadata, to the AbstractNotAllowedToContainRule base. It declares
 * changelog scope and the UNMODELED changeset formats.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class SqlNotAllowedToContainGrantWithAdminOption extends AbstractNotAllowedToContainRule {

  @Override
  public String getName() {
    return "Warn on Detection of grant that contains 'WITH ADMIN OPTION'";
  }

  @Override
  public List < ScopeEnum > getScope() {
    return Collections.singletonList(ScopeEnum.CHANGELOG);
  }

  @Override
  public List < String > getTags() {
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
  public String getShortName() {
    return "SqlGrantAdminWarn";
  }

  @Override
  public List < Pattern > getReservedPhrase() {
    // In order, the pattern needs 'grant', whitespace, any text, whitespace, 'to', whitespace, any
    // text, then 'with admin option' with whitespace between the words. Tracing 'grant dba to
    // app_user with admin option': the group captures 'dba', the next .* takes 'app_user ', and
    // the clause matches. 'grant dba to app_user' fails because the clause is absent. The leading
    // .* lets text come before 'grant'. No flags are set, so the letters match lowercase only.
    return Collections.singletonList(Pattern.compile(".*grant[\\s]+(.*)[\\s]+to[\\s]+.*with[\\s]+admin[\\s]+option"));
  }

  @Override
  public String getFailureMessage() {
    return "A statement granting privileges to a role or user with the ADMIN OPTION was detected in your changelog. " +
      "Granting privileges to users or roles with the ADMIN OPTION can lead to security issues. " +
      " We recommend this changeset be carefully reviewed.";
  }

  @Override
  public String getDescription() {
    return "This check warns a user when SQL contains 'GRANT' statements that include the 'WITH ADMIN OPTION' clause " +
      "so that they can ensure that the privilege " +
      "being granted won't lead to security issues";
  }

  @Override
  public int getPriority() {
    return 130;
  }

  @Override
  public List < RuleParameter < ? >> getParameters() {
    return null;
  }

  @Override
  public List < String > getSupportedChangesetFormats() {
    return AbstractLiquibaseRule.SupportedChangesetFormats.UNMODELED;
  }

  @Override
  public Extension getExtension() {
    return Extension.PROVIDED;
  }
}
