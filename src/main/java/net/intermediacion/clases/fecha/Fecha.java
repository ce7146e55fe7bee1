package net.intermediacion.clases.fecha;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/**
 * Fecha le&iacute;da de un texto con el formato dd/MM/yyyy.
 */
public class Fecha {

	private static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);

	private final LocalDate fecha;

	/**
	 * @param valor, fecha en texto con el formato dd/MM/yyyy
	 * @throws FechaException si el texto no es una fecha v&aacute;lida
	 */
	public Fecha(String valor) throws FechaException {
		try {
			fecha = LocalDate.parse(valor, FORMATO);
		}
		catch (DateTimeParseException e) {
			throw new FechaException(e.getMessage());
		}
	}

	/**
	 * @return Timestamp, la fecha a las 00:00:00
	 */
	public Timestamp fecha2Timestamp() {
		return Timestamp.valueOf(fecha.atStartOfDay());
	}
}
