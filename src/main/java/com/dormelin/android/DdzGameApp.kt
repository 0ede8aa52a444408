/*
 * Maps game app ids to display labels by list position and narrows any choice to the selectable
 * ids.
 */
package com.dormelin.android

object DdzGameApp {
  val ids = listOf("wl", "hl", "jj")
  val labels = listOf("微乐", "欢乐斗地主", "JJ 斗地主")
  /** 当前只开放 JJ 供选择。 */
  val selectableIds = listOf("jj")
  val selectableLabels get() = selectableIds.map { label(it) }
  const val DEFAULT = "jj"
  /**
   * For an unknown id, indexOf gives -1 and getOrNull gives null, so the raw id is shown.
   */
  fun label(id: String) = labels.getOrNull(ids.indexOf(id)) ?: id
  /**
   * A null id or an id that cannot be selected falls back to jj.
   */
  fun selected(id: String?) = id?.takeIf { it in selectableIds } ?: DEFAULT
}
