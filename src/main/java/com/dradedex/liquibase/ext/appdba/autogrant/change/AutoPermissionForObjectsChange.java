/*
 * Reconciles Oracle object and column privileges in one schema with declarative rules, emitting
 * the GRANT and REVOKE statements that close the gap. load turns each rule node into
 * PermissionRule entries, and validate checks them. generateStatements reads the current grants
 * from the data dictionary, and expandRules resolves each rule into one rule per concrete object
 * and privilege. fixPermissions then compares current grants with wanted rules for every grantee,
 * object type and object. The rule list, schema name, grantee list and permission table are shared
 * state, so load must run before generateStatements.
 */
package com.dradedex.liquibase.ext.appdba.autogrant.change;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

/**
 * A Liquibase change whose statements depend on live database state. Errors in individual rules
 * are logged and skipped rather than aborting the whole change.
 */
@DatabaseChange(name = "autoPermissionForObjects", description = "Grants permissions for objects", priority = 1)
public class AutoPermissionForObjectsChange extends AbstractChange {

	/**
	 * One permission request. load fills it from XML, and expandRules clones it into per-object,
	 * per-privilege copies.
	 */
	protected static class PermissionRule implements Cloneable {
		protected String objectType;
		protected String permission;
		protected boolean withGrant;
		/**
		 * Raw comma-separated "TYPE:NAME" entries. expandRules keeps only the entries whose TYPE
		 * matches objectType.
		 */
		protected String excludeObjects;
		/**
		 * Null means every object of objectType. For COLUMN rules it holds "TABLE:COLUMN".
		 */
		protected String objectName;
		/**
		 * Null or true; true only on rules produced from an ALL object list. It silences the
		 * errors about unsupported permissions and unknown excluded names.
		 */
		public Boolean specifiedAsAll;
		
		@Override
		public String toString() {
			return permission+" on "+objectName+(withGrant?" with grant":"");
		}

		@Override
		public Object clone() {
			try {
				PermissionRule clone = (PermissionRule) super.clone();
				// A clone starts unmarked, so load sets the flag after cloning. Clones made in
				// expandRules carry null, since the flag is only read before that point.
				clone.specifiedAsAll = null;
				return clone;
			} catch (CloneNotSupportedException cnse) {
				throw new UnexpectedLiquibaseException(cnse);
			}
		}
	}
	/**
	 * One privilege row read from the dictionary. When grantee and permission are null, the row
	 * only records that the object exists. No equals is defined, so sets of these compare by
	 * identity.
	 */
	protected static class ObjectPermission {
		protected String objectName;
		protected String objectType;
		protected String permission;
		protected boolean withGrant;
		protected String grantee;

		@Override
		public String toString() {
			return permission+" on "+objectName+" for "+grantee+(withGrant?" with grant":"");
		}
	}


	/**
	 * Rules as parsed by load, before expansion into per-object rules.
	 */
	private List<PermissionRule> rules = new ArrayList<>();
	private String schemaName;
	private String grantees;
	/**
	 * Keys are the object types this change scans; values are the privileges accepted for each
	 * type. Privilege names include "SELECT WITH HIERARCHY", matching how
	 * readExistingObjectPermissions labels hierarchy grants.
	 */
	private Map<String,Set<String>> availablePermissionsByType;

