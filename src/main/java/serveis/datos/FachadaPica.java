/*
 * Opens one pooled database connection when constructed and hands it to a ClientPica, and each
 * public data method passes its call through to that object. Every connection or call failure is
 * logged with its cause and rethrown as a DatosException whose message is just "ERROR". The
 * connection has auto-commit turned off, so the delegated calls share one transaction on it.
 * setDatosConexion writes the user's session data into the Oracle client context of that same
 * connection, and closeConnection releases it.
 */
package serveis.datos;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.naming.Context;
import javax.sql.DataSource;

import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.clases.DatosException;
import net.servidor.util.UtilsServidor;

import org.apache.log4j.Logger;

import weblogic.jndi.Environment;

/**
 * Fachada que proporciona acceso a los m&eacute;todos de datos de PICA
 */
public class FachadaPica {

	private static final Logger myLog=Logger.getLogger(FachadaPica.class.getName());
	/**
	 * Shared by the ClientPica built in the constructor and by setDatosConexion, so both act on
	 * the same session and transaction.
	 */
	private Connection conn=null;
	private ClientPica pica=null;

	/**
	 * Genera la fachada a Pica
	 */
	public FachadaPica() throws DatosException  {
		try{
			// The ClientPica is only built once a connection has been obtained. A lookup or
			// connect failure ends construction with an exception, and its real cause appears only
			// in the log.
			conn=getConnectionTx();
			pica=new ClientPica(conn);
		}
		catch(Exception e){
			myLog.error("constructor FachadaPica", e);
			throw new DatosException("ERROR");
		}
	}

	public int altaSolicitudPica(String idSolicitud, String xmlEntrada, String xmlSalida, int datosComunes, int datosEspecificos, int periodosInscripcion, String indPer, String indIns, String indPpr, String indPin, String indDon, Timestamp fecha, String producte, Timestamp periode, String idSolicitant, String tipus, boolean error) throws DatosException {
		// Any exception, including a DatosException that ClientPica builds from the database
		// message, is replaced by one saying "ERROR". Callers only see that something failed, and
		// the detail is in the log. The other delegating methods follow the same pattern.
		try{
			return (pica.altaSolicitudPica(idSolicitud, xmlEntrada, xmlSalida, datosComunes, datosEspecificos, periodosInscripcion, indPer, indIns, indPpr, indPin, indDon, fecha, producte, periode, idSolicitant, tipus, error));
		}
		catch(Exception e){
			myLog.error("altaSolicitudPica", e);
			throw new DatosException("ERROR");
		}
	}
	
	public String getCabecera(String idSolicitud, String fecha) throws DatosException {
		try{
			return (pica.getCabecera(idSolicitud, fecha));
		}
		catch(Exception e){
			myLog.error("getCabecera", e);
			throw new DatosException("ERROR");
		}
	}
	
	public String getDatosEspecificos(String per_tip_doc, String per_num_doc, String per_let_doc) throws DatosException {
		try{
			return (pica.getDatosEspecificos(per_tip_doc, per_num_doc, per_let_doc));
		}
		catch(Exception e){
			myLog.error("getDatosEspecificos", e);
			throw new DatosException("ERROR");
		}
	}
	
	public int increment_esta_errors(Timestamp fecha, String error) throws DatosException {
		try{
			return (pica.increment_esta_errors(fecha, error));
		}
		catch(Exception e){
			myLog.error("increment_esta_errors", e);
			throw new DatosException("ERROR");
		}
	}

	private Connection getConnectionTx () throws DatosException
	{
		return (getDatasourceConnection("DSClientPica"));
	}

	private Connection getDatasourceConnection(String datasourceName) throws DatosException {
		try {
		     // The WebLogic Environment supplies the JNDI initial context in which the data source
		     // name is looked up.
		     Environment env = new Environment();
		     Context context = env.getInitialContext();
		     DataSource ds = (DataSource) context.lookup(datasourceName);
		     Connection conexionBD = ds.getConnection();
		     // Auto-commit is disabled before the connection is handed out, so statements run
		     // through it are not committed one by one.
		     conexionBD.setAutoCommit(false);
		     return conexionBD;
		}
		catch (javax.naming.NamingException ne) {
			myLog.error("getDatasourceConnection(String)", ne);
			throw new DatosException(ne.getMessage());
		}
		catch (java.sql.SQLException sqle) {
			myLog.error("getDatasourceConnection(String)", sqle);
			throw new DatosException(sqle.getMessage());
		} catch (Exception e) {
			myLog.error("getDatasourceConnection(String)", e);
			throw new DatosException(e.getMessage());
		}
	}

	/**
	 * Cierra la conexi&oacute;n con la Base de Datos.
	 */
	public void closeConnection(){
		try{
			// A failure while closing is only logged and never reaches the caller.
			conn.close();
		}
		catch(Exception e){
			  myLog.error("closeConnection()",e);
		}
	}
	
	/**
	 * M&eacute;todo para obtener la cabecera de la respuesta de PICA para donantes
	 * @param idSolicitud, identificador de la solicitud
	 * @param fecha, fecha de la solicitud
	 * @return String
	 * @throws DatosException
	 */
	public String getCabeceraDono(String idSolicitud, String fecha) throws DatosException {
		try{
			return (pica.getCabeceraDono(idSolicitud, fecha));
		}
		catch(Exception e){
			myLog.error("getCabeceraDono", e);
			throw new DatosException("ERROR");
		}
	}
	
