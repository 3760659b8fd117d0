package com.dradedex.liquibase.ext.appdba.autosynonym.change;

import static com.dradedex.liquibase.ext.appdba.StandInClients.change;
import static com.dradedex.liquibase.ext.appdba.StandInClients.offline;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.appdba.StandInClients.RecordingExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.executor.ExecutorService;
import liquibase.statement.core.RawSqlStatement;
import org.junit.jupiter.api.Test;

class AutoSynonymForObjectsChangeTest {

    private static Map<String, ?> row(String name, String type, String synonymOwner) {
        Map<String, Object> row = new HashMap<>();
        row.put("OWNER", "HR");
        row.put("OBJECT_NAME", name);
        row.put("OBJECT_TYPE", type);
        row.put("SYNONYM_NAME", synonymOwner == null ? null : name);
        row.put("SYN_OWNER", synonymOwner);
        return row;
    }

    @Test
    void createsTheMissingSynonymsOfTheRuleAndDropsTheExcludedOnes() throws Exception {
        Database db = offline("offline:oracle?catalog=HR");
        RecordingExecutor catalog = new RecordingExecutor();
        Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", db, catalog);
        try {
            catalog.maps = List.of(row("EMP", "TABLE", null), row("DEPT", "TABLE", "APP_RO"),
                    row("JOBS", "TABLE", "APP_RO"), row("EMP_V", "VIEW", null), row("SYS_IL0000$", "TABLE", null));
            AutoSynonymForObjectsChange change = change("appdba/autosynonym/changelog.xml", "auto", db);

            List<String> sql = Arrays.stream(change.generateStatements(db)).map(s -> ((RawSqlStatement) s).getSql())
                    .collect(Collectors.toList());
            assertEquals(List.of("CREATE SYNONYM APP_RO.EMP FOR HR.EMP", "DROP SYNONYM APP_RO.DEPT"), sql);
            assertTrue(catalog.sql.get(0).contains("NST.OWNER IN ('APP_RO')") && catalog.sql.get(0).contains("OBJ.OWNER='HR'"), catalog.sql.get(0));
        } finally {
            Scope.getCurrentScope().getSingleton(ExecutorService.class).clearExecutor("jdbc", db);
        }
    }
}
