/*
 * Checks the video loop end to end: the game draws its scene, the mod streams it to the relay, and
 * frames come back blended with a colour the relay derives from the prompt. The test reads pixels
 * from the mod's texture and from the window on the render thread. It predicts them with blend and
 * compares them with near, within a tolerance for encoding loss.
 */
package ai.ixdavel.mirage

import java.nio.ByteBuffer
import net.minecraft.class_310
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.BufferUtils
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.GL11.GL_RGBA
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE
import org.lwjgl.opengl.GL11.glGetTexImage
import org.lwjgl.opengl.GL11.glReadPixels
import relay.promptColour

class VideoTest : WithRelay() {
    /**
     * Averages each 8-bit channel separately. For example, the sky's red 0x78 and a prompt red of
     * 0x20 give (120 + 32) / 2 = 76, shifted back to bit 16.
     */
    private fun blend(scene: Int, prompt: String) = listOf(16, 8, 0).sumOf { shift ->
        ((scene shr shift and 255) + (promptColour(prompt) shr shift and 255)) / 2 shl shift
    }

    /**
     * Packs the R, G and B bytes at the offset into 0xRRGGBB and skips alpha.
     */
    private fun rgb(bytes: ByteBuffer, offset: Int) = (0..2).fold(0) { colour, i -> colour shl 8 or (bytes.get(offset + i).toInt() and 255) }

    // The pixel at (x, y) from the top left of the texture that the mod draws, as 0xRRGGBB
    private fun texturePixel(x: Int, y: Int): Int = Game.onRenderThread {
        val width = MirageClient.currentOutputWidth
        val pixels = BufferUtils.createByteBuffer(width * MirageClient.currentOutputHeight * 4)
        MirageClient.outputTexture!!.method_23207()
        glGetTexImage(GL_TEXTURE_2D, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels)
        rgb(pixels, (y * width + x) * 4)
    }

    // The pixel at (x, y) from the top left of the window, as drawn in the last frame
    private fun windowPixel(x: Int, y: Int): Int = Game.onRenderThread {
        val pixels = BufferUtils.createByteBuffer(4)
        // glReadPixels counts rows from the bottom, so row y from the top is height - 1 - y; in a
        // 480-pixel window, y = 100 reads row 379.
        glReadPixels(x, Game.client.method_22683().method_4506() - 1 - y, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixels)
        rgb(pixels, 0)
    }

    @Test
    fun `frames of the scene come back blended with the prompt's colour`() {
        Game.connect(relay.url(), "test-key")
        Game.await("the relay's first frame") { "[Relay] Frame 1, 768x432" in relay.lines }
        val preset = MirageClient.PROMPT_LIST[MirageClient.currentPromptIndex]
        val skyAndPreset = blend(class_310.SKY, preset)
        Game.await("the sky blended with the preset's colour") { near(skyAndPreset, texturePixel(20, 20), 24) }
        Game.await("the grass blended with the preset's colour") { near(blend(class_310.GRASS, preset), texturePixel(20, 425), 24) }
        Game.chat("/mirage prompt a castle on a hill")
        val skyAndPrompt = blend(class_310.SKY, "a castle on a hill")
        // The two predicted colours must differ by more than 48 on some channel, or the last wait
        // could pass while the old colour is still shown.
        assertTrue(!near(skyAndPreset, skyAndPrompt, 48))
        Game.await("the sky blended with the new prompt's colour") { near(skyAndPrompt, texturePixel(20, 20), 24) }
    }

    @Test
    fun `V hides the relay's view`() {
        Game.connect(relay.url(), "test-key")
        // A loose tolerance of 8 detects the relay's picture, while the plain sky is drawn
        // exactly, so 2 is enough for it.
        Game.await("the relay's view") { !near(class_310.SKY, windowPixel(20, 100), 8) }
        Game.press(GLFW.GLFW_KEY_V)
        Game.await("the plain scene") { near(class_310.SKY, windowPixel(20, 100), 2) }
        Game.press(GLFW.GLFW_KEY_V)
    }

    @Test
    fun `the HUD shows the watermark, prompt, FPS and minutes left`() {
        Game.connect(relay.url(), "test-key")
        Game.await("the HUD") {
            Game.onRenderThread {
                // The lines are read on the render thread between frames, so drawn holds exactly
                // what the last frame's HUD drew. Requiring an FPS above 0 makes sure frames are
                // actually arriving.
                Game.client.field_1772.drawn.toList() == listOf("MirageCraft by Example Studio", "Prompt: ${MirageClient.currentPrompt}",
                    "FPS: ${MirageClient.currentReceiveFPS.toDoubleOrNull()?.toInt() ?: 0}", "Minutes left: ${MirageClient.sessionTime / 60}")
            } && (MirageClient.currentReceiveFPS.toDoubleOrNull() ?: 0.0) > 0
        }
    }
}
