package local.seguridad;

import java.util.List;

/**
 * Sesi&oacute;n del usuario; la implementa la aplicaci&oacute;n que llama.
 */
public interface InterfaceSesionUsuario {

	String getIdUsuario();

	String getModulo();

	String getProceso();

	String getClave();

	/** Todos los colectivos del usuario. */
	List getColectivosTotal();

	/** Colectivos generales: HashMaps con el c&oacute;digo bajo "CAM_SEG_USR_COD_COL_PRO_CAR". */
	List getColectivosGeneral();

	/** Colectivos locales: HashMaps con el c&oacute;digo bajo "CAM_SEG_USR_COD_COL_PRO_CAR". */
	List getColectivosCA();
}
