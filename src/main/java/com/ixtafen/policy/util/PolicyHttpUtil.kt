/*
 * Blocking HTTP helpers for the policy component built on HttpURLConnection: reading a body as
 * UTF-8 text or JSON, checking connectivity, and probing a server for its Date header. Only
 * requestServerTime touches shared state: it sets NetworkErrorDialog's server-reachable flag and,
 * when given a context, hands the server date to BootTime.syncBootTime. On Android these network
 * calls throw NetworkOnMainThreadException on the main thread, so callers must run them off it.
 */
package com.ixtafen.policy.util

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import com.ixtafen.policy.dialog.NetworkErrorDialog
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object PolicyHttpUtil {
    enum class State {
        CONNECT_ERROR,
        SERVER_ERROR,
        OK
    }

    /**
     * Returns the whole body, or null on any exception; HttpURLConnection throws from
     * getInputStream for error status codes, so those also give null.
     */
    fun fetchText(urlStr: String): String? {
        var ins: InputStream? = null
        var isr: InputStreamReader? = null
        var br: BufferedReader? = null
        var connection: HttpURLConnection? = null
        var rep: String? = null
        try {
            val url = URL(urlStr)
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.doInput = true
            connection.doOutput = false
            connection.requestMethod = "GET"
            ins = connection.inputStream
            isr = InputStreamReader(ins, "UTF-8")
            br = BufferedReader(isr)
            val sb = StringBuilder()
            var len: Int
            val temp = CharArray(1024)
            // Reads in chunks of up to 1024 chars, appending only the len chars each read actually
            // filled.
            while (br.read(temp).also { len = it } != -1) {
                sb.append(temp, 0, len)
            }
            rep = sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                ins?.close()
                isr?.close()
                br?.close()
            } catch (e: IOException) {
            }
            // The disconnect sits outside the inner try, so it still runs even when a close
            // throws.
            connection?.disconnect()
        }
        return rep
    }

    /**
     * The reply of fetchText as a JSON object, or null when there is none or it is not JSON.
     */
    fun getJson(urlStr: String): JSONObject? = fetchText(urlStr)?.let {
        try {
            JSONObject(it)
        } catch (e: Exception) {
            null
        }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val networkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, which counts as unavailable.
        return networkInfo != null && networkInfo.isAvailable
    }

    /**
     * retry is the total number of attempts: retry = 3 tries once, sleeps 10 s, tries again,
     * sleeps 20 s, tries a third time and then returns false; 0 or 1 gives a single attempt.
     */
    fun requestServerTime(urlStr: String, retry: Int = 1, context: Context? = null): Boolean {
        var retryCount = retry
        var retryMillis = 10000L
        while (true) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(urlStr)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.doInput = true
                connection.doOutput = false
                connection.requestMethod = "GET"
                val code = connection.responseCode
                // Only status 200 counts as success; any other code, like an exception, falls
                // through to the retry step.
                if (code == 200) {
                    NetworkErrorDialog.setServerReachable(true)
                    // getHeaderFieldDate returns the default when the header is missing or
                    // unparseable, so the sync then falls back to BootTime's own current time.
                    val reference = connection.getHeaderFieldDate("date", BootTime.getCurrentTime())
                    context?.let { BootTime.syncBootTime(it, reference) }
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
            retryCount--
            if (retryCount >= 1) {
                SystemClock.sleep(retryMillis)
                retryMillis = retryMillis shl 1
                continue
            } else {
                break
            }
        }
        // serverReachable becomes false only after every attempt has failed.
        NetworkErrorDialog.setServerReachable(false)
        return false
    }
}
