// Stand-in for the platform: the task runner, running on the calling thread.
package kd.bos.ext.fi.thread;

import kd.bos.context.RequestContext;

public class ThreadService {

    private ThreadService() {
    }

    public static void execute(Runnable task, TaskType type, RequestContext context) {
        RequestContext previous = RequestContext.get();
        RequestContext.set(context);
        try {
            task.run();
        } finally {
            RequestContext.set(previous);
        }
    }
}