	/**
	 * M&eacute;todo que realiza una B&uacute;squeda de Datos de Donante
	 * @param per_tip_doc, tipo de documento de identificaci&oacute;n
	 * @param per_num_doc, n&uacute;mero de documento de identificaci&oacute;n
	 * @param per_let_doc, letra de documento de identificaci&oacute;n
	 * @return String
	 * @throws DatosException
	 */
	public String getDatosDono(String per_tip_doc, String per_num_doc, String per_let_doc) throws DatosException {
		try{
			return (pica.getDatosDono(per_tip_doc, per_num_doc, per_let_doc));
		}
		catch(Exception e){
			myLog.error("getDatosDono", e);
			throw new DatosException("ERROR");
		}
	}
	
	/**
	 * Traslada los datos de la sesi&oacute;n del usuario al contexto de la conexi&oacute;n Oracle.
	 */
	public void setDatosConexion(InterfaceSesionUsuario isu) throws SQLException{
		java.util.ArrayList coleGT;
		java.util.ArrayList coleG;
		java.util.ArrayList coleLT;
		java.util.ArrayList coleL;
		
		if(isu==null)
			return;

		// The confidentiality flag comes from a JVM system property. It is applied before the user
		// id check, so it is set even when usrId turns out to be null.
		String actConf=System.getProperty("sicas.activa.confidencialidad");
		if(actConf!=null){
			((oracle.jdbc.internal.OracleConnection)conn).setApplicationContext("CLIENTCONTEXT","ACTIVACION_CONF", actConf);
		}
		
		
		String usrId = isu.getIdUsuario();
		String mod_id = isu.getModulo();
		String pro_id = isu.getProceso();
		String cla_id = isu.getClave();
		String tutor = "N";

		// The user counts as a tutor ("S") whenever the full collectives list is non-empty,
		// otherwise "N".
		if (!isu.getColectivosTotal().isEmpty())
			tutor = "S";
		coleG = new java.util.ArrayList();
		coleL = new java.util.ArrayList();
		coleGT = (java.util.ArrayList)isu.getColectivosGeneral();
		coleLT = (java.util.ArrayList) isu.getColectivosCA();

		// Each entry is a HashMap, and only its CAM_SEG_USR_COD_COL_PRO_CAR value is kept. For
		// example, two entries give a list of their two codes.
		for(int i=0, coleGTsize = coleGT.size(); i < coleGTsize; i++){
			coleG.add(((java.util.HashMap)coleGT.get(i)).get("CAM_SEG_USR_COD_COL_PRO_CAR")); 
		}

		for(int i=0, coleLTsize =coleLT.size(); i < coleLTsize; i++){
			coleL.add(((java.util.HashMap)coleLT.get(i)).get("CAM_SEG_USR_COD_COL_PRO_CAR")); 
		}

		if(myLog.isDebugEnabled()) myLog.debug("Array Colectivos Generales " + coleG);
		if(myLog.isDebugEnabled()) myLog.debug("Array Colectivos Locales " + coleL);		

		String sColeG = "";
		String sColeL = "";

		// An empty list gives an empty string, which later keeps COL_G from being set. A non-empty
		// one is joined by UtilsServidor.arrayList2csvString.
		if (coleG == null || coleG.isEmpty())
		{
			sColeG = "";
		}
		else
		{
			sColeG = UtilsServidor.arrayList2csvString(coleG);
		}	

		if(coleL == null || coleL.isEmpty())
		{	
			sColeL = ""; 
		}
		else
		{
			sColeL = UtilsServidor.arrayList2csvString(coleL);
		}	

		if(myLog.isDebugEnabled()) myLog.debug("Colectivos Generales " + sColeG);
		if(myLog.isDebugEnabled()) myLog.debug("Colectivos Locales " + sColeL);

		// Without a user id, no client identifier and no user context values are set. Only the
		// confidentiality flag above may already have been applied.
		if (usrId == null)
			return;

		if(myLog.isDebugEnabled()) myLog.debug("setDatosConexion " + usrId + "-" + mod_id + "-" + pro_id + "-" + cla_id + "-" + tutor);
		
		if(myLog.isDebugEnabled()) myLog.debug("setDatosConexion Colectivos generales " + sColeG);
		
		if(myLog.isDebugEnabled()) myLog.debug("setDatosConexion Colectivos locales " + sColeL);

	    
	    
		((weblogic.jdbc.vendor.oracle.OracleConnection)conn).setClientIdentifier(usrId);
		((oracle.jdbc.internal.OracleConnection)conn).setApplicationContext("CLIENTCONTEXT","USER_TUTOR", tutor);
	    // Only non-null, non-empty module, process and key values are written to CLIENTCONTEXT, so
	    // absent values leave their key unset.
	    if(mod_id != null && !mod_id.equalsIgnoreCase(""))
	    {
	    	((oracle.jdbc.internal.OracleConnection)conn).setApplicationContext("CLIENTCONTEXT","MOD_ID", mod_id);
			
	    }
	    
	    if(pro_id != null && !pro_id.equalsIgnoreCase(""))
	    	((oracle.jdbc.internal.OracleConnection)conn).setApplicationContext("CLIENTCONTEXT","PRO_ID", pro_id);
	    
	    if(cla_id != null && !cla_id.equalsIgnoreCase(""))
	    	((oracle.jdbc.internal.OracleConnection)conn).setApplicationContext("CLIENTCONTEXT","CLA_ID", cla_id);

	    // The collective codes are written only when their joined string is non-empty.
	    if(sColeG != null && !"".equalsIgnoreCase(sColeG))
	    	((oracle.jdbc.internal.OracleConnection)conn).setApplicationContext("CLIENTCONTEXT","COL_G", sColeG);
	    
	    if(sColeL != null && !"".equalsIgnoreCase(sColeL))
	    	((oracle.jdbc.internal.OracleConnection)conn).setApplicationContext("CLIENTCONTEXT", "COL_L", sColeL);

	}

}
