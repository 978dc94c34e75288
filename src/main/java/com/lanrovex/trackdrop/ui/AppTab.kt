/*
 * Lists four tabs; being private, the enum is usable only inside this file.
 */
package com.lanrovex.trackdrop.ui

private enum class AppTab { HOME, SEARCH, FAVORITES, ACCOUNT }
