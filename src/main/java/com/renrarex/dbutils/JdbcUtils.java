/*
 * Hands out JDBC connections from one shared c3p0 pool and ties a transaction to the calling
 * thread by keeping its connection in a ThreadLocal. beginTransaction must come before
 * commitTransaction or rollbackTransaction. While a transaction is open, getConnection returns
 * that same connection to the thread, and releaseTransaction closes only connections that are not
 * the thread's transaction connection.
 */
package com.renrarex.dbutils;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class JdbcUtils{
    private static ComboPooledDataSource dataSource = new ComboPooledDataSource();
    /**
     * Holds the current thread's transaction connection. It is empty when no transaction is open
     * and is cleared after commit or rollback, so the next getConnection goes back to the pool.
     */
    private static ThreadLocal<Connection> threadLocal = new ThreadLocal<Connection>();

    public static Connection getConnection() throws Exception{
        Connection conn = threadLocal.get();
        if( conn != null ){
            return conn;
        }else {
            return dataSource.getConnection();
        }
    }
    public static DataSource getDataSource(){
        return dataSource;

    }
    public static void beginTransaction() throws Exception{
        Connection conn = threadLocal.get();
        if(conn != null){
            throw new SQLException("已开启事务");
        }
        conn = getConnection();
        conn.setAutoCommit(false);
        threadLocal.set(conn);
    }
    public static void commitTransaction() throws Exception{
        Connection conn = threadLocal.get();
        if(conn == null){
            throw new SQLException("没开启事务");
        }
        conn.commit();
        conn.close();
        threadLocal.remove();
    }
    public static void rollbackTransaction() throws Exception{
        Connection conn = threadLocal.get();
        if(conn == null){
            throw new SQLException("没开启事务");
        }
        conn.rollback();
        conn.close();
        threadLocal.remove();
    }
    public static void releaseTransaction(Connection connection) throws Exception{
        Connection conn = threadLocal.get();
        if(conn == null){
            connection.close();
        }
        if(conn != connection){

            connection.close();

        }

    }
}
