package app.ui2

import com.cysarel.MainActivity

/** The staged photo the editor is open on, and the screen whose strip shows it again once edited. */
class CropTarget(val state: CaptureResult, val owner: MainActivity)
