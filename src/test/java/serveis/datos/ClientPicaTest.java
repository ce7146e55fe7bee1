/*
 * Checks ClientPica on its own, once on a connection taken from the DSClientPica DataSource after
 * the schema is reloaded through FachadaPicaTest, and once with a null connection, where only date
 * conversion is exercised.
 */
package serveis.datos;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Timestamp;

import javax.sql.DataSource;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.FechaException;

import org.junit.Test;

import weblogic.jndi.Environment;

public class ClientPicaTest {

	@Test
	public void conConexionPropia() throws Exception {
		FachadaPicaTest.cargarEsquema();
		try (Connection con = ((DataSource) new Environment().getInitialContext().lookup("DSClientPica")).getConnection()) {
			ClientPica pica = new ClientPica(con);
			assertTrue(pica.getDatosEspecificos("NIF", "12345678", "Z").contains("ANNA PUIG"));
			try {
				// Null as the last string argument, the tipus value in the facade tests, must be
				// refused with a message that names it.
				pica.altaSolicitudPica("C1", null, null, 0, 0, 0, "N", "N", "N", "N", "N", FachadaPicaTest.FECHA, "P", null, "S", null, false);
				fail();
			}
			catch (DatosException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("tipus"));
			}
		}
	}

	@Test
	public void fechaFormateada() throws FechaException {
		ClientPica pica = new ClientPica(null);
		assertEquals(Timestamp.valueOf("2026-12-17 00:00:00"), pica.fechaFormateada("17/12/2026"));
		assertNull(pica.fechaFormateada(null));
		try {
			// February 31 does not exist, so the strict parse must raise FechaException.
			pica.fechaFormateada("31/02/2026");
			fail();
		}
		catch (FechaException e) {
		}
	}
}
