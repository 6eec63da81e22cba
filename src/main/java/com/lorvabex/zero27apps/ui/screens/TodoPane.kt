package com.lorvabex.zero27apps.ui.screens

private enum class TodoPane { GROUPS, GROUP, REQUESTS, POWER, SEASON }
