/*
 * Converts identifiers between camelCase and underscore style using ASCII arithmetic, and adds hex
 * and Base64 extensions that hand off to Encryptor.
 */
package com.tortezo.ydy.utils

object StringUtils {
    /**
     * Each ASCII capital is lowered by adding 32 and, unless it would be the first output
     * character, gets a '_' before it: "userName" becomes "user_name" and "URLPath" becomes
     * "u_r_l_path".
     */
    fun camelToUnderline(name:String):String{
        val sb = StringBuilder()
        name.forEach { ch ->
             if(ch in '\u0041' .. '\u005a'){
                 if(sb.isNotEmpty()){
                     sb.append('_')
                     sb.append(ch + (0x61-0x41)) // ch to lowerCase
                 }else{
                     sb.append(ch + (0x61-0x41))// ch 2 lowerCase
                 }
             }else{
                 sb.append(ch)
             }
        }
        return sb.toString()
    }
    /**
     * Every '_' is dropped, and it raises the next character only when that character is a-z:
     * "user_name" gives "userName", "a__b" gives "aB" and "x_1" gives "x1".
     */
    fun underlineToCamel(name:String):String{
        val sb = StringBuilder()
        var underline = false
        name.forEach {
            if (it == '_'){
                underline = true
            }else{
                if(underline && it in 'a' .. 'z'){
                    sb.append(it + (0x41-0x61)) // it to upperCase
                }else{
                    sb.append(it)
                }
                underline = false
            }
        }
        return sb.toString()

    }
}

inline fun ByteArray.toHexString(): String = Encryptor.hexString(this)
inline fun ByteArray.toBase64(): String = Encryptor.base64encode(this)
