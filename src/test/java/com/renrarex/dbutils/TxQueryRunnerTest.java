/*
 * Tests each TxQueryRunner operation outside any transaction, against freshly made tables: update,
 * the query overloads, batch, insert and insertBatch with generated keys, and execute for plain
 * statements and a stored procedure. JdbcUtilsTest also uses the table helper. The last test
 * drives every operation into a SQLException on a missing table, more times than the pool has
 * connections. It then runs a working update to show that the failed calls handed their
 * connections back.
 */
package com.renrarex.dbutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.Test;

public class TxQueryRunnerTest {
    private final TxQueryRunner runner = new TxQueryRunner();

    /** Makes a fresh table with an auto-increment id and a name. */
    static void table(String name) throws Exception {
        // Dropping and recreating lets tests rerun on the same database and restarts
        // auto-increment ids at 1, which the key and procedure tests below rely on.
        TxQueryRunner runner = new TxQueryRunner();
        runner.update("DROP TABLE IF EXISTS " + name);
        runner.update("CREATE TABLE " + name + " (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))");
    }

    @Test
    public void updateChangesRowsAndQueryReadsThemBack() throws Exception {
        table("t_update");
        assertEquals(1, runner.update("INSERT INTO t_update (name) VALUES (?)", "a"));
        // The explicit id 5 puts "b" after the auto id 1, so ORDER BY id yields A then B, and only
        // one row has id > 1.
        assertEquals(1, runner.update("INSERT INTO t_update (id, name) VALUES (?, ?)", 5, "b"));
        // UPPER applies to both rows, so 2 rows are reported changed.
        assertEquals(2, runner.update("UPDATE t_update SET name = UPPER(name)"));

        assertEquals(Arrays.asList("A", "B"),
                runner.query("SELECT name FROM t_update ORDER BY id", new ColumnListHandler<String>()));
        // Single-parameter overload: the parameter sits between the SQL and the handler.
        assertEquals("B", runner.query("SELECT name FROM t_update WHERE id = ?", 5, new ScalarHandler<String>()));
        // Parameters passed as an Object[]: only the row with id 5 matches, so COUNT(*) comes back
        // as a Long of 1.
        assertEquals(Long.valueOf(1), runner.query("SELECT COUNT(*) FROM t_update WHERE id > ? AND name = ?",
                new Object[]{1, "B"}, new ScalarHandler<Long>()));
        // Handler first, with varargs parameters after it.
        assertEquals(Integer.valueOf(5),
                runner.query("SELECT id FROM t_update WHERE name = ?", new ScalarHandler<Integer>(), "B"));
    }

    @Test
    public void batchReturnsOneCountPerRow() throws Exception {
        table("t_batch");
        // Each inner array binds one execution of the statement, giving one update count per row.
        int[] counts = runner.batch("INSERT INTO t_batch (name) VALUES (?)", new Object[][]{{"a"}, {"b"}, {"c"}});
        assertArrayEquals(new int[]{1, 1, 1}, counts);
    }

    @Test
    public void insertReturnsGeneratedKeys() throws Exception {
        table("t_insert");
        // An empty VALUES () list still inserts a row; ScalarHandler reads its generated key 1
        // from the keys result.
        assertEquals(1, runner.insert("INSERT INTO t_insert () VALUES ()", new ScalarHandler<Number>()).intValue());
        assertEquals(2, runner.insert("INSERT INTO t_insert (name) VALUES (?)", new ScalarHandler<Number>(), "b")
                .intValue());
        // ColumnListHandler collects one generated key per batch row, continuing the sequence at 3
        // and 4.
        List<Number> keys = runner.insertBatch("INSERT INTO t_insert (name) VALUES (?)",
                new ColumnListHandler<Number>(), new Object[][]{{"c"}, {"d"}});
        assertEquals(2, keys.size());
        assertEquals(3, keys.get(0).intValue());
        assertEquals(4, keys.get(1).intValue());
    }

    @Test
    public void executeRunsStatementsAndProcedures() throws Exception {
        table("t_execute");
        // The rows get ids 1, 2 and 3, so the two "b" rows are ids 2 and 3.
        runner.batch("INSERT INTO t_execute (name) VALUES (?)", new Object[][]{{"a"}, {"b"}, {"b"}});
        runner.update("DROP PROCEDURE IF EXISTS p_names");
        runner.update("CREATE PROCEDURE p_names(IN n VARCHAR(20)) SELECT id FROM t_execute WHERE name = n ORDER BY id");

        // With a handler, execute returns one handled list per result set; the procedure yields a
        // single one.
        List<List<Integer>> results = runner.execute("{call p_names(?)}", new ColumnListHandler<Integer>(), "b");
        assertEquals(Arrays.asList(2, 3), results.get(0));
        // Without a handler, execute returns the update count, here the two deleted rows.
        assertEquals(2, runner.execute("DELETE FROM t_execute WHERE name = ?", "b"));
    }

    /**
     * The timeout bounds the test if leaked connections leave callers waiting on the pool.
     */
    @Test(timeout = 60000)
    public void failingStatementThrowsAndHandsBackItsConnection() throws Exception {
        table("t_failing");
        String insert = "INSERT INTO missing_table (name) VALUES (?)";
        String select = "SELECT name FROM missing_table WHERE name = ?";
        ScalarHandler<String> scalar = new ScalarHandler<String>();
        // More failures than the pool's 15 connections: each must hand its connection back.
        for (int i = 0; i < 20; i++) {
            assertThrows(SQLException.class, () -> runner.update(insert, "a"));
            assertThrows(SQLException.class, () -> runner.query("SELECT name FROM missing_table", scalar));
        }
        // Binds two values to a statement with only one placeholder.
        assertThrows(SQLException.class, () -> runner.update(insert, "a", "b"));
        assertThrows(SQLException.class, () -> runner.update("DELETE FROM missing_table"));
        assertThrows(SQLException.class, () -> runner.query(select, "a", scalar));
        assertThrows(SQLException.class, () -> runner.query(select, new Object[]{"a"}, scalar));
        assertThrows(SQLException.class, () -> runner.query(select, scalar, "a"));
        assertThrows(SQLException.class, () -> runner.batch(insert, new Object[][]{{"a"}}));
        assertThrows(SQLException.class, () -> runner.insert(insert, scalar, "a"));
        assertThrows(SQLException.class, () -> runner.insert("INSERT INTO missing_table () VALUES ()", scalar));
        assertThrows(SQLException.class, () -> runner.insertBatch(insert, scalar, new Object[][]{{"a"}}));
        assertThrows(SQLException.class, () -> runner.execute(insert, "a"));
        assertThrows(SQLException.class, () -> runner.execute(select, scalar, "a"));
        // This succeeds after all those failures only if the pool still has a free connection.
        assertEquals(1, runner.update("INSERT INTO t_failing (name) VALUES (?)", "a"));
    }
}
