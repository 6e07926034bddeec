package app.ui2

import android.content.Context
import java.io.File

/** What a file bubble does with its file once it is on the phone (opens it in another app). */
fun interface ContextAction {
    operator fun invoke(context: Context, file: File)
}
