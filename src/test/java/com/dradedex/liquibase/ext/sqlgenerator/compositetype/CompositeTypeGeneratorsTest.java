/*
 * Renders composite-type statements for PostgreSQL through the generator factory and compares the
 * exact SQL for ALTER TYPE with added and dropped attributes, for owner changes and for DROP TYPE.
 * It also checks that an alter with no attributes fails validation and that no generator supports
 * DROP TYPE on H2.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.DropDataTypeAttribute;
import com.dradedex.liquibase.ext.statement.compositetype.AlterCompositeTypeAttributesStatement;
import com.dradedex.liquibase.ext.statement.compositetype.ChangeCompositeTypeOwnerStatement;
import com.dradedex.liquibase.ext.statement.compositetype.DropCompositeTypeStatement;

import java.util.Collections;
import java.util.List;

import liquibase.database.core.H2Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompositeTypeGeneratorsTest {

    private static final PostgresDatabase POSTGRES = new PostgresDatabase();

    private static String sql(SqlStatement statement) {
        return SqlGeneratorFactory.getInstance().generateSql(statement, POSTGRES)[0].toSql();
    }

    @Test
    void alterJoinsTheGroupsPresentWithSingleCommasAndNeedsOne() {
        AddDataTypeAttribute add = new AddDataTypeAttribute();
        add.setName("a");
        add.setType("int");
        add.setCollation("C");
        DropDataTypeAttribute drop1 = new DropDataTypeAttribute();
        drop1.setName("b");
        drop1.setIfExists(true);
        drop1.setOnDelete("CASCADE");
        DropDataTypeAttribute drop2 = new DropDataTypeAttribute();
        drop2.setName("c");

        // Groups come out add first, then drop, joined by ', '. COLLATE quotes C, and IF EXISTS
        // and CASCADE appear only on drop1; the null group in between adds nothing.
        assertEquals("ALTER TYPE s.t ADD ATTRIBUTE a int COLLATE \"C\", DROP ATTRIBUTE IF EXISTS b CASCADE, DROP ATTRIBUTE c",
                sql(new AlterCompositeTypeAttributesStatement(null, "s", "t", List.of(add), null, List.of(drop1, drop2))));

        AlterCompositeTypeAttributesStatement empty = new AlterCompositeTypeAttributesStatement(null, "s", "t", Collections.emptyList(), null, null);
        // An empty add list with null for the other groups leaves no attribute, so validation
        // reports this error.
        assertTrue(SqlGeneratorFactory.getInstance().validate(empty, POSTGRES).getErrorMessages().contains("You must specify at least one attribute"));
    }

    @Test
    void ownerKeywordsStayUnquotedAndDropOptionsAreOptional() {
        // current_user stays a bare keyword, while a role name with a space is double-quoted.
        assertEquals("ALTER TYPE s.t OWNER TO current_user", sql(new ChangeCompositeTypeOwnerStatement(null, "s", "t", "current_user")));
        assertEquals("ALTER TYPE s.t OWNER TO \"Some Role\"", sql(new ChangeCompositeTypeOwnerStatement(null, "s", "t", "Some Role")));
        // With both option arguments null, DROP TYPE gets no extra clauses.
        assertEquals("DROP TYPE s.t", sql(new DropCompositeTypeStatement(null, "s", "t", null, null)));
        // The factory finds no generator for this statement on H2.
        assertFalse(SqlGeneratorFactory.getInstance().supports(new DropCompositeTypeStatement(null, "s", "t", null, null), new H2Database()));
    }
}
