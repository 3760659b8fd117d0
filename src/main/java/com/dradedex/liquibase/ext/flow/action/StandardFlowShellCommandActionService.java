package com.dradedex.liquibase.ext.flow.action;

/**
 * Standard implementation of {@link FlowShellCommandActionService}.
 */
public class StandardFlowShellCommandActionService implements FlowShellCommandActionService {
}
