/*
 * Stand-in for the Wear data layer's CapabilityClient: every node that has opened a channel counts
 * as reachable.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class CapabilityClient {
    public static final int FILTER_REACHABLE = 1;

    private final ChannelClient channelClient;

    CapabilityClient(ChannelClient channelClient) {
        this.channelClient = channelClient;
    }

    public Task<CapabilityInfo> getCapability(String name, int nodeFilter) {
        Set<Node> nodes = new HashSet<>();
        for (String nodeId : channelClient.getNodeIds()) {
            nodes.add(new Node(nodeId));
        }
        return Tasks.forResult(new CapabilityInfo(name, nodes));
    }
}
