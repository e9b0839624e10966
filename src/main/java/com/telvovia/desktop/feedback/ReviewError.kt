package com.telvovia.desktop.feedback

/** Why the review dialog will not send. */
enum class ReviewError { MISSING, FAILED }
