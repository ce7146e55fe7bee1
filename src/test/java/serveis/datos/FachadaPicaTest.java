/*
 * Tests FachadaPica against the database named by the DSClientPica property. The schema is
 * reloaded once per class, each test opens a fresh facade and closes it afterwards, and alta fixes
 * every field but id, donor flag and tipus. The tests cover insertion, duplicate rejection, donor
 * and plain headers, person data, an error counter, failure without a data source, and the context
 * that setDatosConexion writes, read back on the facade's own connection.
 */
package serveis.datos;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import net.intermediacion.clases.DatosException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import serveis.datos.EjemploPica.SesionEjemplo;

public class FachadaPicaTest {

	static final Timestamp FECHA = Timestamp.valueOf("2026-12-17 10:00:00");

	private FachadaPica fachada;

	/** Carga de nuevo el esquema pkg_pica que ocupa el lugar del paquete Oracle PKG_PICA. */
	@BeforeClass
	public static void cargarEsquema() throws Exception {
		// The property holds a JDBC URL here, and the whole script runs as a single statement
		// string.
		try (Connection con = DriverManager.getConnection(System.getProperty("DSClientPica"))) {
			con.createStatement().execute(new String(Files.readAllBytes(Paths.get("stubs/pica.sql")), "UTF-8"));
		}
	}

	@Before
	public void abrir() throws DatosException {
		fachada = new FachadaPica();
	}

	@After
	public void cerrar() {
		fachada.closeConnection();
	}

	private int alta(String id, String indDon, String tipus) throws DatosException {
		return fachada.altaSolicitudPica(id, "<ENTRADA/>", "<SALIDA/>", 1, 1, 0, "S", "N", "N", "N", indDon, FECHA, "PROD-" + id, FECHA, "SOLIC-" + id, tipus, false);
	}

	@Test
	public void altaYCabeceras() throws DatosException {
		assertEquals(1, alta("A1", "N", "on-line"));
		assertEquals(1, alta("A2", "N", "mensual"));
		assertEquals("<CABECERA><ID>A1</ID><PRODUCTE>PROD-A1</PRODUCTE><SOLICITANT>SOLIC-A1</SOLICITANT><FECHA>17/12/2026</FECHA></CABECERA>", fachada.getCabecera("A1", "17/12/2026"));
		assertTrue(fachada.getCabecera("A2", "17/12/2026").contains("<ID>A2</ID>"));
		assertNull(fachada.getCabecera("NO-EXISTE", "17/12/2026"));
		try {
			// Reinserting A1 must fail with ERROR. The A3 insert that follows must succeed, which
			// shows the failure left the connection usable.
			alta("A1", "N", "on-line");
			fail();
		}
		catch (DatosException e) {
			assertEquals("ERROR", e.getMessage());
		}
		assertEquals(1, alta("A3", "N", "on-line"));
		fachada.closeConnection();
		// A new facade must still see A3, so work done before closeConnection has to persist.
		fachada = new FachadaPica();
		assertNotNull(fachada.getCabecera("A3", "17/12/2026"));
	}

	@Test
	public void cabeceraDono() throws DatosException {
		alta("D1", "S", "on-line");
		alta("D2", "N", "on-line");
		assertTrue(fachada.getCabeceraDono("D1", "17/12/2026").contains("<ID>D1</ID>"));
		// D2 was inserted with donor flag N, so it has no donor header.
		assertNull(fachada.getCabeceraDono("D2", "17/12/2026"));
	}

	@Test
	public void datosDePersona() throws DatosException {
		assertTrue(fachada.getDatosEspecificos("NIF", "12345678", "Z").contains("ANNA PUIG"));
		assertTrue(fachada.getDatosDono("NIF", "12345678", "Z").contains("<GRUPO>A+</GRUPO>"));
		assertNull(fachada.getDatosEspecificos("NIF", "99999999", "R"));
		// An unknown document gives null rather than an exception.
		assertNull(fachada.getDatosDono("NIE", "1234567", "X"));
	}

	@Test
	public void estadisticaDeErrores() throws DatosException {
		// The counter for a code starts at 1 on its first increment for a date and rises by one
		// per call.
		assertEquals(1, fachada.increment_esta_errors(FECHA, "E-TEST"));
		assertEquals(2, fachada.increment_esta_errors(FECHA, "E-TEST"));
	}

	@Test
	public void sinOrigenDeDatos() {
		// The URL is saved and restored in finally so later tests still find the data source.
		// While it is unset, the constructor must fail with ERROR.
		String url = System.clearProperty("DSClientPica");
		try {
			new FachadaPica();
			fail();
		}
		catch (DatosException e) {
			assertEquals("ERROR", e.getMessage());
		}
		finally {
			System.setProperty("DSClientPica", url);
		}
	}

	@Test
	public void datosDeConexion() throws Exception {
		// The test expects this switch to surface as activacion_conf, and it is cleared in finally
		// so other tests see it unset.
		System.setProperty("sicas.activa.confidencialidad", "S");
		try {
			fachada.setDatosConexion(new SesionEjemplo("U1", "MOD1", "PRO1", "CLA1", SesionEjemplo.colectivos("A", "B"), SesionEjemplo.colectivos("C")));
			// Expected values follow the order of nombres in assertContexto. The general codes
			// come back joined with commas and no spaces.
			assertContexto("U1", "S", "MOD1", "PRO1", "CLA1", "A,B", "C", "S");

			fachada.closeConnection();
			// A fresh facade keeps values from the first session from passing the checks that
			// follow.
			fachada = new FachadaPica();
			fachada.setDatosConexion(null);
			assertContexto(null, null, null, null, null, null, null, null);
			fachada.setDatosConexion(new SesionEjemplo(null, "MOD1", "PRO1", "CLA1", SesionEjemplo.colectivos("A"), SesionEjemplo.colectivos()));
			// Without a user id, only the confidentiality flag is expected.
			assertContexto(null, null, null, null, null, null, null, "S");
			fachada.setDatosConexion(new SesionEjemplo("U2", "", null, "", SesionEjemplo.colectivos(), SesionEjemplo.colectivos()));
			// With empty module and key, a null process and no collectives, only the user id,
			// user_tutor N and the flag are expected.
			assertContexto("U2", "N", null, null, null, null, null, "S");
		}
		finally {
			System.clearProperty("sicas.activa.confidencialidad");
		}
	}

	/** Lee con current_setting, en la conexi&oacute;n de la fachada, el contexto que deja setDatosConexion. */
	private void assertContexto(String... esperados) throws Exception {
		String[] nombres = {"userenv.client_identifier", "clientcontext.user_tutor", "clientcontext.mod_id", "clientcontext.pro_id", "clientcontext.cla_id", "clientcontext.col_g", "clientcontext.col_l", "clientcontext.activacion_conf"};
		// The private connection is read by reflection because set_config values live only in the
		// session that set them.
		Field campo = FachadaPica.class.getDeclaredField("conn");
		campo.setAccessible(true);
		// With true as its second argument, current_setting returns null for a setting that was
		// never made instead of failing.
		try (PreparedStatement ps = ((Connection) campo.get(fachada)).prepareStatement("select current_setting(?, true)")) {
			for (int i = 0; i < nombres.length; i++) {
				ps.setString(1, nombres[i]);
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					assertEquals(nombres[i], esperados[i], rs.getString(1));
				}
			}
		}
	}
}
