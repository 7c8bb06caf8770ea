/*
 * Currencies a revenue event may carry, each written in JSON as its own name.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json

enum class RevenueCurrency{
    @Json(name = "IRR")
    IRR,
    @Json(name = "USD")
    USD,
    @Json(name = "EUR")
    EUR
}
