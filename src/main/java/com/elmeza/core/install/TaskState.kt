/*
 * Lists the lifecycle stages an install task's state field can take.
 */
package com.elmeza.core.install

enum class TaskState { PROBING, DOWNLOADING, VERIFYING, PAUSED, INSTALLING, AWAITING_USER, DONE, FAILED }
