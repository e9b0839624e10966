/*
 * Five ordered constants; declaration order fixes each ordinal, starting with PHOTO.
 */
package com.telvovia.desktop.support

enum class GoalStep { PHOTO, NAME, AMOUNT, SAVE, DONE }
