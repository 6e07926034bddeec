/*
 * Plain value holder for one active task entry, with optional upload id and agent name.
 */
package app.ui2

data class DaniActiveTaskItem(
    val id: String,
    val kind: String,
    val cid: String,
    val text: String,
    val uploadLocalId: String = "",
    val agentName: String = ""
)
