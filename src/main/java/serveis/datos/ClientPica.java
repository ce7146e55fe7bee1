package serveis.datos;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;

import org.apache.log4j.Logger;

/**
 * DAO que encapsula el acceso a datos de PICA
 */
public class ClientPica {

	private final Connection con;
	private static final String PROCEDURE_ALTA_SOLICITUD_PICA      		= "PKG_PICA.ALTA_SOLI_PICA";
	private static final String PROCEDURE_GET_CABECERA      			= "PKG_PICA.GET_CABECERA";
	private static final String PROCEDURE_GET_DATOS_ESPECIFICOS_PICA    = "PKG_PICA.GET_DATOS_ESPECIFICOS";
	private static final String PROCEDURE_INCREMENT_ESTA_ERRORS    		= "PKG_PICA.INC_ESTA_ERRORS";
	private static final String PROCEDURE_GET_DATOS_DONO      			= "PKG_PICA.GET_DATOS_DONO";
	private static final String PROCEDURE_GET_CABECERA_DONO     		= "PKG_PICA.GET_CABECERA_DONO";

	private static final Logger myLog = Logger.getLogger(ClientPica.class.getName());
	
	/**
	 * Constructor con la conexi&oacute;n a datos.
	 *
	 * @param con, Conexi&oacute;n activa a la base de datos
	 */
	public ClientPica(Connection con){
	    // The caller owns the connection and its transaction. This class only closes the
	    // statements it creates and never closes or commits con.
	    this.con=con;
	}
	
	/**
	 * Convierte una fecha en texto a Timestamp; devuelve null si el valor es null.
	 */
	protected Timestamp fechaFormateada(String valor)throws FechaException{
		// A null text date gives a null Timestamp, so callers can pass it straight to setTimestamp
		// for an SQL NULL.
		if (valor==null){
			return null;
		}
		Fecha f=new Fecha(valor);
		return (f.fecha2Timestamp());
	}


	/**
	 * M&eacute;todo que da de alta los datos de la solicitud en PICA y devuelve el total de registros modificados.
	 * @param datosComunes, indicador de si llegar&aacute;n los datos comunes
	 * @param datosEspecificos, indicador de si llegar&aacute;n los datos espec&iacute;ficos
	 * @param periodosInscripcion, indicador de si llegar&aacute;n los periodos de inscripci&oacute;n
	 * @param indPer, indicador de si existe un titular AA.PP.
	 * @param indIns, indicador de si existe un inscripci&oacute; AA.OO.
	 * @param indPpr, indicador de si existe un pago de precios p&uacute;blicos
	 * @param indPin, indicador de si existe una b&uacute;squeda de periodos pagados
	 * @param indDon, indicador de si existe un donante
	 * @param fecha, fecha de entrada
	 * @param producte, producto solicitado
	 * @param periode, periodo solicitado
	 * @param idSolicitant, identificador de solicitante
	 * @param tipus, indica si es on-line o mensual
	 * @param error, indica si ha habido error
	 * @return Integer, total de registros modificados.
	 * @throws DatosException
	 */
	
