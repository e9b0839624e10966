package com.telvovia.desktop.checkout

/** Whether the flow stays on the current step or finishes. */
enum class FlowStep { STAY, FINISH }
