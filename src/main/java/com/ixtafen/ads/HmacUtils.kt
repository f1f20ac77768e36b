/*
 * Helpers that read the app's display label and compute an HMAC-SHA1 of a UTF-8 string under a
 * UTF-8 key, returned as lowercase hex.
 */
package com.ixtafen.ads

import android.content.Context
import java.nio.charset.Charset
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun getAppName(context: Context): String {
    val info = context.applicationInfo
    // A labelRes of 0 means there is no label resource, so the plain nonLocalizedLabel is used.
    return if (info.labelRes == 0) info.nonLocalizedLabel.toString() else context.getString(info.labelRes)
}

fun toHex(bytes: ByteArray): StringBuilder {
    // Each byte becomes two hex digits: 10 gives "0a" and -1 gives "ff", so a 20-byte SHA-1 result
    // becomes 40 characters.
    return bytes.fold(StringBuilder()) { sb, b ->
        sb.append(String.format("%02x", b))
    }
}

fun hmacSha1(encryptText: String, encryptKey: String): String {
    val secretKeySpec = SecretKeySpec(encryptKey.toByteArray(Charset.forName("UTF-8")), "HmacSHA1")
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(secretKeySpec)
    val text = mac.doFinal(encryptText.toByteArray(Charset.forName("UTF-8")))
    return toHex(text).toString()
}
