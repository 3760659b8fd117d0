package com.dradedex.liquibase.ext.flow.provider;

import java.util.Map;

/**
 * The globalArgs of the running action. They override those of its stage.
 */
public class ActionGlobalArgsValueProvider extends AbstractFlowGlobalArgsValueProvider {

    private final int precedence;

    public ActionGlobalArgsValueProvider(Map<String, Object> globalArgs) {
        super(globalArgs);
        this.precedence = 350 + countRegistered(ActionGlobalArgsValueProvider.class);
    }

    @Override
    public int getPrecedence() {
        return precedence;
    }

    /**
     * After this the provider supplies no values, even where it is still registered.
     */
    public void removeHandler() {
        clearMap();
    }

    @Override
    protected String getSourceDescription() {
        return "Action globalArgs in flow file";
    }
}
