/*
 * Checks that MatterCommissioningService, reached through the Matter commissioning client, turns a
 * commissioning request into calls on the relay's Matter API and reports success or an error back
 * through the client's Task. setUp resets the relay and the shared preferences, puts one device in
 * range and registers the service's binder, so every test starts with no token and no chosen
 * instance. commission drives the main looper until the Task completes or 30 seconds pass. The
 * tests then check the relay's recorded commissionings and requests. The token and the instance
 * reach the service only through the "group.selravel.data" preferences that the tests write.
 */
package com.selravel.visu

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.home.matter.Matter
import com.google.android.gms.home.matter.commissioning.CommissioningRequest
import com.google.android.gms.home.matter.commissioning.CommissioningRequestMetadata
import com.google.android.gms.tasks.Task
import com.selravel.visu.stubs.RelayStubs
import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** X1: Google's commissioning request -> the cloud API -> poll -> complete or error. */
@RunWith(RobolectricTestRunner::class)
class MatterCommissioningServiceTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * setUp resets this relay, so the request counts and the commissionings asserted in each test
     * cover that test alone.
     */
    private val relay = RelayStubs.startAll()
    /**
     * A getter, so each use fetches the preferences from the context again. The file name has to
     * be the one the service reads its token and instance from.
     */
    private val prefs get() = app.getSharedPreferences("group.selravel.data", Context.MODE_PRIVATE)

    @Before fun setUp() {
        relay.reset()
        relay.addAccount("pro@example.com", "secret")
        relay.setInstances("matter", "matter.0", "matter.1")
        // commit writes synchronously, so a token or instance from an earlier test can't reach the
        // service. noStoredTokenSendsAnErrorWithoutCallingTheApi depends on this.
        prefs.edit().clear().commit()
        // This is the device the commissioning client hands to the service. Its passcode, first
        // descriptor value and port are the values the first test expects to find in the job data.
        Matter.setDeviceInRange(CommissioningRequestMetadata(20202021L,
            CommissioningRequestMetadata.DeviceDescriptor(0xFFF1, 0x8001),
            CommissioningRequestMetadata.NetworkLocation(InetAddress.getLoopbackAddress(), 5540)))
        // Registered before any commissionDevice call, because the client binds to the service
        // named in the request.
        bindMatterService(app)
    }

    private fun commission(): Task<IntentSender> {
        val request = CommissioningRequest.builder()
            .setCommissioningService(ComponentName(app, MatterCommissioningService::class.java)).build()
        // The Task completes only after the service reports back, so its result is read after the
        // loop below.
        val task = Matter.getCommissioningClient(app).commissionDevice(request)
        val end = System.currentTimeMillis() + 30_000
        // Idling the main looper runs the bind and the Task's callbacks. The 20 ms sleep gives the
        // service's background work time to reach the relay. After 30 seconds the Task is returned
        // still incomplete, so the assertions fail instead of the test hanging.
        while (!task.isComplete && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return task
    }

    @Test fun requestStartsOnTheCloudApiPollsAndCompletes() {
        // The expiry is in seconds, now plus 600, so the token stays valid for ten minutes of the
        // test.
        val token = relay.makeToken("pro@example.com", "access", System.currentTimeMillis() / 1000 + 600)
        prefs.edit().putString("access_token", token).putString("matter_instance", "matter.1").commit()
        relay.setPollsUntilDone(1)
        val task = commission()
        // The Task's exception is used as the assertion message, so a failure shows the error the
        // service reported.
        assertTrue(task.exception?.toString(), task.isSuccessful)
        val job = relay.commissionings().single()
        assertEquals("matter.1", job.instance)
        assertEquals("done", job.status)
        val data = JSONObject(job.data)
        assertEquals(20202021L, data.getLong("passcode"))
        assertEquals(0xFFF1, data.getInt("vendorId"))
        assertEquals(5540, data.getInt("port"))
        val calls = relay.requests(RelayStubs.MATTER_HOST, "/api")
        // With one poll until done the test expects exactly three API calls, so an extra poll or a
        // missing one fails it.
        assertEquals(3, calls.size)
        assertTrue(calls.all { it.authorization() == "Bearer $token" })
    }

    @Test fun noStoredTokenSendsAnErrorWithoutCallingTheApi() {
        val task = commission()
        // With no access_token stored, the expected result is error 1 and no recorded request of
        // any kind.
        assertEquals("Commissioning failed with error 1", task.exception!!.message)
        assertTrue(relay.requests().isEmpty())
    }

    @Test fun failureFromTheApiSendsAnError() {
        val token = relay.makeToken("pro@example.com", "access", System.currentTimeMillis() / 1000 + 600)
        prefs.edit().putString("access_token", token).commit()
        relay.failNextCommissioning()
        assertEquals("Commissioning failed with error 1", commission().exception!!.message)
        assertEquals("failed", relay.commissionings().single().status)
        // No matter_instance is stored in this test, so the job is expected on matter.0, the first
        // instance that setInstances listed.
        assertEquals("matter.0", relay.commissionings().single().instance)
        // A token the API refuses ends in an error too.
        prefs.edit().putString("access_token", "not-a-token").commit()
        assertEquals("Commissioning failed with error 1", commission().exception!!.message)
        // The relay rejects the malformed token with 401, and the service turns that into the same
        // error 1.
        assertEquals(401, relay.requests(RelayStubs.MATTER_HOST, "/api").last().status())
    }

    companion object {
        /** What Android does when Play services binds the app's service: onBind's binder for its intent. */
        fun bindMatterService(app: Context) {
            val name = ComponentName(app, MatterCommissioningService::class.java)
            // Built through Robolectric's service lifecycle with onCreate run, as Android would do
            // before binding.
            val service = Robolectric.buildService(MatterCommissioningService::class.java).create().get()
            // Any bindService with an intent for this component then receives the binder from
            // onBind. MatterTabTest reuses this to let the settings screen reach the service.
            shadowOf(app as android.app.Application).setComponentNameAndServiceForBindServiceForIntent(
                Intent().setComponent(name), name, service.onBind(Intent().setComponent(name)))
        }
    }
}
