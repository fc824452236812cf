package com.tortezo.ydy.ui.splash

/**
 * View ids for the splash image and button; the two values must stay distinct.
 */
private const val idImage = 1

private const val idButton = 2
