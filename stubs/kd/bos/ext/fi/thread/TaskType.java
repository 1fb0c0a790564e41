// Stand-in for the platform: the kinds of background task.
package kd.bos.ext.fi.thread;

public enum TaskType {
    ER_LOG_TASK
}
