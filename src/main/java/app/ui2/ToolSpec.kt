package app.ui2

/**
 * Pairs a crop tool with the icon and label shown for it.
 */
internal data class ToolSpec(
  val tool: CropTool,
  val icon: IconType,
  val label: String,
)
