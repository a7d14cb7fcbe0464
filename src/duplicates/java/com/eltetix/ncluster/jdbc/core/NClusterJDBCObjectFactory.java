package com.eltetix.ncluster.jdbc.core;

import com.brameto.dsi.core.interfaces.IConnection;
import com.brameto.dsi.core.interfaces.IStatement;
import com.brameto.jdbc.common.SCallableStatement;
import com.brameto.jdbc.common.SConnection;
import com.brameto.jdbc.common.SDatabaseMetaData;
import com.brameto.jdbc.common.SPreparedStatement;
import com.brameto.jdbc.common.SStatement;
import com.brameto.jdbc.jdbc3.JDBC3ObjectFactory;
import com.brameto.support.ILogger;

import java.sql.SQLException;

/**
 * Swaps in Aster classes for database metadata, prepared statements and plain statements. Callable
 * statements and connections come from the base factory unchanged.
 */
public class NClusterJDBCObjectFactory extends JDBC3ObjectFactory {

	/**
	 * This method is intended to be instantiated only by the driver in which it
	 * is packaged.
	 */
	protected NClusterJDBCObjectFactory() {
	}

	/**
	 * Creates an instance of a class that implements the
	 * {@link java.sql.CallableStatement CallableStatement} interface.
	 * 
	 * @param sql
	 *            The SQL statement to execute.
	 * @param iStatement
	 *            Passes in the DSI CallableStatement to run the query.
	 * @param connection
	 *            The {@link SConnection SConnection} which created this
	 *            statement.
	 * @param resultSetType
	 *            The scrollability of the {@link java.sql.ResultSet ResultSet}.
	 * @return Instance of a class that implements the CallableStatement
	 *         interface.
	 * @throws SQLException
	 *             If an error occurs while creating the callable statement.
	 */
	protected SCallableStatement createCallableStatement(String sql,
			IStatement iStatement, SConnection connection, int resultSetType)
			throws SQLException {
		// The base callable statement is used, so AsterPreparedStatement behaviour does not apply
		// to callable statements.
		return super.createCallableStatement(sql, iStatement, connection,
				resultSetType);
	}

	/**
	 * Instantiates a connection accessor for the Aster JDBC driver. This
	 * method simply returns the default SConnection created by the base
	 * factory.
	 */
	protected SConnection createConnection(IConnection connection, String name)
			throws SQLException {
		// Same as the base factory. It is overridden here only as a visible place to substitute a
		// connection class.
		return super.createConnection(connection, name);
	}

	/**
	 * Creates an instance of a class that implements the
	 * {@link java.sql.DatabaseMetaData DatabaseMetaData} interface.
	 * 
	 * @param connection
	 *            SConnection object to associate with this DatabaseMetaData
	 *            object
	 * @param log
	 *            Logger to associate with this DatabaseMetaData
	 * @return AsterDatabaseMetaData instance
	 * @throws SQLException
	 *             if an error occurs while the object is created
	 */
	protected SDatabaseMetaData createDatabaseMetaData(
			SConnection connection, ILogger log) throws SQLException {
		// The connection and logger are passed through unchanged.
		return new AsterDatabaseMetaData(connection, log);
	}

	/**
	 * Creates an instance of a class that implements the
	 * {@link java.sql.PreparedStatement PreparedStatement} interface.
	 * 
	 * @param sql
	 *            The SQL statement to execute
	 * @param iStatement
	 *            The DSI statement to run the query
	 * @param connection
	 *            SConnection object to associate this AsterPreparedStatement
	 *            with
	 * @param resultSetType
	 *            scrollability of the ResultSet.
	 * @return instance of the AsterPreparedStatement class.
	 * @throws SQLException
	 *             if an error occurs while creating the prepared statement
	 */
	protected SPreparedStatement createPreparedStatement(String sql,
			IStatement iStatement, SConnection connection, int resultSetType)
			throws SQLException {

		// resultSetType is passed through unchanged, so the scrollability is decided by
		// AsterPreparedStatement and its base classes.
		return new AsterPreparedStatement(sql, iStatement, connection,
				resultSetType);
	}


	/**
	 * Creates an instance of a class that implements the
	 * {@link java.sql.Statement Statement} interface.
	 * 
	 * @param iStatement
	 *            The DSI statement to run the query.
	 * @param connection
	 *            The SConnection to associate the statement with.
	 * @param resultSetType
	 *            The scrollability of the ResultSet.
	 * @return Instance of the AsterJdbcStatement class.
	 * @throws SQLException
	 *             If an error occurs while creating the statement.
	 */
	protected SStatement createStatement(IStatement iStatement,
			SConnection connection, int resultSetType) throws SQLException {
		
		// Plain statements use AsterJdbcStatement with the caller's resultSetType.
		return new AsterJdbcStatement(iStatement, connection, resultSetType);
	}
}
