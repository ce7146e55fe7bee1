-- Stand-in for the Oracle package PKG_PICA: the PostgreSQL schema pkg_pica, with the tables its
-- functions use. Loading it again drops everything and starts clean. Each function takes its
-- parameters in the order ClientPica binds them.
SET client_min_messages = warning;
DROP SCHEMA IF EXISTS pkg_pica CASCADE;
CREATE SCHEMA pkg_pica;

CREATE TABLE pkg_pica.solicitudes (
	id varchar PRIMARY KEY,
	xml_entrada varchar,
	xml_salida varchar,
	datos_especificos integer,
	datos_comunes integer,
	periodos_inscripcion integer,
	ind_per varchar,
	ind_ins varchar,
	ind_ppr varchar,
	ind_pin varchar,
	ind_don varchar,
	fecha_entrada timestamp,
	producte varchar,
	periode timestamp,
	solicitant varchar,
	online integer,
	error varchar
);

CREATE TABLE pkg_pica.personas (
	tip_doc varchar NOT NULL,
	num_doc varchar NOT NULL,
	let_doc varchar,
	datos_especificos varchar,
	datos_dono varchar,
	UNIQUE (tip_doc, num_doc, let_doc)
);

CREATE TABLE pkg_pica.esta_errors (
	fecha date,
	error varchar,
	total numeric NOT NULL,
	PRIMARY KEY (fecha, error)
);

INSERT INTO pkg_pica.personas VALUES
	('NIF', '12345678', 'Z', '<DATOS_ESPECIFICOS><NOMBRE>ANNA PUIG</NOMBRE><ESTADO>ALTA</ESTADO></DATOS_ESPECIFICOS>', '<DATOS_DONO><GRUPO>A+</GRUPO><DONACIONES>3</DONACIONES></DATOS_DONO>'),
	('NIE', '1234567', 'X', '<DATOS_ESPECIFICOS><NOMBRE>JORDI SOLER</NOMBRE><ESTADO>BAJA</ESTADO></DATOS_ESPECIFICOS>', NULL);

CREATE FUNCTION pkg_pica.alta_soli_pica(p_id varchar, p_xml_entrada varchar, p_xml_salida varchar,
	p_datos_especificos integer, p_datos_comunes integer, p_periodos_inscripcion integer,
	p_per varchar, p_ins varchar, p_ppr varchar, p_pin varchar, p_don varchar, p_fecha timestamp,
	p_producte varchar, p_periode timestamp, p_solicitant varchar, p_online integer, p_error varchar)
RETURNS numeric LANGUAGE plpgsql AS $$
DECLARE
	filas integer;
BEGIN
	INSERT INTO pkg_pica.solicitudes VALUES (p_id, p_xml_entrada, p_xml_salida, p_datos_especificos,
		p_datos_comunes, p_periodos_inscripcion, p_per, p_ins, p_ppr, p_pin, p_don, p_fecha,
		p_producte, p_periode, p_solicitant, p_online, p_error);
	GET DIAGNOSTICS filas = ROW_COUNT;
	RETURN filas;
END $$;

CREATE FUNCTION pkg_pica.get_cabecera(p_id varchar, p_fecha varchar) RETURNS varchar LANGUAGE sql AS $$
	SELECT xmlelement(name "CABECERA", xmlelement(name "ID", id), xmlelement(name "PRODUCTE", producte),
		xmlelement(name "SOLICITANT", solicitant), xmlelement(name "FECHA", p_fecha))::varchar
	FROM pkg_pica.solicitudes WHERE id = p_id
$$;

CREATE FUNCTION pkg_pica.get_cabecera_dono(p_id varchar, p_fecha varchar) RETURNS varchar LANGUAGE sql AS $$
	SELECT pkg_pica.get_cabecera(id, p_fecha) FROM pkg_pica.solicitudes WHERE id = p_id AND ind_don = 'S'
$$;

CREATE FUNCTION pkg_pica.get_datos_especificos(p_tip varchar, p_num varchar, p_let varchar) RETURNS varchar LANGUAGE sql AS $$
	SELECT datos_especificos FROM pkg_pica.personas
	WHERE tip_doc = p_tip AND num_doc = p_num AND let_doc IS NOT DISTINCT FROM p_let
$$;

CREATE FUNCTION pkg_pica.get_datos_dono(p_tip varchar, p_num varchar, p_let varchar) RETURNS varchar LANGUAGE sql AS $$
	SELECT datos_dono FROM pkg_pica.personas
	WHERE tip_doc = p_tip AND num_doc = p_num AND let_doc IS NOT DISTINCT FROM p_let
$$;

CREATE FUNCTION pkg_pica.inc_esta_errors(p_fecha timestamp, p_error varchar) RETURNS numeric LANGUAGE sql AS $$
	INSERT INTO pkg_pica.esta_errors VALUES (p_fecha::date, p_error, 1)
	ON CONFLICT (fecha, error) DO UPDATE SET total = pkg_pica.esta_errors.total + 1
	RETURNING total
$$;
