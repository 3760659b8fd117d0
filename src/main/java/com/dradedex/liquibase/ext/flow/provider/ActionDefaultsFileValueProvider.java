package com.dradedex.liquibase.ext.flow.provider;

import java.io.IOException;
import java.io.InputStream;

import liquibase.configuration.core.DefaultsFileValueProvider;

/**
 * The defaults file named in an action's globalArgs. It overrides the defaults file of the
 * command line.
 */
public class ActionDefaultsFileValueProvider extends DefaultsFileValueProvider {

    private final int precedence;

    public ActionDefaultsFileValueProvider(InputStream stream, String sourceDescription) throws IOException {
        super(stream, sourceDescription);
        this.precedence = super.getPrecedence() + 1 + AbstractFlowGlobalArgsValueProvider.countRegistered(ActionDefaultsFileValueProvider.class);
    }

    @Override
    public int getPrecedence() {
        return precedence;
    }
}
