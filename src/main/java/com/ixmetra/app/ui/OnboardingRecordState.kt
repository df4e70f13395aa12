/*
 * Onboarding recording stages: not started, recording, and finished with a usable take.
 */
package com.ixmetra.app.ui

internal enum class OnboardingRecordState { Idle, Recording, Done }
