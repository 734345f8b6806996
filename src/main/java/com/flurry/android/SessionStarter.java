/*
 * Runnable that calls FlurryAgent.access$2100 with the stored context only when the agent's t
 * field is false, then always calls FlurryAgent.access$2400 with that context and the stored flag.
 */
package com.flurry.android;

import android.content.Context;

final class SessionStarter implements Runnable {
    private FlurryAgent agent;
    private Context context;
    private boolean flag;
    
    SessionStarter(FlurryAgent agent, Context con, boolean flag) {
        this.agent = agent;
        this.context = con;
        this.flag = flag;
    }
    
    @Override
    public final void run() {
        if (!agent.t) {
            FlurryAgent.access$2100(agent, context);
        }
        FlurryAgent.access$2400(agent, context, flag);
    }
}
