/*
 * Reads from the database catalog whether an existing foreign key was validated and records the
 * answer on the ForeignKey through setShouldValidate. getPriority offers the service only with a
 * valid Pro license, and only for PostgreSQL (not CockroachDB), SQL Server and DB2.
 * setValidateStatus then picks one parameterized catalog query by database type. Each query is
 * keyed by the constraint name and the schema from resolveSchemaName, and DB2 also needs the table
 * name. A missing name, an empty result or a value of an unexpected type leaves the key's flag
 * unchanged.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.DB2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.jvm.ForeignKeyValidateService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Detects whether a foreign key was validated (PostgreSQL convalidated,
 * SQL Server is_not_trusted, DB2 enforced).
 */
public class ProForeignKeyValidateService implements ForeignKeyValidateService {

	@Override
	public int getPriority(Database database) {
		// Without a valid Pro license the result is -1 for every database, the same value
		// unsupported databases get.
		if (!LicenseServiceUtils.isProLicenseValid()) return -1;
		// CockroachDatabase is excluded explicitly, because the PostgresDatabase test alone would
		// also accept it.
		if (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)) {
			return 2;
		}
		if (database instanceof MSSQLDatabase) {
			return 2;
		}
		if (database instanceof DB2Database) {
			return 2;
		}
		return -1;
	}

	@Override
	public void setValidateStatus(Database database, ForeignKey foreignKey, CachedRow cachedRow) throws DatabaseException {
		if (database instanceof MSSQLDatabase) {
			setMssqlValidateStatus(database, foreignKey);
		} else if (database instanceof DB2Database) {
			setDb2ValidateStatus(database, foreignKey);
		} else {
			setPostgresValidateStatus(database, foreignKey);
		}
	}

	private void setPostgresValidateStatus(Database database, ForeignKey foreignKey) throws DatabaseException {
		String fkName = foreignKey.getName();
		String schemaName = resolveSchemaName(database, foreignKey);
		// The constraint can't be located without both names, so shouldValidate is left as it was.
		if (fkName == null || schemaName == null) {
			return;
		}

		String sql = "SELECT c.convalidated FROM pg_constraint c " +
			"JOIN pg_namespace n ON n.oid = c.connamespace " +
			"WHERE c.contype = 'f' AND c.conname = ? AND n.nspname = ?";

		List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
			.getExecutor("jdbc", database)
			.queryForList(new RawParameterizedSqlStatement(sql, fkName, schemaName));

		if (!rows.isEmpty()) {
			// Only the first row is read, through the upper-case key CONVALIDATED; a missing key
			// or a non-Boolean value leaves the flag unset.
			Object convalidated = rows.get(0).get("CONVALIDATED");
			if (convalidated instanceof Boolean validated) {
				foreignKey.setShouldValidate(validated);
			}
		}
	}

	private void setMssqlValidateStatus(Database database, ForeignKey foreignKey) throws DatabaseException {
		String fkName = foreignKey.getName();
		String schemaName = resolveSchemaName(database, foreignKey);
		if (fkName == null || schemaName == null) {
			return;
		}

		// is_not_trusted=1 means the FK is not trusted / not validated
		String sql = "SELECT fk.is_not_trusted FROM sys.foreign_keys fk " +
			"JOIN sys.schemas s ON s.schema_id = fk.schema_id " +
			"WHERE fk.name = ? AND s.name = ?";

		List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
			.getExecutor("jdbc", database)
			.queryForList(new RawParameterizedSqlStatement(sql, fkName, schemaName));

		if (!rows.isEmpty()) {
			Object isNotTrusted = rows.get(0).get("IS_NOT_TRUSTED");
			if (isNotTrusted instanceof Boolean notTrusted) {
				// The flag is inverted: is_not_trusted true gives shouldValidate false, and false
				// gives true.
				foreignKey.setShouldValidate(!notTrusted);
			}
		}
	}

	private void setDb2ValidateStatus(Database database, ForeignKey foreignKey) throws DatabaseException {
		String fkName = foreignKey.getName();
		String schemaName = resolveSchemaName(database, foreignKey);
		if (fkName == null || schemaName == null) {
			return;
		}

		// DB2 stores the enforcement flag in SYSCAT.TABCONST
		String tableName = resolveTableName(database, foreignKey);
		// TABCONST is also filtered by table, so without a table name no query is run.
		if (tableName == null) {
			return;
		}

		String sql = "SELECT ENFORCED FROM SYSCAT.TABCONST " +
			"WHERE CONSTNAME = ? AND TABSCHEMA = ? AND TABNAME = ?";

		List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
			.getExecutor("jdbc", database)
			.queryForList(new RawParameterizedSqlStatement(sql, fkName, schemaName, tableName));

		if (!rows.isEmpty()) {
			Object enforced = rows.get(0).get("ENFORCED");
			if (enforced instanceof String enforcedStr) {
				// ENFORCED "Y" gives true; any other string, such as "N", gives false.
				foreignKey.setShouldValidate("Y".equals(enforcedStr));
			}
		}
	}

	/**
	 * Uses the foreign key table's schema name when there is one, otherwise the database default
	 * schema. Both go through correctObjectName so the value takes the case the catalog stores,
	 * and the result can still be null, which callers check.
	 */
	private String resolveSchemaName(Database database, ForeignKey foreignKey) {
		Table fkTable = foreignKey.getForeignKeyTable();
		if (fkTable != null) {
			Schema schema = fkTable.getSchema();
			if (schema != null && schema.getName() != null) {
				return database.correctObjectName(schema.getName(), Schema.class);
			}
		}
		return database.correctObjectName(database.getDefaultSchemaName(), Schema.class);
	}

	private String resolveTableName(Database database, ForeignKey foreignKey) {
		Table fkTable = foreignKey.getForeignKeyTable();
		// Returns null when the foreign key has no table or the table has no name.
		if (fkTable != null && fkTable.getName() != null) {
			return database.correctObjectName(fkTable.getName(), Table.class);
		}
		return null;
	}
}
