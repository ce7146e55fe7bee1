package net.intermediacion.clases;

/**
 * Excepci&oacute;n de la capa de acceso a datos.
 */
public class DatosException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param mensaje, descripci&oacute;n del error
	 */
	public DatosException(String mensaje) {
		super(mensaje);
	}
}
