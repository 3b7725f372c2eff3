/*
 * Stand-in for the Openfire server's connection manager: plain JDBC connections to the database
 * that the settings database.url, database.username and database.password name.
 */
package org.jivesoftware.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jivesoftware.util.JiveGlobals;

public class DbConnectionManager {

	public enum DatabaseType {
		mysql, sqlserver, other
	}

	private static DatabaseType databaseType;

	/**
	 * Opens a new DriverManager connection on every call with no pool, whereas Openfire's manager
	 * takes connections from its configured connection provider.
	 */
	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(JiveGlobals.getProperty("database.url", "jdbc:mariadb://localhost:3306/openfire"),
				JiveGlobals.getProperty("database.username", "openfire"), JiveGlobals.getProperty("database.password", "openfire"));
	}

	public static DatabaseType getDatabaseType() {
		if (databaseType == null) {
			try (Connection con = getConnection()) {
				String name = con.getMetaData().getDatabaseProductName().toLowerCase();
				databaseType = name.contains("mariadb") || name.contains("mysql") ? DatabaseType.mysql
						: name.contains("sql server") ? DatabaseType.sqlserver : DatabaseType.other;
			} catch (SQLException e) {
				return DatabaseType.other;
			}
		}
		return databaseType;
	}

	public static void closeStatement(Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			// nothing is left to release
		}
	}

	public static void closeConnection(Statement stmt, Connection con) {
		closeConnection(null, stmt, con);
	}

	public static void closeConnection(ResultSet rs, Statement stmt, Connection con) {
		try {
			if (rs != null) {
				rs.close();
			}
			closeStatement(stmt);
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			// nothing is left to release
		}
	}
}
