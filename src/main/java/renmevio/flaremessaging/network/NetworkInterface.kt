/*
 * Declares a single Retrofit endpoint that POSTs a raw request body and decodes the reply as a
 * UserResponse.
 */
package renmevio.flaremessaging.network

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import renmevio.flaremessaging.objects.UserResponse

interface NetworkInterface {
    @POST("/bivy_account_management_test/")
    fun postRegisterSosService(@Body body: RequestBody): Call<UserResponse>
}