	public AutoPermissionForObjectsChange() {
		availablePermissionsByType = new HashMap<>();
		availablePermissionsByType.put("DIRECTORY", new HashSet<String>(Arrays.asList("READ", "WRITE")));
		availablePermissionsByType.put("MATERIALIZED VIEW", new HashSet<String>(Arrays.asList("SELECT", "SELECT WITH HIERARCHY", "INSERT", "UPDATE", "DELETE", "ON COMMIT REFRESH", "QUERY REWRITE")));
		availablePermissionsByType.put("TYPE", new HashSet<String>(Arrays.asList("DEBUG", "UNDER", "EXECUTE")));
		availablePermissionsByType.put("OPERATOR", new HashSet<String>(Arrays.asList("EXECUTE")));
		availablePermissionsByType.put("PROCEDURE", new HashSet<String>(Arrays.asList("EXECUTE", "DEBUG")));
		availablePermissionsByType.put("FUNCTION", new HashSet<String>(Arrays.asList("EXECUTE", "DEBUG")));
		availablePermissionsByType.put("PACKAGE", new HashSet<String>(Arrays.asList("EXECUTE", "DEBUG")));
		availablePermissionsByType.put("SEQUENCE", new HashSet<String>(Arrays.asList("ALTER", "SELECT")));
		availablePermissionsByType.put("TABLE", new HashSet<String>(Arrays.asList("ALTER", "SELECT", "SELECT WITH HIERARCHY", "INSERT", "UPDATE", "DELETE", "INDEX", "DEBUG", "REFERENCES")));
		availablePermissionsByType.put("VIEW", new HashSet<String>(Arrays.asList("SELECT", "SELECT WITH HIERARCHY", "INSERT", "UPDATE", "DELETE", "DEBUG", "MERGE", "UNDER", "REFERENCES")));
		availablePermissionsByType.put("COLUMN", new HashSet<String>(Arrays.asList("INSERT", "UPDATE", "REFERENCES")));
	}

	/**
	 * A DIRECTORY rule is accepted only with an explicit name and with schemaName SYS. A rule that
	 * load marked INVALID_XML because it had no permissions is reported as missing its permission.
	 */
	@Override
	public ValidationErrors validate(Database database) {
		ValidationErrors errors = super.validate(database);

		for (PermissionRule rule : rules) {
			if (rule.objectType == null) {
				errors.addError("Missing rule 'objects' node");
			} else if (rule.objectType.equals("DIRECTORY") && rule.objectName == null) {
				errors.addError("Cannot specify all objects of type DIRECTORY");
			} else if (rule.objectType.equals("DIRECTORY") && !"SYS".equalsIgnoreCase(schemaName)) {
				errors.addError("Objects of type DIRECTORY only exist in SYS");
			}
			if (rule.permission == null)
				errors.addError("Missing rule 'permission' attribute");
		}

		return errors;
	}

