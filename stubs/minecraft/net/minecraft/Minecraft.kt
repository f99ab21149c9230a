// Stand-in for the Minecraft client, under the intermediary names the mod uses: an 854x480 GLFW window with
// real OpenGL (immediate mode), a simple moving scene for the world, text drawn with STBEasyFont, and chat
// printed on standard output. The game itself is not rebuilt.
package net.minecraft

import com.mojang.brigadier.CommandDispatcher
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.loader.api.FabricLoader
import org.lwjgl.BufferUtils
import org.lwjgl.glfw.GLFW
import org.lwjgl.glfw.GLFWErrorCallback
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11.*
import org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE
import org.lwjgl.opengl.GL30.*
import org.lwjgl.stb.STBEasyFont

// Formatting: yellow, green, red, dark gray, bold, aqua. Chat is printed as plain text.
enum class class_124 { field_1054, field_1060, field_1061, field_1063, field_1067, field_1075 }

// Text
class class_2561(private val content: String) {
    private val siblings = mutableListOf<class_2561>()

    fun method_27692(formatting: class_124) = this

    fun method_27695(vararg formatting: class_124) = this

    fun method_10852(sibling: class_2561) = apply { siblings += sibling }

    fun getString(): String = content + siblings.joinToString("") { it.getString() }

    companion object {
        fun method_43470(content: String) = class_2561(content)

        fun method_43473() = class_2561("")
    }
}

// Identifier
data class class_2960(val namespace: String, val path: String) {
    companion object {
        fun method_60655(namespace: String, path: String) = class_2960(namespace, path)
    }
}

// GameVersion and SharedConstants
class class_6489(private val name: String) {
    fun method_48019() = name
}

object class_155 {
    /**
     * A fixed version string, where the game reports the version it was built as.
     */
    fun method_16673() = class_6489("1.21.4")
}

// Util
object class_156 {
    fun method_658() = System.nanoTime() / 1_000_000
}

// RenderLayer: the GUI's textured layer for one texture
class class_1921(val texture: class_2960) {
    companion object {
        fun method_62277(texture: class_2960) = class_1921(texture)
    }
}

// KeyBinding: counts presses and keeps whether the key is held
class class_304(val name: String, private val code: Int, val category: String) {
    private var timesPressed = 0
    private var pressed = false

    init {
        KEYS += this
    }

    fun method_1436() = (timesPressed > 0).also { if (it) timesPressed-- }

    fun method_1434() = pressed

    companion object {
        private val KEYS = CopyOnWriteArrayList<class_304>()

        fun onKey(code: Int, down: Boolean) = KEYS.filter { it.code == code }.forEach {
            it.pressed = down
            if (down) it.timesPressed++
        }
    }
}

// AbstractTexture: a GL texture that can be sampled
class class_1044 {
    val glId = glGenTextures()

    init {
        glBindTexture(GL_TEXTURE_2D, glId)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        glBindTexture(GL_TEXTURE_2D, 0)
    }

    fun method_23207() = glBindTexture(GL_TEXTURE_2D, glId)

    /**
     * Deletes the GL texture but keeps glId, unlike the game, which resets it to -1 so that a
     * second call does nothing.
     */
    fun method_4528() = glDeleteTextures(glId)
}

// TextureManager: an unknown id gets a new, empty texture
class class_1060 {
    private val textures = mutableMapOf<class_2960, class_1044>()

    /**
     * The game would instead register a resource texture loaded from that id.
     */
    fun method_4619(id: class_2960) = textures.getOrPut(id) { class_1044() }
}

// ChatHud, and the InGameHud that holds it
class class_338 {
    val messages = CopyOnWriteArrayList<String>()

    fun method_1812(message: class_2561) {
        messages += message.getString()
        println(message.getString())
    }
}

class class_329 {
    private val chatHud = class_338()

    fun method_1743() = chatHud
}

// TextRenderer: one line of STBEasyFont text, 9 pixels high
class class_327 {
    // What was drawn in the frame being rendered
    val drawn = CopyOnWriteArrayList<String>()

    fun method_27525(text: class_2561) = STBEasyFont.stb_easy_font_width(text.getString())

