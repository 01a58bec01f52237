/*
 * Holds the per-user record fields, all with defaults, and ver is set to current_version when it
 * is not given.
 */
package io.norlero.pinboarddownloader.settings

import io.norlero.pinboarddownloader.current_version

data class UserObj (
  val id: String? = null,
  val nl : Int = 0,
  val ver : Int = current_version,
  val pro : Boolean = false,
  val day2dls : String = "",
  val dls : Int = 0,
  val first_seen: String? = null,
  val last_seen: String? = null,
  val first_seen_ms: Long? = null,
  val apply_new_trial_algo: Boolean? = null
)
