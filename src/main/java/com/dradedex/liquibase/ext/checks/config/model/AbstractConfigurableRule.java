package com.dradedex.liquibase.ext.checks.config.model;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Defines the basic rule properties that are common between basic and dynamic rules.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public abstract class AbstractConfigurableRule {

    private boolean enabled;

    private SeverityEnum severity;

    private UUID id;

    private String shortName;

    private String name;

    private String description;

    private CheckSettingsConfigFileInfo fileInfo;

    /**
     * Assumes that the rule is a {@link DynamicRule} if this object is an instance of the class.
     *
     * @return Whether the rule is configurable
     */
    public boolean isConfigurable() {
        return this instanceof DynamicRule;
    }

    /**
     * Finds the rule this rule is based on: the rule whose ID matches this rule's parent rule ID for a copy,
     * otherwise the rule whose ID matches this rule's own ID.
     *
     * @param rules The rules to compare against
     * @return The parent rule, if it exists
     */
    public Optional<AbstractLiquibaseRule> findParentRule(List<AbstractLiquibaseRule> rules) {
        UUID idToMatch;
        if (isConfigurable()) {
            DynamicRule dr = (DynamicRule) this;
            // copy rule in a check settings config file
            if (dr.isCopy()) {
                idToMatch = dr.getParentRuleId();
            }
            // original rule
            else {
                idToMatch = dr.getId();
            }
        }
        // basic rule
        else {
            idToMatch = getId();
        }
        // Each candidate rule needs a non-null ID, and the first match wins if IDs repeat.
        return rules.stream().filter((r) -> r.getId().equals(idToMatch)).findFirst();
    }

    /**
     * Dynamic rules use their own short name even when copied; basic rules take it from the
     * matching implementation rule, or null when none matches.
     */
    public String getShortName(List<AbstractLiquibaseRule> rules) {
        if (isConfigurable()) {
            return ((DynamicRule) this).getShortName();
        }
        else {
            Optional<AbstractLiquibaseRule> parentRule = findParentRule(rules);
            return parentRule.map(AbstractLiquibaseRule::getShortName).orElse(null);
        }
    }

    /**
     * Checks whether the supplied file name matches the file name of {@link #fileInfo fileInfo}.
     *
     * @param indexFileName The name of the index file to match against
     * @return Whether the file names are identical
     */
    public boolean checkSettingsConfigFilenameMatches(String indexFileName) {
        final CheckSettingsConfigFileInfo fileInfo = getFileInfo();
        if (fileInfo != null) {
            // A rule without file info never matches, and indexFileName must be non-null whenever
            // file info is set.
            return indexFileName.equals(fileInfo.getFilename());
        }
        return false;
    }

    /**
     * Creates the correct rule model object with data from the supplied rule.
     *
     * @param rule The rule to create a model for
     * @param fileInfo The check settings config file info to attach to the model
     * @return A rule model
     */
    public static AbstractConfigurableRule fromRuleImplementation(AbstractLiquibaseRule rule, CheckSettingsConfigFileInfo fileInfo) {
        if (rule.isConfigurable()) {
            // dynamic rule model object with the default parameter values
            List<DynamicRuleParameter> parameters = new ArrayList<>(rule.getParameters().size());
            for (RuleParameter<?> parameter : rule.getParameters()) {
                parameters.add(new DynamicRuleParameter(parameter.getParameter(), parameter.getDefaultValue()));
            }
            return new DynamicRule(
                    rule.isEnabledByDefault(),
                    rule.getSeverity(),
                    rule.getId(),
                    rule.getShortName(),
                    rule.getName(),
                    rule.getDescription(),
                    null,
                    parameters,
                    fileInfo
            );
        } else {
            // basic rule model object
            return new BasicRule(
                    rule.isEnabledByDefault(),
                    rule.getSeverity(),
                    rule.getId(),
                    rule.getShortName(),
                    rule.getName(),
                    rule.getDescription(),
                    fileInfo
            );
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes keeps a BasicRule and a DynamicRule with the same fields
        // unequal.
        if (o == null || getClass() != o.getClass()) return false;
        AbstractConfigurableRule that = (AbstractConfigurableRule) o;
        // Only enabled, severity and ID count, so names, description and file info are ignored;
        // this rule's id must be non-null.
        return enabled == that.enabled && Objects.equals(severity, that.severity) && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, severity, id);
    }

    /**
     * String constants carrying the property names above, for code that refers to properties by
     * name.
     */
    public static final class Fields {
        public static final String enabled = "enabled";
        public static final String severity = "severity";
        public static final String id = "id";
        public static final String shortName = "shortName";
        public static final String name = "name";
        public static final String description = "description";
        public static final String fileInfo = "fileInfo";
        private Fields() {
        }
    }
}
