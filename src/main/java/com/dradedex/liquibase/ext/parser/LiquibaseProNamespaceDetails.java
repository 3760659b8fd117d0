/*
 * Describes the pro namespace to Liquibase: both supports methods first check the namespace string
 * through namespaceCorrect, then accept only the XML serializer or SAX parser, and getNamespaces
 * reports just the URI.
 */
package com.dradedex.liquibase.ext.parser;

import liquibase.parser.LiquibaseParser;
import liquibase.parser.NamespaceDetails;
import liquibase.parser.core.xml.XMLChangeLogSAXParser;
import liquibase.serializer.LiquibaseSerializer;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;

/**
 * Claims the pro namespace only for the XML serializer and SAX parser. getShortName and
 * getSchemaUrl ignore their argument.
 */
public class LiquibaseProNamespaceDetails implements NamespaceDetails {

    public static final String LIQUIBASE_PRO_NAMESPACE = "http://www.liquibase.org/xml/ns/pro";

    /**
     * The schema URL is the namespace URI followed by "/liquibase-pro-latest.xsd", so the two
     * constants always share their prefix.
     */
    public static final String LIQUIBASE_PRO_XSD = LIQUIBASE_PRO_NAMESPACE
            + "/liquibase-pro-latest.xsd";

    @Override
    public int getPriority() {
        return PRIORITY_EXTENSION;
    }

    @Override
    public boolean supports(LiquibaseSerializer liquibaseSerializer, String namespace) {
        // A namespace other than the two pro strings returns false whatever the serializer type.
        if (namespaceCorrect(namespace)) {
            return liquibaseSerializer instanceof XMLChangeLogSerializer;
        }

        return false;
    }

    @Override
    public boolean supports(LiquibaseParser liquibaseParser, String namespace) {
        if (namespaceCorrect(namespace)) {
            return liquibaseParser instanceof XMLChangeLogSAXParser;
        }

        return false;
    }

    /**
     * Accepts either the namespace URI or its schema URL. A null namespace throws
     * NullPointerException.
     */
    private boolean namespaceCorrect(String namespace) {
        return namespace.equals(LIQUIBASE_PRO_NAMESPACE) || namespace.equals(LIQUIBASE_PRO_XSD);
    }

    @Override
    public String[] getNamespaces() {
        // Only the URI is listed, although both supports methods also accept the schema URL.
        return new String[] { LIQUIBASE_PRO_NAMESPACE };
    }

    @Override
    public String getShortName(String namespace) {
        return "pro";
    }

    @Override
    public String getSchemaUrl(String namespace) {
        return LIQUIBASE_PRO_XSD;
    }
}
