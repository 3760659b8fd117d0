/*
 * Builds the storage-options text for a DB2 table by reading catalog rows and appending SQL
 * clauses to a shared StringBuilder. getQuery supplies the main catalog query, and processRow
 * turns one of its result rows into clauses by calling the append helpers in a fixed order, so the
 * clause order in the output follows that order. Some helpers read only the row. Others run their
 * own queries through the jdbc executor, for distribution columns, range partitions and table
 * options. Each query filters by table name and, when a schema is set, by creator or schema, with
 * quotes doubled by escapeLiteral.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.db2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

public class Db2TableHandler extends BaseDb2Handler {

	@Override
	public boolean supports(Database database, DatabaseObject foundObject) {
		// Both checks must pass, so a DB2 view or index, or a table in another database, gets no
		// clauses from this handler.
		return database instanceof DB2Database && foundObject instanceof Table;
	}

	// Doubles single quotes so a value can be embedded in a quoted SQL literal
	private static String escapeLiteral(String value) {
		// Null passes through unchanged. For example, O'Brien becomes O''Brien, so the embedded
		// quote no longer ends the literal.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * The ngname condition in WHERE also drops rows where the table tablespace join found no
	 * match, because comparing a null ngname with != yields unknown in SQL.
	 */
	@Override
	protected String getQuery(DatabaseObject foundObject) {
		// Rows are matched by table name, and by creator when a schema is known. Tables whose tablespace belongs to IBMCATGROUP are
		// filtered out. The index join can return several rows per table, which are ordered by
		// index type.
		return "select t.tbspace, sec_pol.SECPOLICYNAME, t.COMPRESSION, t.ROWCOMPMODE,  t.ENCODING_SCHEME, t.DATA_CAPTURE,  t.OVERFLOW,  t.PCTFREE,  t.PARTITION_MODE, t.DROPRULE, t.LOGGED, t.LONG_TBSPACE, t.INDEX_TBSPACE, tbl_sp.DEFINER as TBL_DEFINER, tbl_sp.NGNAME as TBL_NGNAME, idx_sp.DEFINER as IDX_DEFINER, idx_sp.NGNAME  as IDX_NGNAME, lng_sp.DEFINER as LNG_DEFINER, lng_sp.NGNAME as LNG_NGNAME, ind.TBNAME, ind.COLNAMES, ind.INDEXTYPE, check.TEXT as SEQUENCE_KEY_SPEC, check.NAME from sysibm.systables t "
				+ "LEFT OUTER JOIN SYSIBM.SYSSECURITYPOLICIES sec_pol " + "ON sec_pol.SECPOLICYID = t.SECPOLICYID "
				+ "left outer join sysibm.systablespaces tbl_sp " + "on t.tbspace=tbl_sp.tbspace "
				+ "left outer join sysibm.systablespaces idx_sp " + "on t.index_tbspace=idx_sp.tbspace "
				+ "left outer join sysibm.systablespaces lng_sp " + "on t.long_tbspace=lng_sp.tbspace "
				+ "LEFT OUTER JOIN SYSIBM.SYSINDEXES ind " + "ON ind.TBNAME = t.NAME AND ind.TBCREATOR = t.CREATOR "
				+ "LEFT OUTER JOIN SYSIBM.SYSCHECKS check "
				+ "ON t.NAME =check.TBNAME AND t.CREATOR = check.TBCREATOR "
				+ "WHERE t.NAME='" + escapeLiteral(foundObject.getName()) + "'"
				+ (foundObject.getSchema() != null ? " AND t.CREATOR='" + escapeLiteral(foundObject.getSchema().getCatalogName()) + "' " : "")
				+ "AND  tbl_sp.ngname != 'IBMCATGROUP' ORDER BY ind.INDEXTYPE"; 
	}

	/**
	 * Partitioning-key columns have partkeyseq above zero, and ordering by it keeps them in key
	 * order for the DISTRIBUTE BY HASH list.
	 */
	private String getDistributionQuery(DatabaseObject foundObject) {
		String sql = "select name from sysibm.syscolumns where tbname='" + escapeLiteral(foundObject.getName()) + "' and partkeyseq > 0";
		if (foundObject.getSchema() != null) {
			sql += " and tbcreator='" + escapeLiteral(foundObject.getSchema().getCatalogName()) + "'";
		}
		sql += " order by partkeyseq";
		return sql;
	}

	/**
	 * Returns one row per range-partitioning key column in key position order, with the nullsfirst
	 * flag that appendDataPartitionsClauses turns into NULLS FIRST or NULLS LAST.
	 */
	private String getPartitionExpressionQuery(DatabaseObject foundObject) {
		String sql = "select datapartitionexpression, nullsfirst" + " from syscat.DATAPARTITIONEXPRESSION"
				+ " where tabname='" + escapeLiteral(foundObject.getName()) + "'";
		if (foundObject.getSchema() != null) {
			sql += " and tabschema='" + escapeLiteral(foundObject.getSchema().getCatalogName()) + "'";
		}
		sql += " order by datapartitionkeyseq";
		return sql;
	}

	/**
	 * The inner join gives each partition row its tablespace's definer and node group, which
	 * decide whether IN is written. Ordering by seqno keeps the partitions in sequence.
	 */
	private String getPartitionElementQuery(DatabaseObject foundObject) {
		String sql = "select lowvalue, highvalue, lowinclusive, highinclusive, tbspace, ts.definer as ts_definer, ts.ngname"
				+ " from sysibm.SYSDATAPARTITIONS p" + " inner join sysibm.systablespaces ts"
				+ " on p.tbspaceid=ts.tbspaceid" + " where p.tabname='" + escapeLiteral(foundObject.getName()) + "'";
		if (foundObject.getSchema() != null) {
			sql += " and p.tabschema='" + escapeLiteral(foundObject.getSchema().getCatalogName()) + "'";
		}
		sql += " order by seqno";
		return sql;
	}

	/**
	 * The schema filter here uses the schema's name, not its catalog name. With no ORDER BY,
	 * options come out in whatever order the database returns them.
	 */
	private String getOptionsQuery(DatabaseObject foundObject) {
		String sql = "SELECT opt.OPTION, opt.SETTING FROM SYSIBM.SYSTABOPTIONS opt JOIN SYSIBM.SYSTABLES t ON opt.TABNAME = t.NAME AND opt.TABSCHEMA = t.CREATOR WHERE t.NAME ='"
				+ escapeLiteral(foundObject.getName()) + "'";
		if (foundObject.getSchema() != null) {
			sql += " and t.CREATOR='" + escapeLiteral(foundObject.getSchema().getName()) + "'";
		}
		return sql;
	}

	/**
	 * appendDataPartitionsClauses and appendOptions do not read row. They, along with
	 * appendDistributionClauses, run a fresh query and append on every call.
	 */
	@Override
	protected void processRow(Database database, DatabaseObject foundObject, StringBuilder storageOptions,
			Map<String, ?> row) throws DatabaseException {
		appendOrganizationClause(row, storageOptions);
		appendDataCapture(row, storageOptions);
		appendTableSpaceClauses(row, storageOptions);
		appendDistributionClauses(row, database, foundObject, storageOptions);
		appendDataPartitionsClauses(database, foundObject, storageOptions);
		appendCompression(row, storageOptions);
		appendRestrictOnDrop(row, storageOptions);
		appendEncoding(row, storageOptions);
		appendSecurityPolicy(row, storageOptions);
		appendOptions(database, storageOptions, foundObject);
	}

	/**
	 * At most one ORGANIZE BY form is written per row, chosen by INDEXTYPE. The insert-time test
	 * must come before the plain DIM branch, because both match DIM.
	 */
	private void appendOrganizationClause(Map<String, ?> rows, StringBuilder storageOptions) throws DatabaseException {
		if (rows.size() > 0) {
			// ORGANIZE BY INSERT TIME
			if (rows.get("INDEXTYPE") != null
					&& "DIM".equalsIgnoreCase(StringUtil.trimToNull(rows.get("INDEXTYPE").toString()))
					&& rows.get("COLNAMES").toString().contains("+SQL000000000000000")) {
				storageOptions.append(" ORGANIZE BY INSERT TIME ");
			}
			// ORGANIZE BY DIMENSIONS
			else if (rows.get("INDEXTYPE") != null
					&& "BLOK".equalsIgnoreCase(StringUtil.trimToNull(rows.get("INDEXTYPE").toString()))) {
				// COLNAMES holds signed names, for example "+A+B-C". Stripping the leading sign
				// gives "A+B-C", and replacing each remaining sign gives "A, B, C".
				String colNames = rows.get("COLNAMES").toString();
				colNames = colNames.replaceFirst("^[+-]", "");
				colNames = colNames.replaceAll("[+-]", ", ");
				
				storageOptions.append(" ORGANIZE BY DIMENSIONS (").append(colNames).append(") ");
			} else if (rows.get("INDEXTYPE") != null
					&& "DIM".equalsIgnoreCase(StringUtil.trimToNull(rows.get("INDEXTYPE").toString()))) {
				// Only the leading sign is stripped here, so "+REGION" becomes "REGION".
				storageOptions.append(" ORGANIZE BY DIMENSIONS ( ").append(rows.get("COLNAMES").toString().replaceFirst("^[+-]", "")).append(" ) ");
			} // ORGANIZE BY KEY SEQUENCE
			else if (rows.get("INDEXTYPE") != null
					&& "RCT".equalsIgnoreCase(StringUtil.trimToNull(rows.get("INDEXTYPE").toString()))) {
				// The \B needs a non-word character before the space, such as the ")" closing a
				// range. An AND that follows a value, like "1 AND", therefore does not split.
				String[] parts = rows.get("SEQUENCE_KEY_SPEC").toString().split("\\B AND[^()]"); // Not an AND inside the
																									// brackets
				storageOptions.append(" ORGANIZE BY KEY SEQUENCE ( ");
				// end counts down so that no comma follows the last range.
				int end = parts.length - 1;
				for (String part : parts) {
					// Each part looks like "(ID >= 1 AND ID <= 100)". This yields column "ID",
					// startingFrom " 1" (taken from ">=" to " AND" with ">=" removed) and endingAt
					// " 100", so the output is "ID STARTING FROM  1 ENDING AT  100".
					String columnName = part.substring(1, part.indexOf(" >="));
					String startingFrom = part.substring(part.indexOf(">="), part.indexOf(" AND")).replace(">=", "");
					String endingAt = part.substring(part.indexOf("<="), part.indexOf(")")).replace("<=", "");
					storageOptions.append(columnName).append(" STARTING FROM ").append(startingFrom)
							.append(" ENDING AT ").append(endingAt);
					if (end != 0) {
						storageOptions.append(", ");
					}
					end--;
				}
				storageOptions.append(") ");

				// The check constraint's NAME picks the overflow clause. Any name other than RCT
				// or RCT_OFLOW adds neither clause.
				if ("RCT".equalsIgnoreCase(StringUtil.trimToNull(rows.get("NAME").toString()))) {
					storageOptions.append("DISALLOW OVERFLOW ");
				} else if ("RCT_OFLOW".equalsIgnoreCase(StringUtil.trimToNull(rows.get("NAME").toString()))) {
					storageOptions.append("ALLOW OVERFLOW ");
				}

				// PCTFREE is appended with no trailing space, unlike most other clauses.
				if (rows.get("PCTFREE") != null) {
					storageOptions.append("PCTFREE ").append(rows.get("PCTFREE"));
				}
			}
		}
	}

	/**
	 * N maps to DATA CAPTURE NONE, and both Y and L map to CHANGES. A null or any other value adds
	 * nothing.
	 */
	private void appendDataCapture(Map<String, ?> row, StringBuilder storageOptions) {
		if (row.size() > 0) {
			if (row.get("DATA_CAPTURE") != null
					&& "N".equalsIgnoreCase(StringUtil.trimToNull(row.get("DATA_CAPTURE").toString()))) {
				storageOptions.append(" DATA CAPTURE NONE ");
			} else if (row.get("DATA_CAPTURE") != null
					&& ("Y".equalsIgnoreCase(StringUtil.trimToNull(row.get("DATA_CAPTURE").toString()))
					|| "L".equalsIgnoreCase(StringUtil.trimToNull(row.get("DATA_CAPTURE").toString())))) {
				storageOptions.append(" DATA CAPTURE CHANGES ");
			}
		}
	}

	/**
	 * Each of the three tablespaces is written only when it is set, not defined by SYSIBM and not
	 * in the IBMCATGROUP node group. toString is called directly on the definer and node-group
	 * values.
	 */
	private void appendTableSpaceClauses(Map<String, ?> row, StringBuilder storageOptions) {
		if (row.size() > 0) {
			if (row.get("TBSPACE") != null
					&& !"SYSIBM".equalsIgnoreCase(StringUtil.trimToNull(row.get("TBL_DEFINER").toString()))
					&& !"IBMCATGROUP".equalsIgnoreCase(StringUtil.trimToNull(row.get("TBL_NGNAME").toString()))) {

				storageOptions.append(" IN ").append(row.get("TBSPACE"));
			}
			if (row.get("INDEX_TBSPACE") != null
					&& !"SYSIBM".equalsIgnoreCase(StringUtil.trimToNull(row.get("IDX_DEFINER").toString()))
					&& !"IBMCATGROUP".equalsIgnoreCase(StringUtil.trimToNull(row.get("IDX_NGNAME").toString()))) {

				storageOptions.append(" INDEX IN ").append(row.get("INDEX_TBSPACE"));
			}
			if (row.get("LONG_TBSPACE") != null
					&& !"SYSIBM".equalsIgnoreCase(StringUtil.trimToNull(row.get("LNG_DEFINER").toString()))
					&& !"IBMCATGROUP".equalsIgnoreCase(StringUtil.trimToNull(row.get("LNG_NGNAME").toString()))) {

				storageOptions.append(" LONG IN ").append(row.get("LONG_TBSPACE"));
			}
		}
	}

	private void appendDistributionClauses(Map<String, ?> baseQueryRows, Database database, DatabaseObject foundObject, StringBuilder storageOptions)
			throws DatabaseException {
		// An empty result means no partitioning-key columns, so nothing is appended even when
		// PARTITION_MODE is set.
		List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
				.queryForList(new RawSqlStatement(getDistributionQuery(foundObject)));

		if (rows.size() > 0) {
			// H lists the key columns, for example A then B gives " DISTRIBUTE BY HASH (A, B)". R
			// gives replication and ignores the column list.
			if (baseQueryRows.get("PARTITION_MODE") != null
					&& "H".equalsIgnoreCase(StringUtil.trimToNull(baseQueryRows.get("PARTITION_MODE").toString()))) {
				List<String> names = new ArrayList<>();
				for (Map<String, ?> row : rows) {
					names.add(((String) row.get("NAME")));
				}
				storageOptions.append(" DISTRIBUTE BY HASH (").append(StringUtil.join(names, ", ")).append(")");
			} else if (baseQueryRows.get("PARTITION_MODE") != null
					&& "R".equalsIgnoreCase(StringUtil.trimToNull(baseQueryRows.get("PARTITION_MODE").toString()))) {
				storageOptions.append(" DISTRIBUTE BY REPLICATION");
			}
		}
	}

	private void appendDataPartitionsClauses(Database database, DatabaseObject foundObject, StringBuilder storageOptions) throws DatabaseException {
		List<Map<String, ?>> expressionRows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
				.queryForList(new RawSqlStatement(getPartitionExpressionQuery(foundObject)));
		// The partition element query runs only when key expressions exist. The PARTITION BY
		// clause is written only when both result sets are non-empty.
		if (expressionRows.size() > 0) {
			List<String> expressions = new ArrayList<>();
			for (Map<String, ?> expression : expressionRows) {
				String str = (String) expression.get("DATAPARTITIONEXPRESSION");
				// NULLSFIRST is compared exactly with "Y", with no trimming or case folding, and
				// any other value means NULLS LAST.
				if (expression.get("NULLSFIRST").equals("Y")) {
					str += " NULLS FIRST";
				} else {
					str += " NULLS LAST";
				}
				expressions.add(str);
			}

			List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
					.queryForList(new RawSqlStatement(getPartitionElementQuery(foundObject)));

			if (rows.size() > 0) {

				storageOptions.append(" PARTITION BY RANGE (").append(StringUtil.join(expressions, ", ")).append(") (");

				List<String> clauses = new ArrayList<>();
				for (Map<String, ?> row : rows) {
					String lowValue = (String) row.get("LOWVALUE");
					String highValue = (String) row.get("HIGHVALUE");
					// Example: low 1, high 100, LOWINCLUSIVE Y, HIGHINCLUSIVE N, and a user
					// tablespace TS1 give "STARTING (1) INCLUSIVE ENDING (100) EXCLUSIVE IN TS1".
					String clause = "STARTING (" + lowValue + ") ";
					if (row.get("LOWINCLUSIVE").equals("Y")) {
						clause += "INCLUSIVE";
					} else {
						clause += "EXCLUSIVE";
					}
					clause += " ENDING (" + highValue + ") ";
					if (row.get("HIGHINCLUSIVE").equals("Y")) {
						clause += "INCLUSIVE";
					} else {
						clause += "EXCLUSIVE";
					}
					// trimToEmpty turns a null definer or node group into "", which lets the IN
					// clause through rather than blocking it.
					if (row.get("TBSPACE") != null && !StringUtil.trimToEmpty((String) row.get("TS_DEFINER")).equals("SYSIBM")
							&& !StringUtil.trimToEmpty((String) row.get("NGNAME")).equals("IBMCATGROUP")) {
						clause += " IN " + row.get("TBSPACE");
					}
					clauses.add(clause);
				}
				// Clauses are joined with ", " and the closing parenthesis matches the "(" opened
				// after the key list.
				storageOptions.append(StringUtil.join(clauses, ", ")).append(")");

			}
		}
	}

	/**
	 * The clause depends on the pair of COMPRESSION and ROWCOMPMODE. N or V with a blank mode
	 * gives COMPRESS NO, without or with NO VALUE COMPRESSION. R or B with A or S gives YES
	 * ADAPTIVE or STATIC, and B adds VALUE COMPRESSION. Any other pair, or a null mode, adds
	 * nothing.
	 */
	private void appendCompression(Map<String, ?> row, StringBuilder storageOptions) {
		if (row.size() > 0) {

			if (row.get("COMPRESSION") != null && row.get("ROWCOMPMODE") != null
					&& "N".equalsIgnoreCase(StringUtil.trimToNull(row.get("COMPRESSION").toString()))
					&& StringUtil.trimToEmpty(row.get("ROWCOMPMODE").toString()).isEmpty()) {
				storageOptions.append(" COMPRESS NO ");
			} else if (row.get("COMPRESSION") != null && row.get("ROWCOMPMODE") != null
					&& "V".equalsIgnoreCase(StringUtil.trimToNull(row.get("COMPRESSION").toString()))
					&& StringUtil.trimToEmpty(row.get("ROWCOMPMODE").toString()).isEmpty()) {
				storageOptions.append(" COMPRESS NO VALUE COMPRESSION ");
			} else if (row.get("COMPRESSION") != null && row.get("ROWCOMPMODE") != null
					&& "R".equalsIgnoreCase(StringUtil.trimToNull(row.get("COMPRESSION").toString()))
					&& "A".equalsIgnoreCase(StringUtil.trimToNull(row.get("ROWCOMPMODE").toString()))) {
				storageOptions.append(" COMPRESS YES ADAPTIVE ");
			} else if (row.get("COMPRESSION") != null && row.get("ROWCOMPMODE") != null
					&& "R".equalsIgnoreCase(StringUtil.trimToNull(row.get("COMPRESSION").toString()))
					&& "S".equalsIgnoreCase(StringUtil.trimToNull(row.get("ROWCOMPMODE").toString()))) {
				storageOptions.append(" COMPRESS YES STATIC ");
			} else if (row.get("COMPRESSION") != null && row.get("ROWCOMPMODE") != null
					&& "B".equalsIgnoreCase(StringUtil.trimToNull(row.get("COMPRESSION").toString()))
					&& "A".equalsIgnoreCase(StringUtil.trimToNull(row.get("ROWCOMPMODE").toString()))) {
				storageOptions.append(" COMPRESS YES ADAPTIVE VALUE COMPRESSION ");
			} else if (row.get("COMPRESSION") != null && row.get("ROWCOMPMODE") != null
					&& "B".equalsIgnoreCase(StringUtil.trimToNull(row.get("COMPRESSION").toString()))
					&& "S".equalsIgnoreCase(StringUtil.trimToNull(row.get("ROWCOMPMODE").toString()))) {
				storageOptions.append(" COMPRESS YES STATIC VALUE COMPRESSION ");
			}
		}
	}

	private void appendRestrictOnDrop(Map<String, ?> row, StringBuilder storageOptions) {
		if (row.size() > 0) {
			// Only R adds the clause. toString is called without a null check, so DROPRULE has to
			// be present in the row.
			if ("R".equalsIgnoreCase(StringUtil.trimToNull(row.get("DROPRULE").toString()))) {
				storageOptions.append(" WITH RESTRICT ON DROP ");
			}
		}
	}

	private void appendEncoding(Map<String, ?> row, StringBuilder storageOptions) {
		if (row.size() > 0) {
			// A gives ASCII and U gives UNICODE. Any other encoding adds nothing. toString is
			// called without a null check.
			if ("A".equalsIgnoreCase(StringUtil.trimToNull(row.get("ENCODING_SCHEME").toString()))) {
				storageOptions.append(" CCSID ASCII ");
			} else if ("U".equalsIgnoreCase(StringUtil.trimToNull(row.get("ENCODING_SCHEME").toString()))) {
				storageOptions.append(" CCSID UNICODE ");
			}
		}
	}

	private void appendSecurityPolicy(Map<String, ?> row, StringBuilder storageOptions) {
		if (row.size() > 0) {
			// The outer join leaves SECPOLICYNAME null when the table has no policy, and then no
			// clause is written.
			if (row.get("SECPOLICYNAME") != null) {
				storageOptions.append(" SECURITY POLICY ").append(row.get("SECPOLICYNAME"));
			}
		}
	}

	private void appendOptions(Database database, StringBuilder storageOptions, DatabaseObject foundObject) throws DatabaseException {
		List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
				.queryForList(new RawSqlStatement(getOptionsQuery(foundObject)));
		if (rows.size() > 0) {
			storageOptions.append(" OPTIONS (");
			// end counts down so no comma follows the last option. Each OPTION is followed by a
			// space and its SETTING as a quoted literal.
			int end = rows.size() - 1;
			for (Map<String, ?> row : rows) {
				// Example: options X=1 and Y=it's give " OPTIONS (X '1',Y 'it''s')".
				// String.valueOf turns a null SETTING into "null".
				storageOptions.append(row.get("OPTION")).append(" '").append(escapeLiteral(String.valueOf(row.get("SETTING")))).append("'");
				if (end != 0) {
					storageOptions.append(",");
				}
				end--;
			}
			storageOptions.append(")");
		}
	}
}
