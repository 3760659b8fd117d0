/*
 * Checks that Liquibase maps the extension's XML namespaces to its own namespace details, and that
 * a changelog using both namespaces parses against the shipped XSDs. Parsing runs in LAX mode
 * through the parser the factory picks for the file, and the changeset ids come back in file
 * order.
 */
package com.dradedex.liquibase.ext.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.dradedex.liquibase.ext.storedlogic.StoredLogicNamespaceDetails;

import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.parser.NamespaceDetailsFactory;
import liquibase.parser.core.xml.XMLChangeLogSAXParser;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.junit.jupiter.api.Test;

class LiquibaseProNamespaceDetailsTest {

    private static final String CHANGELOG = "logging/namespaces/changelog.xml";

    @Test
    void xmlChangelogUsingTheProAndStoredLogicNamespacesValidatesAgainstTheShippedXsds() throws Exception {
        XMLChangeLogSAXParser xmlParser = new XMLChangeLogSAXParser();
        NamespaceDetailsFactory namespaces = NamespaceDetailsFactory.getInstance();
        // Each namespace URI must resolve, for the XML parser, to this extension's details class
        // and not the host's default.
        assertInstanceOf(LiquibaseProNamespaceDetails.class, namespaces.getNamespaceDetails(xmlParser, LiquibaseProNamespaceDetails.LIQUIBASE_PRO_NAMESPACE));
        assertInstanceOf(StoredLogicNamespaceDetails.class, namespaces.getNamespaceDetails(xmlParser, StoredLogicNamespaceDetails.STORED_LOGIC_NAMESPACE));

        // Secure parsing (the default) refuses any XSD that is not on the class path. LAX keeps
        // the test apart from whether the change types themselves are registered.
        ClassLoaderResourceAccessor accessor = new ClassLoaderResourceAccessor();
        DatabaseChangeLog changeLog = Scope.child(Map.of("liquibase.changelogParseMode", "LAX"), () ->
                ChangeLogParserFactory.getInstance().getParser(CHANGELOG, accessor).parse(CHANGELOG, new ChangeLogParameters(), accessor));

        List<String> ids = changeLog.getChangeSets().stream().map(ChangeSet::getId).collect(Collectors.toList());
        // One changeset from each namespace, in the order they appear in the changelog.
        assertEquals(List.of("pro-1", "storedlogic-1"), ids);
    }
}
