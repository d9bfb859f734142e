/*
 * Five stages of a background job; CANCELLED doubles as the stop request that the running job
 * checks.
 */
package com.mivorio.dev245803.app290823;

/**
 * The life of a PlaylistSerializer or PlaylistBuilder job. The managers set CANCELLED from the main
 * thread; the job polls it.
 */
public enum CancelState {
    PENDING, IN_PROGRESS, DONE, FAILED, CANCELLED
}
