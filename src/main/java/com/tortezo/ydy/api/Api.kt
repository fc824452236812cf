/*
 * Hands out service proxies from one APIFactory per base URL, looked up each time a property is
 * read.
 */
package com.tortezo.ydy.api

import com.tortezo.ydy.api.module.IApplet
import com.tortezo.ydy.api.module.IAuth
import com.tortezo.ydy.api.module.ICommon
import com.tortezo.ydy.api.module.ISplash
import com.tortezo.ydy.api.module.IUpdate
import com.tortezo.ydy.app
import java.util.concurrent.ConcurrentHashMap

object Api {

    private val factories = ConcurrentHashMap<String, APIFactory>()

    private fun getFactory(): APIFactory {
        // A lock-free read comes first, then a second check under the lock, so two threads racing
        // on a new base URL create only one factory. A changed base URL gets its own factory, and
        // earlier ones stay in the map.
        factories[app.config.baseURL].let { if (it != null) return it }
        synchronized(factories) {
            factories[app.config.baseURL].let { if (it != null) return it }
            APIFactory(app.config.baseURL).apply { factories[app.config.baseURL] = this }.let { return it }
        }
    }

    @JvmStatic
    val auth: IAuth get() = getFactory().create(IAuth::class.java)
    @JvmStatic
    val splash: ISplash get() = getFactory().create(ISplash::class.java)
    @JvmStatic
    val common: ICommon get() = getFactory().create(ICommon::class.java)
    @JvmStatic
    val applet: IApplet get() = getFactory().create(IApplet::class.java)
    @JvmStatic
    val update: IUpdate get() = getFactory().create(IUpdate::class.java)
}
