package com.telvovia.desktop.support

/**
 * The five screens whose titles can carry the user's name.
 */
enum class PersonalizedTitleKind { GOALS, HISTORY, DIFF, THIS_WEEK, SETTINGS }
