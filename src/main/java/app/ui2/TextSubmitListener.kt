package app.ui2

/**
 * What a one-line form does with its text once submitted, by the button or the keyboard's Send
 * (PairingDialogs.submitTrimmedText hands it the trimmed text).
 */
fun interface TextSubmitListener {
    fun onSubmit(text: String)
}