    /**
     * Ignores the text and the width and always gives one line's 9 pixels; the game's renderer
     * wraps the text to the width and gives 9 per line.
     */
    fun method_44378(text: class_2561, width: Int) = 9

    fun draw(text: String, x: Int, y: Int, color: Int) {
        drawn += text
        val vertices = BufferUtils.createByteBuffer(text.length * 270)
        val quads = STBEasyFont.stb_easy_font_print(x.toFloat(), y.toFloat(), text, null, vertices)
        setColor(color)
        glEnableClientState(GL_VERTEX_ARRAY)
        glVertexPointer(2, GL_FLOAT, 16, vertices)
        glDrawArrays(GL_QUADS, 0, quads * 4)
        glDisableClientState(GL_VERTEX_ARRAY)
    }
}

private fun setColor(argb: Int) = glColor4ub((argb shr 16).toByte(), (argb shr 8).toByte(), argb.toByte(), (argb ushr 24).toByte())

private fun fillRect(x0: Int, y0: Int, x1: Int, y1: Int, rgb: Int) {
    setColor(rgb or (0xFF shl 24))
    glRecti(x0, y0, x1, y1)
}

// Window
class class_1041(val handle: Long) {
    private fun framebufferSize(): Pair<Int, Int> {
        val width = IntArray(1)
        val height = IntArray(1)
        GLFW.glfwGetFramebufferSize(handle, width, height)
        return width[0] to height[0]
    }

    fun method_4489() = framebufferSize().first

    fun method_4506() = framebufferSize().second
}

// Framebuffer (0: the window's own) and SimpleFramebuffer, a colour texture behind a framebuffer object
open class class_276(val field_1476: Int) {
    /**
     * setViewport is ignored and the call only binds, where the game also sets the viewport to the
     * framebuffer's size when it is true.
     */
    fun method_1235(setViewport: Boolean) = glBindFramebuffer(GL_FRAMEBUFFER, field_1476)

    fun method_1240() = glBindFramebuffer(GL_FRAMEBUFFER, 0)
}

/**
 * useDepth is ignored and no depth attachment is made, unlike the game's SimpleFramebuffer, which
 * adds one when it is true.
 */
class class_6367(width: Int, height: Int, useDepth: Boolean) : class_276(glGenFramebuffers()) {
    init {
        val texture = glGenTextures()
        glBindTexture(GL_TEXTURE_2D, texture)
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null as ByteBuffer?)
        glBindTexture(GL_TEXTURE_2D, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, field_1476)
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
    }
}

// BufferBuilderStorage; the stand-in draws at once, so it is its own vertex consumer provider
class class_4599 {
    fun method_23000() = this
}

// DrawContext, at a GUI scale of 1
class class_332(private val client: class_310, vertexConsumers: class_4599) {
    fun method_51421() = client.method_22683().method_4489()

    fun method_51443() = client.method_22683().method_4506()

    fun method_25291(renderLayers: (class_2960) -> class_1921, sprite: class_2960, x: Int, y: Int, u: Float, v: Float, width: Int, height: Int, textureWidth: Int, textureHeight: Int, color: Int) {
        client.method_1531().method_4619(renderLayers(sprite).texture).method_23207()
        glEnable(GL_TEXTURE_2D)
        setColor(color)
        glBegin(GL_QUADS)
        for ((dx, dy) in listOf(0 to 0, 0 to 1, 1 to 1, 1 to 0)) {
            glTexCoord2f((u + dx * width) / textureWidth, (v + dy * height) / textureHeight)
            glVertex2i(x + dx * width, y + dy * height)
        }
        glEnd()
        glDisable(GL_TEXTURE_2D)
        glBindTexture(GL_TEXTURE_2D, 0)
    }

    /**
     * The width is ignored and the text is drawn on one line, where the game wraps it at that
     * width.
     */
    fun method_60649(textRenderer: class_327, text: class_2561, x: Int, y: Int, width: Int, color: Int) =
        textRenderer.draw(text.getString(), x, y, color)
}

// MinecraftClient: the window, the loop, chat and commands
class class_310 {
    private val window: class_1041
    val field_1705 = class_329()
    val field_1772 = class_327()
    private val textureManager: class_1060
    private val bufferBuilders = class_4599()
    private val framebuffer = class_276(0)
    private val tasks = ConcurrentLinkedQueue<Runnable>()
    private val dispatcher = CommandDispatcher<FabricClientCommandSource>()
    @Volatile var running = true

