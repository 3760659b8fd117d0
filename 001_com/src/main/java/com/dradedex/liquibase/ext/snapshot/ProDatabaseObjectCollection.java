package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.database.Database;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;

public class ProDatabaseObjectCollection extends DatabaseObjectCollection {

	private final Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> typeSetCache = new ConcurrentHashMap<>();

	public ProDatabaseObjectCollection(Database database) {
		super(database);
	}

	@Override
	public void add(DatabaseObject databaseObject) {
		if (databaseObject == null) {
			return;
		}
		typeSetCache.remove(databaseObject.getClass());
		Map<String, Set<DatabaseObject>> collectionMap = cache.computeIfAbsent(databaseObject.getClass(), k -> new ConcurrentHashMap<>());
		String[] hashes = DatabaseObjectComparatorFactory.getInstance().hash(databaseObject, null, database);
		for (String hash : hashes) {
			String key = bucketKey(hash, databaseObject.getName());
			Set<DatabaseObject> collection = collectionMap.computeIfAbsent(key, k -> new HashSet<>());
			collection.add(databaseObject);
		}
	}

	/**
	 * Cache bucket key. On case-sensitive databases the exact object name is appended
	 * to every non-"null" hash, keeping differently-cased names in separate buckets.
	 * Otherwise the hash is used unchanged.
	 */
	private String bucketKey(String hash, String name) {
		if (database != null && database.isCaseSensitiveForObjectComparisons()
				&& name != null && !"null".equals(hash)) {
			return hash + '\u0000' + name;
		}
		return hash;
	}

	@Override
	public <DatabaseObjectType extends DatabaseObject> Set<DatabaseObjectType> get(Class<DatabaseObjectType> type) {
		Set<? extends DatabaseObject> cached = typeSetCache.get(type);
		if (cached != null) {
			return (Set<DatabaseObjectType>) cached;
		}

		Map<String, Set<DatabaseObject>> allFound = cache.get(type);
		if (allFound == null) {
			Set<DatabaseObjectType> empty = Collections.emptySet();
			typeSetCache.put(type, empty);
			return empty;
		}

		Set<DatabaseObject> returnSet = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Set<DatabaseObject> objects : allFound.values()) {
			returnSet.addAll(objects);
		}

		Set<DatabaseObjectType> result = Collections.unmodifiableSet(returnSet);
		typeSetCache.put(type, result);
		return result;
	}

	@Override
	public <DatabaseObjectType extends DatabaseObject> DatabaseObjectType get(DatabaseObjectType example, CompareControl.SchemaComparison[] schemaComparisons) {
		Map<String, Set<DatabaseObject>> databaseObjectsByHash = cache.get(example.getClass());
		if (databaseObjectsByHash == null) {
			return null;
		}

		String[] hashes = DatabaseObjectComparatorFactory.getInstance().hash(example, null, database);
		String exampleName = example.getName();

		// Fast path: single hash
		if (hashes.length == 1) {
			return getSingleHash(hashes[0], exampleName, databaseObjectsByHash, example, schemaComparisons);
		}

		// General path: multiple hashes
		return getMultiHash(hashes, exampleName, databaseObjectsByHash, example, schemaComparisons);
	}

	private <DatabaseObjectType extends DatabaseObject> DatabaseObjectType getSingleHash(
			String hash, String exampleName,
			Map<String, Set<DatabaseObject>> databaseObjectsByHash,
			DatabaseObjectType example,
			CompareControl.SchemaComparison[] schemaComparisons) {
		String key = bucketKey(hash, exampleName);
		Set<DatabaseObject> bucket = databaseObjectsByHash.get(key);
		if (bucket != null) {
			for (DatabaseObject obj : bucket) {
				if (DatabaseObjectComparatorFactory.getInstance()
						.isSameObject(obj, example, schemaComparisons, database)) {
					return (DatabaseObjectType) obj;
				}
			}
		}

		// Slow path: fall back to a scan of the buckets derived from this hash.
		return scanByBaseHash(hash, key, databaseObjectsByHash, example, schemaComparisons);
	}

	private <DatabaseObjectType extends DatabaseObject> DatabaseObjectType getMultiHash(
			String[] hashes, String exampleName,
			Map<String, Set<DatabaseObject>> databaseObjectsByHash,
			DatabaseObjectType example,
			CompareControl.SchemaComparison[] schemaComparisons) {
		// Gather matching sets, smallest first for potentially fewer comparisons
		List<Set<DatabaseObject>> objectSets = new ArrayList<>(hashes.length);
		for (String hash : hashes) {
			Set<DatabaseObject> bucket = databaseObjectsByHash.get(bucketKey(hash, exampleName));
			if (bucket != null) {
				objectSets.add(bucket);
			}
		}

		if (objectSets.size() > 1) {
			objectSets.sort(Comparator.comparingInt(Set::size));
		}

		for (Set<DatabaseObject> bucket : objectSets) {
			for (DatabaseObject obj : bucket) {
				if (DatabaseObjectComparatorFactory.getInstance()
						.isSameObject(obj, example, schemaComparisons, database)) {
					return (DatabaseObjectType) obj;
				}
			}
		}

		// Slow path: scan the buckets derived from each hash.
		for (String hash : hashes) {
			DatabaseObjectType result = scanByBaseHash(hash, bucketKey(hash, exampleName),
					databaseObjectsByHash, example, schemaComparisons);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Slow-path cache scan: on case-sensitive databases, checks every bucket whose key is
	 * the given hash or the hash followed by an appended name, and asks isSameObject.
	 */
	private <DatabaseObjectType extends DatabaseObject> DatabaseObjectType scanByBaseHash(
			String baseHash, String alreadyCheckedKey,
			Map<String, Set<DatabaseObject>> databaseObjectsByHash,
			DatabaseObjectType example,
			CompareControl.SchemaComparison[] schemaComparisons) {
		if (database == null || !database.isCaseSensitiveForObjectComparisons()) {
			return null;
		}
		// Only unnamed examples are scanned; named ones were already looked up by their exact key.
		if (example.getName() != null) {
			return null;
		}
		// Match the plain hash bucket or any of its name-suffixed buckets.
		String compositePrefix = baseHash + '\u0000';
		for (Map.Entry<String, Set<DatabaseObject>> entry : databaseObjectsByHash.entrySet()) {
			String key = entry.getKey();
			if (key.equals(alreadyCheckedKey)) {
				continue;
			}
			if (!key.equals(baseHash) && !key.startsWith(compositePrefix)) {
				continue;
			}
			for (DatabaseObject obj : entry.getValue()) {
				if (DatabaseObjectComparatorFactory.getInstance()
						.isSameObject(obj, example, schemaComparisons, database)) {
					return (DatabaseObjectType) obj;
				}
			}
		}
		return null;
	}

}
