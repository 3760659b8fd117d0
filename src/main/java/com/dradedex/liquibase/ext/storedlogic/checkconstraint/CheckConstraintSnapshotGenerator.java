/*
 * Snapshots check constraints for Oracle, SQL Server, DB2, Db2z and Postgres, where Postgres SQL
 * comes from PostgresCheckConstraintSnapshotGenerator and the other dialects build their own
 * catalog queries. When addTo runs for a Schema, one query loads the schema's constraints,
 * attaches each one to the schema and sets a scratch flag in the snapshot. Once that flag is set,
 * addTo for a Table copies matching constraints from the schema, and snapshotObject returns its
 * example without querying. Without the flag, each table runs its own query. Every path drops
 * bodies of the simple "COL" IS NOT NULL form through isUserDefinedConstraint.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.postgres.PostgresCheckConstraintSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.config.Config;
import com.dradedex.liquibase.ext.util.CachedQueryUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.JdbcUtils;
import liquibase.util.StringUtil;

public class CheckConstraintSnapshotGenerator extends JdbcSnapshotGenerator {
	
	/**
	 * Scratch-data key set in a snapshot once its schema-level addTo has loaded every constraint.
	 * After that, snapshotObject returns its example unchanged and table-level addTo copies from
	 * the schema instead of querying. Kept per snapshot, since the generator serves every one.
	 */
	protected static final String FOUND_ALL_CHECK_CONSTRAINTS = "CheckConstraintSnapshotGenerator.foundAll";

	public CheckConstraintSnapshotGenerator() {
		// Registers the generator for CheckConstraint objects and asks to be called from addTo
		// when a Schema or a Table is snapshotted.
		super(CheckConstraint.class, new Class[] { Schema.class, Table.class });
	}

	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		Config config = Config.getInstance();
		// The generator takes part only for these dialects and only while the config switch is on;
		// in every other case PRIORITY_NONE keeps it out of the snapshot.
		if ((database instanceof OracleDatabase || database instanceof MSSQLDatabase 
				|| database instanceof AbstractDb2Database || database instanceof PostgresDatabase) 
				&& config.isCheckConstraintsSnapshotEnabled()) {
			return super.getPriority(objectType, database);
		} else {
			return PRIORITY_NONE;
		}
	}

	@Override
	protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
		
		// Once the schema-level load has run, the constraint is taken to be already present, so
		// the example is returned unchanged and no query is sent.
		if(snapshot.getScratchData(FOUND_ALL_CHECK_CONSTRAINTS) != null){
			return example;
		}
		
		Database database = snapshot.getDatabase();
		CheckConstraint exampleConstraint = (CheckConstraint) example;
		Table table = exampleConstraint.getTable();
		String sql = getSnapshotObjectSql(example, database, table);
  
		List<Map<String, ?>> metadata = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase()).queryForList(new RawSqlStatement(sql));

		// An empty result means the constraint does not exist, and null reports that to the
		// caller.
		if (metadata.size() == 0) {
			return null;
		}
		try {
			// A query that matches more than one row is an error; the SQL is logged with it before
			// the exception is rethrown.
			JdbcUtils.requiredSingleResult(metadata);
		} catch (DatabaseException e) {
			Scope.getCurrentScope().getLog(CheckConstraintSnapshotGenerator.class)
					.severe("Error snapshotting " + example + " with result set of " + sql, e);
			throw e;
		}
		Map<String, ?> row = metadata.get(0);
		CheckConstraint constraint = mapBaseResultSetToCheckConstraint(database, row);
		// The row mapping never sets a table, so the table comes from the example.
		constraint.setTable(table);

		return constraint;
	}
	
	/**
	 * Builds a query that returns at most the named constraint, with columns that
	 * mapBaseResultSetToCheckConstraint reads. Oracle treats the name and table filters as
	 * optional, while the DB2, Db2z and SQL Server branches read the name and table
	 * unconditionally. Each value is escaped before it goes inside a quoted literal.
	 */
	protected String getSnapshotObjectSql(DatabaseObject example, Database database, Table table){
		String sql;
		if (database instanceof PostgresDatabase) {
			return new PostgresCheckConstraintSnapshotGenerator().getSnapshotObjectSql(example, database, table);
		} else if (database instanceof OracleDatabase) {
			sql = "SELECT OWNER, CONSTRAINT_NAME, TABLE_NAME, SEARCH_CONDITION, STATUS, VALIDATED FROM all_constraints "
					+" WHERE constraint_type = 'C'";

			// With neither a name nor a table, the Oracle query returns every visible check
			// constraint; snapshotObject then fails as soon as there is more than one row.
			if (example.getName() != null) {
				sql += " and constraint_name='" + database.escapeStringForDatabase(example.getName()) + "'";
			}

			if (((CheckConstraint) example).getTable() != null) {
				sql += " and table_name='" + database.escapeStringForDatabase(((CheckConstraint) example).getTable().getName()) + "'";
				// The owner filter uses the catalog name of the table's schema, and it is added
				// only when both the schema and its catalog name are present.
				if (((CheckConstraint) example).getTable().getSchema() != null
						&& ((CheckConstraint) example).getTable().getSchema().getCatalogName() != null) {
					sql += " and owner='" + database.escapeStringForDatabase(((CheckConstraint) example).getTable().getSchema().getCatalogName()) + "'";
				}
			}
		} else if (database instanceof DB2Database) {
			sql = "SELECT CHECKS.CONSTNAME AS CONSTRAINT_NAME, CHECKS.TEXT AS SEARCH_CONDITION, TABCONST.ENFORCED AS ENFORCED,"
				+ " CHECKS.TABNAME AS TABLE_NAME"
				+ " FROM SYSCAT.CHECKS CHECKS INNER JOIN SYSCAT.TABCONST TABCONST"
				+ " ON TABCONST.CONSTNAME=CHECKS.CONSTNAME AND TABCONST.TABSCHEMA=CHECKS.TABSCHEMA AND TABCONST.TABNAME=CHECKS.TABNAME"
				+ " WHERE CHECKS.TYPE != 'S' AND CHECKS.TABSCHEMA='" + database.escapeStringForDatabase(((CheckConstraint) example).getTable().getSchema().getCatalogName()) + "' "
				+ "AND CHECKS.TABNAME='" + database.escapeStringForDatabase(((CheckConstraint) example).getTable().getName()) + "'"
				+ "AND CHECKS.CONSTNAME='" + database.escapeStringForDatabase(example.getName()) + "'";
		} else if (database instanceof Db2zDatabase) {
			// SYSIBM.SYSCHECKS has no enforcement column, so a constant 'Y' is selected, and the
			// mapping reports every Db2z constraint as enabled.
			sql = "SELECT CHECKNAME AS CONSTRAINT_NAME, CHECKCONDITION AS SEARCH_CONDITION, 'Y' AS ENFORCED, TBNAME AS TABLE_NAME"
				+ " FROM SYSIBM.SYSCHECKS WHERE TBOWNER='" + database.escapeStringForDatabase(((CheckConstraint) example).getTable().getSchema().getCatalogName()) + "' "
				+ "AND TBNAME='" + database.escapeStringForDatabase(((CheckConstraint) example).getTable().getName()) + "'"
				+ "AND CHECKNAME='" + database.escapeStringForDatabase(example.getName()) + "'";
		} else if (database instanceof MSSQLDatabase) {
			// A null schema falls back to "dbo". The name is lowercased and compared with
			// lower(sys.schemas.name), so the schema matches regardless of case.
			String schemaName = example.getSchema() == null ? "dbo" : example.getSchema().getName().toLowerCase();
			sql = "SELECT  sys.objects.name AS CONSTRAINT_NAME, syscomments.text AS SEARCH_CONDITION, IS_DISABLED as IS_DISABLED"
				+ " FROM sys.objects INNER JOIN sys.schemas ON sys.objects.schema_id = sys.schemas.schema_id and lower(sys.schemas.name)='" + database.escapeStringForDatabase(schemaName) + "' "
				+ "INNER JOIN syscomments ON syscomments.id = sys.objects.object_id "
				+ "INNER JOIN sys.objects parent on objects.parent_object_id=parent.object_id and parent.name='" + database.escapeStringForDatabase(table.getName()) + "' and parent.type_desc='USER_TABLE' "
				+ "INNER JOIN sys.check_constraints ON check_constraints.object_id = sys.objects.object_id "
				+ "where objects.type_desc='CHECK_CONSTRAINT' "
				+ "and sys.objects.name='" + database.escapeStringForDatabase(example.getName()) + "'";
		} else {
			throw new UnexpectedLiquibaseException("Unsupported database for check constraint snapshot" + database.getShortName());
		}

		return sql;
	}

	/**
	 * Maps one result row to a constraint. A blank body becomes null, and the disabled flag is
	 * read from a different column in each dialect. For example, an Oracle row with STATUS
	 * "DISABLED" and VALIDATED "NOT VALIDATED" gives disabled true and validate false. A STATUS
	 * value must equal "ENABLED" exactly to count as enabled, whereas VALIDATED is compared
	 * without regard to case.
	 */
	static CheckConstraint mapBaseResultSetToCheckConstraint(
		Database database, Map<String, ?> metadata) {
		CheckConstraint checkConstraint = new CheckConstraint();
		checkConstraint.setName((String) metadata.get("CONSTRAINT_NAME"));
		checkConstraint.setBody(StringUtil.trimToNull((String) metadata.get("SEARCH_CONDITION")));
		if (database instanceof PostgresDatabase || database instanceof OracleDatabase) {
			checkConstraint.setDisabled(!metadata.get("STATUS").equals("ENABLED"));
			if(database instanceof OracleDatabase){
				checkConstraint.setValidate("VALIDATED".equalsIgnoreCase(metadata.get("VALIDATED").toString()));
			}
		} else if (database instanceof AbstractDb2Database) {
			checkConstraint.setDisabled(!metadata.get("ENFORCED").equals("Y"));
		} else if (database instanceof MSSQLDatabase) {
			// SQL Server returns IS_DISABLED as a boolean column, so the value is cast directly
			// rather than compared with a string.
			checkConstraint.setDisabled((Boolean) metadata.get("IS_DISABLED"));
		} else {
			throw new UnexpectedLiquibaseException(
				"Unknown database type for check constraint snapshot: " + database.getShortName());
		}
		return checkConstraint;
	}

	@Override
	protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {


		// When the snapshot control excludes check constraints, nothing is queried or attached at
		// either level.
		if (!snapshot.getSnapshotControl().shouldInclude(CheckConstraint.class)) {
			return;
		}

		Database database = snapshot.getDatabase();
		if (foundObject instanceof Table) {
			Table table = (Table) foundObject;
			if(snapshot.getScratchData(FOUND_ALL_CHECK_CONSTRAINTS) == null) {
				// For DB2, Db2z and SQL Server this query returns only CONSTRAINT_NAME. Body is
				// then null, and isUserDefinedConstraint keeps every row.
				String sql = getAddToSql(database, table);
				List<Map<String, ?>> rs = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase())
					.queryForList(new RawSqlStatement(sql));
				for (Map<String, ?> row : rs) {
					CheckConstraint constraint = new CheckConstraint()
						.setName(cleanNameFromDatabase((String) row.get("CONSTRAINT_NAME"), database))
						.setTable(table)
						.setBody((String) row.get("SEARCH_CONDITION"));

					// The "checkConstraints" list is created only when the first user-defined
					// constraint is found, so a table without any keeps the attribute null.
					List<CheckConstraint> checkConstraints = table.getAttribute("checkConstraints", List.class);
					if (isUserDefinedConstraint(constraint)) {
						if (checkConstraints == null) {
							checkConstraints = new ArrayList<>();
							table.setAttribute("checkConstraints", checkConstraints);
						}
						checkConstraints.add(constraint);
					}
				}
			} else {
				// Looks up the copy of the schema held in the snapshot. A constraint is copied to
				// this table only when the comparator factory treats the constraint's table and
				// this table as the same object.
				Schema schema = (Schema) snapshot.get(foundObject.getSchema());
				if(schema != null) {
					List<CheckConstraint> allCheckConstraintsBySchema = schema.getDatabaseObjects(CheckConstraint.class);
					for (CheckConstraint constraint : allCheckConstraintsBySchema) {
						if (DatabaseObjectComparatorFactory.getInstance().isSameObject(constraint.getTable(), foundObject, null, database)) {
							List<CheckConstraint> checkConstraints = table.getAttribute("checkConstraints", List.class);
							if (checkConstraints == null) {
								checkConstraints = new ArrayList<>();
								table.setAttribute("checkConstraints", checkConstraints);
							}
							checkConstraints.add(constraint);
							sortCheckConstraints(checkConstraints);
						}
					}
				}
			}

			// Both paths end with this sort, so the table's list is always in a stable order: by
			// trimmed name, then by toString.
			List<CheckConstraint> checkConstraints = table.getAttribute("checkConstraints", List.class);
			if (checkConstraints != null) {
				sortCheckConstraints(checkConstraints);
			}

		} else if (foundObject instanceof Schema) {
			// The SQL comes back with a flag that says whether the rows may belong to other
			// owners; the flag and a cache key are passed to CachedQueryUtil.queryIfNotCached with
			// the SQL.
			SqlExt sqlExternal = getAddToSqlForSchema(foundObject, snapshot, database);
			List<Map<String, ?>> rs = CachedQueryUtil.queryIfNotCached(sqlExternal.isFetchedAcrossSchemas(),
								sqlExternal.getSql(), "CheckConstraintSnapshotGenerator.allConstraints", snapshot);
			for (Map<String, ?> metadata : rs) {
				CheckConstraint constraint = mapBaseResultSetToCheckConstraint(database, metadata);

				String tableCatalogName;
				String tableSchemaName;
				// Oracle rows carry their owner, which is used as both the catalog name and the
				// schema name of the table. The other dialects take these names from the schema
				// being snapshotted.
				if (database instanceof OracleDatabase) {
					tableCatalogName = (String) metadata.get("OWNER");
					tableSchemaName = (String) metadata.get("OWNER");
				} else {
					tableCatalogName = StringUtil.trimToNull(((Schema)foundObject).getCatalogName());
					tableSchemaName = StringUtil.trimToNull(foundObject.getSchema() == null ? null : foundObject.getSchema().getName());
				}
				// TABLE_NAME must be present in every schema-level row; it is trimmed and then
				// normalised through cleanNameFromDatabase.
				String tableNameStr = StringUtil.trimToNull(metadata.get("TABLE_NAME").toString());
				String tableName = cleanNameFromDatabase(tableNameStr, database);

				constraint.setTable(new Table(
					tableCatalogName,
					tableSchemaName,
					tableName
				));
				// In a cross-schema query, only rows whose owner equals this schema's name are
				// kept. For example, for schema "APP", a row owned by "HR" is skipped here.
				if (sqlExternal.isFetchedAcrossSchemas()) {
					if (!tableCatalogName.equals(foundObject.getName())) {
						continue;
					}
				}
				if (!isUserDefinedConstraint(constraint)) {
					continue;
				}
				((Schema) foundObject).addDatabaseObject(constraint);	
			}
			// The flag is set only after the loop finishes, so a query that fails leaves
			// table-level addTo on its per-table query.
			snapshot.setScratchData(FOUND_ALL_CHECK_CONSTRAINTS, true);
		}
	}
	
	/**
	 * Builds the query for all check constraints of one schema. The returned SqlExt has
	 * fetchedAcrossSchemas set to true only when the Oracle branch widens the owner filter.
	 */
	protected SqlExt getAddToSqlForSchema(DatabaseObject foundObject, DatabaseSnapshot databaseSnapshot, Database database) throws DatabaseException {
		SqlExt sqlExt;
		String sql;
		boolean fetchedAcrossSchemas = false;
		if (database instanceof PostgresDatabase) {
			return new PostgresCheckConstraintSnapshotGenerator().getAddToSqlForSchema(foundObject, databaseSnapshot, database);
		} else if (database instanceof OracleDatabase) {
			sql = "SELECT OWNER, CONSTRAINT_NAME, TABLE_NAME, SEARCH_CONDITION, STATUS, VALIDATED FROM all_constraints "
				+" WHERE constraint_type = 'C' AND SEARCH_CONDITION IS NOT NULL ";
			// Above major version 11 the "COL" IS NOT NULL conditions are filtered in SQL via
			// SEARCH_CONDITION_VC. isUserDefinedConstraint still filters them on every version.
			if (database.getDatabaseMajorVersion() > 11) {
				sql += "AND NOT(REGEXP_LIKE(SEARCH_CONDITION_VC, '^\"\\w+\" IS NOT NULL$')) ";
			}
			// When the snapshot holds the "DatabaseSnapshot.allCatalogsString" scratch value, it
			// is inserted into the IN list as an already formed SQL fragment. The query then
			// covers several owners, so addTo has to filter the rows.
			String allCatalogs = (String) databaseSnapshot.getScratchData("DatabaseSnapshot.allCatalogsString");
			if (allCatalogs == null) {
				sql += " and owner='" + database.escapeStringForDatabase(((Schema)foundObject).getCatalogName()) + "'";
			} else {
				sql += " and owner IN ('" + database.escapeStringForDatabase(((Schema)foundObject).getCatalogName()) + "', " + allCatalogs + ")";
				fetchedAcrossSchemas = true;
			}

		} else if (database instanceof DB2Database) {
			// Joining SYSCAT.TABCONST supplies the ENFORCED column that the row mapping reads for
			// DB2.
			sql = "SELECT CHECKS.CONSTNAME AS CONSTRAINT_NAME, CHECKS.TEXT AS SEARCH_CONDITION, TABCONST.ENFORCED AS ENFORCED,"
				+ " CHECKS.TABNAME AS TABLE_NAME"
				+ " FROM SYSCAT.CHECKS CHECKS INNER JOIN SYSCAT.TABCONST TABCONST"
				+ " ON TABCONST.CONSTNAME=CHECKS.CONSTNAME AND TABCONST.TABSCHEMA=CHECKS.TABSCHEMA AND TABCONST.TABNAME=CHECKS.TABNAME AND CHECKS.TYPE != 'S'"
				+ " WHERE CHECKS.TABSCHEMA='" + database.escapeStringForDatabase(((Schema)foundObject).getCatalogName()) + "'"
				+ "AND CHECKS.CONSTNAME != 'RCT' " 
				+ "AND CHECKS.CONSTNAME != 'RCT_OFLOW'";
			// constraints named RCT and RCT_OFLOW are left out

		} else if (database instanceof Db2zDatabase) {
			sql = "SELECT CHECKNAME AS CONSTRAINT_NAME, CHECKCONDITION AS SEARCH_CONDITION, 'Y' AS ENFORCED, TBNAME AS TABLE_NAME"
				+ " FROM SYSIBM.SYSCHECKS WHERE TBOWNER='" + database.escapeStringForDatabase(((Schema)foundObject).getCatalogName()) + "'";
		} else if (database instanceof MSSQLDatabase) {

			// Unlike the per-table query, this one returns parent.name as TABLE_NAME, which addTo
			// needs to place each constraint on its table.
			String schemaName = foundObject.getName() == null ? "dbo" : foundObject.getName().toLowerCase();
			sql = "SELECT  sys.objects.name AS CONSTRAINT_NAME, parent.name as TABLE_NAME, syscomments.text AS SEARCH_CONDITION, IS_DISABLED as IS_DISABLED"
				+ " FROM sys.objects INNER JOIN sys.schemas ON sys.objects.schema_id = sys.schemas.schema_id and lower(sys.schemas.name)='" + database.escapeStringForDatabase(schemaName) + "' "
				+ "INNER JOIN syscomments ON syscomments.id = sys.objects.object_id "
				+ "INNER JOIN sys.objects parent on objects.parent_object_id=parent.object_id and parent.type_desc='USER_TABLE' "
				+ "INNER JOIN sys.check_constraints ON check_constraints.object_id = sys.objects.object_id "
				+ "where objects.type_desc='CHECK_CONSTRAINT'";
		} else {
			throw new UnexpectedLiquibaseException("Unsupported database for check constraint snapshot" + database.getShortName());
		}
		
		sqlExt = new SqlExt(sql, fetchedAcrossSchemas);
		return sqlExt;
	}

	/**
	 * Builds the per-table query used before any schema-level load. Only Oracle and Postgres
	 * return a body here; the other dialects return names only. The DB2, Db2z and SQL Server
	 * branches require the table to have a schema.
	 */
	protected String getAddToSql(Database database, Table table) {
		String sql;
		if (database instanceof PostgresDatabase) {
			return new PostgresCheckConstraintSnapshotGenerator().getAddToSql(database, table);
		} else if (database instanceof OracleDatabase) {
			sql = "SELECT OWNER, CONSTRAINT_NAME, TABLE_NAME, SEARCH_CONDITION, STATUS, VALIDATED FROM all_constraints "
					+ " WHERE constraint_type = 'C' and table_name='" + database.escapeStringForDatabase(table.getName()) + "'";
			// Without a schema, the Oracle query matches the table name under every owner it can
			// see.
			if (table.getSchema() != null) {
				sql += " and owner='" + database.escapeStringForDatabase(table.getSchema().getCatalogName()) + "'";
			}

		} else if (database instanceof DB2Database) {
			sql = "SELECT CONSTNAME AS CONSTRAINT_NAME FROM SYSCAT.CHECKS WHERE TABSCHEMA='" + database.escapeStringForDatabase(table.getSchema().getCatalogName()) + "' "
				+ "AND TYPE != 'S' "
				+ "AND TABNAME='" + database.escapeStringForDatabase(table.getName()) + "'";
		} else if (database instanceof Db2zDatabase) {
			sql = "SELECT CHECKNAME AS CONSTRAINT_NAME FROM SYSIBM.SYSCHECKS WHERE TBOWNER='" + database.escapeStringForDatabase(table.getSchema().getCatalogName()) + "' "
				+ "AND TBNAME='" + database.escapeStringForDatabase(table.getName()) + "'";
		} else if (database instanceof MSSQLDatabase) {

			Schema schema = table.getSchema();
			// This branch matches the schema name exactly, using the JDBC schema name derived from
			// the table's schema rather than a lowercased comparison.
			sql = "SELECT  sys.objects.name AS CONSTRAINT_NAME FROM sys.objects INNER JOIN sys.schemas ON sys.objects.schema_id = sys.schemas.schema_id and sys.schemas.name='"
				+ database.escapeStringForDatabase(((MSSQLDatabase)database).getJdbcSchemaName(schema.toCatalogAndSchema())) + "' "
				+ "INNER JOIN sys.objects parent on objects.parent_object_id=parent.object_id and parent.name='"+database.escapeStringForDatabase(table.getName())+"' and parent.type_desc='USER_TABLE' "
				+ "where objects.type_desc='CHECK_CONSTRAINT'";

		} else {
			throw new UnexpectedLiquibaseException("Unsupported database for check constraint snapshot: " + database.getShortName());
		}
		
		return sql;
	}

	/**
	 * Sorts the list in place. Null names compare as empty strings, and ties fall back to toString
	 * so that the order is stable.
	 */
	private void sortCheckConstraints(List<CheckConstraint> checkConstraints) {
		checkConstraints.sort(new Comparator<CheckConstraint>() {
			@Override
			public int compare(CheckConstraint o1, CheckConstraint o2) {
				int i = StringUtil.trimToEmpty(o1.getName()).compareTo(StringUtil.trimToEmpty(o2.getName()));
				if (i == 0) {
					i = o1.toString().compareTo(o2.toString());
				}
				return i;
			}
		});

	}

	/**
	 * Returns false only for a body that is wholly a single column NOT NULL check. For example,
	 * "\"ID\" IS NOT NULL" is dropped, while "ID IS NOT NULL" and "\"ID\" IS NOT NULL AND \"X\" >
	 * 0" are kept. A null body, which name-only queries produce, is kept.
	 */
	protected boolean isUserDefinedConstraint(CheckConstraint constraint) {
		String body = constraint.getBody();
		if (body == null) {
			return true;
		}
		return !body.matches("\"?\\w+\" IS NOT NULL");
	}
	
	/**
	 * Pairs a query with a flag that tells addTo the rows may span several owners and must be
	 * filtered by owner.
	 */
	protected class SqlExt {
		private String sql;
		private boolean fetchedAcrossSchemas;

		SqlExt (String sql, boolean fetchedAcrossSchemas) {
			this.sql = sql;
			this.fetchedAcrossSchemas = fetchedAcrossSchemas;
		}

		/**
		 * Creates a query whose rows are all taken to belong to the requested schema.
		 */
		public SqlExt(String sql) {
			this.sql = sql;
			this.fetchedAcrossSchemas = false;
		}

		String getSql() {
			return this.sql;
		}

		boolean isFetchedAcrossSchemas(){
			return fetchedAcrossSchemas;
		}
	}
}
