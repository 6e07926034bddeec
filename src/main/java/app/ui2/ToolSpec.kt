/*
 * Pairs an annotation tool with its icon and label text.
 */
package app.ui2

data class ToolSpec(
  val tool: AnnotationTool,
  val icon: IconType,
  val label: String,
)
