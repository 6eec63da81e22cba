/*
 * Commits a CSV import through the API, reading the chosen column mapping, pending new members and
 * duplicate flag from Compose state and writing the outcome back. Success clears the commit key
 * and stores the result, failure stores a localized error message, and busy is reset in both
 * cases.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState

import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.OweImportNewMember
import com.lorvabex.zero27apps.data.OweImportResultDto
import com.lorvabex.zero27apps.ui.i18n.Strings

internal suspend fun commitOweImport(
  api: ApiClient,
  groupId: String,
  text: String,
  key: String,
  mapping: MutableState<Map<String, String>>,
  pending: MutableState<Map<String, OweImportNewMember>>,
  duplicates: MutableState<Boolean>,
  commitKey: MutableState<String?>,
  result: MutableState<OweImportResultDto?>,
  strings: Strings,
  error: MutableState<String?>,
  busy: MutableState<Boolean>
) {
  // Empty mappings and member lists are sent as null, not as empty collections.
  val mappingValue = mapping.value.takeIf { it.isNotEmpty() }
  val newMembers = pending.value.values.toList().takeIf { it.isNotEmpty() }
  val allowDuplicates = duplicates.value
  runCatching { api.oweImportCommit(groupId, text, mappingValue, newMembers, allowDuplicates, key) }
    .onSuccess {
      commitKey.value = null
      result.value = it
    }
    .onFailure { error.value = oweErrorText(it, strings) }
  busy.value = false
}
