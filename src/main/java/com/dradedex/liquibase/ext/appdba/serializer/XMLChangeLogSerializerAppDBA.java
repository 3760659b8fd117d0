/*
 * Serializes changelogs to XML like the standard serializer, but stamps each changeSet element
 * with the configured script checksum in the extension's own namespace.
 */
package com.dradedex.liquibase.ext.appdba.serializer;

import com.dradedex.liquibase.ext.appdba.AppDBANamespaceDetails;
import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;

import liquibase.changelog.ChangeSet;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;

public class XMLChangeLogSerializerAppDBA extends XMLChangeLogSerializer {

  @Override
  public int getPriority(){
      // Ten above the base serializer's priority, so this serializer is chosen for XML output.
      return super.getPriority() + 10;
  }

  @Override
  public Element createNode(LiquibaseSerializable object) {
      Element node = super.createNode(object);
      if(object instanceof ChangeSet){
          String checksum = LiquibaseConfiguration.getInstance()
                  .getConfiguration(AppDBAConfiguration.class).getScriptChecksum();
          // A null, empty or whitespace-only checksum adds no attribute, leaving the changeSet as
          // the base serializer wrote it.
          if (StringUtil.trimToNull(checksum) != null) {
              node.setAttributeNS(AppDBANamespaceDetails.APP_DBA_NAMESPACE, "appdba:scriptChecksum", checksum);
          }
      }

      return node;
  }
  
  public String escapeXml(String xml) {
    // Escapes for XML 1.0, e.g. '<' becomes '&lt;' and '&' becomes '&amp;'.
    return StringEscapeUtils.escapeXml10(xml);
  }

}
