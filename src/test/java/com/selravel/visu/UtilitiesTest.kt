/*
 * Calls the top-level helpers directly against a HomeServerStub that is started before each test
 * with credentials admin and pw, and stopped afterwards. The tests cover URL fixing, the four
 * results of the connection check, listing vis projects for each app type, reading and writing
 * states, the licence check when its server can't be reached, and the cloud URL and configured
 * rules of Project. Each helper gets the stub's URL, so its HTTP calls and their queries can be
 * checked on the stub.
 */
package com.selravel.visu

import com.selravel.visu.settings.AppType
import com.selravel.visu.settings.CloudType
import com.selravel.visu.settings.Project
import com.selravel.visu.settings.effectiveCloudUrl
import com.selravel.visu.settings.isCloudConfigured
import com.selravel.visu.stubs.HomeServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    /**
     * Set in start before each test and stopped in stop after it.
     */
    private lateinit var stub: HomeServerStub

    @Before fun start() { stub = HomeServerStub().start().apply { setCredentials("admin", "pw") } }

    @After fun stop() = stub.stop()

    @Test fun fixLocalUrlAddsSchemeAndPortByAppType() {
        // An empty URL stays empty.
        assertEquals("", fixLocalUrl(""))
        // A bare host gets http and the default port 8082.
        assertEquals("http://home.lan:8082", fixLocalUrl("home.lan"))
        // For LOVELACE the default port is 8091 instead.
        assertEquals("http://home.lan:8091", fixLocalUrl("home.lan", AppType.LOVELACE))
        // An https scheme that is already given is kept, and only the port is added.
        assertEquals("https://home.lan:8082", fixLocalUrl("https://home.lan"))
        // An explicit port is kept whatever the app type.
        assertEquals("http://home.lan:9000", fixLocalUrl("home.lan:9000", AppType.LOVELACE))
        assertEquals("https://home.lan:9000", fixLocalUrl("https://home.lan:9000"))
    }

    @Test fun checkLocalConnectionGivesItsFourResults() = runBlocking {
        val url = stub.url()
        assertEquals(ConnectionResult.OK, checkLocalConnection(url, "admin", "pw"))
        assertEquals(ConnectionResult.INVALID_CREDENTIALS, checkLocalConnection(url, "admin", "wrong"))
        // A path the stub does not serve gives UNEXPECTED_ERROR rather than INVALID_CREDENTIALS.
        assertEquals(ConnectionResult.UNEXPECTED_ERROR, checkLocalConnection("$url/nothing-here", "admin", "pw"))
        // Once the stub is stopped the same URL can't be reached, which gives NO_CONNECTION. The
        // @After stop then runs on an already stopped stub.
        stub.stop()
        assertEquals(ConnectionResult.NO_CONNECTION, checkLocalConnection(url, "admin", "pw"))
    }

    @Test fun getVisProjectsAsksTheAdapterOfTheAppType() = runBlocking {
        stub.setVisProjects("vis-2.0", "main", "kitchen")
        // Only the vis-2.0 adapter has projects, so VIS_2 lists them and VIS gets an empty list.
        assertEquals(listOf("main", "kitchen"), getVisProjects(AppType.VIS_2, stub.url(), "admin", "pw"))
        assertEquals(emptyList<String>(), getVisProjects(AppType.VIS, stub.url(), "admin", "pw"))
        // VIS asks for the vis.0 adapter, as the query of its request shows.
        assertEquals("adapter=vis.0", stub.requests().last().query())
        stub.clearRequests()
        assertEquals(emptyList<String>(), getVisProjects(AppType.LOVELACE, stub.url(), "admin", "pw"))
        // LOVELACE has no vis projects, so no request is made at all.
        assertTrue(stub.requests().isEmpty())
        // A wrong password gives an empty list, not an error.
        assertEquals(emptyList<String>(), getVisProjects(AppType.VIS_2, stub.url(), "admin", "wrong"))
    }

    @Test fun readStateAndWriteStateAgainstTheServer() = runBlocking {
        stub.setState("system.adapter.cloud.0.alive", "true")
        // trim allows surrounding whitespace in the raw value read back.
        assertEquals("true", readState(stub.url(), "admin", "pw", "system.adapter.cloud.0.alive")!!.trim())
        // An unknown state and a wrong password both give null.
        assertNull(readState(stub.url(), "admin", "pw", "no.such.state"))
        assertNull(readState(stub.url(), "admin", "wrong", "system.adapter.cloud.0.alive"))

        assertTrue(writeState(stub.url(), "admin", "pw", "cloud.0", "Living Room.Tab", "batteryLevel", "80"))
        // The device name becomes part of the state id, with the space and the dot turned into
        // underscores: "Living Room.Tab" becomes Living_Room_Tab under cloud.0.remote.
        assertEquals("80", stub.getValue("cloud.0.remote.Living_Room_Tab.batteryLevel"))
        assertTrue(writeState(stub.url(), "admin", "pw", "cloud.0", "", "alive", "true"))
        // An empty device name falls back to unknown_device.
        assertEquals("true", stub.getValue("cloud.0.remote.unknown_device.alive"))
        assertFalse(writeState(stub.url(), "admin", "wrong", "cloud.0", "Tab", "alive", "true"))
    }

    @Test fun licenceCheckRefusesWhenItsServerCannotBeReached() = runBlocking {
        val result = checkCloudConnection("pro@example.com", "secret")
        // With the licence server unreachable, the result is invalid, carries the error text and
        // has no validTill date. checkCloudCredentials is false too.
        assertFalse(result.valid)
        assertEquals("License check error", result.error)
        assertNull(result.validTill)
        assertFalse(checkCloudCredentials("pro@example.com", "secret"))
    }

    @Test fun cloudUrlAndConfigurationFollowTheCloudType() {
        val pro = Project(cloudUsername = "pro@example.com", cloudPassword = "secret", cloudUrl = "https://ignored.example")
        // For the default cloud type the given cloudUrl is ignored and PRO_BASE_URL is used. Being
        // configured depends on the user name and password.
        assertEquals(Constants.PRO_BASE_URL, effectiveCloudUrl(pro))
        assertTrue(pro.isCloudConfigured)
        assertFalse(pro.copy(cloudPassword = "").isCloudConfigured)
        val custom = Project(cloudType = CloudType.CUSTOM, cloudUrl = stub.url())
        assertEquals(stub.url(), effectiveCloudUrl(custom))
        assertTrue(custom.isCloudConfigured)
        // For CUSTOM the cloudUrl is what counts, and a URL that is only a blank is not
        // configured.
        assertFalse(custom.copy(cloudUrl = " ").isCloudConfigured)
    }
}
