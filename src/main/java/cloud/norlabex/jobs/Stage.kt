package cloud.norlabex.jobs

// ── State ──

/** The app's top-level stages. */
enum class Stage {
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes both.
     */
    STARTING,
    SIGN_IN,
    SET_PIN,
    LOCKED,
    SETUP,
    PORTAL,
    PLATFORM,
    READY,
    ERROR
}
