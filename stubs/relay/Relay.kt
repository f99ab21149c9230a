// Stand-in for the Mirage relay service: JSON signalling on a WebSocket server (Java-WebSocket) and a
// webrtc-java peer. Arguments: PORT [ACCESS_KEY...]; a key not given is refused (so with none, every key is).
// Its "model" blends each frame it receives with a colour that the current prompt decides, and sends the
// result back at the same size on the mod's own transceiver.
package relay

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.NativeI420Buffer
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrack
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

// The colour (0xRRGGBB) that a prompt blends into the video
fun promptColour(prompt: String) = prompt.hashCode() and 0xFFFFFF

fun main(args: Array<String>) {
    val accessKeys = args.drop(1).toSet()
    val factory = PeerConnectionFactory(HeadlessAudioDeviceModule())
    object : WebSocketServer(InetSocketAddress(args[0].toInt())) {
        override fun onStart() = println("[Relay] Listening on port $port")

        override fun onOpen(socket: WebSocket, handshake: ClientHandshake) {
            val timeLimit = Regex("gameTimeLimitSeconds=(\\d+)").find(handshake.resourceDescriptor)?.groupValues?.get(1)
            socket.setAttachment(Session(socket, factory, accessKeys, timeLimit?.toInt() ?: 7200))
        }

        override fun onMessage(socket: WebSocket, message: String) {
            println("[Relay] Received $message")
            socket.getAttachment<Session>().handle(Json.parseToJsonElement(message).jsonObject)
        }

        override fun onClose(socket: WebSocket, code: Int, reason: String, remote: Boolean) {
            println("[Relay] Closed $code $reason")
            socket.getAttachment<Session>().close()
        }

        override fun onError(socket: WebSocket?, error: Exception) = error.printStackTrace()
    }.apply { isReuseAddr = true }.run()
}

class Session(
    private val socket: WebSocket,
    private val factory: PeerConnectionFactory,
    private val accessKeys: Set<String>,
    private val timeLimitSeconds: Int,
) : PeerConnectionObserver {
    @Volatile private var prompt = ""
    private var peerConnection: RTCPeerConnection? = null
    private val videoSource = CustomVideoSource()
    // The mod's candidates wait here until its offer is set. Nothing calls into WebRTC while holding this
    // lock, since WebRTC's own thread takes it in the offer's callback.
    private val pendingCandidates = mutableListOf<RTCIceCandidate>()
    private var offerSet = false
    private var frames = 0

    fun handle(message: JsonObject) {
        fun field(name: String) = message.getValue(name).jsonPrimitive.content
        when (field("type")) {
            "initialize_session" -> if (field("access_key") !in accessKeys) {
                socket.close(4001, "Invalid access key")
            } else {
                prompt = field("prompt")
                peerConnection = factory.createPeerConnection(RTCConfiguration(), this)
                send(buildJsonObject {
                    put("type", "ready")
                    put("game_time_limit_seconds", timeLimitSeconds)
                })
            }
            "offer" -> peerConnection!!.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, field("sdp")), whenSet {
                val candidates = synchronized(pendingCandidates) {
                    offerSet = true
                    pendingCandidates.toList().also { pendingCandidates.clear() }
                }
                candidates.forEach(peerConnection!!::addIceCandidate)
                peerConnection!!.createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
                    // The answer goes out when gathering completes, with the candidates in its SDP
                    override fun onSuccess(description: RTCSessionDescription) = peerConnection!!.setLocalDescription(description, whenSet {})

                    override fun onFailure(error: String) = println("[Relay] Failed to create answer: $error")
                })
            })
            "ice-candidate" -> {
                val candidate = message.getValue("candidate").jsonObject
                val iceCandidate = RTCIceCandidate(candidate.getValue("sdpMid").jsonPrimitive.content,
                    candidate.getValue("sdpMLineIndex").jsonPrimitive.int, candidate.getValue("candidate").jsonPrimitive.content)
                if (synchronized(pendingCandidates) { offerSet || !pendingCandidates.add(iceCandidate) }) {
                    peerConnection!!.addIceCandidate(iceCandidate)
                }
            }
            "prompt" -> prompt = field("prompt")
        }
    }

    fun close() {
        peerConnection?.close()
        peerConnection = null
    }

    private fun send(message: JsonObject) = socket.send(message.toString())

    private fun whenSet(next: () -> Unit) = object : SetSessionDescriptionObserver {
        override fun onSuccess() = next()

        override fun onFailure(error: String) = println("[Relay] Failed to set a description: $error")
    }

    override fun onIceCandidate(candidate: RTCIceCandidate) {}

    override fun onIceGatheringChange(state: RTCIceGatheringState) {
        val answer = peerConnection?.localDescription
        if (state == RTCIceGatheringState.COMPLETE && answer != null) {
            send(buildJsonObject {
                put("type", "answer")
                put("sdp", answer.sdp)
            })
        }
    }

    // Video comes back on the mod's one transceiver: its incoming track feeds the model, our track goes out
    override fun onTrack(transceiver: RTCRtpTransceiver) {
        val incomingTrack = transceiver.receiver.track as? VideoTrack ?: return
        incomingTrack.addSink { frame ->
            blend(frame)
            frame.release()
        }
        transceiver.sender.replaceTrack(factory.createVideoTrack("relayTrack", videoSource))
        transceiver.direction = RTCRtpTransceiverDirection.SEND_RECV
    }

    private fun blend(frame: VideoFrame) {
        val input = frame.buffer.toI420()
        val width = input.width
        val height = input.height
        if (frames++ % 140 == 0) println("[Relay] Frame $frames, ${width}x$height")
        val rgb = promptColour(prompt)
        val r = rgb shr 16
        val g = rgb shr 8 and 255
        val b = rgb and 255
        // BT.601 limited range, as the codec's I420 uses
        val output = NativeI420Buffer.allocate(width, height)
        blendPlane(input.dataY, input.strideY, output.dataY, output.strideY, width, height, ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16)
        blendPlane(input.dataU, input.strideU, output.dataU, output.strideU, (width + 1) / 2, (height + 1) / 2, ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128)
        blendPlane(input.dataV, input.strideV, output.dataV, output.strideV, (width + 1) / 2, (height + 1) / 2, ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128)
        val outputFrame = VideoFrame(output, frame.timestampNs)
        videoSource.pushFrame(outputFrame)
        outputFrame.release()
    }

    private fun blendPlane(source: ByteBuffer, sourceStride: Int, target: ByteBuffer, targetStride: Int, width: Int, height: Int, value: Int) {
        for (row in 0 until height) {
            for (column in 0 until width) {
                val sample = source.get(row * sourceStride + column).toInt() and 255
                target.put(row * targetStride + column, ((sample + value) / 2).toByte())
            }
        }
    }
}
