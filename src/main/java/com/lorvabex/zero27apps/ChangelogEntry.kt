package com.lorvabex.zero27apps

/**
 * One release entry. The notes are grouped by category, each
 * category mapping to its list of bullet points.
 */
data class ChangelogEntry(
    val version: String,
    val date: String,
    val notes: Map<String, List<String>>
)
