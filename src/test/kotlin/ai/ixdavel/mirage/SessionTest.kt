/*
 * Runs sessions against one relay process that the whole class shares through WithRelay. Each test
 * checks what the relay logs as received, the chat lines the mod prints and the client's state
 * flags. Each session is stopped after its test, but the relay's log and the preset index carry
 * over. So tests count the earlier messages first and then wait for one more.
 */
package ai.ixdavel.mirage

import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW

class SessionTest : WithRelay() {
    @Test
    fun `start opens a session once`() {
        // The mod reads the relay address from this property when a session starts.
        System.setProperty("mirage.relayUrl", relay.url())
        assertEquals("[Mirage] Starting with prompt: Medieval...", Game.chat("/mirage start test-key").first())
        Game.await("the connection") { MirageClient.isConnected }
        val initialize = relay.awaitReceived("initialize_session")
        assertEquals("test-key", initialize.string("access_key"))
        assertEquals(14, initialize.getValue("fps").jsonPrimitive.int)
        assertEquals(MirageClient.PROMPT_LIST[MirageClient.currentPromptIndex], initialize.string("prompt"))
        val offer = relay.awaitReceived("offer").string("sdp")
        // The first payload type on the m=video line is the codec the offer prefers, and its
        // rtpmap line must name VP8 at a 90000 Hz clock.
        val firstPayloadType = Regex("m=video \\S+ \\S+ (\\d+)").find(offer)!!.groupValues[1]
        assertTrue("a=rtpmap:$firstPayloadType VP8/90000" in offer)
        assertEquals(listOf("[Mirage] Already running"), Game.chat("/mirage start test-key"))
    }

    @Test
    fun `a refused key stops the session`() {
        System.setProperty("mirage.relayUrl", relay.url())
        // The relay does not accept this key, so it refuses it and the session ends without ever
        // connecting.
        Game.chat("/mirage start wrong key")
        Game.await("the refusal") { "[Mirage] Your access code is invalid" in Game.chatLog }
        Game.await("the session to stop") { !MirageClient.isRunning }
        assertFalse(MirageClient.isConnected)
    }

    @Test
    fun `a typed prompt reaches the relay to be enriched`() {
        Game.connect(relay.url(), "test-key")
        val before = relay.received("prompt").size
        assertEquals(listOf("[Mirage] Prompt sent: a castle on a hill..."), Game.chat("/mirage prompt a castle on a hill"))
        val prompt = relay.awaitReceived("prompt", before + 1)
        assertEquals("a castle on a hill", prompt.string("prompt"))
        // A typed prompt asks the relay to enrich it; the presets in the next test are sent with
        // should_enrich false.
        assertEquals(true, prompt.getValue("should_enrich").jsonPrimitive.boolean)
        assertEquals("a castle on a hill", MirageClient.currentPrompt)
    }

    @Test
    fun `preset keys send the presets as they are`() {
        // Starting at 0, right bracket sends preset 1 and left bracket sends preset 0 again.
        Game.onRenderThread { MirageClient.currentPromptIndex = 0 }
        Game.connect(relay.url(), "test-key")
        val before = relay.received("prompt").size
        Game.press(GLFW.GLFW_KEY_RIGHT_BRACKET)
        val next = relay.awaitReceived("prompt", before + 1)
        assertEquals(MirageClient.PROMPT_LIST[1], next.string("prompt"))
        assertEquals(false, next.getValue("should_enrich").jsonPrimitive.boolean)
        Game.press(GLFW.GLFW_KEY_LEFT_BRACKET)
        assertEquals(MirageClient.PROMPT_LIST[0], relay.awaitReceived("prompt", before + 2).string("prompt"))
        assertEquals(MirageClient.PROMPT_NAMES[0], MirageClient.currentPrompt)
    }

    @Test
    fun `stop closes both sides`() {
        Game.connect(relay.url(), "test-key")
        // Counts the normal closures (code 1000) that earlier tests already logged, so only a new
        // one ends the wait.
        val closes = relay.lines.count { it == "[Relay] Closed 1000 Normal Closure" }
        assertEquals(listOf("[Mirage] Stopping"), Game.chat("/mirage stop"))
        // These are checked as soon as the command returns, so stopping must clear them at once
        // rather than on a later tick.
        assertFalse(MirageClient.isConnected)
        assertNull(MirageClient.peerConnection)
        Game.await("the relay to see the close") { relay.lines.count { it == "[Relay] Closed 1000 Normal Closure" } > closes }
    }

    @Test
    fun `the session ends when its time is up`() {
        // A 3-second limit makes the relay end the session well inside Game.await's 20-second
        // deadline.
        Game.connect(relay.url(timeLimitSeconds = 3), "test-key")
        Game.await("the end of the session") { "[Mirage] Your time is up! Use \"/mirage start\" to start a new session." in Game.chatLog }
        Game.await("the session to stop") { !MirageClient.isRunning }
    }

    @Test
    fun `a restarted session counts down once a second`() {
        Game.connect(relay.url(), "test-key")
        Game.stop()
        Game.connect(relay.url(), "test-key")
        val secondsLeft = MirageClient.sessionTime
        Thread.sleep(3000)
        assertTrue(secondsLeft - MirageClient.sessionTime <= 4, "${secondsLeft - MirageClient.sessionTime} s counted in 3 s")
    }
}
