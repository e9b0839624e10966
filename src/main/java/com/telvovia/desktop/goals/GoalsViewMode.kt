/*
 * Enumerates the two goal view modes, CARDS and SQUARES.
 */
package com.telvovia.desktop.goals

enum class GoalsViewMode {
    CARDS,

    SQUARES,
}
