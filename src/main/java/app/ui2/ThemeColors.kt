package app.ui2

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.Window

/** The app theme as screens read it: which mode is on, the text colours, the system bars. */
object ThemeColors {
    /** The stored mode "dark" or "light" wins; "system" follows the system night mode. */
    fun isDarkMode(context: Context): Boolean = when (PairingStore.getAppThemeMode(context)) {
        "dark" -> true
        "light" -> false
        else -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    fun textPrimary(isDark: Boolean): Int = if (isDark) 0xFFF8FAFC.toInt() else 0xFF0F172A.toInt()

    fun textSecondary(isDark: Boolean): Int = if (isDark) 0xFF94A3B8.toInt() else 0xFF64748B.toInt()

    /**
     * Colours both bars and picks their icons: dark icons on a light theme, light ones on a dark
     * theme. The layout flags already on the decor view are kept.
     */
    @Suppress("DEPRECATION")
    fun applySystemBars(window: Window, dark: Boolean, statusColor: Int, navColor: Int) {
        window.statusBarColor = statusColor
        window.navigationBarColor = navColor
        val light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val decor = window.decorView
        decor.systemUiVisibility = if (dark) decor.systemUiVisibility and light.inv() else decor.systemUiVisibility or light
    }
}
