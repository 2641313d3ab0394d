/*
 * Runs QueryRunner's batch, execute, insert, query and update calls without the caller supplying a
 * connection. Each override asks JdbcUtils for a connection: the thread's open transaction
 * connection if beginTransaction was called, or a fresh pooled one otherwise. It passes that
 * connection to the matching QueryRunner method, then hands it to JdbcUtils.releaseTransaction in
 * a finally block. That release closes a pooled connection but leaves a transaction connection
 * open, so several calls inside one transaction share one connection until commitTransaction or
 * rollbackTransaction. Failures are printed and rethrown as SQLException.
 */
package com.renrarex.dbutils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;

public class TxQueryRunner extends QueryRunner {
    /**
     * Runs the statement once per row of params on one connection and returns QueryRunner's
     * per-row update counts. With a transaction open, the rows become permanent only when
     * commitTransaction is called.
     */
    public int[] batch(String sql, Object[][] params) throws SQLException {
        try {
            Connection connection = JdbcUtils.getConnection();
            try {
                int[] result = super.batch(connection,sql,params);
                return result;
            } finally {
                // Runs whether the batch succeeds or throws, so a pooled connection is released
                // even on failure; a transaction connection stays open for the thread's later
                // calls.
                JdbcUtils.releaseTransaction(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    /**
     * Returns what QueryRunner.execute reports for the statement, run on the thread's transaction
     * connection or on a pooled one.
     */
    public int execute(String sql, Object... params) throws SQLException {
        try {
            Connection connection = JdbcUtils.getConnection();
            try {
                int result = super.execute(connection,sql,params);
                return result;
            } finally {
                JdbcUtils.releaseTransaction(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    /**
     * Same connection handling as the other execute, but rsh turns each result set the statement
     * produces into a T, and the list of those is returned.
     */
    public <T> List<T> execute(String sql, ResultSetHandler<T> rsh, Object... params) throws SQLException {
        try {
            Connection connection = JdbcUtils.getConnection();
            try {
                List<T> result = super.execute(connection,sql,rsh,params);
                return result;
            } finally {
                JdbcUtils.releaseTransaction(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    /**
     * Runs an insert and hands the generated-keys result set to rsh, returning what rsh builds
     * from it.
     */
    public <T> T insert(String sql, ResultSetHandler<T> rsh, Object... params) throws SQLException {
        try {
            Connection connection = JdbcUtils.getConnection();
            try {
                T result = super.insert(connection,sql,rsh,params);
                return result;
            } finally {
                JdbcUtils.releaseTransaction(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    /**
     * Parameterless form of insert, for SQL with no placeholders.
     */
    public <T> T insert(String sql, ResultSetHandler<T> rsh) throws SQLException {
        try {
            Connection connection = JdbcUtils.getConnection();
            try {
                T result = super.insert(connection,sql,rsh);
                return result;
            } finally {
                JdbcUtils.releaseTransaction(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    /**
     * Inserts one row per params entry in a single batch and returns rsh's result over the
     * generated keys.
     */
    public <T> T insertBatch(String sql, ResultSetHandler<T> rsh, Object[][] params) throws SQLException {
        try {
            Connection connection = JdbcUtils.getConnection();
            try {
                T result = super.insertBatch(connection,sql,rsh,params);
                return result;
            } finally {
                JdbcUtils.releaseTransaction(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    /**
     * Binds a single value to the statement's only placeholder before running the query through
     * rsh.
     */
    public <T> T query(String sql, Object param, ResultSetHandler<T> rsh) throws SQLException {
        try {
            Connection connection = JdbcUtils.getConnection();
            try {
                T result = super.query(connection,sql,param,rsh);
                return result;
            } finally {
                JdbcUtils.releaseTransaction(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    /**
     * Array form of query; the arguments are reordered into QueryRunner's connection, sql, rsh,
     * params layout.
     */
    public <T> T query(String sql, Object[] params, ResultSetHandler<T> rsh) throws SQLException {
        try {
            Connection connection = JdbcUtils.getConnection();
            try {
                T result = super.query(connection,sql,rsh,params);
                return result;
            } finally {
                JdbcUtils.releaseTransaction(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    public <T> T query(String sql, ResultSetHandler<T> rsh, Object... params) throws SQLException {
        try {
            Connection connection = JdbcUtils.getConnection();
            try {
                T result = super.query(connection,sql,rsh,params);
                return result;
            } finally {
                JdbcUtils.releaseTransaction(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    /**
     * Query with no placeholders; rsh turns the result set into the returned value.
     */
    public <T> T query(String sql, ResultSetHandler<T> rsh) throws SQLException {
        try {
            Connection connection = JdbcUtils.getConnection();
            try {
                T result = super.query(connection,sql,rsh);
                return result;
            } finally {
                JdbcUtils.releaseTransaction(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    /**
     * Returns the number of rows the update changed. With a transaction open, the change is made
     * permanent only by commitTransaction.
     */
    public int update(String sql, Object... params) throws SQLException {
        try {
            Connection connection = JdbcUtils.getConnection();
            try {
                int result = super.update(connection,sql,params);
                return result;
            } finally {
                JdbcUtils.releaseTransaction(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    /**
     * Single-value update: param fills the one placeholder.
     */
    public int update(String sql, Object param) throws SQLException {
        try {
            Connection connection = JdbcUtils.getConnection();
            try {
                int result = super.update(connection,sql,param);
                return result;
            } finally {
                JdbcUtils.releaseTransaction(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    /**
     * Update with no placeholders, such as a fixed DELETE statement.
     */
    public int update(String sql) throws SQLException {
        try {
            Connection connection = JdbcUtils.getConnection();
            try {
                int result = super.update(connection,sql);
                return result;
            } finally {
                JdbcUtils.releaseTransaction(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }
}
