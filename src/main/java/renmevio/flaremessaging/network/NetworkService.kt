/*
 * Builds one Retrofit client for NetworkInterface and caches it. The first read of APIInterface
 * creates the client. Its base URL comes from a system property, with a fixed fallback, and it
 * uses Gson and scalar converters. Its OkHttp client has an interceptor that adds Basic auth and
 * fixed headers, prints the outgoing body through bodyToString, prints the incoming body and then
 * passes on a rebuilt response. Later reads return the same instance.
 */
package renmevio.flaremessaging.network

import java.io.IOException
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object NetworkService {

    val APIInterface: NetworkInterface
        get() {
            // apiInterface stays null until this first access and is reused afterwards, so the
            // system property is read only once; later changes to it have no effect.
            if (apiInterface == null) {
                val retrofit = Retrofit.Builder()
                    .baseUrl(System.getProperty("renmevio.account_server", "https://vm2.example"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(okHttpClient())
                    .build()
                apiInterface = retrofit.create(NetworkInterface::class.java)
            }

            return apiInterface!!
        }

    private var apiInterface: NetworkInterface? = null

    private fun okHttpClient(): OkHttpClient {
        // The Basic credential value is computed once per client and then attached to every
        // request the interceptor sees.
        val credentials = Credentials.basic("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER")

        return OkHttpClient.Builder()
            .addInterceptor(object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    // header() replaces any earlier value with the same name, so these three
                    // headers override whatever the caller set on the request.
                    val request = chain.request().newBuilder()
                        .header("Authorization", credentials)
                        .header("Content-type", "text/plain")
                        .header("Connection", "close")
                        .build()

                    println("# REQUEST BODY: " + NetworkService.bodyToString(request))

                    val rawResponse = chain.proceed(request)
                    val rawBody = rawResponse.body!!
                    val contentType = rawBody.contentType()
                    // string() reads the whole body into memory and closes the source, so the
                    // original body cannot be read again downstream.
                    val responseString = rawBody.string()
                    println("# RESPONSE BODY: " + responseString)

                    // The body was consumed for logging, so hand back a copy of it
                    return rawResponse.newBuilder()
                        .body(responseString.toResponseBody(contentType))
                        .build()
                }
            })
            .retryOnConnectionFailure(true)
            .build()
    }

    internal fun bodyToString(request: Request): String {
        // This text is returned unchanged when writing the body throws IOException.
        var string = "did not work"
        try {
            val copy = request.newBuilder().build()
            val buffer = Buffer()
            // The body is serialized into an in-memory okio Buffer and then decoded as UTF-8.
            copy.body!!.writeTo(buffer)
            string = buffer.readUtf8()
        } catch (e: IOException) {
        }

        return string
    }
}
