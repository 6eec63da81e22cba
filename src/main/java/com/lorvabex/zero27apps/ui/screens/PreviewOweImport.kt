/*
 * Reads a picked CSV and requests an import preview, keeping the text, preview and mapping options
 * in Compose state for the later commit. The busy flag is reset on every exit path.
 */
package com.lorvabex.zero27apps.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.OweImportPreviewDto
import com.lorvabex.zero27apps.data.OweMappingOptionDto
import com.lorvabex.zero27apps.ui.i18n.Strings

internal suspend fun previewOweImport(
  context: Context,
  uri: Uri,
  strings: Strings,
  error: MutableState<String?>,
  busy: MutableState<Boolean>,
  csv: MutableState<String?>,
  commitKey: MutableState<String?>,
  api: ApiClient,
  groupId: String,
  preview: MutableState<OweImportPreviewDto?>,
  mappingOptions: MutableState<List<OweMappingOptionDto>>
) {
  val text = readCsv(context, uri)
  // Null text shows the file error and empty text shows the too-big message; both return before
  // any network call.
  if (text == null) {
    error.value = strings.fileError
    busy.value = false
    return
  }
  if (text.isEmpty()) {
    error.value = strings.importTooBig
    busy.value = false
    return
  }
  csv.value = text
  commitKey.value = null
  runCatching { api.oweImportPreview(groupId, text) }
    .onSuccess {
      preview.value = it
      // Options load only after a successful preview; if loading them fails, the list is left
      // empty and no error is set.
      runCatching { api.oweMappingOptions(groupId) }
        .onSuccess { options -> mappingOptions.value = options }
        .onFailure { mappingOptions.value = emptyList() }
    }
    .onFailure { error.value = oweErrorText(it, strings) }
  busy.value = false
}
