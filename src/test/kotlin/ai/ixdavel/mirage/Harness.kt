package ai.ixdavel.mirage

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.minecraft.class_304
import net.minecraft.class_310
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.TestInstance

// The stand-in client, started once per test JVM on its own render thread; it loads the mod as the game does
object Game {
    val client: class_310 by lazy {
        val made = CompletableFuture<class_310>()
        thread(isDaemon = true, name = "Render thread") { class_310().also(made::complete).run() }
        made.get(60, TimeUnit.SECONDS)
    }
    val chatLog: List<String> get() = client.field_1705.method_1743().messages

    fun <T> onRenderThread(task: () -> T): T = client.submit(task).get(30, TimeUnit.SECONDS)

    // Types a line in chat and returns what it printed there at once
    fun chat(line: String): List<String> {
        val before = chatLog.size
        onRenderThread { client.chat(line) }
        return chatLog.drop(before)
    }

    fun key(code: Int, down: Boolean) = onRenderThread { class_304.onKey(code, down) }

    fun press(code: Int) {
        key(code, true)
        key(code, false)
    }

    fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail<Unit>("Timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    // Starts a session on the relay and waits for the video to come back
    fun connect(url: String, key: String) {
        System.setProperty("mirage.relayUrl", url)
        chat("/mirage start $key")
        await("the first frame back") { MirageClient.isConnected && MirageClient.hasReceivedFrameBack }
    }

    fun stop() {
        chat("/mirage stop")
        await("the session to stop") { !MirageClient.isRunning }
    }
}

// The relay stand-in, in the project's network namespace, accepting the given keys
class Relay(vararg accessKeys: String) : AutoCloseable {
    private val port = nextPort++
    private val process = ProcessBuilder("ip", "netns", "exec", "mirage", "${System.getProperty("java.home")}/bin/java",
        "-cp", System.getProperty("java.class.path"), "relay.RelayKt", port.toString(), *accessKeys)
        .redirectErrorStream(true).start()
    val lines = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines += it } }
        Game.await("the relay to listen") { "[Relay] Listening on port $port" in lines }
    }

    fun url(timeLimitSeconds: Int = 7200) = "ws://10.255.0.2:$port/ws?gameTimeLimitSeconds=$timeLimitSeconds"

    fun received(type: String) = lines.filter { it.startsWith("[Relay] Received ") }
        .map { Json.parseToJsonElement(it.removePrefix("[Relay] Received ")).jsonObject }
        .filter { it.string("type") == type }

    // Waits for the relay to receive a message of this type, then returns the last one
    fun awaitReceived(type: String, count: Int = 1): JsonObject {
        Game.await("$count $type message(s) at the relay") { received(type).size >= count }
        return received(type).last()
    }

    override fun close() = process.destroy()

    companion object {
        private var nextPort = 18765
    }
}

// A test class with a relay of its own that accepts "test-key"; each test's session is stopped after it
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class WithRelay {
    protected val relay = Relay("test-key")

    @AfterEach
    fun stopSession() = Game.stop()

    @AfterAll
    fun stopRelay() = relay.close()
}

fun JsonObject.string(name: String) = getValue(name).jsonPrimitive.content

// Whether two 0xRRGGBB colours are within the tolerance on each channel
fun near(expected: Int, actual: Int, tolerance: Int) =
    listOf(16, 8, 0).all { Math.abs((expected shr it and 255) - (actual shr it and 255)) <= tolerance }
