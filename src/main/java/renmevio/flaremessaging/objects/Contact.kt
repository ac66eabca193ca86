/*
 * Holds a contact's name, address and optional photo string, all defaulting to empty.
 */
package renmevio.flaremessaging.objects

class Contact {

    var name = ""
    var address = ""
    var photo: String? = ""

}
