/*
 * Thrown for a bad argument; still an IllegalArgumentException to callers.
 */
package com.adivery.sdk

class InvalidArgumentException(message: String) : IllegalArgumentException(message)
