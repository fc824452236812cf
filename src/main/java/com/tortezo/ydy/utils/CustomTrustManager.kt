/*
 * Combines the platform's default trust store with extra CA certificates loaded from asset files.
 * createCustomTrustManagers parses each named asset as an X.509 certificate into an in-memory key
 * store and returns two trust managers: the default one first, then one built on that key store.
 * CustomTrustManager walks them in that order, logging each rejection and stopping at the first
 * one that passes. Its accepted issuers are the concatenation of both lists.
 */
package com.tortezo.ydy.utils

import android.content.Context
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

// Accepts a certificate chain if either the system trust manager or the one built from the bundled CAs accepts it.
class CustomTrustManager @Throws(
    IOException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    CertificateException::class
) constructor(context: Context, vararg caList: String) : X509TrustManager {
    /**
     * Built eagerly, so an unreadable or unparsable asset makes the constructor throw.
     */
    private val mTrustManagers = createCustomTrustManagers(context, *caList)

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        for (trustManager in mTrustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType)
                return
            } catch (e: CertificateException) {
                // A rejection is only printed to stdout, and the next manager is tried.
                println("Verify client certificate failed: ${e.message}")
            }
        }
        // Reached only after every manager in the array has thrown.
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

    override fun getAcceptedIssuers(): Array<X509Certificate> =
        mTrustManagers.flatMap { it.acceptedIssuers.toList() }.toTypedArray()
}

@Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
private fun getDefaultTrustManager(): X509TrustManager {
    return getTrustManager(null)
}

// A null key store gives the system's default trust manager.
@Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
private fun getTrustManager(keyStore: KeyStore?): X509TrustManager {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(keyStore)
    // first() throws NoSuchElementException if the factory produces no X509 trust manager.
    return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
}

// Builds a key store holding the CA certificates read from the given asset files.
@Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
private fun createCustomKeyStore(context: Context, vararg caList: String): KeyStore {
    val cf = CertificateFactory.getInstance("X.509")
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
    // Loading with nulls creates an empty store; certificate entries cannot be added before a
    // load.
    keyStore.load(null, null)

    caList.forEach { caFile ->
        val ca = ResourceUtils.openAssetsStream(context, caFile).use {
            cf.generateCertificate(it) as X509Certificate
        }
        println("Add Custom CA: ${ca.subjectDN}")
        // The subject DN is used as the alias, so a second CA with the same subject replaces the
        // first.
        keyStore.setCertificateEntry(ca.subjectDN.name, ca)
    }

    return keyStore
}

@Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
internal fun createCustomTrustManagers(context: Context, vararg caList: String): Array<X509TrustManager> {
    val keyStore = createCustomKeyStore(context, *caList)
    return arrayOf(
        getDefaultTrustManager(),
        getTrustManager(keyStore)
    )
}
