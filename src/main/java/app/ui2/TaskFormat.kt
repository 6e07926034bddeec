package app.ui2

/** How a running agent task reads in the status line: "Agent · text", as the task bar shows it. */
object TaskFormat {
    @JvmField
    val agentLine: (DaniActiveTaskItem) -> CharSequence = { t ->
        if (t.agentName.isNotBlank()) t.agentName + " · " + t.text else t.text
    }
}
