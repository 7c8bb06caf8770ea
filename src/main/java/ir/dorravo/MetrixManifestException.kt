/*
 * An exception that carries a message and no cause.
 */
package ir.dorravo

class MetrixManifestException(message: String) : Exception(message)
