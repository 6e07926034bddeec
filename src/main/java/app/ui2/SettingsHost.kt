package app.ui2

/**
 * The settings sheet's last argument: the screen that opened it hears the "run in background"
 * switch through it (AssistCallback kind 0, ServiceCallbacks kind 2), and a language change hands
 * it on when the sheet reopens.
 */
typealias SettingsHost = (Any?) -> Any?