	public int altaSolicitudPica(String idSolicitud, String xmlEntrada, String xmlSalida, int datosComunes, int datosEspecificos, int periodosInscripcion, String indPer, String indIns, String indPpr, String indPin, String indDon, Timestamp fecha, String producte, Timestamp periode, String idSolicitant, String tipus, boolean error) throws DatosException {
		// Returns 0 only if the call fails to produce a value; on any error a DatosException is
		// thrown instead.
		int filasActualizadas=0;
	    CallableStatement cs=null;
	    Exception errorAlta=null;
	    try{
	    	// The call has one return value and 17 inputs, so the inputs bind to positions 2 to
	    	// 18. Their order must match the procedure's parameter list, not the order of this
	    	// method's arguments.
	    	cs=con.prepareCall("{? = call " + PROCEDURE_ALTA_SOLICITUD_PICA + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
	    	int index=1;
	    	//Registrando los outputParameters
	    	cs.registerOutParameter(index, Types.NUMERIC);
	    	index++;
	    	//Seteando los parametros
	    	cs.setString(index, idSolicitud);//IDDWENTRADA
	    	index++;
	    	cs.setString(index, xmlEntrada);//XMLENTRADA
	    	index++;
	    	cs.setString(index, xmlSalida);//XMLSALIDA
	    	index++;
	    	cs.setInt(index, datosEspecificos);
	    	index++;
	    	cs.setInt(index, datosComunes);
	    	index++;
	    	cs.setInt(index, periodosInscripcion);
	    	index++;
	    	cs.setString(index, indPer);//PER
	    	index++;
	    	cs.setString(index, indIns);//INS
	    	index++;
	    	cs.setString(index, indPpr);//PPR
	    	index++;
	    	cs.setString(index, indPin);//PIN
	    	index++;
	    	cs.setString(index, indDon);//DON
	    	index++;
	    	cs.setTimestamp(index, fecha);//FECENT
	    	index++;
	    	cs.setString(index, producte);//PRODUCTE
	    	index++;
	    	cs.setTimestamp(index, periode);//PERIODE
	    	index++;
	    	cs.setString(index, idSolicitant);//SOLICITANT
	    	index++;
	    	// Only "on-line" in any letter case sends 1; any other text sends 0. A null tipus
	    	// throws here and is reported as a DatosException.
	    	cs.setInt(index, tipus.equalsIgnoreCase("on-line") ? 1 : 0 );//ONLINE
	    	index++;
	    	// The flag travels as the text "true" or "false", not as a number.
	    	cs.setString(index, Boolean.toString(error));//ERROR
	    	//Alta
	    	cs.execute();
	    	// Position 1 is the function result registered as NUMERIC above. It is read after
	    	// execute, which is required for output parameters.
	    	filasActualizadas=cs.getInt(1);

			cs.close();
	    }
	    catch (Exception e) {
			myLog.error("altaSolicitudPica(String, String, String, int, int, int, String, String, String, String, Timestamp, String, Timestamp, String, String, boolean)", e);
			// The error is kept instead of thrown so the finally block still closes the statement
			// before the method rethrows.
			errorAlta=e;
	    }
	    finally {
	    	try {
	    		if(cs!=null)
	    			cs.close();
	    	}
	    	catch (SQLException sqle) {
	    		myLog.error("ERROR FATAL AL INTENTAR CERRAR LA CONEXION");
	    		// A failure to close overwrites any earlier error, so only the close message
	    		// reaches the caller. The earlier one is already in the log.
	    		errorAlta=sqle;
	    	}
	    }
	    if(errorAlta!=null){
	    	// Only the message is carried over. The stack trace exists only in the log entry
	    	// written above.
	    	throw new DatosException(errorAlta.getMessage());
	    }
	    return (filasActualizadas);
	}
	
	/**
	 * M&eacute;todo para obtener la cabecera de la respuesta de PICA
	 * @param idSolicitud, identificador de la solicitud
	 * @param fecha, fecha de la solicitud
	 * @return String
	 * @throws DatosException
	 */
	public String getCabecera(String idSolicitud, String fecha) throws DatosException {
	    CallableStatement cs=null;
	    String cabecera ;
	    try {
	    	cs = con.prepareCall("{? = call "+PROCEDURE_GET_CABECERA+"(?,?)}");				
	    	cs.registerOutParameter(1,Types.VARCHAR);
	    	cs.setString(2,idSolicitud);
	    	cs.setString(3,fecha);
	    	// executeUpdate is used only to run the function. The result comes from output
	    	// parameter 1, not from an update count.
	    	cs.executeUpdate();
	    	cabecera=cs.getString(1);
	    }
	    catch (Exception e) {
            myLog.error("getCabecera(String,  String) ", e);
            throw new DatosException(e.getMessage());
	    }
	    finally {
	    	try {
	    		if(cs!=null)
					cs.close();
	    	}
	    	catch (SQLException sqle) {
	    		myLog.error("ERROR FATAL AL INTENTAR CERRAR LA CONEXION");
	    		// Throwing from finally replaces any DatosException already thrown by the catch
	    		// block, so the caller sees the close error.
	    		throw new DatosException(sqle.getMessage());
	    	}
	    }
	    return (cabecera);
	}
	
	/**
	 * M&eacute;todo que realiza una B&uacute;squeda de Datos Espec&iacute;ficos
	 * @param per_tip_doc, tipo de documento de identificaci&oacute;n
	 * @param per_num_doc, n&uacute;mero de documento de identificaci&oacute;n
	 * @param per_let_doc, letra de documento de identificaci&oacute;n
	 * @return String
	 * @throws DatosException
	 */
	public String getDatosEspecificos(String per_tip_doc, String per_num_doc, String per_let_doc) throws DatosException {
	    CallableStatement cs=null;
	    Exception error = null;
	    // Stays null if the call fails. The method then throws, so a null return can only come
	    // from the procedure itself.
	    String result = null;
	    try {
	    	cs = con.prepareCall("{? = call "+PROCEDURE_GET_DATOS_ESPECIFICOS_PICA+"(?,?,?)}");				
	    	cs.registerOutParameter(1, Types.VARCHAR);
	    	cs.setString(2, per_tip_doc);
	    	cs.setString(3, per_num_doc);
	    	cs.setString(4, per_let_doc);
	    	cs.executeUpdate();
	    	result = cs.getString(1);
	    }
	    catch (Exception e) {
            myLog.error("getDatosEspecificos(String, String, String)", e);
            error = e;
	    }
	    finally {
	    	try {
	    		if(cs!=null)
					cs.close();
	    	}
	    	catch (SQLException sqle) {
	    		myLog.error("ERROR FATAL AL INTENTAR CERRAR LA CONEXION");
	    		error = sqle;
	    	}
	    }
	    if(error!=null){
	    	throw new DatosException(error.getMessage());
	    }
	    return (result);
	}
	
	/**
	 * M&eacute;todo que incrementa las estad&iacute;sticas de errores
	 * @param fecha, fecha de entrada
	 * @param error, error a registrar
	 * @return int, resultado de la incrementaci&oacute;n
	 * @throws DatosException
	 */
	public int increment_esta_errors(Timestamp fecha, String error) throws DatosException {
	    CallableStatement cs=null;
	    Exception errorIncrEsta=null;
	    // Becomes the NUMERIC result of the procedure. It is returned only when both the call and
	    // the close succeed.
	    int ret = 0;
	    try{
	    	cs=con.prepareCall("{? = call " + PROCEDURE_INCREMENT_ESTA_ERRORS + "(?, ?)}");
	    	//Registrando los outputParameters
	    	cs.registerOutParameter(1, Types.NUMERIC);
	    	//Seteando los parametros
	    	cs.setTimestamp(2, fecha);
	    	cs.setString(3, error);
	    	cs.executeUpdate();
	    	ret = cs.getInt(1);
	    	cs.close();
	    }
	    catch (Exception e) {
			myLog.error("increment_esta_errors(Timestamp, int)", e);
			errorIncrEsta=e;
	    }
	    finally {
	    	try {
	    		if(cs!=null)
	    			cs.close();
	    	}
	    	catch (SQLException sqle) {
	    		myLog.error("ERROR FATAL AL INTENTAR CERRAR LA CONEXION");
	    		errorIncrEsta=sqle;
	    	}
	    }
	    if(errorIncrEsta!=null){
	    	throw new DatosException(errorIncrEsta.getMessage());
	    }
	    return ret;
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
	    // Unlike getDatosEspecificos, errors are thrown at once from the catch. A close failure in
	    // finally then replaces them.
	    CallableStatement cs=null;
	    String result;
	    try {
	    	cs = con.prepareCall("{? = call "+PROCEDURE_GET_DATOS_DONO+"(?,?,?)}");				
	    	cs.registerOutParameter(1, Types.VARCHAR);
	    	cs.setString(2, per_tip_doc);
	    	cs.setString(3, per_num_doc);
	    	cs.setString(4, per_let_doc);
	    	cs.executeUpdate();
	    	result = cs.getString(1);
	    }
	    catch (Exception e) {
            myLog.error("getDatosDono(String, String, String)", e);
            throw new DatosException(e.getMessage());
	    }
	    finally {
	    	try {
	    		if(cs!=null)
					cs.close();
	    	}
	    	catch (SQLException sqle) {
	    		myLog.error("ERROR FATAL AL INTENTAR CERRAR LA CONEXION");
	    		throw new DatosException(sqle.getMessage());
	    	}
	    }
	    return (result);
	}
	
	/**
	 * M&eacute;todo para obtener la cabecera de la respuesta de PICA para donantes
	 * @param idSolicitud, identificador de la solicitud
	 * @param fecha, fecha de la solicitud
	 * @return String
	 * @throws DatosException
	 */
	public String getCabeceraDono(String idSolicitud, String fecha) throws DatosException {
	    CallableStatement cs=null;
	    String result;
	    try {
	    	// Same contract as getCabecera, against the donor header function.
	    	cs = con.prepareCall("{? = call "+PROCEDURE_GET_CABECERA_DONO+"(?,?)}");				
	    	cs.registerOutParameter(1,Types.VARCHAR);
	    	cs.setString(2,idSolicitud);
	    	cs.setString(3,fecha);
	    	cs.executeUpdate();
	    	result = cs.getString(1);
	    }
	    catch (Exception e) {
            myLog.error("getCabecera(String,  String) ", e);
            throw new DatosException(e.getMessage());
	    }
	    finally {
	    	try {
	    		if(cs!=null)
					cs.close();
	    	}
	    	catch (SQLException sqle) {
	    		myLog.error("ERROR FATAL AL INTENTAR CERRAR LA CONEXION");
	    		throw new DatosException(sqle.getMessage());
	    	}
	    }
	    return (result);
	}

}
