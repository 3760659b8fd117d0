/*
 * Makes database synonyms match rules given in the changelog. For each object schema it reads the
 * objects and their same-named synonyms from ALL_OBJECTS and ALL_SYNONYMS, expands the rules to
 * one per object, and emits CREATE and DROP synonym SQL for the differences. load parses rule
 * nodes into SynonymRule entries, one per objects entry and synonym schema, and expands ALL into
 * every available type; validate and generateStatements then read that list. expandRules,
 * getWantedSynonyms, getCurrentSynonyms and fixSynonyms run per schema, type and object, and their
 * SQL is collected in a sorted set with GRANT statements moved last.
 */
package com.dradedex.liquibase.ext.appdba.autosynonym.change;

import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymStatement;
import com.dradedex.liquibase.ext.appdba.synonym.change.DropSynonymStatement;

import java.util.ArrayList;
import java.util.Collection;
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
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.resource.ResourceAccessor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

/**
 * Errors found while expanding rules do not fail the change; they are logged and kept in
 * logMessages while the other synonyms are still processed.
 */
@DatabaseChange(name = "autoSynonymForObjects", description = "Manages synonyms for objects", priority = 1)
public class AutoSynonymForObjectsChange extends AbstractChange {

  /**
   * Filled by load or setOriginalRules; each entry holds one object type, an optional object name,
   * one synonym schema and the raw objectSchemas text.
   */
  private List<SynonymRule> rules = new ArrayList<SynonymRule>();

  /**
   * A rule of type ALL becomes one rule per entry here, and expandRules reports any other type not
   * in this set as unsupported.
   */
  private Set<String> availableTypes = null;

  /**
   * Collects every message passed to log, in the order logged; getLogMessages returns this same
   * list.
   */
  private List<String> logMessages = new ArrayList<String>();

  public AutoSynonymForObjectsChange() {

    // Define list of available types

    availableTypes = new HashSet<String>();
    // Matched with equals against OBJECT_TYPE values read from ALL_OBJECTS, so each is spelled as
    // that view spells it.
    availableTypes.add("MATERIALIZED VIEW");
    availableTypes.add("TYPE");
    availableTypes.add("PROCEDURE");
    availableTypes.add("FUNCTION");
    availableTypes.add("PACKAGE");
    availableTypes.add("SEQUENCE");
    availableTypes.add("TABLE");
    availableTypes.add("VIEW");
    availableTypes.add("JAVA CLASS");
    availableTypes.add("SYNONYM");

  }

  @Override
  public ValidationErrors validate(Database database) {
    // Checks each rule: a missing type is reported, and a synonym schema equal to one of the
    // rule's object schemas, ignoring case, stops validation with that error. Example:
    // objectSchemas "app, core" with synonymSchema "CORE" gives the error.
    ValidationErrors errors = super.validate(database);
    
    for (SynonymRule rule : rules) {
      if (rule.objectType == null) {
        errors.addError("Missing rule 'objects' node");
      }
      Set<String> objectSchemaNames = new HashSet<String>();
      if (StringUtil.trimToNull(rule.objectSchemas) == null) {
        // With no objectSchemas the default catalog name is taken as the object schema, as
        // generateStatements also does.
        objectSchemaNames.add(database.getDefaultCatalogName().toUpperCase());
      } else {
        objectSchemaNames.addAll(StringUtil.splitAndTrim(rule.objectSchemas.toUpperCase(), ","));
      }
      
      // trimToEmpty turns a null synonymSchema, which means a public synonym, into an empty string
      // before splitting.
      for (String schema : StringUtil.splitAndTrim(StringUtil.trimToEmpty(rule.synonymSchema), ",")) {
        if (objectSchemaNames.contains(schema.toUpperCase())) {
          errors.addError("Cannot specify a synonymSchema that is the same as the base objects");
          return errors;
        }
      }
    }
    
    return errors;
  }

  public String getSerializedObjectNamespace() {
    return "http://www.dradedex.net/xml/ns/appdba";
  }

  protected List<SynonymRule> getOriginalRules() {
    return rules;
  }

  public void setOriginalRules(List<SynonymRule> rules) {
    this.rules = rules;
  }

  public String getConfirmationMessage() {
    return "Synonyms configured";
  }

