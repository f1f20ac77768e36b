package app.tasks;

import app.tracking.DataAgent;

public class FlushTask {

    /** Asks for an upload of what the app's agent has stored, through the agent's throttle. */
    public static void schedule(String appId) {
        DataAgent agent = DataAgent.instances.get(appId);
        if (agent != null) {
            agent.flushThrottled();
        }
    }
}
