/*
 * Stand-in for WebLogic's weblogic.jdbc.vendor.oracle.OracleConnection: only the method that
 * FachadaPica calls. The connections of weblogic.jndi.Environment implement it.
 */
package weblogic.jdbc.vendor.oracle;

import java.sql.SQLException;

public interface OracleConnection {

	void setClientIdentifier(String id) throws SQLException;
}