    @Override
    public boolean generateStatementsVolatile(Database database) {
        return true;
    }

  public SqlStatement[] generateStatements(Database database) {
    // A sorted set drops duplicate SQL text and orders the statements by their text; it collects
    // SQL across all object schemas.
    SortedSet<String> returnSql = new TreeSet<String>();

    Set<String> objectSchemas = new HashSet<String>();
    Set<String> synonymSchemas = new HashSet<String>();

    for (SynonymRule rule : rules) {
      // A rule without synonymSchema means public synonyms, so PUBLIC is added to the owners the
      // query searches.
      if (rule.synonymSchema == null) {
        synonymSchemas.add("PUBLIC");
      } else {
        // Named as the database stores it, so it matches the owners the query reads back.
        rule.synonymSchema = database.correctObjectName(rule.synonymSchema, Schema.class);
        synonymSchemas.addAll(StringUtil.splitAndTrim(rule.synonymSchema, ","));
      }

      if (StringUtil.trimToNull(rule.objectSchemas) != null) {
        objectSchemas.addAll(StringUtil.splitAndTrim(rule.objectSchemas.toUpperCase(), ","));
      }
    }
    // With no rule naming object schemas, only the default catalog's schema is processed. Example:
    // rules with objectSchemas "a" and "b, c" give schemas A, B and C.
    if (objectSchemas.size() == 0) {
      objectSchemas.add(database.getDefaultCatalogName().toUpperCase());
    }

    List<SqlStatement> returnStatements = null;

    for (String objectSchemaName : objectSchemas) {
      Set<ObjectSynonym> existingSynonyms;

      try {
        existingSynonyms = readExistingSynonyms(objectSchemaName, synonymSchemas, database);
      } catch (DatabaseException e) {
        throw new UnexpectedLiquibaseException("Cannot read existing synonym", e);
      }

      Set<SynonymRule> expandedRules = expandRules(objectSchemaName, existingSynonyms);
      Set<String> typesInRules = new HashSet<String>();

      for (SynonymRule rule : expandedRules) {
        typesInRules.add(rule.objectType);
      }

      // Types named by the original rules are added even when none of their rules expanded, so
      // synonyms of such a type that no rule wants are still dropped.
      for (SynonymRule rule : rules) {
        if (rule.objectType != null) {
          typesInRules.add(rule.objectType);
        }
      }

      // For each type and each object of it seen in this schema, the synonyms present are compared
      // with those the expanded rules want.
      for (String type : availableTypes) {
        for (String objectName : getObjectNames(type, existingSynonyms, expandedRules)) {
          Set<ObjectSynonym> currentSynonyms = getCurrentSynonyms(objectSchemaName, objectName, type, existingSynonyms);

          Set<SynonymRule> wantedSynonyms = getWantedSynonyms(objectSchemaName, objectName, type, expandedRules);

          returnSql.addAll(fixSynonyms(currentSynonyms, wantedSynonyms, objectSchemaName, typesInRules, database));
        }
      }

      // The list is rebuilt from the whole sorted set after every schema, so the list returned
      // after the last schema holds the SQL for all schemas.
      returnStatements = new ArrayList<SqlStatement>();

      List<SqlStatement> grantStatements = new ArrayList<SqlStatement>();
      for (String sql : returnSql) {

        RawSqlStatement statement = new RawSqlStatement(sql);
        // Each statement continues on error, so one failing synonym command does not stop the
        // rest.
        statement.setContinueOnError(true);
        if (sql.startsWith("GRANT")) {
          grantStatements.add(statement);
        } else {
          returnStatements.add(statement);
        }
      }

      // Put GRANTs at the end

      returnStatements.addAll(grantStatements);
    }

    return returnStatements.toArray(new SqlStatement[returnStatements.size()]);
  }

