package ai.ixdavel.mirage

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.media.MediaType

object SdpTweaker {
    // Puts the named codec first in the transceiver's preferences, so an offer made afterwards lists it first
    fun preferCodec(codecName: String, factory: PeerConnectionFactory, transceiver: RTCRtpTransceiver) {
        val codecs = factory.getRtpReceiverCapabilities(MediaType.VIDEO).codecs
        transceiver.setCodecPreferences(codecs.sortedByDescending { it.name.equals(codecName, ignoreCase = true) })
    }
}
