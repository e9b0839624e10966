package com.telvovia.desktop.checkout

/** Whether the flow stays on the current step or finishes. */
internal enum class FlowStep { STAY, FINISH }