  /**
   * Works on one object of one type in one schema: returns SQL to create each wanted synonym that
   * is missing and to drop each present synonym that no rule wants. Liquibase's own tables get
   * neither.
   */
  protected Set<String> fixSynonyms(Set<ObjectSynonym> currentSynonyms, Set<SynonymRule> wantedSynonyms,
      String objectSchemaName, Set<String> typesInRules, Database database) {

    Set<String> sqlSet = new HashSet<String>();

    for (SynonymRule wanted : wantedSynonyms) {
      boolean hasSynonym = false;
      for (ObjectSynonym synonym : currentSynonyms) {
        if (synonym.objectName.equals(wanted.objectName)) {
          // A synonym counts as present when object name and owner match; trimToEmpty makes a null
          // wanted schema equal to a public synonym, which readExistingSynonyms stores as null.
          if (wanted.objectSchemas == null || (objectSchemaName.equalsIgnoreCase(wanted.objectSchemas))) {
            if (StringUtil.trimToEmpty(synonym.synonymSchema).equals(StringUtil.trimToEmpty(wanted.synonymSchema))) {
              hasSynonym = true;
              break;
            }
          }
        }
      }

      if (wanted.objectType.equals("TABLE")
          && database.isLiquibaseObject(new Table(objectSchemaName, null, wanted.objectName))) {
        // Do not create synonyms for liquibase objects
      } else if (!hasSynonym) {
        sqlSet.add(addSynonym(wanted.synonymSchema, objectSchemaName, wanted.objectName, database));
      }
    }

    // Only synonyms of a type that some rule names can be dropped; synonyms of other types are
    // left alone.
    for (ObjectSynonym synonym : currentSynonyms) {
      // If the type is gone, do nothing
      if (!typesInRules.contains(synonym.objectType)) {
        continue;
      }
      
      // Skip liquibase objects
      if (synonym.objectType.equals("TABLE") && database.isLiquibaseObject(new Table(objectSchemaName, null, synonym.objectName))) {
        continue;
      }

      boolean shouldHaveSynonym = false;
      for (SynonymRule rule : wantedSynonyms) {
        if (synonym.objectName.equals(rule.objectName)
            && StringUtil.trimToEmpty(synonym.synonymSchema).equals(StringUtil.trimToEmpty(rule.synonymSchema))) {
          shouldHaveSynonym = true;
          break;
        }
      }

      if (!shouldHaveSynonym) {
        sqlSet
            .add(removeSynonym(synonym.synonymSchema, synonym.synonymName, objectSchemaName, synonym.objectName, database));
      }
    }

    // An empty SQL string, if a generator produced one, is removed so it is not run as a
    // statement.
    sqlSet.remove("");

    return sqlSet;

  }

  /**
   * Picks the expanded rules for this exact object name, type and schema; expandRules sets
   * objectSchemas on each clone to a single schema name, so equalsIgnoreCase compares one name.
   */
  private Set<SynonymRule> getWantedSynonyms(String objectSchemaName, String objectName, String type,
      Set<SynonymRule> rules) {
    Set<SynonymRule> returnRules = new HashSet<SynonymRule>();

    for (SynonymRule rule : rules) {
      if (rule.objectName.equals(objectName) && rule.objectType.equals(type)) {
        if (rule.objectSchemas.equalsIgnoreCase(objectSchemaName)) {
          returnRules.add(rule);
        }
      }
    }
    return returnRules;
  }

  private Set<ObjectSynonym> getCurrentSynonyms(String objectSchema, String objectName, String type,
      Set<ObjectSynonym> existingSynonyms) {

    // Rows with a null synonymName are objects without a matching synonym; they are skipped so
    // only real synonyms are compared.
    Set<ObjectSynonym> synonyms = new HashSet<ObjectSynonym>();

    for (ObjectSynonym synonym : existingSynonyms) {
      if (synonym.synonymName != null && synonym.objectName.equals(objectName) && synonym.objectType.equals(type)) {
        if (synonym.objectSchema.equalsIgnoreCase(objectSchema)) {
          synonyms.add(synonym);
        }
      }
    }

    return synonyms;
  }

