/*
 * Target environments; the constant's name is embedded in each result serial.
 */
package ca.almemex.identity.mdv.validate;

public enum ClientEnvironment {
    TE,
    PE
}
