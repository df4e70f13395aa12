/*
 * Lists the three states a recording can be in: Idle, Recording, Done.
 */
package com.ixmetra.app.record

enum class RecState { Idle, Recording, Done }