	@Override
	public String getSerializedObjectNamespace() {
		return "http://www.dradedex.net/xml/ns/appdba";
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getGrantees() {
		return grantees;
	}

	public void setGrantees(String grantees) {
		this.grantees = grantees;
	}

	protected List<PermissionRule> getOriginalRules() {
		return rules;
	}

	public void setOriginalRules(List<PermissionRule> rules) {
		this.rules = rules;
	}


	@Override
	public String getConfirmationMessage() {
		return "Permissions granted";
	}


	/**
	 * Every rule error reported through log, kept so callers can inspect the errors after the run.
	 */
	private List<String> logMessages = new ArrayList<>();
	public List<String> getLogMessages() {
		return logMessages;
	}

	@Override
	public boolean generateStatementsVolatile(Database database) {
		// statements depend on the current state of the database
		return true;
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		SortedSet<String> returnSql = new TreeSet<>();

		String schemaName = getSchemaName();
		if (schemaName == null) {
			schemaName = database.getDefaultSchemaName();
		}
		// The dictionary stores unquoted names in upper case, so both the schema name and the
		// grantees are upper-cased to match its rows.
		schemaName = schemaName.toUpperCase();
		// Requires grantees to be set; it is split on commas.
		List<String> grantees = StringUtil.splitAndTrim(this.grantees.toUpperCase(), ",");
		Collections.sort(grantees); //order does not matter, just be consistent

		// Read the database
		Set<ObjectPermission> existingPermissions = new HashSet<>();
		// Object and column grants share one set. Because ObjectPermission compares by identity,
		// rows are never merged here.
		try {
			existingPermissions.addAll(readExistingObjectPermissions(schemaName, grantees, database));
			existingPermissions.addAll(readExistingColumnPermissions(schemaName, grantees, database));
		} catch (DatabaseException de) {
			throw new UnexpectedLiquibaseException("Cannot read existing permissions", de);
		}
		// Expansion uses the grants read just above to resolve rules that name no object into
		// concrete object names.
		Set<PermissionRule> expandedRules = expandRules(existingPermissions);

		// For each grantee, for each type, for each object name of that type...
		Set<String> roles = readExistingRoles(database);
		for (String grantee : grantees) {
			// A schema owner holds its own objects implicitly, so that grantee is logged and
			// skipped while the other grantees are still processed.
			if (grantee.equals(schemaName)) {
				log("AutoPermissionForObjects error, continuing with other permissions: cannot manage permissions for schema owner "+schemaName);
				continue;
			}
			// Types absent from every expanded rule are left alone in fixPermissions, so grants on
			// them are never revoked.
			Set<String> typesInRules = new HashSet<>();
			for (PermissionRule rule : expandedRules) {
				typesInRules.add(rule.objectType);
			}
			for (String type : availablePermissionsByType.keySet()) {
				for (String objectName : getObjectNames(type, existingPermissions, expandedRules)) {
					Set<ObjectPermission> currentPermissions = getCurrentPermissions(grantee, objectName, type, existingPermissions);
					// Wanted rules do not depend on the grantee, so every grantee is driven to the
					// same privilege set.
					Set<PermissionRule> wantedPermissions = getWantedPermissions(objectName, type, expandedRules);

					// The TreeSet drops identical SQL text, for instance the same statement
					// produced by duplicate expanded rules.
					returnSql.addAll(fixPermissions(grantee, currentPermissions, wantedPermissions, schemaName, typesInRules, roles, database));
				}
			}
		}

		List<SqlStatement> returnStatements = new ArrayList<>();
		List<SqlStatement> grantStatements = new ArrayList<>();
		for (String sql : returnSql) {
			RawSqlStatement statement = new RawSqlStatement(sql);
			statement.setContinueOnError(true); //if we generate an invalid statement (such as sys stuff), just continue
			// Keeping revokes first matters when the grant option must be removed: fixPermissions
			// emits a REVOKE and then a plain GRANT for the same privilege, and the reverse order
			// would undo the grant.
			if (sql.startsWith("GRANT")) {
				//grants run after all revokes
				grantStatements.add(statement);
			} else {
				returnStatements.add(statement);
			}
		}
		returnStatements.addAll(grantStatements);

		return returnStatements.toArray(new SqlStatement[returnStatements.size()]);
	}

	/**
	 * Records the message for getLogMessages and also writes it to the Liquibase log at severe
	 * level.
	 */
	private void log(String message) {
		logMessages.add(message);
		Scope.getCurrentScope().getLog(AutoPermissionForObjectsChange.class).severe(message);
	}

	/**
	 * Builds SQL for one grantee on one object in two passes. The first pass grants every wanted
	 * privilege that is missing or whose grant option differs. The second pass revokes current
	 * privileges that no wanted rule names. Liquibase-managed tables and role exceptions are
	 * skipped in both passes.
	 */
	protected Set<String> fixPermissions(String grantee, Set<ObjectPermission> currentPermissions, Set<PermissionRule> wantedPermissions, String schemaName, Set<String> typesInRules, Set<String> roles, Database database) {
		Set<String> sqlSet = new HashSet<>();
		for (PermissionRule wanted : wantedPermissions) {
			boolean hasPermission = false;
			boolean grantDiffers = false;
			// Privileges are matched by name only. The first current row with the same name
			// decides both whether the privilege is held and whether its grant option differs.
			for (ObjectPermission permission : currentPermissions) {
				if (permission.permission.equals(wanted.permission)) {
					hasPermission = true;
					grantDiffers = permission.withGrant != wanted.withGrant;
					break;
				}
			}
			if (wanted.objectType.equals("TABLE") && database.isLiquibaseObject(new Table(schemaName, null, wanted.objectName))) {
				// nothing to do, this object is managed by Liquibase
			} else if (skipBecauseRole(grantee, wanted.objectType, wanted.permission, roles)) {
				// INDEX and REFERENCES on tables are not managed for grantees that are roles
			} else if (!hasPermission) {
				// A wanted NONE reaches this call and yields "", which is removed before
				// returning.
				sqlSet.add(addGrant(grantee, wanted.permission, wanted.withGrant, schemaName, wanted.objectName, wanted.objectType, database));
			} else { // has permission
				if (grantDiffers) {
					// Re-granting WITH GRANT OPTION adds the option in place. Removing the option
					// needs a revoke followed by a plain grant; generateStatements puts that grant
					// after the revoke.
					if (wanted.withGrant) {
						sqlSet.add(addGrant(grantee, wanted.permission, wanted.withGrant, schemaName, wanted.objectName, wanted.objectType, database));
					} else {
						sqlSet.add(removeGrant(grantee, wanted.permission, schemaName, wanted.objectName, wanted.objectType, database));
						sqlSet.add(addGrant(grantee, wanted.permission, wanted.withGrant, schemaName, wanted.objectName, wanted.objectType, database));
					}
				}
			}
		}
		for (ObjectPermission permission : currentPermissions) {
			if (!typesInRules.contains(permission.objectType)) { //if there is no rule in place that could ever apply to those permissions, don't even think about them
				// do nothing
			} else if (permission.objectType.equals("TABLE") && database.isLiquibaseObject(new Table(schemaName, null, permission.objectName))) {
				// nothing to do, this object is managed by Liquibase
			} else if (skipBecauseRole(grantee, permission.objectType, permission.permission, roles)) {
				// INDEX and REFERENCES on tables are not managed for grantees that are roles
			} else {
				// A wanted NONE names no real privilege. For example, with a NONE rule on table
				// EMP and a current SELECT, nothing matches SELECT, so SELECT is revoked.
				boolean shouldHavePermission = false;
				for (PermissionRule rule : wantedPermissions) {
					if (permission.permission.equals(rule.permission)) {
						shouldHavePermission = true;
						break;
					}
				}
				if (!shouldHavePermission) {
					sqlSet.add(removeGrant(grantee, permission.permission, schemaName, permission.objectName, permission.objectType, database));
				}
			}
		}

		//addGrant returns an empty string for NONE, which is not a statement
		sqlSet.remove("");

		return sqlSet;
	}

	/**
	 * True only when the grantee appears in DBA_ROLES and the privilege is INDEX or REFERENCES on
	 * a TABLE.
	 */
	private boolean skipBecauseRole(String grantee, String objectType, String permission, Set<String> roles) {
		if (roles.contains(grantee)) {
			if (objectType.equals("TABLE") && (permission.equals("INDEX") || permission.equals("REFERENCES"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Selects the expanded rules for one object name and type. The rules are not grantee-specific.
	 */
	private Set<PermissionRule> getWantedPermissions(String objectName,	String type, Set<PermissionRule> rules) {
		Set<PermissionRule> returnRules = new HashSet<>();
		for (PermissionRule rule : rules) {
			if (rule.objectName.equals(objectName) && rule.objectType.equals(type)) {
				returnRules.add(rule);
			}
		}
		return returnRules;
	}

	private Set<ObjectPermission> getCurrentPermissions(String grantee,	String objectName, String type, Set<ObjectPermission> existingPermissions) {
		Set<ObjectPermission> permissions = new HashSet<>();
		for (ObjectPermission permission : existingPermissions) {
			// Dictionary placeholder rows have a null permission and a null grantee. Testing
			// permission first keeps grantee.equals from running on those rows.
			if (permission.permission != null && permission.grantee.equals(grantee) && permission.objectName.equals(objectName) && permission.objectType.equals(type)) {
				permissions.add(permission);
			}
		}
		return permissions;
	}

	/**
	 * Resolves each original rule against the objects found in the dictionary. It applies
	 * TYPE:NAME exclusions, replaces ALL PRIVILEGES with the privileges of the type, and clones
	 * one rule per object and privilege. Problems are gathered, sorted, deduplicated and logged,
	 * and the rule or privilege involved is skipped.
	 */
	protected Set<PermissionRule> expandRules(Collection<ObjectPermission> existingPermissions) {
		Map<String,Set<String>> objectsByType = new HashMap<>();
		{
			SortedSet<String> errorMessages = new TreeSet<>();
			for (String type : availablePermissionsByType.keySet()) {
				// An empty rule set is passed so that COLUMN names come only from existing column
				// grants, not from rules.
				objectsByType.put(type, getObjectNames(type, existingPermissions, new HashSet<PermissionRule>()));
			}

			Set<PermissionRule> permissionRules = new HashSet<>();
			for (PermissionRule originalRule : getOriginalRules()) {
				// Catches the INVALID_XML type set by load and any type not listed in
				// availablePermissionsByType.
				if (!objectsByType.containsKey(originalRule.objectType)) {
					errorMessages.add("Unsupported object type: "+originalRule.objectType);
					continue;
				}

				Set<String> typeObjectNames = objectsByType.get(originalRule.objectType);
				if (typeObjectNames == null) {
					typeObjectNames = new HashSet<>();
				}
				Set<String> excludeObjects = new HashSet<>();
				if (originalRule.excludeObjects != null) {
					List<String> objectAndTypes = StringUtil.splitAndTrim(originalRule.excludeObjects, ",");
					for (String objAndType : objectAndTypes) {
						// excludeObjects entries are "TYPE:NAME". The type is the text before the
						// first colon and the name is the text after it. With
						// "TABLE:EMP,VIEW:V1" on a TABLE rule, only EMP is excluded.
						String type = objAndType.replaceFirst(":.*", "");
						if (type.equalsIgnoreCase(originalRule.objectType)) {
							excludeObjects.add(objAndType.replaceFirst("^[^:]*:", ""));
						}
					}
				}
				for (String excluded : excludeObjects) {
					// An excluded name must exist among the objects of that type, unless the rule
					// came from an ALL object list.
					if (!typeObjectNames.contains(excluded) && (originalRule.specifiedAsAll == null || !originalRule.specifiedAsAll)) {
						errorMessages.add("Unknown excluded "+originalRule.objectType+" "+excluded);
					}

				}
				String originalPermissions = originalRule.permission.toUpperCase();
				// For TABLE, ALL PRIVILEGES becomes ALTER, SELECT, INSERT, UPDATE, DELETE, INDEX,
				// DEBUG and REFERENCES; SELECT WITH HIERARCHY is dropped below. The order of the
				// joined list follows the HashSet and is not fixed.
				if (originalPermissions.equals("ALL PRIVILEGES")) {
					Set<String> all = new HashSet<>();
					if (originalRule.objectType.equalsIgnoreCase("ALL")) {
						for (Set<String> values : availablePermissionsByType.values()) {
							all.addAll(values);
						}
					} else {
						for (String type : StringUtil.splitAndTrim(originalRule.objectType.toUpperCase(), ",")) {
							if (type.contains(":")) {
								// Any ":NAME" suffix is dropped so the type alone selects the
								// privilege list.
								type = type.split(":")[0];
							}
							all.addAll(availablePermissionsByType.get(type));
						}
					}
					all.remove("SELECT WITH HIERARCHY"); //SELECT WITH HIERARCHY is not part of ALL PRIVILEGES
					originalPermissions = StringUtil.join(all, ",");
				}
				for (String permissionName : StringUtil.splitAndTrim(originalPermissions, ",")) {
					// NONE is allowed for every type. A privilege the type lacks is an error,
					// unless the rule came from ALL; for example, EXECUTE on the TABLE copy of an
					// ALL rule is skipped silently.
					if (!permissionName.equals("NONE") && !availablePermissionsByType.get(originalRule.objectType).contains(permissionName)) {
						if (originalRule.specifiedAsAll != null && originalRule.specifiedAsAll) {
							//skip it, this is likely one of the ALL primary types which may not have as many privileges
						} else {
							errorMessages.add("Unsupported permission: "+permissionName+" on "+originalRule.objectType);
						}
						continue;
					}

					if (originalRule.objectName == null) {
						// Includes placeholder rows, so objects with no managed grants still get a
						// rule. An object with several grant rows yields several equal clones, and
						// the SQL they produce collapses in the string sets downstream.
						for (ObjectPermission permission : permissionsOfType(existingPermissions, originalRule.objectType)) {
							PermissionRule clone = (PermissionRule) originalRule.clone();
							clone.excludeObjects = null;
							clone.objectName = permission.objectName;
							clone.permission = permissionName;
							if (excludeObjects.size() != 0 && excludeObjects.contains(clone.objectName)) {
								continue;
							}
							permissionRules.add(clone);
						}
					} else if ((originalRule.objectType.equals("COLUMN") || typeObjectNames.contains(originalRule.objectName))) {
						PermissionRule clone = (PermissionRule) originalRule.clone();
						clone.excludeObjects = null;
						clone.permission = permissionName;
						if (excludeObjects.size() != 0 && excludeObjects.contains(clone.objectName)) {
							continue;
						}
						permissionRules.add(clone);
					} else {
						// For example, a TABLE rule naming FOO that is not in the schema logs
						// "Unknown table FOO".
						errorMessages.add("Unknown "+originalRule.objectType.toLowerCase()+" "+originalRule.objectName);
					}
				}
			}

			for (String error : errorMessages) {
				log("AutoPermissionForObjects error, continuing with other permissions: "+error);
			}
			return permissionRules;
		}
	}

	private Set<ObjectPermission> permissionsOfType(Collection<ObjectPermission> permissions, String objectType) {
		Set<ObjectPermission> returnSet = new HashSet<>();
		for (ObjectPermission permission : permissions) {
			if (permission.objectType.equals(objectType)) {
				returnSet.add(permission);
			}
		}
		return returnSet;
	}

	/**
	 * Returns names in sorted order. For COLUMN, names from rules are added so that columns with
	 * no current grant are still visited and granted.
	 */
	private SortedSet<String> getObjectNames(String type, Collection<ObjectPermission> existingPermissions, Set<PermissionRule> expandedRules) {
		SortedSet<String> returnSet = new TreeSet<>();
		for (ObjectPermission permission : existingPermissions) {
			if (permission.objectType.equals(type)) {
				returnSet.add(permission.objectName);
			}
		}
		if (type.equals("COLUMN")) {
			for (PermissionRule rule : expandedRules) {
				if (rule.objectType.equals(type)) {
					returnSet.add(rule.objectName);
				}
			}
		}

		return returnSet;
	}

	/**
	 * Lists all roles, so that skipBecauseRole can tell roles from users.
	 */
	protected Set<String> readExistingRoles(Database database) {
		Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

		try {
			return new HashSet<>(executor.queryForList(new RawSqlStatement("SELECT ROLE FROM DBA_ROLES"), String.class));
		} catch (DatabaseException e) {
			throw new UnexpectedLiquibaseException(e);
		}
	}

	/**
	 * The LEFT OUTER JOIN yields one row per object even when it has no grants, which lets rules
	 * without a name reach every object. The cast requires an OracleDatabase; any other Database
	 * fails the cast.
	 */
	protected Set<ObjectPermission> readExistingObjectPermissions(String schemaName, Collection<String> grantees, Database database) throws DatabaseException {
		Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
		Set<ObjectPermission> permissions = new HashSet<>();
		//note: the TABLE entries that belong to a materialized view are left out, the materialized view itself is kept
		String sql = "SELECT GRANTEE, ALL_OBJECTS.OWNER, OBJECT_NAME, PRIVILEGE, OBJECT_TYPE, GRANTABLE, HIERARCHY " +
				"FROM ALL_OBJECTS " +
				"LEFT OUTER JOIN DBA_TAB_PRIVS TAB_PRIV ON TABLE_NAME=OBJECT_NAME AND TAB_PRIV.OWNER=ALL_OBJECTS.OWNER "+
				"WHERE TEMPORARY='N' AND GENERATED='N' AND OBJECT_TYPE != 'PACKAGE BODY' AND ALL_OBJECTS.OWNER="+quoteLiteral(schemaName)+" "+
				"AND (ALL_OBJECTS.OWNER, OBJECT_NAME, OBJECT_TYPE) NOT IN (SELECT OWNER, OBJECT_NAME,'TABLE' FROM ALL_OBJECTS WHERE OWNER="+quoteLiteral(schemaName)+" AND OBJECT_TYPE='MATERIALIZED VIEW')";
		// Dropped objects remaining in the recycle bin are excluded only when DBA_RECYCLEBIN is
		// readable.
		if (((OracleDatabase)database).canAccessDbaRecycleBin()) {
			sql += " AND (ALL_OBJECTS.OWNER, OBJECT_NAME) NOT IN (select OWNER, OBJECT_NAME from dba_recyclebin)";
		}
		for (Map<String, ?> row : executor.queryForList(new RawSqlStatement(sql))) {
			ObjectPermission permission = new ObjectPermission();
			permission.objectType = (String) row.get("OBJECT_TYPE");
			permission.objectName = (String) row.get("OBJECT_NAME");
			permission.permission = (String) row.get("PRIVILEGE");
			permission.grantee = (String) row.get("GRANTEE");
			// Grants to unmanaged grantees become placeholders, so the object stays known but is
			// never revoked or compared. GRANTABLE and HIERARCHY are cleared so that withGrant
			// comes out false.
			if (permission.grantee == null || !grantees.contains(permission.grantee.toUpperCase())) {
				//permission isn't for one of the managed grantees, keep only the object
				permission.grantee = null;
				permission.permission = null;
				row.put("HIERARCHY", null);
				row.put("GRANTABLE", null);
			}
			permission.withGrant = "YES".equals(row.get("GRANTABLE"));
			boolean hierarchy = "YES".equals(row.get("HIERARCHY"));
			// A hierarchy grant is recorded as "SELECT WITH HIERARCHY", the same name the rules
			// use, so the two compare equal.
			if (permission.permission != null && hierarchy) {
				permission.permission += " WITH HIERARCHY";
			}
			// The whole name must start with SYS_ for the row to be dropped, placeholder rows
			// included.
			if (permission.objectName.matches("SYS_.*$")) {
				//ignore system generated objects
			} else {
				permissions.add(permission);
			}
		}

		return permissions;
	}

	protected Set<ObjectPermission> readExistingColumnPermissions(String schemaName, Collection<String> grantees, Database database) throws DatabaseException {
		Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
		Set<ObjectPermission> permissions = new HashSet<>();
		// Reads only the grants of the managed grantees on columns in the schema. Each resulting
		// name has the form "TABLE:COLUMN" used by COLUMN rules.
		for (Map<String, ?> row : executor.queryForList(new RawSqlStatement("SELECT GRANTEE, TABLE_NAME, COLUMN_NAME, PRIVILEGE, GRANTABLE FROM DBA_COL_PRIVS " +
				"WHERE DBA_COL_PRIVS.OWNER="+quoteLiteral(schemaName)+" AND GRANTEE IN ("+
				StringUtil.join(grantees, ", ", new StringUtil.StringUtilFormatter() {
					@Override
					public String toString(Object obj) {
						return quoteLiteral(String.valueOf(obj));
					}
				})+")"))) {
			ObjectPermission permission = new ObjectPermission();
			permission.objectType = "COLUMN";
			permission.objectName = (String) row.get("TABLE_NAME");
			permission.permission = (String) row.get("PRIVILEGE");
			permission.grantee = (String) row.get("GRANTEE");
			permission.withGrant = "YES".equals(row.get("GRANTABLE"));
			String columnName = (String) row.get("COLUMN_NAME");
			if (columnName != null) {
				permission.objectName = permission.objectName+":"+columnName;
			}
			permissions.add(permission);
		}

		return permissions;
	}

	/**
	 * Doubles embedded quotes, so O'NEIL becomes 'O''NEIL'.
	 */
	private static String quoteLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Turns one privilege into GRANT text. For example, UPDATE on "EMP:SAL" in schema HR for APP
	 * gives GRANT UPDATE (SAL) ON HR.EMP TO APP, with names escaped by the database. DIRECTORY
	 * objects get a DIRECTORY prefix instead of a schema qualifier.
	 */
	private String addGrant(String grantee, String priv, boolean withGrant, String schemaName, String objectName, String type, Database database) {
		if (priv.equals("NONE")) { //sometimes NONE is the requested permission so we skip it here
			return "";
		}
		if (type.equals("DIRECTORY")) {
			objectName = "DIRECTORY "+database.escapeObjectName(objectName, Table.class);
		}
		boolean withHierarchy = false;
		// Oracle expresses this privilege as SELECT followed by WITH HIERARCHY OPTION.
		if (priv.equals("SELECT WITH HIERARCHY")) {
			withHierarchy = true;
			priv = "SELECT";
		}
		// The text after the colon becomes a column list on the privilege.
		if (objectName.contains(":")) {
			String[] split = objectName.split(":");
			objectName = split[0];
			priv += " ("+database.escapeObjectName(split[1], Column.class)+")";
		}
		if (!type.equals("DIRECTORY")) {
			objectName = database.escapeTableName(schemaName, null, objectName);
		}
		String sql = "GRANT "+priv+" ON "+objectName+" TO "+database.escapeObjectName(grantee, Schema.class);
		if (withHierarchy) {
			sql += " WITH HIERARCHY OPTION";
		}
		if (withGrant) {
			sql += " WITH GRANT OPTION";
		}
		return sql;
	}

	/**
	 * Mirrors addGrant without option clauses, so a hierarchy grant is revoked as plain SELECT.
	 */
	private String removeGrant(String grantee, String priv, String schemaName, String objectName, String type, Database database) {
		if (type.equals("DIRECTORY")) {
			objectName = "DIRECTORY "+database.escapeObjectName(objectName, Table.class);
		}
		if (priv.equals("SELECT WITH HIERARCHY")) {
			priv = "SELECT";
		}
		if (objectName.contains(":")) {
			String[] split = objectName.split(":");
			objectName = split[0];
			priv += " ("+database.escapeObjectName(split[1], Column.class)+")";
		}
		if (!type.equals("DIRECTORY")) {
			objectName = database.escapeTableName(schemaName, null, objectName);
		}
		return "REVOKE "+priv+" ON "+objectName+" FROM "+database.escapeObjectName(grantee, Schema.class);
	}

	/**
	 * Each rule node can list several objects, and every entry becomes its own rule sharing that
	 * node's permissions, withGrant and excludeObjects. Bad entries are still added so that
	 * validate or expandRules reports them.
	 */
	@Override
	public void load(ParsedNode parsedNode, ResourceAccessor resourceAccessor)	throws ParsedNodeException {
		super.load(parsedNode, resourceAccessor);

		List<ParsedNode> ruleNodes = parsedNode.getChildren(null, "rule");
		int ruleNumber = 0;
		for (ParsedNode node : ruleNodes) {
			ruleNumber ++;

			// Accepted object forms are TYPE, TYPE:NAME and TYPE:TABLE:COLUMN.
			for (String object : StringUtil.splitAndTrim(node.getChildValue(null, "objects", ""), ",")) {
				PermissionRule rule = new PermissionRule();
				rule.excludeObjects = node.getChildValue(null, "excludeObjects", String.class);
				// Permissions are upper-cased here; object names are not, and only the type is
				// upper-cased further down.
				rule.permission = StringUtil.trimToNull(node.getChildValue(null, "permissions", "").toUpperCase());
				rule.withGrant = node.getChildValue(null, "withGrant", Boolean.valueOf(false));
				rule.excludeObjects = StringUtil.trimToNull(rule.excludeObjects);

				if (object == null) {
					rules.add(rule); //fail validation
				} else if (rule.permission == null) {
					rule.objectType = "INVALID_XML";
					rules.add(rule); //fail validation
				} else {
					if (object.contains(":")) {
						String[] split = object.split(":");
						rule.objectType = split[0];
						// For example, "TABLE:EMP:SAL" becomes a COLUMN rule named "EMP:SAL", and
						// the leading type is discarded.
						if (split.length == 3) {
							//type:table:column rule, handled as a column rule
							rule.objectType = "COLUMN";
							rule.objectName = split[1]+":"+split[2];
						} else {
							//type:name rule
							rule.objectName = split[1];
						}
					} else {
						rule.objectType = object;
					}
					rule.objectType = rule.objectType.toUpperCase();
					// ALL is replaced by one rule per supported type, leaving out DIRECTORY where
					// validation would reject it. The specifiedAsAll flag
					// makes expandRules skip permissions a type lacks and excluded names it does
					// not know, without logging errors.
					if (rule.objectType.equals("ALL")) {
						//create a separate rule for each object type that is supported
						try {
							for (String type : availablePermissionsByType.keySet()) {
								if (type.equals("DIRECTORY") && (rule.objectName == null || !"SYS".equalsIgnoreCase(schemaName))) {
									continue;
								}
								PermissionRule clone = (PermissionRule) rule.clone();
								clone.objectType = type;
								clone.specifiedAsAll = true; //mark it for later
								rules.add(clone);
							}
						} catch (Exception clone) {
							throw new UnexpectedLiquibaseException(clone);
						}
					} else {
						rules.add(rule);
					}
				}
			}
		}
	}

}
