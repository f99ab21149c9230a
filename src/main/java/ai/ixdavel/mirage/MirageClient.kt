/*
 * Captures the rendered game frame, streams it over WebRTC to a remote service, and draws the
 * processed video that comes back over the world, with HUD lines showing the prompt, receive rate
 * and minutes left. A WebSocket carries the signalling: start opens it, onOpen builds the peer
 * connection and sends initialize_session, a "ready" reply starts the countdown and the SDP offer,
 * and an "answer" completes negotiation. Once the peer connection reports CONNECTED, each world
 * render is throttled to about 14 frames a second to send a downscaled capture and upload the
 * latest decoded frame. The track sink writes that frame under a lock on this object, which the
 * upload also takes. Keys and /mirage subcommands switch prompts, toggle the view, start and stop.
 * stop resets the shared state and is reached from commands, the timer, socket errors and
 * shutdown.
 */
package ai.ixdavel.mirage

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionIceErrorEvent
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpReceiver
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCRtpTransceiverInit
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.FourCC
import dev.onvoid.webrtc.media.MediaStream
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.NativeI420Buffer
import dev.onvoid.webrtc.media.video.VideoBufferConverter
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrack
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1044
import net.minecraft.class_124
import net.minecraft.class_155
import net.minecraft.class_156
import net.minecraft.class_1921
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_6367
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL11C.GL_COLOR_BUFFER_BIT
import org.lwjgl.opengl.GL11C.GL_NEAREST
import org.lwjgl.opengl.GL11C.GL_RGBA
import org.lwjgl.opengl.GL11C.GL_RGBA8
import org.lwjgl.opengl.GL11C.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11C.GL_UNSIGNED_BYTE
import org.lwjgl.opengl.GL12C.GL_BGRA
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL15C.GL_READ_WRITE
import org.lwjgl.opengl.GL15C.GL_STREAM_DRAW
import org.lwjgl.opengl.GL15C.GL_STREAM_READ
import org.lwjgl.opengl.GL15C.GL_WRITE_ONLY
import org.lwjgl.opengl.GL21C.GL_PIXEL_PACK_BUFFER
import org.lwjgl.opengl.GL21C.GL_PIXEL_UNPACK_BUFFER
import org.lwjgl.opengl.GL30C.GL_DRAW_FRAMEBUFFER
import org.lwjgl.opengl.GL30C.GL_FRAMEBUFFER
import org.lwjgl.opengl.GL30C.GL_READ_FRAMEBUFFER

@Environment(EnvType.CLIENT)
object MirageClient : ClientModInitializer {
    /**
     * Single client handle used for the window size, main framebuffer, output texture lookup, text
     * rendering and chat.
     */
    val minecraftClient = class_310.method_1551()

    /**
     * isRunning is set by start and cleared by stop. isConnected is set only when the peer
     * connection reaches CONNECTED and cleared only by stop. Frames are sent and drawn only while
     * both are true.
     */
    var isRunning = false
    var isConnected = false

    /**
     * Compared by 71 ms and 1000 ms buckets, not by elapsed time. For example, 994 and 1065 fall
     * in buckets 14 and 15, so a frame goes out. stop resets this to 0, so the first render after
     * a restart lands in a new bucket.
     */
    var lastFrameTimeMs = 0L
    var lastStatsTimeMs = 0L

    var peerConnection: RTCPeerConnection? = null
    var webSocket: WebSocket? = null

    /**
     * Size of the latest decoded frame. It starts at 1x1, so the sink's first buffer is only 4
     * bytes and is replaced when the first real frame arrives. The track sink writes these three
     * fields and afterRenderWorld reads them, both under the lock on MirageClient.
     */
    var currentOutputWidth = 1
    var currentOutputHeight = 1
    var currentOutputFrameRGBA: ByteBuffer? = null

    /**
     * Pixel buffer handles are created in setupRenderResources and deleted in close. The old
     * buffers are passed back to glMapBuffer so LWJGL can return the same ByteBuffer wrapper when
     * the mapped address and size are unchanged.
     */
    var inputPboHandle = 0
    var outputPboHandle = 0
    var oldInputPboBuffer: ByteBuffer? = null
    var oldOutputPboBuffer: ByteBuffer? = null
    /**
     * The same key is used to fetch the output texture in setupRenderResources and to draw it in
     * afterRenderWorld.
     */
    var outputTextureIdentifier = class_2960.method_60655("ixdavel", "mirage")
    var outputTexture: class_1044? = null

    /**
     * Null before the first connection and after stop, which makes sendInputFrameToWebRTC return
     * without sending.
     */
    var videoSource: CustomVideoSource? = null
    var frameCount = 0
    /**
     * Set by the sink on the first incoming frame and cleared by stop. Until then neither the
     * full-screen output nor the HUD lines are drawn.
     */
    var hasReceivedFrameBack = false
    var videoTrack: VideoTrack? = null
    /**
     * Indexes PROMPT_LIST and PROMPT_NAMES together. It is only moved by the ] and [ keys, and
     * onOpen uses it to pick the opening prompt.
     */
    var currentPromptIndex = 0
    /**
     * modelIsPrimaryView flips on each press of the toggle key. showModelOutput is recomputed
     * every tick from it and the peek key.
     */
    var modelIsPrimaryView = true
    var showModelOutput = true

