package com.dradedex.liquibase.ext.flow.provider;

import java.util.Map;

import liquibase.Scope;
import liquibase.configuration.LiquibaseConfiguration;

/**
 * The globalArgs of the running action. They override those of its stage. The provider is
 * registered when it is built and stays so until removeHandler().
 */
public class ActionGlobalArgsValueProvider extends AbstractFlowGlobalArgsValueProvider {

    private final int precedence;

    public ActionGlobalArgsValueProvider(Map<String, Object> globalArgs) {
        super(globalArgs);
        this.precedence = 350 + countRegistered(ActionGlobalArgsValueProvider.class);
        Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).registerProvider(this);
    }

    @Override
    public int getPrecedence() {
        return precedence;
    }

    public void removeHandler() {
        Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).unregisterProvider(this);
    }

    @Override
    protected String getSourceDescription() {
        return "Action globalArgs in flow file";
    }
}
