/*
 * Drives the facade the way a calling application would: it hands over a session, registers two
 * requests, reads their headers and person data back, counts an error twice and prints the error
 * for a request without tipus. The connection is closed in finally, so it is released even when a
 * step throws. SesionEjemplo keeps the session in memory as lists of collective maps.
 */
package serveis.datos;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.clases.DatosException;

/**
 * Ejemplo de uso de la fachada de PICA, como la usa una aplicaci&oacute;n que llama.
 */
public class EjemploPica {

	public static void main(String[] args) throws Exception {
		Timestamp fecha = Timestamp.valueOf("2026-12-17 10:00:00");
		Timestamp periode = Timestamp.valueOf("2026-12-01 00:00:00");
		FachadaPica fachada = new FachadaPica();
		try {
			// The session is set before any data call. Collectives A and B are general and C is
			// local.
			fachada.setDatosConexion(new SesionEjemplo("U1", "MOD1", "PRO1", "CLA1", SesionEjemplo.colectivos("A", "B"), SesionEjemplo.colectivos("C")));
			fachada.altaSolicitudPica("SOL1", "<ENTRADA/>", "<SALIDA/>", 1, 1, 0, "S", "N", "N", "N", "N", fecha, "PRODUCTE1", periode, "SOLICITANT1", "on-line", false);
			// The fifth indicator is S here, the flag that FachadaPicaTest varies to mark donors,
			// so only SOL2 should have a donor header.
			fachada.altaSolicitudPica("SOL2", "<ENTRADA/>", "<SALIDA/>", 1, 1, 1, "S", "S", "N", "N", "S", fecha, "PRODUCTE2", periode, "SOLICITANT2", "mensual", false);
			System.out.println("Cabecera SOL1: " + fachada.getCabecera("SOL1", "17/12/2026"));
			System.out.println("Cabecera SOL2: " + fachada.getCabecera("SOL2", "17/12/2026"));
			System.out.println("Cabecera de donante SOL2: " + fachada.getCabeceraDono("SOL2", "17/12/2026"));
			System.out.println("Datos espec\u00edficos NIF 12345678Z: " + fachada.getDatosEspecificos("NIF", "12345678", "Z"));
			System.out.println("Datos de donante NIF 12345678Z: " + fachada.getDatosDono("NIF", "12345678", "Z"));
			System.out.println("Datos espec\u00edficos NIF 99999999R: " + fachada.getDatosEspecificos("NIF", "99999999", "R"));
			// Both calls count the same code on the same date and run left to right, so the second
			// figure should be one above the first.
			System.out.println("Errores ERR01: " + fachada.increment_esta_errors(fecha, "ERR01") + ", " + fachada.increment_esta_errors(fecha, "ERR01"));
			try {
				// With a null tipus the insert fails, and the DatosException is printed instead of
				// ending the run.
				fachada.altaSolicitudPica("SOL3", "<ENTRADA/>", "<SALIDA/>", 1, 1, 0, "N", "N", "N", "N", "N", fecha, "PRODUCTE1", periode, "SOLICITANT3", null, false);
			}
			catch (DatosException e) {
				System.out.println("Alta sin tipus: " + e.getMessage());
			}
		}
		finally {
			fachada.closeConnection();
		}
	}

	/**
	 * Sesi&oacute;n de usuario de la aplicaci&oacute;n: sus colectivos totales son los generales y los locales.
	 */
	static class SesionEjemplo implements InterfaceSesionUsuario {

		private final String idUsuario, modulo, proceso, clave;
		/**
		 * total is filled once in the constructor, general first and then locales, so later
		 * changes to either list do not reach it.
		 */
		private final ArrayList general, locales, total = new ArrayList();

		SesionEjemplo(String idUsuario, String modulo, String proceso, String clave, ArrayList general, ArrayList locales) {
			this.idUsuario = idUsuario;
			this.modulo = modulo;
			this.proceso = proceso;
			this.clave = clave;
			this.general = general;
			this.locales = locales;
			total.addAll(general);
			total.addAll(locales);
		}

		/** Colectivos con su c&oacute;digo bajo CAM_SEG_USR_COD_COL_PRO_CAR. */
		static ArrayList colectivos(String... codigos) {
			ArrayList lista = new ArrayList();
			for (String codigo : codigos) {
				// Each code gets its own map, and no codes gives an empty list.
				HashMap colectivo = new HashMap();
				colectivo.put("CAM_SEG_USR_COD_COL_PRO_CAR", codigo);
				lista.add(colectivo);
			}
			return lista;
		}

		public String getIdUsuario() {
			return idUsuario;
		}

		public String getModulo() {
			return modulo;
		}

		public String getProceso() {
			return proceso;
		}

		public String getClave() {
			return clave;
		}

		public List getColectivosTotal() {
			return total;
		}

		public List getColectivosGeneral() {
			return general;
		}

		public List getColectivosCA() {
			return locales;
		}
	}
}
