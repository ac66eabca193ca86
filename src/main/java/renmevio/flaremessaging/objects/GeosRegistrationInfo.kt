/*
 * Carries a user's registration profile: identity, postal address, two phone numbers, two
 * emergency contacts and a device IMEI, all stored as nullable strings. It is Serializable, so it
 * can be passed around whole. It is filled either field by field after the empty constructor, or
 * copied from a Retrofit UserResponse reply together with a separately supplied IMEI.
 */
package renmevio.flaremessaging.objects

import java.io.Serializable
import retrofit2.Response

class GeosRegistrationInfo : Serializable {

    var emailAddress: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var citizenship: String? = null
    var address: String? = null
    var zipCode: String? = null
    var city: String? = null
    var state: String? = null
    var country: String? = null
    var mainPhoneNumber: String? = null
    var mainPhoneNumber2: String? = null
    var emergencyContactName1: String? = null
    var emergencyContactPhone1: String? = null
    var emergencyContactCountry1: String? = null
    var emergencyContactName2: String? = null
    var emergencyContactPhone2: String? = null
    var emergencyContactCountry2: String? = null
    var imeiDevice: String? = null

    /**
     * Leaves every field null so that callers can set them one by one.
     */
    constructor() {}

    /**
     * Every field except imeiDevice comes from response.body(). When the body is null, as Retrofit
     * returns for a non-2xx reply, all of those fields stay null.
     */
    constructor(response: Response<UserResponse>, imeiDevice: String) {
        this.emailAddress = response.body()?.email
        this.firstName = response.body()?.firstName
        this.lastName = response.body()?.lastName
        this.citizenship = response.body()?.citizenship
        this.address = response.body()?.address
        this.zipCode = response.body()?.zipCode
        this.city = response.body()?.city
        this.state = response.body()?.state
        this.country = response.body()?.country
        // phone1 and phone2 map to the two main numbers. contactNumberN and contactNumberNCountry
        // map to the emergency contacts' phone and country fields.
        this.mainPhoneNumber = response.body()?.phone1
        this.mainPhoneNumber2 = response.body()?.phone2
        this.emergencyContactName1 = response.body()?.contactName1
        this.emergencyContactPhone1 = response.body()?.contactNumber1
        this.emergencyContactCountry1 = response.body()?.contactNumber1Country
        this.emergencyContactName2 = response.body()?.contactName2
        this.emergencyContactPhone2 = response.body()?.contactNumber2
        this.emergencyContactCountry2 = response.body()?.contactNumber2Country
        this.imeiDevice = imeiDevice
    }

}
