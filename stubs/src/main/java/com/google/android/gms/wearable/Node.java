/*
 * Stand-in for the Wear data layer's Node: a device of the network.
 */
package com.google.android.gms.wearable;

public class Node {
    private final String id;

    public Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return id;
    }

    public boolean isNearby() {
        return true;
    }
}
