/*
 * Holds three update verbs; the names are lowercase, so valueOf needs lowercase text.
 */
package com.zallador.datahub;

public enum ServiceUpdateVerb {
	add,
	update,
	delete
}
