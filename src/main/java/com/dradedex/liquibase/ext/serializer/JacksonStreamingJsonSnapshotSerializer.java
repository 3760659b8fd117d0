package com.dradedex.liquibase.ext.serializer;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.core.util.Separators;

/**
 * Holds the pretty printer of the streaming JSON output.
 */
public class JacksonStreamingJsonSnapshotSerializer {

    /**
     * Indents objects and arrays alike by two spaces, one value a line, and writes
     * "key": value with no space before the colon.
     */
    public static class SnakeYamlStylePrettyPrinter extends DefaultPrettyPrinter {

        public SnakeYamlStylePrettyPrinter() {
            super(Separators.createDefaultInstance().withObjectFieldValueSpacing(Separators.Spacing.AFTER));
            indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
            indentObjectsWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
        }

        protected SnakeYamlStylePrettyPrinter(SnakeYamlStylePrettyPrinter base) {
            super(base);
        }

        @Override
        public SnakeYamlStylePrettyPrinter createInstance() {
            return new SnakeYamlStylePrettyPrinter(this);
        }
    }
}
