/*
 * Enumerates the four screens as fixed values, ordered by their declaration.
 */
package com.ixvavo.orchestratus.ui

enum class Screen { Connect, Sessions, Session, Settings }
