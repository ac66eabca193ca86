/*
 * Holds one user record that Gson builds from JSON, matching each key to a property either through
 * the @SerializedName text or, where none is given, through the property name itself.
 */
package renmevio.flaremessaging.objects

import com.google.gson.annotations.SerializedName

/**
 * Annotated keys such as contact_number1_country are snake_case in the JSON. Unannotated ones like
 * bivystickSerial, phone1 and action must appear exactly as spelled here, and customer_id must
 * hold a number that fits a Long.
 */
data class UserResponse(
    val action: String,
    val address: String,
    val bivystickSerial: String,
    val citizenship: String,
    val city: String,
    @SerializedName("contact_name1") val contactName1: String,
    @SerializedName("contact_name2") val contactName2: String,
    @SerializedName("contact_number1") val contactNumber1: String,
    @SerializedName("contact_number1_country") val contactNumber1Country: String,
    @SerializedName("contact_number2") val contactNumber2: String,
    @SerializedName("contact_number2_country") val contactNumber2Country: String,
    val country: String,
    @SerializedName("customer_id") val customerId: Long,
    val email: String,
    @SerializedName("first_name") val firstName: String,
    @SerializedName("last_name") val lastName: String,
    val phone1: String,
    val phone2: String,
    @SerializedName("renmevio_status") val renmevioStatus: String,
    val state: String,
    val status: String,
    @SerializedName("zip_code") val zipCode: String,
    @SerializedName("action_response")val actionResponse: String
)
