package com.dradedex.liquibase.ext.appdba;

import liquibase.parser.LiquibaseParser;
import liquibase.parser.NamespaceDetails;
import liquibase.parser.core.xml.XMLChangeLogSAXParser;
import liquibase.serializer.LiquibaseSerializer;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;

/**
 * Allows AppDBA liquibase XML to be parsed and serialized in the AppDBA namespaced XML format.
 *
 */
public class AppDBANamespaceDetails implements NamespaceDetails {
    /**
     * Both the dradedex and appdba URLs are handled by this class, so documents in either namespace
     * get the same parser and serializer support.
     */
    public static final String DRADEDEX_NAMESPACE = "http://www.dradedex.net/xml/ns/dradedex";
    public static final String APP_DBA_NAMESPACE = "http://www.dradedex.net/xml/ns/appdba";
    public static final String APP_DBA_LOGIC_XSD = "http://www.dradedex.net/xml/ns/appdba-1.0.xsd";

    @Override
    public int getPriority() {
        return PRIORITY_EXTENSION;
    }

    @Override
    public boolean supports(LiquibaseSerializer serializer, String namespace) {
        if (namespaceCorrect(namespace)) {
            // instanceof also accepts subclasses of XMLChangeLogSerializer; any other serializer
            // is refused even for a matching namespace.
            if (serializer instanceof XMLChangeLogSerializer) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean supports(LiquibaseParser parser, String namespace) {
        if (namespaceCorrect(namespace)) {
            if (parser instanceof XMLChangeLogSAXParser) {
                return true;
            }
        }
        return false;
    }

    private boolean namespaceCorrect(String namespace) {
        // Matching is exact and case-sensitive, unlike getShortName. A null namespace throws
        // NullPointerException here. The XSD URL is accepted as a namespace even though
        // getNamespaces does not list it.
        return namespace.equals(APP_DBA_NAMESPACE)
                || namespace.equals(APP_DBA_LOGIC_XSD)
                || namespace.equals(DRADEDEX_NAMESPACE);
    }

    @Override
    public String[] getNamespaces() {
        return new String[]{APP_DBA_NAMESPACE, DRADEDEX_NAMESPACE};
    }

    @Override
    public String getShortName(String namespace) {
        // Case-insensitive, so any casing of the dradedex URL gets "dradedex". Every other value,
        // including an unknown or null one, falls through to "appdba".
        if (DRADEDEX_NAMESPACE.equalsIgnoreCase(namespace)) {
            return "dradedex";
        }
        return "appdba";
    }

    @Override
    public String getSchemaUrl(String namespace) {
	return null;
    }

	public String getLocalPath(String namespace) {
		// The same classpath XSD path is returned for every namespace, including the dradedex one.
		return "com/dradedex/liquibase/ext/appdba/appdba-1.0.xsd";
	}

}
