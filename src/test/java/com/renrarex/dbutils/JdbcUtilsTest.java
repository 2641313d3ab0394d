/*
 * Tests JdbcUtils transaction control together with TxQueryRunner. Updates the runner makes
 * between beginTransaction and commitTransaction or rollbackTransaction share one connection.
 * committedRows reads through a separate connection from the same data source, so it sees only
 * what has been committed. The tests also check the SQLException thrown for a second begin, or for
 * a commit or rollback with no transaction open. They also check that releaseTransaction closes a
 * connection only when it is not the transaction's own. An after-test rollback ends any
 * transaction that a failed assertion left open.
 */
package com.renrarex.dbutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.After;
import org.junit.Test;

public class JdbcUtilsTest {
    private final TxQueryRunner runner = new TxQueryRunner();

    /** Counts rows through a connection of its own, so only committed rows are seen. */
    private static long committedRows(String table) throws SQLException {
        return new QueryRunner(JdbcUtils.getDataSource())
                .query("SELECT COUNT(*) FROM " + table, new ScalarHandler<Long>());
    }

    /**
     * A failing assertion can leave a transaction open; rolling back here keeps it from reaching
     * the next test, and the exception thrown when none is open is ignored.
     */
    @After
    public void endOpenTransaction() {
        try {
            JdbcUtils.rollbackTransaction();
        } catch (Exception none) {
        }
    }

    @Test
    public void commitMakesTransactionUpdatesVisible() throws Exception {
        TxQueryRunnerTest.table("t_commit");
        JdbcUtils.beginTransaction();
        runner.update("INSERT INTO t_commit (name) VALUES (?)", "a");
        runner.update("INSERT INTO t_commit (name) VALUES (?)", "b");
        // Zero here shows the runner wrote through the transaction's uncommitted connection, not
        // one that commits on its own.
        assertEquals(0, committedRows("t_commit"));
        JdbcUtils.commitTransaction();
        assertEquals(2, committedRows("t_commit"));
    }

    @Test
    public void rollbackDiscardsUpdatesAndEndsTransaction() throws Exception {
        TxQueryRunnerTest.table("t_rollback");
        JdbcUtils.beginTransaction();
        runner.update("INSERT INTO t_rollback (name) VALUES (?)", "a");
        JdbcUtils.rollbackTransaction();
        assertEquals(0, committedRows("t_rollback"));
        // With the transaction ended, this update commits at once, so the separate connection
        // counts 1.
        runner.update("INSERT INTO t_rollback (name) VALUES (?)", "b");
        assertEquals(1, committedRows("t_rollback"));
    }

    @Test
    public void misuseThrows() throws Exception {
        TxQueryRunnerTest.table("t_misuse");
        JdbcUtils.beginTransaction();
        try {
            JdbcUtils.beginTransaction();
            fail();
        } catch (SQLException e) {
            assertEquals("已开启事务", e.getMessage());
        }
        // The rejected second begin left the first transaction open and usable, so this row is
        // committed below.
        runner.update("INSERT INTO t_misuse (name) VALUES (?)", "a");
        JdbcUtils.commitTransaction();
        assertEquals(1, committedRows("t_misuse"));

        try {
            JdbcUtils.commitTransaction();
            fail();
        } catch (SQLException e) {
            assertEquals("没开启事务", e.getMessage());
        }
        try {
            JdbcUtils.rollbackTransaction();
            fail();
        } catch (SQLException e) {
            assertEquals("没开启事务", e.getMessage());
        }
    }

    @Test
    public void releaseClosesOnlyPooledConnections() throws Exception {
        // Outside a transaction the connection is a plain pooled one, which release closes.
        Connection pooled = JdbcUtils.getConnection();
        JdbcUtils.releaseTransaction(pooled);
        assertTrue(pooled.isClosed());

        // Inside a transaction getConnection hands back the transaction's connection, which must
        // stay open for later statements until the rollback at the end.
        JdbcUtils.beginTransaction();
        Connection transaction = JdbcUtils.getConnection();
        JdbcUtils.releaseTransaction(transaction);
        assertFalse(transaction.isClosed());
        JdbcUtils.rollbackTransaction();
    }
}
