package gr.quaratra.tv.data

import android.net.nsd.NsdServiceInfo

/** Another TV advertising a hand-off on the local network. */
data class HandoffPeer(val name: String, val info: NsdServiceInfo)
