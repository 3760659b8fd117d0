package com.dradedex.liquibase.ext.appdba.autogrant.change;

import static com.dradedex.liquibase.ext.appdba.StandInClients.change;
import static com.dradedex.liquibase.ext.appdba.StandInClients.offline;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dradedex.liquibase.ext.appdba.StandInClients.RecordingExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.executor.ExecutorService;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;
import org.junit.jupiter.api.Test;

class AutoPermissionForObjectsChangeTest {

    private static Map<String, ?> row(String name, String grantee, String privilege) {
        Map<String, Object> row = new HashMap<>();
        row.put("OBJECT_TYPE", "TABLE");
        row.put("OBJECT_NAME", name);
        row.put("GRANTEE", grantee);
        row.put("PRIVILEGE", privilege);
        return row;
    }

    @Test
    void grantsTheRuleAndRevokesWhatNoRuleWantsBeforeGranting() throws Exception {
        Database db = offline("offline:oracle");
        RecordingExecutor catalog = new RecordingExecutor() {
            @Override
            public List<Map<String, ?>> queryForList(SqlStatement statement) {
                // the column grants (DBA_COL_PRIVS) hold no row
                List<Map<String, ?>> rows = super.queryForList(statement);
                return sql.get(sql.size() - 1).contains("DBA_COL_PRIVS") ? List.of() : rows;
            }
        };
        Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", db, catalog);
        try {
            catalog.maps = List.of(row("EMP", null, null), row("DEPT", "APP_RO", "DELETE"), row("JOBS", "APP_RO", "UPDATE"),
                    row("SYS_IOT_OVER_1", null, null));
            AutoPermissionForObjectsChange change = change("appdba/autogrant/changelog.xml", "auto", db);
            List<String> sql = Arrays.stream(change.generateStatements(db)).map(s -> ((RawSqlStatement) s).getSql())
                    .collect(Collectors.toList());
            assertEquals(List.of("REVOKE DELETE ON HR.DEPT FROM APP_RO", "REVOKE UPDATE ON HR.JOBS FROM APP_RO",
                    "GRANT SELECT ON HR.DEPT TO APP_RO", "GRANT SELECT ON HR.EMP TO APP_RO"), sql);
        } finally {
            Scope.getCurrentScope().getSingleton(ExecutorService.class).clearExecutor("jdbc", db);
        }
    }
}