    var factory: PeerConnectionFactory? = null
    var rtcTransceiver: RTCRtpTransceiver? = null

    /**
     * Set by /mirage start just before start() and sent in the initialize_session message.
     */
    var accessKey: String = ""
    /**
     * Raw framesPerSecond value from the stats report. The HUD parses it and truncates it, so
     * "13.8" shows as 13 and a blank value shows as 0.
     */
    var currentReceiveFPS: String = ""
    var inputFbo: class_6367? = null
    /**
     * Seconds left, set from the ready message and decremented once a second by the timer thread.
     * The HUD shows whole minutes, so 7199 shows as 119.
     */
    var sessionTime = 0
    var sessionTimer: Timer? = null
    var lastSentFrameMs = 0L

    const val FRAME_SEND_INTERVAL_MS = 3000L

    // Preset prompts for the ] and [ keys, and their short names for chat and the HUD (same order)
    val PROMPT_LIST = listOf(
        "A medieval fantasy kingdom with stone castles, banners and torchlight, painted in rich oil colours",
        "A neon cyberpunk city at night, rain-soaked streets, glowing signs and holograms",
        "An underwater coral reef with shafts of sunlight and schools of bright tropical fish",
        "A snowy winter landscape with frosted pine forests under a soft blue twilight",
        "A desert of red dunes under a blazing sun, with ancient ruins half buried in sand",
    )
    val PROMPT_NAMES = listOf("Medieval", "Cyberpunk", "Underwater", "Winter", "Desert")
    /**
     * Short name of the current preset, or the full text of the last /mirage prompt. It is shown
     * in the HUD and the start message.
     */
    var currentPrompt = PROMPT_NAMES[0]

    /**
     * Registers lifecycle, render and tick hooks, four key bindings and the /mirage command tree.
     * The version strings are read once here and captured by the status command. The !! on the mod
     * container throws if no mod with that id is loaded.
     */
    override fun onInitializeClient() {
        val minecraftVersion = class_155.method_16673().method_48019()
        val modVersion = FabricLoader.getInstance().getModContainer("ixdavel-mirage").orElse(null)!!.metadata.version.friendlyString
        println("[Mirage] onInitializeClient")
        ClientLifecycleEvents.CLIENT_STARTED.register {
            println("[Mirage] Client started")
            // GL buffers and the output texture are created here, so afterRenderWorld can use
            // their handles once a session runs.
            setupRenderResources()
        }
        ClientLifecycleEvents.CLIENT_STOPPING.register {
            println("[Mirage] Client stopping")
            close()
        }
        // World rendering sends and draws frames, and the HUD callback draws the text overlay.
        // Both return at once unless a session is connected.
        WorldRenderEvents.END.register { afterRenderWorld() }
        HudRenderCallback.EVENT.register { drawContext, tickCounter -> beforeInGameHudRender(drawContext) }
        // A server stop ends the session, but the GL resources stay for the next start.
        ServerLifecycleEvents.SERVER_STOPPING.register {
            println("[Mirage] Server stopping")
            stop()
        }

        val keyNextPrompt = KeyBindingHelper.registerKeyBinding(class_304("Switch to the next prompt", GLFW.GLFW_KEY_RIGHT_BRACKET, "MirageCraft"))
        val keyPreviousPrompt = KeyBindingHelper.registerKeyBinding(class_304("Switch to the previous prompt", GLFW.GLFW_KEY_LEFT_BRACKET, "MirageCraft"))
        val keyToggleModel = KeyBindingHelper.registerKeyBinding(class_304("Toggle AI/normal view", GLFW.GLFW_KEY_V, "MirageCraft"))
        val keyPeekModel = KeyBindingHelper.registerKeyBinding(class_304("Peek AI/normal view", GLFW.GLFW_KEY_R, "MirageCraft"))

        // Runs at the end of every client tick. Each check of a press moves the preset by one, and
        // the peek key is read as a held state.
        ClientTickEvents.END_CLIENT_TICK.register { client ->
            if (keyNextPrompt.method_1436()) {
                // Wraps forward. Index 4 becomes 5, equals the list size, and resets to 0.
                // sendPrompt does nothing while disconnected, but the index and name still change,
                // so the next session opens on this preset.
                currentPromptIndex++
                if (currentPromptIndex == PROMPT_LIST.size) {
                    currentPromptIndex = 0
                }
                sendPrompt(PROMPT_LIST[currentPromptIndex], false)
                currentPrompt = PROMPT_NAMES[currentPromptIndex]
            }
            if (keyPreviousPrompt.method_1436()) {
                // Wraps backward. Index 0 is first set to 5, so the decrement gives 4, the last
                // preset.
                if (currentPromptIndex == 0) {
                    currentPromptIndex = PROMPT_LIST.size
                }
                currentPromptIndex--
                sendPrompt(PROMPT_LIST[currentPromptIndex], false)
                currentPrompt = PROMPT_NAMES[currentPromptIndex]
            }
            if (keyToggleModel.method_1436()) {
                modelIsPrimaryView = !modelIsPrimaryView
            }
            // Holding the peek key shows the other view
            showModelOutput = modelIsPrimaryView != keyPeekModel.method_1434()
        }

        // The same builder passed to register gets its subcommands attached below with then.
        val mirageCommand = ClientCommandManager.literal("mirage")
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, registryAccess -> dispatcher.register(mirageCommand) }

