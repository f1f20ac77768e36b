/*
 * Gets an access token by POSTing client-credentials JSON, then sends it as a Bearer token on a
 * GET that checks an ID card number against a name; the app id comes from manifest meta-data.
 * Callers chain getEwAppId, then gainAccessToken, then getIdCardVerify, and each step returns null
 * on failure so the chain can stop early. Both HTTP helpers block the calling thread, read the
 * whole reply as UTF-8 text in 1024-char chunks, and release the streams and connection in
 * finally.
 */
package com.ixtafen.policy.util

import android.content.Context
import android.content.pm.PackageManager
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object EwAuthUtil {

    /**
     * The verification service. The system property ewpolicy.authHost points it at another host,
     * such as a local replacement on this machine.
     */
    val authHost: String
        get() = System.getProperty("ewpolicy.authHost") ?: "https://dms.policy.example"

    /**
     * Returns null when the manifest has no meta-data bundle or no ixtafen_app_id entry in it.
     */
    fun getEwAppId(context: Context): String? {
        val info = context.packageManager.getApplicationInfo(
            context.packageName, PackageManager.GET_META_DATA
        )
        val bundle = info.metaData ?: return null
        return bundle.getString("ixtafen_app_id")
    }

    /**
     * The given app id is sent as app_secret. Returns null on a failed or non-200 POST, an empty
     * body or non-JSON text, and also when there is no data object; returns an empty string when
     * data has no access_token.
     */
    fun gainAccessToken(appId: String): String? {
        val requestBody = JSONObject().apply {
            put("grant_type", "client_credentials")
            put("app_secret", appId)
            put("scope", "alarm")
        }.toString()

        val jsonStr = postHttpString("$authHost/token", requestBody)
        if (jsonStr.isNullOrEmpty()) return null

        return try {
            val result = JSONObject(jsonStr)
            result.optJSONObject("data")?.optString("access_token", "")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Appends the query with a leading ?, so url must not already hold a query string; returns
     * null if the request or the JSON parsing fails.
     */
    fun getIdCardVerify(url: String, idCardNo: String, idCardName: String, token: String): JSONObject? {
        // Query values are encoded so they cannot alter the other parameters
        val bufferURL: StringBuffer = StringBuffer(url)
            .append("?cardNo=").append(URLEncoder.encode(idCardNo, "UTF-8"))
            .append("&realName=").append(URLEncoder.encode(idCardName, "UTF-8"))

        val httpString = getHttpString(bufferURL.toString(), token) ?: return null
        return try {
            JSONObject(httpString)
        } catch (e: Exception) {
            null
        }
    }

    private fun getHttpString(urlStr: String, accessToken: String): String? {
        var inputReader: InputStreamReader? = null
        var bufReader: BufferedReader? = null
        var inputStream: InputStream? = null
        var conn: HttpURLConnection? = null

        return try {
            conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.apply {
                connectTimeout = 5000
                doInput = true
                doOutput = false
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $accessToken")
            }
            // A status of 400 or above makes reading inputStream throw, and the catch turns that
            // into null, so error replies never yield a body.
            inputStream = conn.inputStream
            inputReader = InputStreamReader(inputStream, "UTF-8")
            bufReader = BufferedReader(inputReader)

            val buffer = StringBuilder()
            val temp = CharArray(1024)
            // read returns -1 only at end of stream; only len chars are appended because the last
            // read may fill temp partly.
            var len: Int = bufReader.read(temp)
            while (len != -1) {
                buffer.append(temp, 0, len)
                len = bufReader.read(temp)
            }
            buffer.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // Runs whether the try returned or threw; disconnect sits outside the inner try, so it
            // still runs if a close throws.
            try {
                inputStream?.close()
                inputReader?.close()
                bufReader?.close()
            } catch (e: IOException) {
            }
            conn?.disconnect()
        }
    }

    private fun postHttpString(urlString: String, jsonPostStr: String): String? {
        var reader: BufferedReader? = null
        var inputStream: InputStream? = null
        var isReader: InputStreamReader? = null
        var httpURLConnection: HttpURLConnection? = null
        return try {
            // toByteArray encodes as UTF-8, and Content-Length is this byte count, which differs
            // from the string length for non-ASCII text.
            val data = jsonPostStr.toByteArray()
            httpURLConnection = URL(urlString).openConnection() as HttpURLConnection
            httpURLConnection.apply {
                connectTimeout = 5000
                doInput = true
                doOutput = true
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Content-Length", data.size.toString())
                // Writing the body opens the connection, so every request property must be set
                // before this line.
                outputStream.write(data)
            }
            // Any status other than 200 returns null without reading the body; finally still
            // closes the connection.
            if (httpURLConnection.responseCode != HttpURLConnection.HTTP_OK) return null
            inputStream = httpURLConnection.inputStream
            isReader = InputStreamReader(inputStream, "UTF-8")
            reader = BufferedReader(isReader)
            val buffer = StringBuilder()
            val buf = CharArray(1024)
            var len: Int = reader.read(buf)
            while (len != -1) {
                buffer.append(buf, 0, len)
                len = reader.read(buf)
            }
            buffer.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            try {
                inputStream?.close()
                isReader?.close()
                reader?.close()
            } catch (e: IOException) {
            }
            httpURLConnection?.disconnect()
        }
    }
}
