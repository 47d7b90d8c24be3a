package com.example.alvoradatv

enum class ImportStage {
    IDLE,
    LOADING,
    ERROR,
    SUCCESS;

    /**
     * Starting is allowed only from IDLE or after an ERROR.
     */
    val canStart: Boolean
        get() = this == IDLE || this == ERROR
}
