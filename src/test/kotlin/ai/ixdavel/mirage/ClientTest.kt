/*
 * Tests the mod inside the game client that Game starts, with no relay running: the status and
 * warning lines printed in chat, the preset and view keys, and the row flip used on frames. Keys
 * are pressed on the render thread, and their effect is polled with Game.await because it shows up
 * only afterwards.
 */
package ai.ixdavel.mirage

import java.nio.ByteBuffer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW

class ClientTest {
    init {
        // Touching the lazy client starts the game once per JVM, so each test sees whatever state
        // earlier tests left.
        Game.client
    }

    @Test
    fun `loads and reports its status`() {
        assertEquals(listOf("[Mirage] Stopped", "[Mirage] Disconnected", "[Mirage] Window size 854 x 480", "[Mirage] Mod v1.0.0",
            "[Mirage] Minecraft v1.21.4"), Game.chat("/mirage status"))
    }

    @Test
    fun `stop and prompt warn when nothing runs`() {
        assertEquals(listOf("[Mirage] Not running"), Game.chat("/mirage stop"))
        assertEquals(listOf("[Mirage] Not connected yet! Use \"/mirage start\" to start a new session."), Game.chat("/mirage prompt x"))
    }

    @Test
    fun `preset keys wrap around both ways`() {
        // The index is reset first because it is shared between tests; from 0, left bracket must
        // wrap round to the last preset.
        Game.onRenderThread { MirageClient.currentPromptIndex = 0 }
        Game.press(GLFW.GLFW_KEY_LEFT_BRACKET)
        Game.await("the last preset") { MirageClient.currentPromptIndex == MirageClient.PROMPT_LIST.size - 1 }
        assertEquals(MirageClient.PROMPT_NAMES.last(), MirageClient.currentPrompt)
        Game.press(GLFW.GLFW_KEY_RIGHT_BRACKET)
        Game.await("the first preset") { MirageClient.currentPromptIndex == 0 }
        assertEquals(MirageClient.PROMPT_NAMES.first(), MirageClient.currentPrompt)
    }

    @Test
    fun `V toggles the view and a held R peeks at the other`() {
        // Assumes the view starts on the relay's output; the last press restores that for later
        // tests.
        Game.press(GLFW.GLFW_KEY_V)
        Game.await("the normal view") { !MirageClient.showModelOutput }
        Game.key(GLFW.GLFW_KEY_R, true)
        Game.await("a peek at the relay's view") { MirageClient.showModelOutput }
        Game.key(GLFW.GLFW_KEY_R, false)
        Game.await("the normal view again") { !MirageClient.showModelOutput }
        Game.press(GLFW.GLFW_KEY_V)
        Game.await("the relay's view") { MirageClient.showModelOutput }
    }

    @Test
    fun `flips rows for odd and even heights`() {
        // An odd height leaves the middle row in place, while an even height swaps every pair.
        // Width 2 at 4 bytes a pixel makes 8 bytes a row.
        for (rows in listOf(listOf(1, 2, 3), listOf(1, 2, 3, 4))) {
            val buffer = ByteBuffer.allocate(rows.size * 8)
            rows.forEach { row -> repeat(8) { buffer.put(row.toByte()) } }
            MirageClient.flipByteBufferVertically(buffer, 2, rows.size)
            assertEquals(0, buffer.position())
            assertEquals(rows.reversed().flatMap { row -> List(8) { row.toByte() } }, buffer.array().toList())
        }
    }
}
