/*
 * Builds and caches Retrofit service implementations for one base URL, each wrapped in a dynamic
 * proxy that intercepts suspend calls. create makes the Retrofit implementation once per interface
 * and makeProxy wraps it. Every later call goes through the proxy, which swaps the trailing
 * continuation for one that logs failures and turns them into ApiException before resuming the
 * caller. The cached proxies are shared across threads under a lock on the map.
 */
package com.tortezo.ydy.api

import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.utils.Http
import com.tortezo.ydy.utils.ResourceUtils
import com.tortezo.ydy.utils.Serializer
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import java.io.IOException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class APIFactory(baseURL: String) {

    /**
     * The shared client is copied with its cache turned off. NullOnEmptyConverterFactory is
     * registered before Gson, and Retrofit asks converter factories in registration order, so it
     * sees each body first.
     */
    private val mRetrofit = Retrofit.Builder()
        .client(Http.defaultClient.newBuilder().cache(null).build())
        .baseUrl(baseURL)
        .addConverterFactory(NullOnEmptyConverterFactory())
        .addConverterFactory(GsonConverterFactory.create(Serializer.gson))
        .build()

    /**
     * Holds one proxy per service interface, filled lazily by create and guarded by synchronizing
     * on this map.
     */
    private val interfaces = mutableMapOf<Class<*>, Any>()

    // Wraps the suspend continuation so that failures are logged and mapped to ApiException
    @Suppress("UNCHECKED_CAST")
    private fun<T> makeProxy(inst : T, clazz: Class<T>): T {
        return Proxy.newProxyInstance(APIFactory::class.java.classLoader, arrayOf(clazz)) { _: Any, method: Method, args: Array<Any?>? ->
            val address = "${clazz.name}::${method.name}".let {
                if (method.getAnnotation(POST::class.java) != null) {
                    "$it -> POST: ${mRetrofit.baseUrl()}${method.getAnnotation(POST::class.java)!!.value}"
                } else if (method.getAnnotation(GET::class.java) != null) {
                    "$it -> GET: ${mRetrofit.baseUrl()}${method.getAnnotation(GET::class.java)!!.value}"
                } else if (method.getAnnotation(PUT::class.java) != null) {
                    "$it -> PUT: ${mRetrofit.baseUrl()}${method.getAnnotation(PUT::class.java)!!.value}"
                } else if (method.getAnnotation(HEAD::class.java) != null) {
                    "$it -> HEAD: ${mRetrofit.baseUrl()}${method.getAnnotation(HEAD::class.java)!!.value}"
                } else if (method.getAnnotation(DELETE::class.java) != null) {
                    "$it -> DELETE: ${mRetrofit.baseUrl()}${method.getAnnotation(DELETE::class.java)!!.value}"
                } else if (method.getAnnotation(PATCH::class.java) != null) {
                    "$it -> PATCH: ${mRetrofit.baseUrl()}${method.getAnnotation(PATCH::class.java)!!.value}"
                } else {
                    it
                }
            }
            val params = args!!
            // Compiled suspend functions take their continuation as the last argument, so it is
            // replaced before the real implementation is invoked.
            val continuation = params[params.size - 1] as Continuation<Any?>
            params[params.size - 1] = object : Continuation<Any?> {
                override val context: CoroutineContext
                    get() = continuation.context

                override fun resumeWith(result: Result<Any?>) {
                    val e = result.exceptionOrNull()
                    // A KotlinNullPointerException is treated as an empty result, and the caller
                    // is resumed with null instead of an error.
                    if (result.isFailure && e is KotlinNullPointerException) {
                        continuation.resume(null)
                    } else if (result.isFailure && e is HttpException) {
                        System.err.println("[ $address ] HTTP ERROR: $e")
                        continuation.resumeWithException(ApiException.from(e))
                    } else if (result.isFailure && e is IOException) {
                        System.err.println("[ $address ] NETWORK ERROR: $e")
                        // Network failures get code 0 and a localized network error message,
                        // keeping the original exception as the cause.
                        continuation.resumeWithException(
                            ApiException(
                                0,
                                ResourceUtils.getString(app, R.string.ydy_error_network_error),
                                e
                            )
                        )
                    } else if (result.isFailure) {
                        System.err.println("[ $address ] UNKNOWN ERROR: $e")
                        continuation.resumeWithException(
                            ApiException(
                                0,
                                ResourceUtils.getString(app, R.string.ydy_error_unknown_error),
                                e
                            )
                        )
                    } else {
                        continuation.resume(result.getOrNull())
                    }
                }
            }
            // The implementation's return value, such as the suspension marker, goes straight back
            // to the caller.
            method.invoke(inst, *params)
        } as T
    }

    @Suppress("UNCHECKED_CAST")
    fun<T> create(clazz: Class<T>) : T {
        synchronized(interfaces) {
            // Only the first request for an interface builds its proxy; later calls return the
            // cached one.
            if (!interfaces.containsKey(clazz)) {
                interfaces[clazz] = makeProxy(mRetrofit.create(clazz), clazz)!!
            }
            return interfaces[clazz] as T
        }
    }
}
