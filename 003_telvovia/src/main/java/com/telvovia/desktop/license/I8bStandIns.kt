// Compile stand-in for i8b's worktree only: the real UpgradeReason is built by the licence area.
// Delete this file when it lands.
package com.telvovia.desktop.license

enum class UpgradeReason { EDIT_DIFFS, SECOND_GOAL, OLDER_WEEK, EXPORT }
