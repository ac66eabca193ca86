package renmevio.flaremessaging.objects

import com.google.gson.annotations.SerializedName

/**
 * The request the account server reads, sent as Gson-made JSON. The fields carry UserResponse's
 * JSON names; Gson leaves the null ones out, so a check sends only the action and the serial.
 */
class UserRequest(val action: String, val bivystickSerial: String) {
    var email: String? = null
    @SerializedName("first_name") var firstName: String? = null
    @SerializedName("last_name") var lastName: String? = null
    var citizenship: String? = null
    var address: String? = null
    @SerializedName("zip_code") var zipCode: String? = null
    var city: String? = null
    var state: String? = null
    var country: String? = null
    var phone1: String? = null
    var phone2: String? = null
    @SerializedName("contact_name1") var contactName1: String? = null
    @SerializedName("contact_number1") var contactNumber1: String? = null
    @SerializedName("contact_number1_country") var contactNumber1Country: String? = null
    @SerializedName("contact_name2") var contactName2: String? = null
    @SerializedName("contact_number2") var contactNumber2: String? = null
    @SerializedName("contact_number2_country") var contactNumber2Country: String? = null
}
