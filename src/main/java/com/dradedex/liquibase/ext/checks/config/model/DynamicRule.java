/*
 * A configurable rule that adds an optional parent rule id and a list of typed parameters to the
 * base rule fields, with helpers that find a parameter by its enum key and return its raw value or
 * its value as an enum. A rule is chained when it holds a LOGIC_CONDITIONAL parameter, and the
 * check names in that condition are pulled out by stripping its operators and splitting on spaces.
 * Equality and hashing extend the superclass versions with the parent id and the parameter list.
 */
package com.dradedex.liquibase.ext.checks.config.model;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import liquibase.util.StringUtil;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class DynamicRule extends AbstractConfigurableRule {
    @Getter
    @Setter
    private UUID parentRuleId;
    @Getter
    @Setter
    private List<DynamicRuleParameter> parameters;

    public DynamicRule(boolean isEnabled, SeverityEnum severity, UUID id, String shortName, String name, String description, UUID parentRuleId, List<DynamicRuleParameter> parameters, CheckSettingsConfigFileInfo fileInfo) {
        super(isEnabled, severity, id, shortName, name, description, fileInfo);
        this.parentRuleId = parentRuleId;
        this.parameters = parameters;
    }

    /**
     * Builds a new rule from the fields of the given one, passing the same parameter list object,
     * so the new rule and the source share that list.
     */
    public static DynamicRule fromDynamicRule(DynamicRule dynamicRule) {
        return new DynamicRule(
            dynamicRule.isEnabled(),
            dynamicRule.getSeverity(),
            dynamicRule.getId(),
            dynamicRule.getShortName(),
            dynamicRule.getName(),
            dynamicRule.getDescription(),
            dynamicRule.getParentRuleId(),
            dynamicRule.getParameters(),
            dynamicRule.getFileInfo()
        );
    }

    /**
     * Linear scan that returns the first parameter whose enum key equals the requested one, or
     * null when none does; the parameter list must not be null here, unlike in
     * prettyPrintParameters, which checks for it.
     */
    public DynamicRuleParameter getParameter(DynamicRuleParameterEnum parameter) {
        for (DynamicRuleParameter dynamicRuleParameter : this.getParameters()) {
            if (dynamicRuleParameter.getParameterAsEnum().equals(parameter)) {
                return dynamicRuleParameter;
            }
        }
        return null;
    }

    public <E extends Enum> E getEnumParameterValue(DynamicRuleParameterEnum parameter, Class<E> enumClass) {
        DynamicRuleParameter theParameter = this.getParameter(parameter);
        if (theParameter != null) {
            // The stored value is turned into text with toString and looked up by constant name in
            // enumClass, so an unknown name makes Enum.valueOf throw IllegalArgumentException.
            return (E) Enum.valueOf(enumClass, theParameter.getValue().toString());
        }
        return null;
    }

    public <E> E getParameterValue(DynamicRuleParameterEnum parameter) {
        DynamicRuleParameter searchStringParam = this.getParameter(parameter);
        if (searchStringParam != null) {
            // Unchecked cast: the target type is inferred at the call site, so a type mismatch
            // shows up there as a ClassCastException.
            return (E) searchStringParam.getValue();
        }
        return null;
    }

    public String prettyPrintParameters() {
        if (this.parameters == null || this.parameters.isEmpty()) {
            return "<None>";
        }
        return StringUtil.join(
            this.parameters.stream()
                .map(p -> p.getParameterAsEnum().toString() + " = " + p.getValue())
                .collect(Collectors.toList()),
            System.lineSeparator()
        );
    }

    public List<String> listChecksInChain() {
        // isChained only proves that the parameter exists; a null condition value still falls
        // through to the empty list.
        String logicCondition = this.isChained() ? (String) this.getParameter(DynamicRuleParameterEnum.LOGIC_CONDITIONAL).getValue() : null;
        if (logicCondition != null && this.isChained()) {
            return determineChecksFromConditional(logicCondition);
        }
        return new ArrayList<>();
    }

    public boolean isCustomCheck() {
        // A custom check needs SCRIPT_PATH present and holding a non-null value.
        return getParameter(DynamicRuleParameterEnum.SCRIPT_PATH) != null && getParameter(DynamicRuleParameterEnum.SCRIPT_PATH).getValue() != null;
    }

    public static List<String> determineChecksFromConditional(String logicCondition) {
        // Remove all parentheses, '|', '&' and '!' from the string and split it into a list of strings
        logicCondition = logicCondition.replace("(", "").replace(")", "").replace("|", "").replace("&", "").replace("  ", " ").replace("!", "").trim();

        String[] checks = logicCondition.split(" ");

        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove entries.
        return Arrays.asList(checks);
    }

    public boolean isChained() {
        return getParameter(DynamicRuleParameterEnum.LOGIC_CONDITIONAL) != null;
    }

    /**
     * A rule counts as a copy only because its parent rule id is set.
     */
    public boolean isCopy() {
        return this.getParentRuleId() != null;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DynamicRule that = (DynamicRule) o;
        return Objects.equals(parentRuleId, that.parentRuleId) &&
            Objects.equals(parameters, that.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), parentRuleId, parameters);
    }
}
