/*
 * Runs Matter commissioning for Google Play services by relaying each request to a remote HTTP
 * API. onBind builds a CommissioningService whose callback passes every request to
 * handleCommissioning. That method reads a bearer token and instance name from shared preferences.
 * On an IO coroutine it posts a start command with the device's passcode, vendor and product IDs
 * and network address, then reads back a pollingId and polls a status command until the result is
 * final. Each path ends in a call to sendCommissioningComplete or sendCommissioningError, and
 * postToService is the single HTTP helper, returning null on any failure.
 */
package com.selravel.visu

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.google.android.gms.home.matter.commissioning.CommissioningCompleteMetadata
import com.google.android.gms.home.matter.commissioning.CommissioningRequestMetadata
import com.google.android.gms.home.matter.commissioning.CommissioningService
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class MatterCommissioningService : Service() {

    /**
     * Assigned in onBind and used only from that service's callback, so it is set before
     * handleCommissioning reads it; each onBind call replaces it with a new instance.
     */
    private lateinit var commissioningService: CommissioningService
    /**
     * The IO dispatcher suits postToService, which blocks on network reads and writes.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder {
        commissioningService = CommissioningService.Builder(this)
            .setCallback(object : CommissioningService.Callback {
                override fun onCommissioningRequested(metadata: CommissioningRequestMetadata) {
                    handleCommissioning(metadata)
                }
            })
            .build()
        return commissioningService.asBinder()
    }

    // Polling still running when the service goes away is cancelled with it.
    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun handleCommissioning(metadata: CommissioningRequestMetadata) {
        val prefs = getSharedPreferences(Constants.APP_GROUP_ID, MODE_PRIVATE)
        val token = prefs.getString(Constants.SHARED_PREFERENCE_TOKEN_KEY, null)
        // The "matter.0" fallback covers both a missing key and a stored null.
        val instance = prefs.getString(Constants.SHARED_PREFERENCE_INSTANCE_KEY, "matter.0") ?: "matter.0"

        // This check runs before any coroutine starts, so a missing token is reported without a
        // network call.
        if (token == null) {
            Log.e("MatterCommissioning", "No access token found in SharedPreferences")
            // The same error code is passed on every failure path in this class.
            commissioningService.sendCommissioningError(1)
            return
        }

        serviceScope.launch {
            try {
                val passcode = metadata.passcode
                val vendorId = metadata.deviceDescriptor.vendorId
                val productId = metadata.deviceDescriptor.productId
                val networkLocation = metadata.networkLocation

                val data = JSONObject()
                data.put("passcode", passcode)
                data.put("vendorId", vendorId)
                data.put("productId", productId)
                data.put("ip", networkLocation.formattedIpAddress)
                data.put("port", networkLocation.port)
                data.put("pollResponse", true)

                val jsonCommand = JSONObject()
                jsonCommand.put("command", "sendToAdapter")
                jsonCommand.put("message", "controllerCommissionDevice")
                jsonCommand.put("instance", instance)
                jsonCommand.put("data", data)

                // First POST: start commissioning, get pollingId
                val responseStr = postToService(jsonCommand.toString(), token)
                if (responseStr == null) {
                    commissioningService.sendCommissioningError(1)
                    return@launch
                }

                // A body that is not JSON makes this constructor throw, and the catch below then
                // reports an error.
                val startResponse = JSONObject(responseStr)
                // The empty default sends a missing key and an empty value down the same error
                // branch.
                val pollingId = startResponse.optString("pollingId", "")
                if (pollingId.isEmpty()) {
                    Log.e("MatterCommissioning", "No pollingId in response")
                    commissioningService.sendCommissioningError(1)
                    return@launch
                }

                // Poll until done
                delay(5000)
                // At most 60 rounds, about five minutes at 5 s apart, then an error. The loop also
                // ends on a terminal status, a null response or an exception. With 10 s connect
                // and read timeouts plus the 5 s delay, one round can take roughly 25 s.
                repeat(60) {
                    // Rebuilt every round; only pollingId, instance and token carry over from the
                    // start step.
                    val pollJson = JSONObject()
                    pollJson.put("command", "sendToAdapter")
                    pollJson.put("message", "controllerCommissionDeviceStatus")
                    pollJson.put("instance", instance)
                    val pollData = JSONObject()
                    pollData.put("pollingId", pollingId)
                    pollJson.put("data", pollData)

                    val statusStr = postToService(pollJson.toString(), token)
                    if (statusStr == null) {
                        commissioningService.sendCommissioningError(1)
                        return@launch
                    }

                    val statusResponse = JSONObject(statusStr)
                    // A reply without a status, such as an error object, fails like any value
                    // other than the three listed.
                    val status = statusResponse.optString("status", "")
                    // Example: if the replies are inprogress, inprogress and then done, completion
                    // is reported in the third round, after 15 s of delays plus request time.
                    when (status) {
                        "inprogress" -> delay(5000)
                        "done", "success" -> {
                            Log.i("MatterCommissioning", "Commissioning complete")
                            commissioningService.sendCommissioningComplete(
                                CommissioningCompleteMetadata.builder().build()
                            )
                            return@launch
                        }
                        else -> {
                            Log.e("MatterCommissioning", "Commissioning failed with status: $status")
                            commissioningService.sendCommissioningError(1)
                            return@launch
                        }
                    }
                }
                // Reached only when all 60 rounds returned "inprogress".
                Log.e("MatterCommissioning", "Commissioning still in progress after 60 polls")
                commissioningService.sendCommissioningError(1)

            } catch (e: Exception) {
                Log.e("MatterCommissioning", "Error during commissioning: ${e.message}", e)
                commissioningService.sendCommissioningError(1)
            }
        }
    }

    /**
     * Returns the response body only for a 2xx status; a non-2xx status and any thrown exception
     * (connect, timeout, I/O) both return null, so callers handle them the same way.
     */
    private fun postToService(jsonBody: String, token: String): String? {
        return try {
            val url = URL("https://service.home-panel.example/api")
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                doOutput = true
                connectTimeout = 10000
                readTimeout = 10000
            }
            // The body is written in full before responseCode is read, because reading the status
            // sends the request and waits for the reply.
            conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode in 200..299) {
                BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            } else {
                Log.e("MatterCommissioning", "HTTP error: ${conn.responseCode}")
                null
            }
        } catch (e: Exception) {
            Log.e("MatterCommissioning", "Network error: ${e.message}", e)
            null
        }
    }
}
