/*
 * Wraps MySQL access: the constructor builds a JDBC URL from host, port and database,
 * getConnection opens a connection with the stored credentials, and callers hand that connection
 * to executeSql and then closeConn.
 */
package com.vallelix.dom4j;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

// MySQL连接及执行SQL
public class DBUtils {

	private String url;
	private String user;
	private String passwd;

	public DBUtils(String user, String passwd, String host, String port,
			String db) {
		this.user = user;
		this.passwd = passwd;
		this.url = "jdbc:mysql://" + host + ":" + port + "/" + db
				+ "?useUnicode=true&characterEncoding=utf8&useSSL=false";
	}

	public Connection getConnection() {
		Connection conn = null;
		try {
			Class.forName("com.mysql.jdbc.Driver");
			conn = DriverManager.getConnection(url, user, passwd);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure here, as in executeSql, ends the JVM with exit status 0 instead of
			// returning to the caller.
			System.exit(0);
		}
		return conn;
	}

	// 执行一条SQL语句
	public void executeSql(Connection conn, String sql) {
		try {
			Statement stmt = conn.createStatement();
			stmt.execute(sql);
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(0);
		}
	}

	public void closeConn(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
