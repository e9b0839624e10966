package com.telvovia.desktop.update

/**
 * Public half of the release-signing key (RFC 8032 Ed25519, base64-encoded).
 */
const val KEEP_THE_DIFF_UPDATE_KEY =
    "3x2hhUamxZ8nV7Bjd2TpJjDjv+d0PMzkec5VVPzpHP8="
