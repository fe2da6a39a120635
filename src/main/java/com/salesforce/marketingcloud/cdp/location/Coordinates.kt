/*
 * A latitude and longitude pair; as a data class, two pairs with the same numbers are equal.
 */
package com.salesforce.marketingcloud.cdp.location

data class Coordinates(val latitude: Double, val longitude: Double)
