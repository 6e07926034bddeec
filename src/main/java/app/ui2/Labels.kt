package app.ui2

import android.app.Activity

/** Holder of the helpers that the callers reach under this name. */
object Labels {
    /** Paired-computer labels while the eye toggle hides them, and the two legal screens. */
    open class PairedPcLabels {
        companion object {
            /**
             * Keeps the first character so computers can still be told apart: "Office PC" gives
             * "O••••••••".
             */
            fun maskName(name: String): String = name.take(1) + "•".repeat((name.length - 1).coerceAtLeast(0))

            /** Hides letters and digits: "10.0.0.5:8765" gives "••.•.•.•:••••". */
            fun maskEndpoint(endpoint: String): String = endpoint.map { if (it.isLetterOrDigit()) '•' else it }.joinToString("")

            /** The terms and the privacy policy, as ActivityCallback's modes 0 and 1 open them. */
            fun openPrimaryScreen(activity: Activity) = PairingDialogs.showTermsOfService(activity)

            fun openSecondaryScreen(activity: Activity) = PairingDialogs.showPrivacyPolicy(activity)
        }
    }
}
