package com.dradedex.liquibase.ext.appdba;

import liquibase.parser.LiquibaseParser;
import liquibase.parser.NamespaceDetails;
import liquibase.parser.core.xml.XMLChangeLogSAXParser;
import liquibase.serializer.LiquibaseSerializer;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;

/**
 * Ties the appdba and dradedex namespaces to the XML changelog parser and serializer only. Any
 * other parser or serializer never claims them.
 */
public class AppDBANamespaceDetails implements NamespaceDetails {

	public static final String DRADEDEX_NAMESPACE = "http://www.dradedex.net/xml/ns/dradedex";
    public static final String APP_DBA_NAMESPACE = "http://www.dradedex.net/xml/ns/appdba";
    public static final String APP_DBA_LOGIC_XSD =
            "http://www.dradedex.net/xml/ns/appdba-1.0.xsd";

    @Override
    public int getPriority() {
        return 5;
    }

	@Override
	public boolean supports(LiquibaseSerializer serializer, String namespace) {
		// Both the namespace and the serializer type must match. A null namespace throws
		// NullPointerException inside namespaceCorrect before the type is checked.
		if (namespaceCorrect(namespace) && serializer instanceof XMLChangeLogSerializer) {
            return true;
        }
		return false;
	}

	@Override
	public boolean supports(LiquibaseParser parser, String namespace) {
        if (namespaceCorrect(namespace) && parser instanceof XMLChangeLogSAXParser) {
            return true;
        }
        return false;
    }

	private boolean namespaceCorrect(String namespace) {
		// The XSD URL is accepted as a namespace here even though getNamespaces does not list it.
		return namespace.equals(APP_DBA_NAMESPACE) ||
                namespace.equals(APP_DBA_LOGIC_XSD) ||
                namespace.equals(DRADEDEX_NAMESPACE);
	}

    @Override
    public String[] getNamespaces() {
        return new String[]{APP_DBA_NAMESPACE, DRADEDEX_NAMESPACE};
    }

    @Override
    public String getShortName(String namespace) {
    	// The comparison ignores case. Every other namespace, null included, gets the appdba
    	// prefix.
    	if(DRADEDEX_NAMESPACE.equalsIgnoreCase(namespace)){
    		return "dradedex";
    	}else{
    		return "appdba";
    	}
    }

    @Override
    public String getSchemaUrl(String namespace) {
        //we always use the local path
        return null;
    }

    @Override
    public String getLocalPath(String namespace) {
        // The same bundled schema is returned for every namespace, the dradedex one included.
        return "com/dradedex/liquibase/ext/appdba/appdba-1.0.xsd";
    }
}