        val mirageStatusCommand = ClientCommandManager.literal("status")
        // Reports run state, connection state, window size in pixels and the two versions, each as
        // a separate chat line.
        mirageStatusCommand.executes { context ->
            val window = minecraftClient.method_22683()
            val width = window.method_4489()
            val height = window.method_4506()
            sendChatMessage(context, class_2561.method_43470(if (isRunning) "Running" else "Stopped")
                .method_27692(if (isRunning) class_124.field_1060 else class_124.field_1061))
            sendChatMessage(context, class_2561.method_43470(if (isConnected) "Connected" else "Disconnected")
                .method_27692(if (isConnected) class_124.field_1060 else class_124.field_1061))
            sendChatMessage(context, class_2561.method_43470("Window size $width x $height"))
            sendChatMessage(context, class_2561.method_43470("Mod v$modVersion"))
            sendChatMessage(context, class_2561.method_43470("Minecraft v$minecraftVersion"))
            // Brigadier treats the returned int as the command result. Every branch here returns
            // 1.
            1
        }
        mirageCommand.then(mirageStatusCommand)

        val mirageStartCommand = ClientCommandManager.literal("start")
            .then(ClientCommandManager.argument("Access Key", StringArgumentType.greedyString()).executes { context ->
                if (isRunning) {
                    sendChatMessage(context, class_2561.method_43470("Already running").method_27692(class_124.field_1054))
                } else {
                    sendChatMessage(context, class_2561.method_43470("Starting with prompt: ${currentPrompt.take(50)}...")
                        .method_27692(class_124.field_1060))
                    sendChatMessage(context, class_2561.method_43470("Starting your session timer now. When the session ends, you can use \"/mirage start\" again to restart the session.")
                        .method_27692(class_124.field_1060))
                    // accessKey must be set before start(), because onOpen reads it when building
                    // the init message.
                    accessKey = StringArgumentType.getString(context, "Access Key")
                    start()
                }
                1
            })
        mirageCommand.then(mirageStartCommand)

        val mirageStopCommand = ClientCommandManager.literal("stop")
        mirageStopCommand.executes { context ->
            if (isRunning) {
                sendChatMessage(context, class_2561.method_43470("Stopping").method_27692(class_124.field_1061))
                stop()
            } else {
                sendChatMessage(context, class_2561.method_43470("Not running").method_27692(class_124.field_1054))
            }
            1
        }
        mirageCommand.then(mirageStopCommand)

