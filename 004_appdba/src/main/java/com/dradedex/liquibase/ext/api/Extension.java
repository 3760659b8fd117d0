package com.dradedex.liquibase.ext.api;

import liquibase.resource.ResourceAccessor;

import java.util.List;

/**
 * A part of the plug-in that names the classes it contributes and the resources it ships.
 */
public interface Extension {

    List<Class<?>> getClasses();

    String getName();

    ResourceAccessor getResourceAccessor();
}
