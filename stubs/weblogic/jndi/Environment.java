/*
 * Stand-in for WebLogic's weblogic.jndi.Environment, to run this library outside the application
 * server. getInitialContext().lookup(name) gives a DataSource for the JDBC URL in the system
 * property of that name, e.g. -DDSClientPica=jdbc:postgresql://localhost:5432/test?user=postgres.
 * Each connection is a java.lang.reflect.Proxy, as WebLogic wraps a vendor connection, that also
 * implements weblogic.jdbc.vendor.oracle.OracleConnection and oracle.jdbc.internal.OracleConnection.
 * It passes every call to the driver's connection, whose errors reach the caller unwrapped, and
 * stands in for Oracle where PostgreSQL differs:
 * - getInt on a CallableStatement's NUMERIC out parameter gives its value;
 * - a failed call leaves the transaction usable (pgjdbc's autosave=always);
 * - close() first commits the open work when autocommit is off;
 * - setApplicationContext(namespace, attribute, value) and setClientIdentifier(id) keep the value for
 *   the session with set_config, as namespace.attribute and userenv.client_identifier in lower case.
 */
package weblogic.jndi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class Environment {

	public Context getInitialContext() throws NamingException {
		return new InitialContext(true) {
			@Override
			public Object lookup(String nombre) throws NamingException {
				String url = System.getProperty(nombre);
				if (url == null)
					throw new NameNotFoundException(nombre);
				return envolver((proxy, metodo, args) -> {
					if (!metodo.getName().equals("getConnection"))
						throw new SQLFeatureNotSupportedException(metodo.getName());
					Properties propiedades = new Properties();
					propiedades.setProperty("autosave", "always");
					return conexion(DriverManager.getConnection(url, propiedades));
				}, DataSource.class);
			}
		};
	}

	private static Object conexion(Connection real) {
		return envolver((proxy, metodo, args) -> {
			switch (metodo.getName()) {
			case "setApplicationContext":
				return fijar(real, args[0] + "." + args[1], (String) args[2]);
			case "setClientIdentifier":
				return fijar(real, "userenv.client_identifier", (String) args[0]);
			case "close":
				if (!real.getAutoCommit())
					real.commit();
				break;
			case "prepareCall":
				CallableStatement cs = (CallableStatement) pasar(real, metodo, args);
				return envolver((p, m, a) -> {
					if (m.getName().equals("getInt") && a[0] instanceof Integer) {
						Object valor = cs.getObject((Integer) a[0]);
						return valor == null ? 0 : ((Number) valor).intValue();
					}
					return pasar(cs, m, a);
				}, CallableStatement.class);
			}
			return pasar(real, metodo, args);
		}, Connection.class, weblogic.jdbc.vendor.oracle.OracleConnection.class, oracle.jdbc.internal.OracleConnection.class);
	}

	private static Object fijar(Connection real, String nombre, String valor) throws SQLException {
		try (PreparedStatement ps = real.prepareStatement("select set_config(?, ?, false)")) {
			ps.setString(1, nombre.toLowerCase());
			ps.setString(2, valor);
			ps.execute();
		}
		return null;
	}

	private static Object pasar(Object real, Method metodo, Object[] args) throws Throwable {
		try {
			return metodo.invoke(real, args);
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static Object envolver(InvocationHandler manejador, Class<?>... tipos) {
		return Proxy.newProxyInstance(Environment.class.getClassLoader(), tipos, manejador);
	}
}
