/*
 * Declares four named constants for a data exchange mode, with no behaviour attached.
 */
package app.model;

public enum DataExchangeMode {
	INTERNAL, EXPORTONLY, IMPORTONLY, EXPORTIMPORT
}
