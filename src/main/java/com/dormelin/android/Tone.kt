/*
 * Five status levels, from neutral and in progress to success, warning and error.
 */
package com.dormelin.android

enum class Tone { NEUTRAL, PROGRESS, SUCCESS, WARNING, ERROR }
