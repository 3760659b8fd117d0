/*
 * Claims the storedlogic XML namespace for Liquibase's XML changelog parser and serializer, under
 * the prefix storedlogic. Both supports methods share one exact-match check that accepts the bare
 * namespace or its versioned XSD form, and the schema is served from the class path instead of a
 * remote URL.
 */
package com.dradedex.liquibase.ext.storedlogic;

import liquibase.parser.LiquibaseParser;
import liquibase.parser.NamespaceDetails;
import liquibase.parser.core.xml.XMLChangeLogSAXParser;
import liquibase.serializer.LiquibaseSerializer;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;

public class StoredLogicNamespaceDetails implements NamespaceDetails {

  public static final String STORED_LOGIC_NAMESPACE =
      "http://www.dradedex.net/xml/ns/storedlogic";
  public static final String STORED_LOGIC_XSD =
      STORED_LOGIC_NAMESPACE + "-" + "1.0" + ".xsd";

  public int getPriority() {
    return PRIORITY_EXTENSION;
  }

  @Override
  public boolean supports(LiquibaseSerializer serializer, String namespace) {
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

  /**
   * Uses plain equals, so matching is case-sensitive and a null namespace throws
   * NullPointerException.
   */
  private boolean namespaceCorrect(String namespace) {
    if (namespace.equals(STORED_LOGIC_NAMESPACE) ||
        namespace.equals(STORED_LOGIC_XSD)) {
      return true;
    }

    return false;
  }

  @Override
  public String[] getNamespaces() {
    return new String[] { STORED_LOGIC_NAMESPACE };
  }

  @Override
  public String getShortName(String namespace) {
    // Returns the same prefix whatever namespace is passed in.
    return "storedlogic";
  }

  /**
   * There is no remote schema location. The XSD is read from the class path at the schema location
   * less http(s)://, www.dradedex.net/xml/ns/storedlogic-1.0.xsd; getLocalPath is not called by 4.33.
   */
  @Override
  public String getSchemaUrl(String namespace) {
    return null;
  }

  /**
   * Ignores its argument; the path is relative to the class path root, with no leading slash.
   */
  public String getLocalPath(String namespace) {
    return "com/dradedex/liquibase/ext/storedlogic/storedlogic-1.0.xsd";
  }

}
