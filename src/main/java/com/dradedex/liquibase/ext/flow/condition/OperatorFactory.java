/*
 * Finds the registered ConditionOperator whose textual representation equals the given text, then
 * returns a fresh instance of that operator's class. getPriority gives 1 to an exact,
 * case-sensitive match and -1, meaning not applicable, otherwise. create builds the instance with
 * the public no-argument constructor and wraps any reflection failure in
 * UnexpectedLiquibaseException.
 */
package com.dradedex.liquibase.ext.flow.condition;

import com.dradedex.liquibase.ext.flow.condition.operator.ConditionOperator;

import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.plugin.AbstractPluginFactory;

public class OperatorFactory extends AbstractPluginFactory<ConditionOperator> {
    @Override
    protected Class<ConditionOperator> getPluginClass() {
        return ConditionOperator.class;
    }

    @Override
    protected int getPriority(ConditionOperator obj, Object... args) {
        // args[0] is the operator text that create passes to getPlugin.
        boolean equals = obj.getTextualRepresentation().equals(args[0]);
        if (equals) {
            return 1;
        }
        return -1;
    }

    public ConditionOperator create(String operator) {
      ConditionOperator plugin = getPlugin(operator);
      if (plugin == null) {
        return null;
      }

      try {
        return plugin.getClass().getConstructor().newInstance();
      } catch (Exception e) {
        throw new UnexpectedLiquibaseException(e);
      }
    }

}