  /**
   * objectName == null means all
   */
  protected Set<SynonymRule> expandRules(String objectSchemaName, Set<ObjectSynonym> existingSynonyms) {
    // Turns each original rule into one rule per concrete object in this schema. A rule without
    // objectName gives one clone per object of its type, and a named rule gives one clone if that
    // object exists. Rules for other schemas, excluded objects and unknown names give no rule, and
    // each distinct message is logged once because errorMessages is a sorted set.
    Map<String, Set<String>> objectsByType = new HashMap<String, Set<String>>();

    SortedSet<String> errorMessages = new TreeSet<String>();

    for (String type : availableTypes) {
      // Known names per type come from the rows read for this schema, so only objects that exist
      // here count as known.
      objectsByType.put(type, getObjectNames(type, existingSynonyms, new HashSet<SynonymRule>()));
    }

    Set<SynonymRule> synonymRules = new HashSet<SynonymRule>();
    for (SynonymRule originalRule : getOriginalRules()) {
      if (!objectsByType.containsKey(originalRule.objectType)) {
        errorMessages.add("Unsupported object type: " + originalRule.objectType);
        continue;
      }
      Set<String> typeObjectNames = objectsByType.get(originalRule.objectType);
      if (typeObjectNames == null) {
        typeObjectNames = new HashSet<String>();
      }

      Set<String> excludeObjects = new HashSet<String>();
      if (originalRule.excludeObjects != null) {
        // excludeObjects entries have the form TYPE:NAME, and only names whose type matches the
        // rule's type are kept. Example: "TABLE:T1, VIEW:V1" on a TABLE rule excludes T1 only.
        List<String> objectAndTypes = StringUtil.splitAndTrim(originalRule.excludeObjects, ",");
        for (String objAndType : objectAndTypes) {
          String type = objAndType.replaceFirst(":.*", "");
          if (type.equalsIgnoreCase(originalRule.objectType)) {
            excludeObjects.add(objAndType.replaceFirst(".*:", ""));
          }
        }
      }

      for (String excluded : excludeObjects) {
        if (!typeObjectNames.contains(excluded)) {
          // Rules made from ALL carry the same exclusion list into every type, so unknown
          // exclusions are not reported for them.
          if (originalRule.specifiedAsAll == null || !originalRule.specifiedAsAll.booleanValue()) {
            errorMessages.add("Unknown excluded " + originalRule.objectType + " " + excluded);
          }
        }
      }

      if (originalRule.objectName == null) {
        // synonymsOfType returns every object row of the type, with or without a synonym, so each
        // object of that type gets a clone.
        for (ObjectSynonym synonym : synonymsOfType(existingSynonyms, originalRule.objectType)) {
          if (originalRule.objectSchemas != null) {
            if (!StringUtil.splitAndTrim(originalRule.objectSchemas.toUpperCase(), ",")
                .contains(objectSchemaName.toUpperCase())) {
              continue;
            }
          }

          // The clone is pinned to this schema and object; clone() also resets specifiedAsAll to
          // null.
          SynonymRule clone = (SynonymRule) originalRule.clone();

          clone.excludeObjects = null;
          clone.objectSchemas = objectSchemaName;
          clone.objectName = synonym.objectName;

          if (excludeObjects.size() != 0 && excludeObjects.contains(clone.objectName)) {
            continue;
          }

          synonymRules.add(clone);
        }
      } else {
        if (originalRule.objectSchemas != null) {
          if (!StringUtil.splitAndTrim(originalRule.objectSchemas.toUpperCase(), ",")
              .contains(objectSchemaName.toUpperCase())) {
            continue;
          }
        }
        // A named object that is missing from this schema is logged and skipped; the change does
        // not fail.
        if (!typeObjectNames.contains(originalRule.objectName)) {
          errorMessages.add("Unknown " + originalRule.objectType.toLowerCase() + " " + originalRule.objectName);
          continue;
        } else {
          SynonymRule clone = (SynonymRule) originalRule.clone();
          clone.excludeObjects = null;
          clone.objectSchemas = objectSchemaName;
          if (excludeObjects.size() != 0 && excludeObjects.contains(clone.objectName)) {
            continue;
          }

          synonymRules.add(clone);
        }

      }
    }

    for (String error : errorMessages) {
      log("AutoSynonymForObjects error, continuing with other synonyms: " + error);
    }

    return synonymRules;
  }

  private Set<ObjectSynonym> synonymsOfType(Collection<ObjectSynonym> synonyms, String objectType) {
    Set<ObjectSynonym> returnSet = new HashSet<ObjectSynonym>();
    for (ObjectSynonym synonym : synonyms) {
      if (synonym.objectType.equals(objectType)) {
        returnSet.add(synonym);
      }
    }
    return returnSet;
  }

