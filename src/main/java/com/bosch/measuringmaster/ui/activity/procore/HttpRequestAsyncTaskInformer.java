package com.bosch.measuringmaster.ui.activity.procore;

/**
 * Interface to inform the caller a Procore task has performed. <br>
 *
 */
public interface HttpRequestAsyncTaskInformer {
    /**
     * @param type   The request type performed
     * @param string The returned string of the request, it can be null if the request failed
     */
    void onTaskDone(int type, String string);
}
