package com.dradedex.liquibase.ext.checks.config.cli;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexGetter extends AbstractCommandLineValueGetter<String> {

    public RegexGetter() {
        super(String.class);
    }

    @Override
    public boolean validate(String input) {
        try {
            Pattern.compile(input);
            return true;
        } catch (PatternSyntaxException pe) {
            // Never returns false: an invalid pattern is rethrown with a generic message that
            // keeps the original pattern and error index.
            throw new PatternSyntaxException("The supplied input is not a valid regular expression", pe.getPattern(), pe.getIndex());
        }
    }

    @Override
    public String convert(String input) {
        return input;
    }
}
