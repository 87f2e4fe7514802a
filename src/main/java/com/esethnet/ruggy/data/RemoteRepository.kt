/*
 * Posts a purchase as a URL-encoded form to the purchase server and turns the JSON reply into a
 * ServerResponseItem. The request runs on the io scheduler, and it runs again every time the
 * Single is subscribed.
 */
package com.esethnet.ruggy.data

import com.esethnet.ruggy.R
import com.esethnet.ruggy.ThemeApp
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object RemoteRepository {
    /**
     * Send a purchase to the purchase server, off the main thread, and emit its answer.
     */
    fun addPurchase(orderId: String?, userId: String, appName: String, tier: String): Single<ServerResponseItem> =
        Single.fromCallable {
            // A null orderId is sent as an empty value ("orderId="). Every value is UTF-8
            // form-encoded, so an & or = inside a value cannot split the fields.
            val body = mapOf("orderId" to orderId, "userId" to userId, "app" to appName, "tier" to tier)
                .map { (key, value) -> key + "=" + URLEncoder.encode(value ?: "", "UTF-8") }
                .joinToString("&")
            // The path is appended with no separator, so the configured URL must end with a slash.
            val url = ThemeApp.getInstance().getString(R.string.purchase_server_url) + "addpurchase"
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Reading the reply is what completes the exchange. A network failure or an error
            // status throws here, and the Single emits it as an error.
            val answer = connection.inputStream.bufferedReader().use { it.readText() }
            // A reply with no "result" key throws a JSONException, which is also emitted as an
            // error.
            ServerResponseItem(JSONObject(answer).getString("result"))
        }.subscribeOn(Schedulers.io())
}
