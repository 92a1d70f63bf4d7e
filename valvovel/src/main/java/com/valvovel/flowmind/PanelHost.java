package com.valvovel.flowmind;

/**
 * What the home view needs from its host: running work items and reporting a
 * completed binding.
 */
interface PanelHost {
    /**
     * A unit of work that returns a string result and may throw.
     */
    interface Work {
        String run() throws Exception;
    }

    // Runs a labelled work item, then done.
    void runTask(String label, Work work, Runnable done);

    void bindingCompleted();
}
