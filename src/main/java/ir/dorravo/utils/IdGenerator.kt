/*
 * Makes random ids from lowercase letters and digits using SecureRandom; each character is one of
 * 36.
 */
package ir.dorravo.utils

import java.security.SecureRandom

object IdGenerator {
    private const val CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"
    private val random = SecureRandom()

    fun generateId(length: Int): String = String(CharArray(length) { CHARS[random.nextInt(CHARS.length)] })
}
