package ad.journal

/**
 * A task that can be run.
 */
interface Task {
    /**
     * Runs the task.
     */
    fun run()

    /**
     * Holds a shared Task for callers that need one but have no work.
     */
    companion object {
        /**
         * The [Task] which does nothing.
         */
        val noOp = object : Task {
            override fun run() { }
        }
    }
}
