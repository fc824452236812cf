package com.tortezo.ydy.utils

import android.content.Context
import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

// Accepts a certificate chain if either the system trust manager or the one built from the bundled CAs accepts it.
class CustomTrustManager @Throws(
    IOException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    CertificateException::class
) constructor(context: Context, vararg caList: String) : X509TrustManager {
    /**
     * Order is system trust manager first, then the one built from the bundled CAs.
     */
    private val mTrustManagers = createCustomTrustManagers(context, *caList)

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        // The first manager that accepts returns at once. Each rejection is logged and the next
        // one is tried.
        for (trustManager in mTrustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType)
                return
            } catch (e: CertificateException) {
                println("Verify client certificate failed: ${e.message}")
            }
        }
        // Reached only when every manager rejected the chain.
        throw CertificateException("Verify client certificate failed!")
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        for (trustManager in mTrustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType)
                return
            } catch (e: CertificateException) {
                println("Verify server certificate failed: ${e.message}")
            }
        }
        throw CertificateException("Verify server certificate failed!")
    }

    /**
     * The union of both managers' issuers, with duplicates kept.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> =
        mTrustManagers.flatMap { it.acceptedIssuers.toList() }.toTypedArray()
}
