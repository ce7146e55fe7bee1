package net.intermediacion.clases.fecha;

/**
 * Excepci&oacute;n de una fecha mal formada o inexistente.
 */
public class FechaException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param mensaje, descripci&oacute;n del error
	 */
	public FechaException(String mensaje) {
		super(mensaje);
	}
}
