/*
 * Converts dates for Moshi: reads a numeric string as epoch milliseconds, otherwise parses the
 * yyyy-MM-dd'T'HH:mm:ssZ pattern, and always writes that pattern.
 */
package ir.dorravo.internal

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class DateAdapter {

    @FromJson
    @Throws(ParseException::class)
    fun fromJson(json: String): Date {
        // For example "12345" gives Date(12345); non-numeric text that does not match the pattern
        // throws ParseException.
        val timeStamp = json.toLongOrNull()
        if (timeStamp != null)
            return Date(timeStamp)
        else
            return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(json)
    }

    @ToJson
    fun toJson(date: Date): String {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date)
    }

}
