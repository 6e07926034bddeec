package app.sort

import androidx.credentials.webauthn.Cbor
import java.io.Serializable
import java.util.Comparator
import kotlin.jvm.internal.Ref

/**
 * [kind] 0 orders map entries by key using the [SortOrder] in [delegate]; any other kind
 * compares byte arrays through Cbor.
 */
class KeyOrderComparator(
    val delegate: Serializable,
    val kind: Int,
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = when (kind) {
        // Compares only the entry keys, never the values; kind 0 throws ClassCastException for
        // elements that are not Map.Entry.
        0 -> (delegate as SortOrder).compare((a as Map.Entry<*, *>).key, (b as Map.Entry<*, *>).key)
        else -> Cbor.a(delegate as Ref.ObjectRef<*>, a as ByteArray, b as ByteArray)
    }
}