    init {
        GLFWErrorCallback.createPrint(System.err).set()
        check(GLFW.glfwInit()) { "GLFW could not start; is DISPLAY set?" }
        window = class_1041(GLFW.glfwCreateWindow(854, 480, "Minecraft 1.21.4 (stand-in)", 0, 0))
        GLFW.glfwMakeContextCurrent(window.handle)
        GL.createCapabilities()
        GLFW.glfwSetKeyCallback(window.handle) { _, key, _, action, _ ->
            if (action != GLFW.GLFW_REPEAT) class_304.onKey(key, action == GLFW.GLFW_PRESS)
        }
        textureManager = class_1060()
        instance = this
    }

    fun method_22683() = window

    fun method_1531() = textureManager

    fun method_22940() = bufferBuilders

    fun method_1522() = framebuffer

    // Runs the task on the render thread, after the next frame is drawn and before it is shown
    fun <T> submit(task: () -> T): CompletableFuture<T> = CompletableFuture<T>().also { future ->
        tasks += Runnable { runCatching(task).fold(future::complete, future::completeExceptionally) }
    }

    // A line typed in chat: a command when it starts with "/"
    fun chat(line: String) {
        if (!line.startsWith("/")) {
            field_1705.method_1743().method_1812(class_2561.method_43470("<Player> $line"))
            return
        }
        try {
            dispatcher.execute(line.substring(1), FabricClientCommandSource(this))
        } catch (e: Exception) {
            field_1705.method_1743().method_1812(class_2561.method_43470(e.message ?: e.toString()))
        }
    }

    fun run() {
        FabricLoader.getInstance().loadMods()
        ClientCommandRegistrationCallback.EVENT.listeners.forEach { it(dispatcher, null) }
        ClientLifecycleEvents.CLIENT_STARTED.listeners.forEach { it(this) }
        var nextTickMs = class_156.method_658()
        while (running && !GLFW.glfwWindowShouldClose(window.handle)) {
            val nowMs = class_156.method_658()
            while (nextTickMs <= nowMs) {
                ClientTickEvents.END_CLIENT_TICK.listeners.forEach { it(this) }
                nextTickMs += 50
            }
            render(nowMs)
            generateSequence { tasks.poll() }.forEach { it.run() }
            GLFW.glfwSwapBuffers(window.handle)
            GLFW.glfwPollEvents()
            Thread.sleep(10)
        }
        ServerLifecycleEvents.SERVER_STOPPING.listeners.forEach { it(null) }
        ClientLifecycleEvents.CLIENT_STOPPING.listeners.forEach { it(this) }
    }

    // The world: sky, grass below the horizon and a box sliding across; then the HUD
    private fun render(nowMs: Long) {
        val width = window.method_4489()
        val height = window.method_4506()
        field_1772.drawn.clear()
        glViewport(0, 0, width, height)
        glMatrixMode(GL_PROJECTION)
        glLoadIdentity()
        glOrtho(0.0, width.toDouble(), height.toDouble(), 0.0, -1.0, 1.0)
        glMatrixMode(GL_MODELVIEW)
        fillRect(0, 0, width, height, SKY)
        fillRect(0, height * 2 / 3, width, height, GRASS)
        val boxX = (nowMs / 4 % (width + 120)).toInt() - 120
        fillRect(boxX, height / 2, boxX + 120, height * 2 / 3 + 40, BOX)
        WorldRenderEvents.END.listeners.forEach { it(this) }
        val drawContext = class_332(this, bufferBuilders.method_23000())
        // A fixed tick delta of 1, where in the game the partial tick changes from frame to frame.
        HudRenderCallback.EVENT.listeners.forEach { it(drawContext, 1f) }
    }

    companion object {
        const val SKY = 0x78A8F0
        const val GRASS = 0x4C9A2A
        const val BOX = 0x9A5B2C
        private var instance: class_310? = null

        /**
         * Throws before a client has been built, where the game's getInstance gives null.
         */
        fun method_1551() = instance!!
    }
}
