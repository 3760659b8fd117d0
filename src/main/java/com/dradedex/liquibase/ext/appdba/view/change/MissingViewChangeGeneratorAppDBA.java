package com.dradedex.liquibase.ext.appdba.view.change;

import liquibase.diff.output.changelog.core.MissingViewChangeGenerator;

/**
 * Missing-view change generator of the AppDBA part: the standard one, which the external-file
 * view generator builds on.
 */
public class MissingViewChangeGeneratorAppDBA extends MissingViewChangeGenerator {
}