  /**
   * Returns the sorted, distinct names of the objects of the given type among the rows read.
   */
  private SortedSet<String> getObjectNames(String type, Collection<ObjectSynonym> existingSynonyms,
      Set<SynonymRule> expandedRules) {
    SortedSet<String> returnSet = new TreeSet<String>();

    for (ObjectSynonym synonym : existingSynonyms) {
      if (synonym.objectType.equals(type)) {
        returnSet.add(synonym.objectName);
      }
    }

    return returnSet;
  }

  /**
   * Left-joins the owner's objects in ALL_OBJECTS to same-named synonyms owned by any of the given
   * synonym schemas, so each object gives one row per matching synonym, or one row with null
   * synonym columns. Temporary, generated and package-body objects are left out, as are the tables
   * that back materialized views.
   */
  protected Set<ObjectSynonym> readExistingSynonyms(String objectSchemaName, Set<String> synonymSchemas,
      Database database) throws DatabaseException {
    Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

    Set<ObjectSynonym> synonyms = new HashSet<ObjectSynonym>();

    // Quotes each schema for the IN list. Example: {PUBLIC, APP} becomes 'PUBLIC', 'APP', in the
    // set's iteration order.
    String synonymSchemasString = StringUtil.join(synonymSchemas, ", ", new StringUtil.StringUtilFormatter() {

      public String toString(Object obj) {
        return "'" + obj.toString() + "'";
      }
    });
    for (Map<String, ?> row : executor.queryForList(new RawSqlStatement(
        "SELECT OBJ.OWNER, OBJ.OBJECT_NAME, OBJ.OBJECT_TYPE, SYN.SYNONYM_NAME, SYN.OWNER AS SYN_OWNER"
            + " FROM ALL_OBJECTS OBJ " + "LEFT OUTER JOIN " + "(SELECT * FROM ALL_SYNONYMS NST"
            + " WHERE NST.SYNONYM_NAME=NST.TABLE_NAME AND NST.OWNER IN (" + synonymSchemasString
            + ")) SYN ON SYN.TABLE_NAME=OBJ.OBJECT_NAME AND SYN.TABLE_OWNER=OBJ.OWNER" + " WHERE TEMPORARY='N'"
            + " AND GENERATED='N' AND OBJECT_TYPE != 'PACKAGE BODY' AND OBJ.OWNER='" + objectSchemaName + "'" +
            // Leave out the tables that back materialized views
            " AND (OBJ.OWNER, OBJ.OBJECT_NAME, OBJ.OBJECT_TYPE) NOT IN " +
            "(SELECT OWNER, OBJECT_NAME,'TABLE' FROM ALL_OBJECTS WHERE OWNER='" + objectSchemaName
            + "' AND OBJECT_TYPE='MATERIALIZED VIEW')"))) {
      if (((String) row.get("OBJECT_NAME")).matches("SYS_.*\\$")) {
        // these are oracle bookkeeping objects, skip them
        continue;
      }

      ObjectSynonym objectSynonym = new ObjectSynonym();
      objectSynonym.objectSchema = (String) row.get("OWNER");
      objectSynonym.objectType = (String) row.get("OBJECT_TYPE");
      objectSynonym.objectName = (String) row.get("OBJECT_NAME");
      objectSynonym.synonymName = (String) row.get("SYNONYM_NAME");
      objectSynonym.synonymSchema = (String) row.get("SYN_OWNER");
      // PUBLIC is stored as null to match rules, where a null synonymSchema means a public
      // synonym.
      if ("PUBLIC".equals(objectSynonym.synonymSchema)) {
        objectSynonym.synonymSchema = null;
      }

      synonyms.add(objectSynonym);
    }

    return synonyms;
  }

  /**
   * The synonym takes the object's own name; it is private, owned by synonymSchema, when a schema
   * is given and public when it is null. Only the first generated SQL string is returned.
   */
  private String addSynonym(String synonymSchema, String objectSchemaName, String objectName, Database database) {
    CreateSynonymStatement statement = new CreateSynonymStatement(synonymSchema, null, objectName, objectSchemaName,
        null, objectName);

    statement.setPrivate(synonymSchema != null);

    return SqlGeneratorFactory.getInstance().generateSql(statement, database)[0].toSql();
  }

