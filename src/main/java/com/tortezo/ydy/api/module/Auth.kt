/*
 * Both login overloads JSON-serialize the credential, AES-encrypt it with a key decoded from the
 * app secret, and send it base64-encoded with the device info. replaceUrlToken checks a URL for
 * three markers in turn, fetching one ticket of the matching type for each marker present.
 */
package com.tortezo.ydy.api.module

import com.tortezo.ydy.app
import com.tortezo.ydy.api.Api
import com.tortezo.ydy.utils.DeviceInfo
import com.tortezo.ydy.utils.Encryptor
import com.tortezo.ydy.utils.Serializer
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 用户登录接口，
 * 使用用户账号和密码登录，并返回登录会话信息。
 */
suspend fun IAuth.login(cred: Credential, deviceInfo: DeviceInfo): LoginSession {
    val key = Encryptor.base64decode(app.config.appSecret)
    val encryptor = Encryptor.createByEncodedKey("AES", key)
    val bytes = Serializer.toJsonBytes(cred)
    // Base64 turns the encrypted bytes into text for PwdLoginInfo.
    val credential = Encryptor.base64encode(encryptor.encrypt(bytes))
    return login(PwdLoginInfo(cred.appId, credential, deviceInfo))
}
/**
 * Same steps as the Credential overload; only the serialized type differs.
 */
suspend fun IAuth.login(cred: CredentialSimple, deviceInfo: DeviceInfo): LoginSession {
    val key = Encryptor.base64decode(app.config.appSecret)
    val encryptor = Encryptor.createByEncodedKey("AES", key)
    val bytes = Serializer.toJsonBytes(cred)
    val credential = Encryptor.base64encode(encryptor.encrypt(bytes))
    return login(PwdLoginInfo(cred.appId, credential, deviceInfo))
}

val HYYDY_TOKEN = """__HYYDY_TOKEN__""".toRegex()
val EPASS_TOKEN = """__EPASS_TOKEN__""".toRegex()
val YDY_TOKEN = """__YDY_TOKEN__""".toRegex()

/**
 * A URL without markers is returned unchanged and makes no ticket request; one with all three
 * makes three sequential requests.
 */
suspend fun IAuth.replaceUrlToken(url: String): String {
    var result = url

    if (result.contains(HYYDY_TOKEN)) {
        withContext(Dispatchers.IO) {
            val ticket = Api.auth.getAccessTicket(AccessTicketQuery(
                type = "v1"
            ))
            // replace swaps every occurrence of the marker, all with the same encoded ticket.
            result = result.replace(HYYDY_TOKEN, URLEncoder.encode(ticket.ticket, "utf-8"))
        }
    }

    if (result.contains(EPASS_TOKEN)) {
        withContext(Dispatchers.IO) {
            val ticket = Api.auth.getAccessTicket(AccessTicketQuery(
                type = "epass"
            ))
            result = result.replace(EPASS_TOKEN, URLEncoder.encode(ticket.ticket, "utf-8"))
        }
    }

    if (result.contains(YDY_TOKEN)) {
        withContext(Dispatchers.IO) {
            // The default query sends auth clientToken and type v2.
            val ticket = Api.auth.getAccessTicket(AccessTicketQuery())
            result = result.replace(YDY_TOKEN, URLEncoder.encode(ticket.ticket, "utf-8"))
        }
    }
    return result
}
