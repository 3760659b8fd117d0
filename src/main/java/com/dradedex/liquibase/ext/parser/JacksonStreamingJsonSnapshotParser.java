package com.dradedex.liquibase.ext.parser;

import com.dradedex.liquibase.ext.snapshot.ProRestoredDatabaseSnapshot;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.exception.LiquibaseParseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.core.ParsedNode;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;

/**
 * Streaming JSON snapshot parser using Jackson.
 * <p>
 * This parser streams through the JSON file, deserializing one section or object at a time
 * instead of loading the entire file at once.
 */
public class JacksonStreamingJsonSnapshotParser extends ProJsonSnapshotParser {

    private static final int PROGRESS_LOG_INTERVAL = 50_000;

    @Override
    public DatabaseSnapshot parse(String path, ResourceAccessor resourceAccessor) throws LiquibaseParseException {
        // Without a valid Pro license, the parent's parser handles the file.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            // Fall back to parent's basic JSON parsing
            return super.parse(path, resourceAccessor);
        }

        try {
            Resource resource = resourceAccessor.get(path);
            if (resource == null) {
                throw new LiquibaseParseException(path + " does not exist");
            }

            try (InputStream stream = resource.openInputStream()) {
                return parseStreaming(stream, path, resourceAccessor);
            }
        } catch (LiquibaseParseException e) {
            // Parse exceptions pass through unchanged. Everything else, such as I/O errors or an
            // unknown class name, is wrapped once.
            throw e;
        } catch (Exception e) {
            throw new LiquibaseParseException(e);
        }
    }

    private DatabaseSnapshot parseStreaming(
            InputStream stream,
            String path,
            ResourceAccessor resourceAccessor) throws Exception {

        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = mapper.getFactory();

        // Decodes with the configured output file encoding, the same setting used when snapshots
        // are written.
        try (JsonParser parser = factory.createParser(
                new InputStreamReader(stream, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue()))) {

            Database database = null;
            ProRestoredDatabaseSnapshot snapshot = null;
            Map<String, Object> metadata = null;
            Map<String, DatabaseObject> referencedObjectsMap = new HashMap<>();
            Map<String, DatabaseObject> objectsMap = new HashMap<>();
            Map<String, DatabaseObject> allObjects = new HashMap<>();
            Map<String, String> snapshotIdToName = new HashMap<>();

            // Navigate to the root "snapshot" object
            advanceToField(parser, "snapshot");

            // Now iterate over fields within the snapshot object
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = parser.currentName();
                parser.nextToken(); // move to value

                switch (fieldName) {
                    case "database":
                        // Load database type as Database instance (offline, no connection)
                        database = parseDatabaseSection(parser, mapper);
                        snapshot = new ProRestoredDatabaseSnapshot(database);
                        break;
                    case "metadata":
                        // Parse metadata into a temporary map; it is applied once the snapshot exists
                        metadata = parseMetadataSection(parser, mapper);
                        break;
                    case "objects":
                        // "database" must come before both object sections, since objects are
                        // loaded as they stream by and are never buffered.
                        ensureDatabaseInitialized(database, path);
                        streamObjectsSection(parser, mapper, objectsMap, allObjects, snapshotIdToName, resourceAccessor);
                        break;
                    case "referencedObjects":
                        ensureDatabaseInitialized(database, path);
                        streamObjectsSection(parser, mapper, referencedObjectsMap, allObjects, snapshotIdToName, resourceAccessor);
                        break;
                    default:
                        // Skip unknown fields
                        parser.skipChildren();
                        break;
                }
            }

            if (snapshot == null) {
                throw new LiquibaseParseException("JSON snapshot missing required 'database' section: " + path);
            }

            // Add parsed metadata to snapshot before resolveReferencesAndPopulate
            if (metadata != null) {
                for (Map.Entry<String, Object> entry : metadata.entrySet()) {
                    snapshot.getMetadata().put(entry.getKey(), entry.getValue());
                }
            }

            snapshot.setSnapshotIdToNameMap(snapshotIdToName);
            // References are resolved only after every section is read, because an object may
            // refer to one that appears later in the file.
            snapshot.resolveReferencesAndPopulate(objectsMap, referencedObjectsMap, allObjects);
            handleUnresolvedReferences(snapshot, path);

            return snapshot;
        }
    }

    /**
     * Advance the parser to the named field token.
     */
    private void advanceToField(JsonParser parser, String targetField) throws IOException, LiquibaseParseException {
        // Finds the first field with this name at any depth and leaves the parser on its value.
        // Reaching end of input without a match throws.
        while (parser.nextToken() != null) {
            if (parser.currentToken() == JsonToken.FIELD_NAME && targetField.equals(parser.currentName())) {
                parser.nextToken(); // move to value
                return;
            }
        }
        throw new LiquibaseParseException("Could not find '" + targetField + "' in JSON snapshot");
    }

    /**
     * Parse the database section without reading the entire file.
     * Creates an offline Database instance matching the source DBMS type.
     */
    private Database parseDatabaseSection(JsonParser parser, ObjectMapper mapper) throws Exception {
        // readTree consumes the entire section and leaves the parser on its closing token. The
        // next nextToken in the caller's loop then lands on the following field name.
        com.fasterxml.jackson.databind.JsonNode dbNode = mapper.readTree(parser);
        com.fasterxml.jackson.databind.JsonNode shortNameNode = dbNode.get("shortName");
        if (shortNameNode == null) {
            throw new LiquibaseParseException(
                    "JSON snapshot 'database' section missing required 'shortName' field");
        }
        String shortName = shortNameNode.asText();

        // A fresh instance of the registered class is made with its no-arg constructor, so
        // setConnection below never touches the instance held by DatabaseFactory. An unknown
        // shortName fails here and is wrapped by parse.
        Database database = (Database) DatabaseFactory.getInstance().getDatabase(shortName)
                .getClass().getConstructor().newInstance();

        // Set up an OfflineConnection carrying the snapshot's version and user information
        OfflineConnection offlineConnection = new OfflineConnection("offline:" + shortName, null);
        com.fasterxml.jackson.databind.JsonNode majorVersion = dbNode.get("majorVersion");
        if (majorVersion != null) {
            // Parsing via asText accepts both a JSON number and a numeric string. Anything else
            // throws NumberFormatException.
            offlineConnection.setDatabaseMajorVersion(Integer.parseInt(majorVersion.asText()));
        }
        com.fasterxml.jackson.databind.JsonNode minorVersion = dbNode.get("minorVersion");
        if (minorVersion != null) {
            offlineConnection.setDatabaseMinorVersion(Integer.parseInt(minorVersion.asText()));
        }
        com.fasterxml.jackson.databind.JsonNode productVersion = dbNode.get("productVersion");
        if (productVersion != null) {
            offlineConnection.setProductVersion(productVersion.asText());
        }
        com.fasterxml.jackson.databind.JsonNode user = dbNode.get("user");
        if (user != null) {
            offlineConnection.setConnectionUserName(user.asText());
        }

        database.setConnection(offlineConnection);
        return database;
    }

    /**
     * Parse the metadata section into a Map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parseMetadataSection(JsonParser parser, ObjectMapper mapper) throws IOException {
        com.fasterxml.jackson.databind.JsonNode metadataNode = mapper.readTree(parser);
        Map<String, Object> result = new LinkedHashMap<>();
        // LinkedHashMap keeps the field order from the file.
        for (Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> entry : metadataNode.properties()) {
            result.put(entry.getKey(), jsonNodeToValue(entry.getValue()));
        }
        return result;
    }

    /**
     * Stream through the objects section one DatabaseObject at a time.
     * Each object is deserialized, loaded via DatabaseObject.load(),
     * and added to the appropriate collections.
     * <p>
     * JSON structure: {"objects": {"liquibase.structure.core.Table": [{"LiquibaseTable": {...}}, ...], ...}}
     */
    private void streamObjectsSection(
            JsonParser parser,
            ObjectMapper mapper,
            Map<String, DatabaseObject> objectMap,
            Map<String, DatabaseObject> allObjects,
            Map<String, String> snapshotIdToName,
            ResourceAccessor resourceAccessor) throws Exception {

        // "objects" is an object: {"type.Name": [...], "type.Name2": [...], ...}
        int totalLoaded = 0;
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String typeName = parser.currentName();
            parser.nextToken(); // move to array start

            // The field name must be the fully qualified name of a class on the classpath.
            // Otherwise Class.forName throws and parse wraps the error.
            Class<? extends DatabaseObject> objectType =
                    (Class<? extends DatabaseObject>) Class.forName(typeName);

            // Each array contains objects: [{"LiquibaseTable": {...}}, {"LiquibaseTable": {...}}, ...]
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                // Reads exactly one array element as a tree, so memory holds one object at a time
                // rather than the whole file.
                com.fasterxml.jackson.databind.JsonNode objectWrapperNode = mapper.readTree(parser);
                // Extract the first entry: key = DB object type, value = DatabaseObject fields
                Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> entry =
                        objectWrapperNode.properties().iterator().next();
                String objectTypeName = entry.getKey();
                com.fasterxml.jackson.databind.JsonNode objectFields = entry.getValue();

                // Convert JsonNode fields to Map for ParsedNode
                Map<String, Object> fieldMap = jsonNodeToMap(objectFields);

                // ParsedNode(namespace, name) with value map
                ParsedNode parsedNode = new ParsedNode(null, objectTypeName);
                parsedNode.setValue(fieldMap);

                // Instantiate and load the DatabaseObject
                DatabaseObject obj = objectType.getConstructor().newInstance();
                obj.load(parsedNode, resourceAccessor);

                // Add to collections
                String snapshotId = obj.getSnapshotId();
                // Keys combine class name and snapshot id, for example
                // "liquibase.structure.core.Table#42". A key seen again replaces the earlier
                // object, and allObjects receives entries from both sections.
                String key = typeName + "#" + snapshotId;
                objectMap.put(key, obj);
                allObjects.put(key, obj);

                // Build snapshotIdToName mapping
                String name = obj.getName();
                // Objects without a name or id are left out of this map. A repeated id keeps the
                // last name seen.
                if (name != null && snapshotId != null) {
                    snapshotIdToName.put(snapshotId, name);
                }

                totalLoaded++;
                // The counter is local to one section, so "referencedObjects" starts again from
                // zero. Progress is logged at 50000, 100000 and so on.
                if (totalLoaded % PROGRESS_LOG_INTERVAL == 0) {
                    Scope.getCurrentScope().getLog(getClass())
                            .info("Streaming JSON parser: loaded " + totalLoaded + " objects...");
                }
            }
        }

        Scope.getCurrentScope().getLog(getClass())
                .info("Streaming JSON parser: completed loading " + totalLoaded + " objects");
    }

    /**
     * Convert a Jackson JsonNode object to a Map<String, Object>
     * suitable for use as ParsedNode value.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> jsonNodeToMap(com.fasterxml.jackson.databind.JsonNode objectNode) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> entry : objectNode.properties()) {
            map.put(entry.getKey(), jsonNodeToValue(entry.getValue()));
        }
        return map;
    }

    /**
     * Convert a Jackson JsonNode to an appropriate Java object value.
     * Handles nested objects, arrays, strings, numbers, booleans, and null values recursively.
     */
    @SuppressWarnings("unchecked")
    private Object jsonNodeToValue(com.fasterxml.jackson.databind.JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        } else if (node.isTextual()) {
            return node.asText();
        } else if (node.isBoolean()) {
            return node.asBoolean();
        } else if (node.isInt()) {
            return node.asInt();
        } else if (node.isLong()) {
            return node.asLong();
        } else if (node.isDouble() || node.isFloat()) {
            return node.asDouble();
        } else if (node.isBigInteger()) {
            return node.bigIntegerValue();
        } else if (node.isBigDecimal()) {
            return node.decimalValue();
        } else if (node.isObject()) {
            return jsonNodeToMap(node);
        } else if (node.isArray()) {
            List<Object> list = new ArrayList<>(node.size());
            for (com.fasterxml.jackson.databind.JsonNode element : node) {
                list.add(jsonNodeToValue(element));
            }
            return list;
        }
        // Remaining node kinds, such as binary or POJO nodes, fall back to their text form.
        return node.asText();
    }

    /**
     * Ensure the database has been initialized before streaming objects.
     * The JSON snapshot format places "database" before "objects" and "referencedObjects".
     */
    private void ensureDatabaseInitialized(Database database, String path) throws LiquibaseParseException {
        if (database == null) {
            throw new LiquibaseParseException(
                    "JSON snapshot '" + path + "' must contain 'database' section before "
                    + "'objects'. The 'database' section was not found or appears after the objects.");
        }
    }

    @Override
    public int getPriority() {
        // Fixed at 15 and used when choosing among snapshot parsers.
        return 15;
    }
}
