package app.ui2

/** What a spoken turn is; StateTransform variant 2 copies [value] into DaniUiSnapshot.speechKind. */
enum class SpeechAction(val value: String) {
    REPLY("reply"),
    NOTIFICATION("notification"),
}