        val mirageSwitchPromptCommand = ClientCommandManager.literal("prompt")
            .then(ClientCommandManager.argument("prompt", StringArgumentType.greedyString()).executes { context ->
                if (!isConnected) {
                    sendChatMessage(context, class_2561.method_43470("Not connected yet! Use \"/mirage start\" to start a new session.")
                        .method_27692(class_124.field_1054))
                    return@executes 1
                }
                val inputPrompt = StringArgumentType.getString(context, "prompt")
                // Typed prompts ask the server to enrich the text. Presets pass false.
                sendPrompt(inputPrompt, true)
                currentPrompt = inputPrompt
                sendChatMessage(context, class_2561.method_43470("Prompt sent: ${inputPrompt.take(50)}...")
                    .method_27692(class_124.field_1060))
                1
            })
        mirageCommand.then(mirageSwitchPromptCommand)
    }

    /**
     * Sends {"type":"prompt","prompt":...,"should_enrich":...} as one text message. It is silently
     * dropped when not connected.
     */
    fun sendPrompt(inputPrompt: String, shouldEnrich: Boolean) {
        if (!isConnected) {
            return
        }
        val promptMessage = buildJsonObject {
            put("type", "prompt")
            put("prompt", inputPrompt)
            put("should_enrich", shouldEnrich)
        }
        webSocket!!.sendText(Json.encodeToString(promptMessage), true)
    }

    /**
     * Creates the fixed 768x432 capture target and two buffers of 432*768*4 = 1,327,104 bytes
     * each. The pack buffer receives screen reads and the unpack buffer feeds texture uploads. The
     * 4.toLong() makes the whole product a Long for _glBufferData.
     */
    fun setupRenderResources() {
        println("[Mirage] Constructor")
        inputFbo = class_6367(768, 432, false)
        inputPboHandle = GlStateManager._glGenBuffers()
        outputPboHandle = GlStateManager._glGenBuffers()

        val outputSize = 432*768*4.toLong()
        RenderSystem.glBindBuffer(GL_PIXEL_PACK_BUFFER, inputPboHandle)
        GlStateManager._glBufferData(GL_PIXEL_PACK_BUFFER, outputSize, GL_STREAM_READ)
        RenderSystem.glBindBuffer(GL_PIXEL_PACK_BUFFER, 0)

        RenderSystem.glBindBuffer(GL_PIXEL_UNPACK_BUFFER, outputPboHandle)
        GlStateManager._glBufferData(GL_PIXEL_UNPACK_BUFFER, outputSize, GL_STREAM_DRAW)
        RenderSystem.glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0)

        // Texture the received frames are uploaded into
        outputTexture = minecraftClient.method_1531().method_4619(outputTextureIdentifier)
    }

    /**
     * Only logs. The capture size stays 768x432 whatever the window size.
     */
    fun onResized(width: Int, height: Int) {
        println("[Mirage] Resized to $width x $height")
    }

    /**
     * Stops any session first and then frees the two buffers and the output texture.
     */
    fun close() {
        println("[Mirage] Closing")
        stop()
        RenderSystem.glDeleteBuffers(inputPboHandle)
        RenderSystem.glDeleteBuffers(outputPboHandle)
        outputTexture?.method_4528()
    }

    // Sends the current frame and draws the latest received output over the whole screen
    fun afterRenderWorld() {
        if (!isConnected || !isRunning) {
            return
        }

        // A millisecond time value that drives both throttles below.
        val frameTimeMs = class_156.method_658()
        // Roughly 14 frames per second
        if (frameTimeMs / 71 != lastFrameTimeMs / 71) {
            lastFrameTimeMs = frameTimeMs
            // Stats are requested once per new second. The callback arrives asynchronously, and if
            // several stats carry framesPerSecond, the last one visited wins.
            if (frameTimeMs / 1000 != lastStatsTimeMs / 1000) {
                lastStatsTimeMs = frameTimeMs
                peerConnection!!.getStats{ report ->
                    for (stat in report.stats.values) {
                        for ((key, value) in stat.attributes) {
                            if (key == "framesPerSecond") {
                                currentReceiveFPS = value.toString()
                            }
                        }
                    }
                }
            }

            // The capture is sent before the received frame is uploaded, so the send happens even
            // when nothing has come back yet.
            sendInputFrame()

            // Ignore empty frames. The lock keeps the sink from writing the frame or its size
            // during the upload.
            synchronized(MirageClient) {
                // synchronized is inline, so this return leaves afterRenderWorld entirely, and the
                // draw below is skipped for this call too.
                val outputFrameRGBA = currentOutputFrameRGBA ?: return
                outputFrameRGBA.rewind()
                uploadOutputFrameToTexture(currentOutputWidth, currentOutputHeight, outputFrameRGBA)
            }
        }

        // Don't draw the output until a frame has been received
        if (hasReceivedFrameBack) {
            // The draw runs on every world render, not just on the throttled ones, and reuses
            // whatever was last uploaded. It is stretched to the full window size.
            val drawContext = class_332(minecraftClient, minecraftClient.method_22940().method_23000())
            val width = drawContext.method_51421()
            val height = drawContext.method_51443()
            if (showModelOutput) {
                drawContext.method_25291(class_1921::method_62277, outputTextureIdentifier, 0, 0, 0f, 0f, width, height, width, height, -1)
            }
        }
    }

    fun beforeInGameHudRender(drawContext: class_332) {
        if (!isConnected || !isRunning) {
            return
        }

        // Don't render watermark until output texture is received
        if (hasReceivedFrameBack) {
            val width = drawContext.method_51421()
            val textRenderer = minecraftClient.field_1772
            val watermarkText = class_2561.method_43470("MirageCraft by Example Studio")
            val watermarkTextW = textRenderer.method_27525(watermarkText)
            val watermarkTextWLH = textRenderer.method_44378(watermarkText, watermarkTextW)

            val promptText = class_2561.method_43470("Prompt: $currentPrompt")
            val promptTextW = textRenderer.method_27525(promptText)
            val promptTextWLH = textRenderer.method_44378(promptText, promptTextW)

            val fpsText = class_2561.method_43470("FPS: ${currentReceiveFPS.toDoubleOrNull()?.toInt() ?: 0}")
            val fpsTextW = textRenderer.method_27525(fpsText)
            val fpsTextWLH = textRenderer.method_44378(fpsText, fpsTextW)

            // Integer division drops partial minutes, so 59 seconds left already shows as 0.
            val sessionTimerText = class_2561.method_43470("Minutes left: ${sessionTime / 60}")
            val sessionTimerTextW = textRenderer.method_27525(sessionTimerText)

            if (showModelOutput) {
                // Draw watermark text
                drawContext.method_60649(textRenderer, watermarkText, width - watermarkTextW - 10, 8, watermarkTextW, -1)
                drawContext.method_60649(textRenderer, promptText, width - promptTextW - 10, 11 + watermarkTextWLH, promptTextW, -1)
                drawContext.method_60649(textRenderer, fpsText, width - fpsTextW - 10, 14 + watermarkTextWLH + promptTextWLH, fpsTextW, -1)
                drawContext.method_60649(textRenderer, sessionTimerText, width - sessionTimerTextW - 10, 17 + watermarkTextWLH + promptTextWLH + fpsTextWLH, sessionTimerTextW, -1)
            }
        }
    }

    /**
     * Scales the main framebuffer into the 768x432 target with nearest filtering, reads it as BGRA
     * into the pack buffer, maps that buffer and hands it to WebRTC before unmapping. For example,
     * a 1920x1080 window is scaled by 0.4 on each axis.
     */
    fun sendInputFrame() {
        val framebuffer = minecraftClient.method_1522()
        val window = minecraftClient.method_22683()
        val width = window.method_4489()
        val height = window.method_4506()
        // The PBO holds one 768x432 BGRA frame
        val framebufferSize = 768 * 432 * 4
        // The source rectangle is the full window size in pixels, and the destination is always
        // 768x432.
        GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, framebuffer.field_1476)
        GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, inputFbo!!.field_1476)
        GlStateManager._glBlitFrameBuffer(
            0,
            0,
            width,
            height,
            0,
            0,
            768,
            432,
            GL_COLOR_BUFFER_BIT,
            GL_NEAREST
        )
        // Unbind reading framebuffer
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, 0)

        // Read pixels directly into the PBO with glReadPixels
        RenderSystem.glBindBuffer(GL_PIXEL_PACK_BUFFER, inputPboHandle)
        inputFbo!!.method_1235(false)
        // With a pack buffer bound, the last argument is a byte offset into it, not a memory
        // pointer. 768*432 BGRA pixels fill the buffer exactly.
        GlStateManager._readPixels(0, 0, 768, 432, GL_BGRA, GL_UNSIGNED_BYTE, 0L)
        inputFbo!!.method_1240()

        // Mapped read-write because the flip rewrites rows in place. The !! throws if mapping
        // fails.
        val pboBuffer = GL15.glMapBuffer(GL_PIXEL_PACK_BUFFER, GL_READ_WRITE, framebufferSize.toLong(), oldInputPboBuffer)!!
        oldInputPboBuffer = pboBuffer

        // The mapped memory is used only before _glUnmapBuffer. After unmapping, pboBuffer must
        // not be read.
        sendInputFrameToWebRTC(768, 432, pboBuffer)
        GlStateManager._glUnmapBuffer(GL_PIXEL_PACK_BUFFER)
        RenderSystem.glBindBuffer(GL_PIXEL_PACK_BUFFER, 0)
    }

    /**
     * Only marks the session running and opens the socket. isConnected becomes true later, from
     * the peer connection callback. The connect call joins the handshake, so the command waits up
     * to the 10 s timeout.
     */
    fun start() {
        if (isRunning) {
            return
        }
        isRunning = true
        println("[Mirage] Starting with prompt: $currentPrompt")

        connectToWebSocketServer()
    }

    /**
     * Runs on its own timer thread, so the chat message and stop are issued from that thread. A
     * ready message with 7200 seconds ends the session about 7200 s later.
     */
    fun startSessionTimer() {
        val timer = Timer("session-timer")
        sessionTimer = timer
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Zero is checked before decrementing, with the first run at delay 0. A limit of 3
                // therefore expires on the fourth tick, about 3 s after start. Each call starts a
                // separate Timer thread, which stop cancels.
                if (sessionTime == 0) {
                    println("[Mirage] Session timer expired")
                    val timeUpText = class_2561.method_43470("Your time is up! Use \"/mirage start\" to start a new session.").method_27692(
                        class_124.field_1054)
                    sendChatMessage(timeUpText)
                    stop()
                    this.cancel()
                    return
                }
                sessionTime--
            }
        }, 0, 1000)
    }

    /**
     * Reads the relay address from the mirage.relayUrl system property, with a built-in default.
     * Incoming data is delivered one message at a time: each request(1) asks for exactly one more,
     * so dropping the call in onText would stop all further delivery.
     */
    fun connectToWebSocketServer() {
        val httpClient = HttpClient.newHttpClient()
        webSocket = httpClient.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10))
            .buildAsync(URI.create(System.getProperty("mirage.relayUrl", "wss://relay.service.example/ws?gameTimeLimitSeconds=7200")),
                object : WebSocket.Listener {
                    // Collects text fragments until the one marked last arrives. It belongs to
                    // this one listener.
                    var message: StringBuilder = StringBuilder()

                    override fun onOpen(webSocket: WebSocket) {
                        println("[Mirage] WebSocket opened")
                        // The peer connection and transceiver are built before the init message
                        // goes out, so they exist when the ready reply triggers sendOffer.
                        setupPeerConnection()
                        val initMessage = buildJsonObject{
                            put("type", "initialize_session")
                            // A fresh random session id is made for each connection.
                            put("session_id", UUID.randomUUID().toString())
                            // This matches the 71 ms throttle in afterRenderWorld.
                            put("fps", 14)
                            // Sessions open on the preset selected with the ] and [ keys.
                            put("prompt", PROMPT_LIST[currentPromptIndex])
                            put("product", "miragecraft")
                            put("access_key", accessKey)
                        }
                        webSocket.sendText(Json.encodeToString(initMessage), true)
                        webSocket.request(1)
                    }

                    override fun onClose(
                        webSocket: WebSocket,
                        status: Int,
                        reason: String
                    ): CompletionStage<Void> {
                        println("[Mirage] WebSocket closed for reason: $reason")
                        // Only this exact reason text produces the chat warning and stop. Any
                        // other close is just logged.
                        if (reason == "Invalid access key") {
                            val invalidText = class_2561.method_43470("Your access code is invalid").method_27695(class_124.field_1061, class_124.field_1067)
                            sendChatMessage(invalidText)
                            stop()
                        }
                        return CompletableFuture.completedFuture(null)
                    }

                    override fun onError(webSocket: WebSocket, error: Throwable) {
                        println("[Mirage] WebSocket error: $error")
                        stop()
                    }

                    override fun onText(
                        webSocket: WebSocket,
                        message: CharSequence,
                        last: Boolean
                    ): CompletionStage<Void> {
                        println("[Mirage] WebSocket message: $last ${message.length} | $message")

                        // seems we have to build the message up since it can be sent in multiple chunks
                        this.message.append(message)

                        // The full message is parsed only after the final fragment, and then the
                        // buffer is replaced for the next message.
                        if (last) {
                            handleMessage(this.message)
                            this.message = StringBuilder()
                        }

                        webSocket.request(1)
                        return CompletableFuture.completedFuture(null)
                    }
                }).join()
    }

    /**
     * Expects a JSON object with a string type field. Other shapes make the casts throw on the
     * socket listener thread. Types other than ready and answer are ignored. The time limit is
     * parsed through a Double, so both 7200 and 7200.0 give 7200.
     */
    fun handleMessage(message: CharSequence) {
        println("[Mirage] Handling message: $message")
        val parsedJson = Json.parseToJsonElement(message.toString()) as JsonObject
        val messageType = (parsedJson["type"] as JsonPrimitive).content
        if (messageType == "ready") {
            println("[Mirage] Received ready message, sending offer")
            sessionTime = (parsedJson["game_time_limit_seconds"] as JsonPrimitive).content.toDouble().toInt()
            // The countdown starts before the offer is sent, so connection setup time counts
            // against the session.
            startSessionTimer()
            sendOffer()
        } else if (messageType == "answer") {
            println("[Mirage] Received answer message")
            val sdp = (parsedJson["sdp"] as JsonPrimitive).content

            // A failure here is only logged. The session then stays running but never reaches
            // CONNECTED.
            peerConnection!!.setRemoteDescription(
                RTCSessionDescription(
                    RTCSdpType.ANSWER,
                    sdp
                ), object : SetSessionDescriptionObserver {
                    override fun onSuccess() {
                        println("[Mirage] Set remote description")
                    }

                    override fun onFailure(error: String) {
                        println("[Mirage] Failed to set remote description: $error")
                    }
                })
        }
    }

    /**
     * Creates the offer, sets it as the local description, and only after that succeeds sends it
     * as {"type":"offer","sdp":...}. Any failure along this chain is only logged.
     */
    fun sendOffer() {
        println("[Mirage] Sending offer")
        // Called on the transceiver before createOffer is invoked.
        SdpTweaker.preferCodec("VP8", factory!!, rtcTransceiver!!)

        peerConnection!!.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) {
                println("[Mirage] Created offer: $description")
                peerConnection!!.setLocalDescription(
                    description,
                    object : SetSessionDescriptionObserver {
                        override fun onSuccess() {
                            println("[Mirage] Set local description")
                            val offerMessage = buildJsonObject {
                                put("type", "offer")
                                put("sdp", description.sdp)
                            }
                            webSocket!!.sendText(Json.encodeToString(offerMessage), true)
                            // This adds one more message of demand on top of the one onText
                            // requests.
                            webSocket!!.request(1)
                        }

                        override fun onFailure(error: String) {
                            println("[Mirage] Failed to set local description: $error")
                        }
                    })
            }

            override fun onFailure(error: String) {
                println("[Mirage] Failed to create offer: $error")
            }
        })
    }

    /**
     * Builds a new factory and peer connection with one STUN server, adds the outgoing video track
     * through a transceiver, and hooks the incoming track's frames into the shared RGBA buffer. It
     * is called from onOpen on each connection.
     */
    fun setupPeerConnection() {
        println("[Mirage] Setting up peer connection")
        factory = PeerConnectionFactory()

        val config = RTCConfiguration()
        val iceServer = RTCIceServer()
        iceServer.urls = listOf("stun:stun.l.google.com:19302")
        config.iceServers.add(iceServer)
        peerConnection = factory!!.createPeerConnection(config, object : PeerConnectionObserver {
            override fun onSignalingChange(state: RTCSignalingState) {
                println("[Mirage] onSignalingChange: $state")
            }

            override fun onConnectionChange(state: RTCPeerConnectionState) {
                println("[Mirage] onConnectionChange: $state")

                // Other states only log. Nothing here clears isConnected, so a dropped connection
                // still counts as connected until stop.
                if (state == RTCPeerConnectionState.CONNECTED) {
                    println("connected, should start videoSource now")
                    isConnected = true
                }
            }

            override fun onIceConnectionChange(state: RTCIceConnectionState) {
                println("[Mirage] onIceConnectionChange: $state")
            }

            override fun onStandardizedIceConnectionChange(state: RTCIceConnectionState) {
                println("[Mirage] onStandardizedIceConnectionChange: $state")
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {
                println("[Mirage] onIceConnectionReceivingChange: $receiving")
            }

            override fun onIceGatheringChange(state: RTCIceGatheringState) {
                println("[Mirage] onIceGatheringChange: $state")
            }

            // Each candidate is sent as soon as it is found, wrapped as
            // {"type":"ice-candidate","candidate":{...}}.
            override fun onIceCandidate(candidate: RTCIceCandidate) {
                println("[Mirage] Received ICE candidate: $candidate")
                val iceMessage = buildJsonObject {
                    put("type", "ice-candidate")
                    put("candidate", buildJsonObject {
                        put("candidate", candidate.sdp)
                        put("sdpMid", candidate.sdpMid)
                        put("sdpMLineIndex", candidate.sdpMLineIndex)
                    })
                }
                webSocket!!.sendText(Json.encodeToString(iceMessage), true)
            }

            override fun onIceCandidateError(event: RTCPeerConnectionIceErrorEvent) {
                println("[Mirage] onIceCandidateError: $event")
            }

            override fun onIceCandidatesRemoved(candidates: Array<RTCIceCandidate>) {
                println("[Mirage] onIceCandidatesRemoved: $candidates")
            }

            override fun onAddStream(stream: MediaStream) {
                println("[Mirage] onAddStream: $stream")
            }

            override fun onRemoveStream(stream: MediaStream) {
                println("[Mirage] onRemoveStream: $stream")
            }

            override fun onDataChannel(dataChannel: RTCDataChannel) {
                // not used
                println("[Mirage] onDataChannel: $dataChannel")
            }

            override fun onRenegotiationNeeded() {
                println("[Mirage] onRenegotiationNeeded")
            }

            override fun onAddTrack(receiver: RTCRtpReceiver, mediaStreams: Array<MediaStream>) {
                println("[Mirage] onAddTrack: $receiver, $mediaStreams")
            }

            override fun onRemoveTrack(receiver: RTCRtpReceiver) {
                println("[Mirage] onRemoveTrack: $receiver")
            }

            override fun onTrack(transceiver: RTCRtpTransceiver) {
                println("[Mirage] onTrack: $transceiver ${transceiver.direction} ${transceiver.sender.track?.kind} ${transceiver.receiver.track?.kind}")
                val incomingTrack = transceiver.receiver.track
                // Only video is consumed. Other tracks are ignored.
                if (incomingTrack !is VideoTrack) {
                    return
                }

                // Receive processed frame as an I420 buffer then convert to a RGBA buffer
                var buffer: ByteBuffer = ByteBuffer.allocate(currentOutputWidth * currentOutputHeight * 4)
                // Runs on a WebRTC thread for each decoded frame, so the shared fields are touched
                // only inside the lock.
                incomingTrack.addSink { videoFrame ->
                    hasReceivedFrameBack = true
                    synchronized(MirageClient) {
                        // Make sure buffer fits the frame
                        if (buffer.capacity() != videoFrame.buffer.width*videoFrame.buffer.height*4) {
                            buffer = ByteBuffer.allocate(videoFrame.buffer.width * videoFrame.buffer.height * 4)
                            currentOutputWidth = videoFrame.buffer.width
                            currentOutputHeight = videoFrame.buffer.height
                            currentOutputFrameRGBA = buffer
                        }

                        try {
                            // In libyuv-style FourCC names, ABGR means R,G,B,A byte order in
                            // memory, which matches the GL_RGBA upload. If conversion throws, the
                            // previous frame stays published.
                            VideoBufferConverter.convertFromI420(videoFrame.buffer, buffer, FourCC.ABGR)
                            buffer.rewind()
                            currentOutputFrameRGBA = buffer
                        } catch (e: Exception) {
                            println("[Mirage] Error converting video frame: $e")
                        }
                    }
                    // The frame is released after the lock whether or not the conversion
                    // succeeded.
                    videoFrame.release()
                }
            }
        })

        // Outgoing frames are pushed into this source by sendInputFrameToWebRTC.
        videoSource = CustomVideoSource()
        videoTrack = factory!!.createVideoTrack("videoTrack", videoSource)
        // The transceiver is kept so sendOffer can set the codec preference on it.
        rtcTransceiver = peerConnection!!.addTransceiver(videoTrack, RTCRtpTransceiverInit())

        // This local sink only releases each frame it receives.
        videoTrack!!.addSink {
            it.release()
        }
    }

    /**
     * Clears isConnected first, so renders and sendPrompt stop touching the connection before it
     * is closed and nulled. The factory, transceiver and track are left as they are and replaced
     * by the next setupPeerConnection.
     */
    fun stop() {
        if (!isRunning) {
            return
        }
        println("[Mirage] Stopping")
        isConnected = false
        sessionTimer?.cancel()
        peerConnection?.close()
        peerConnection = null

        lastFrameTimeMs = 0L

        // Starts a normal-closure handshake. The reference is dropped at once, so later replies
        // are not waited for.
        webSocket?.sendClose(WebSocket.NORMAL_CLOSURE, "Normal Closure")
        webSocket = null
        videoSource = null
        frameCount = 0
        isRunning = false
        hasReceivedFrameBack = false
    }

    /**
     * Prefixes every mod message with a styled "[Mirage] " tag.
     */
    fun formatChatMessage(message: class_2561): class_2561 {
        return class_2561.method_43473()
            .method_10852(class_2561.method_43470("[").method_27695(class_124.field_1063, class_124.field_1067))
            .method_10852(class_2561.method_43470("Mirage").method_27695(class_124.field_1075, class_124.field_1067))
            .method_10852(class_2561.method_43470("] ").method_27695(class_124.field_1063, class_124.field_1067))
            .method_10852(message)
    }

    /**
     * Replies through the command source, for use inside command handlers.
     */
    fun sendChatMessage(context: CommandContext<FabricClientCommandSource>, message: class_2561) {
        context.source.sendFeedback(formatChatMessage(message))
    }

    /**
     * Adds the line straight to the chat HUD, for callers with no command context such as the
     * timer and socket callbacks.
     */
    fun sendChatMessage(message: class_2561) {
        minecraftClient.field_1705.method_1743().method_1812(formatChatMessage(message))
    }

    /**
     * GL reads rows bottom-up, so the capture is flipped before conversion. In libyuv naming, ARGB
     * means B,G,R,A bytes in memory, which matches the GL_BGRA readback. A new I420 buffer is
     * allocated for every frame and released right after the push.
     */
    fun sendInputFrameToWebRTC(width: Int, height: Int, bgraBuffer: ByteBuffer) {
        // Send frame to webrtc via CustomVideoSource
        if (videoSource == null) return

        flipByteBufferVertically(bgraBuffer, width, height) //TODO: Flip in shader, not with bit fiddling
        val i420Buffer = NativeI420Buffer.allocate(width, height)
        VideoBufferConverter.convertToI420(bgraBuffer, i420Buffer, FourCC.ARGB)

        val videoFrame = VideoFrame(i420Buffer, System.nanoTime())
        videoSource!!.pushFrame(videoFrame)
        videoFrame.release()
    }

    /**
     * Swaps row y with row height-1-y for the top half, so with height 432 there are 216 swaps of
     * 3072-byte rows, and a middle row of an odd height stays put. The buffer is left rewound to
     * position 0.
     */
    fun flipByteBufferVertically(buffer: ByteBuffer, width: Int, height: Int, bytesPerPixel: Int = 4) {
        val rowSize = width * bytesPerPixel
        val rowBufferTop = ByteArray(rowSize)
        val rowBufferBottom = ByteArray(rowSize)
        val halfHeight = height / 2
        for (y in 0 until halfHeight) {
            val topOffset = y * rowSize
            val bottomOffset = (height - y - 1) * rowSize

            buffer.position(topOffset)
            buffer.get(rowBufferTop)
            buffer.position(bottomOffset)
            buffer.get(rowBufferBottom)
            buffer.position(topOffset)
            buffer.put(rowBufferBottom)
            buffer.position(bottomOffset)
            buffer.put(rowBufferTop)
        }
        buffer.rewind()
    }

    // Uploads the decoded frame into the output texture through the unpack PBO
    fun uploadOutputFrameToTexture(width: Int, height: Int, frameRGBA: ByteBuffer) {
        // Copy the frame into the PBO
        RenderSystem.glBindBuffer(GL_PIXEL_UNPACK_BUFFER, outputPboHandle)
        // Re-specifies the storage at the frame's size on every upload, so the buffer grows or
        // shrinks with the stream. For example, a 1280x720 frame needs 3,686,400 bytes.
        GlStateManager._glBufferData(GL_PIXEL_UNPACK_BUFFER, frameRGBA.capacity().toLong(), GL_STREAM_DRAW)
        val pboBuffer = GL15.glMapBuffer(GL_PIXEL_UNPACK_BUFFER, GL_WRITE_ONLY, frameRGBA.capacity().toLong(), oldOutputPboBuffer)!!
        oldOutputPboBuffer = pboBuffer
        // put moves frameRGBA's position to its limit. The caller must rewind before every upload,
        // as afterRenderWorld does, or nothing is copied.
        pboBuffer.put(frameRGBA)
        GlStateManager._glUnmapBuffer(GL_PIXEL_UNPACK_BUFFER)

        // Send to texture
        outputTexture!!.method_23207()
        // Zero row length means rows are read tightly packed at the given width.
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0)
        // With an unpack buffer bound, the null data means offset 0 in that buffer. Texture
        // storage is redefined each upload at the frame's width and height.
        GlStateManager._texImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null)

        // Cleanup
        RenderSystem.glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0)
        RenderSystem.bindTexture(0)
    }
}
