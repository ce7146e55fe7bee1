package net.servidor.util;

import java.util.ArrayList;

/**
 * Utilidades del servidor.
 */
public class UtilsServidor {

	/**
	 * Une los valores de la lista separados por comas, sin espacios: [A, B] da "A,B".
	 * @param lista, valores a unir
	 * @return String
	 */
	public static String arrayList2csvString(ArrayList lista) {
		StringBuilder csv = new StringBuilder();
		for (int i = 0; i < lista.size(); i++) {
			if (i > 0)
				csv.append(',');
			csv.append(lista.get(i));
		}
		return csv.toString();
	}
}