  private String removeSynonym(String synonymSchema, String synonymName, String objectSchemaName, String objectName,
      Database database) {

    // As in addSynonym, a null synonymSchema selects a public drop; only the first generated SQL
    // string is returned.
    DropSynonymStatement statement = new DropSynonymStatement(synonymSchema, null, synonymName);
    statement.setPrivate(synonymSchema != null);

    return SqlGeneratorFactory.getInstance().generateSql(statement, database)[0].toSql();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void load(ParsedNode parsedNode, ResourceAccessor resourceAccessor) throws ParsedNodeException {
    // Each rule node is multiplied out, so every comma-separated objects entry combined with every
    // synonymSchemas entry gives one SynonymRule. Example: objects "TABLE, VIEW:V1" with
    // synonymSchemas "A, B" gives four rules.
    super.load(parsedNode, resourceAccessor);

    List<ParsedNode> ruleNodes = parsedNode.getChildren(null, "rule");

    for (ParsedNode node : ruleNodes) {
      for (String object : StringUtil.splitAndTrim((String) node.getChildValue(null, "objects", ""), ",")) {
        for (String synonymSchema : StringUtil.splitAndTrim((String) node.getChildValue(null, "synonymSchemas", ""),
            ",")) {
          SynonymRule rule = new SynonymRule();

          rule.excludeObjects = (String) node.getChildValue(null, "excludeObjects", String.class);
          rule.synonymSchema = StringUtil.trimToNull(synonymSchema);
          rule.excludeObjects = StringUtil.trimToNull(rule.excludeObjects);
          rule.objectSchemas = (String) node.getChildValue(null, "objectSchemas", String.class);

          if (object == null) {
            rules.add(rule);
            continue;
          }

          if (object.contains(":")) {
            // An entry of the form TYPE:NAME names one object, while a bare type leaves objectName
            // null, which means all objects of that type.
            String[] split = object.split(":");
            rule.objectType = split[0];
            rule.objectName = split[1];
          } else {
            rule.objectType = object;
          }

          // Upper-cased to match availableTypes and the OBJECT_TYPE values from the database.
          rule.objectType = rule.objectType.toUpperCase();

          // ALL becomes one clone per available type, each marked specifiedAsAll so that
          // expandRules skips reporting exclusions that are unknown for that type.
          if (rule.objectType.equals("ALL")) {
            try {
              for (String type : availableTypes) {
                SynonymRule clone = (SynonymRule) rule.clone();
                clone.objectType = type;
                clone.specifiedAsAll = true;

                rules.add(clone);
              }
            } catch (Exception e) {
              throw new UnexpectedLiquibaseException(e);
            }
          } else {
            rules.add(rule);
          }
        }
      }
    }
  }

  /**
   * Log message and also store in internal log record so it can be returned for messages
   */
  private void log(String message) {
    logMessages.add(message);
    Scope.getCurrentScope().getLog(AutoSynonymForObjectsChange.class).severe(message);
  }

  public List<String> getLogMessages() {
    return logMessages;
  }

  /**
   * One rule, holding a null synonymSchema for a public synonym; after expansion objectSchemas
   * holds a single schema name and objectName is set.
   */
  protected static class SynonymRule implements Cloneable {

    protected String objectType, excludeObjects;

    protected String objectName;

    protected String synonymSchema;

    protected String objectSchemas;

    public Boolean specifiedAsAll;

    @Override
    public String toString() {
      return "[" + objectSchemas + "]." + objectName + " (" + objectType + ") on " + synonymSchema;
    }

    @Override
    public Object clone() {
      try {
        SynonymRule clone = (SynonymRule) super.clone();
        // Every clone starts with specifiedAsAll cleared, so load sets it after cloning and the
        // clones made in expandRules carry null.
        clone.specifiedAsAll = null;
        return clone;
      } catch (CloneNotSupportedException e) {
        throw new UnexpectedLiquibaseException(e);
      }
    }
  }

  /**
   * One row from the query in readExistingSynonyms; synonymName and synonymSchema are null when
   * the object has no matching synonym, and synonymSchema is also null for a public synonym.
   */
  protected static class ObjectSynonym {
    protected String objectSchema, objectName, objectType, synonymSchema, synonymName;

    @Override
    public String toString() {
      return synonymSchema + "." + synonymName + " to " + objectSchema + "." + objectName + " (" + objectType + ")";
    }
  }
}
