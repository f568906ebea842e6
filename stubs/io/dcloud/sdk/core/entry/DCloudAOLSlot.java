/*
 * Stand-in for the DCloud ad core's ad slot (the ad networks cannot run here): it holds only what
 * the loaders read, how many ads the slot wants.
 */
package io.dcloud.sdk.core.entry;

public class DCloudAOLSlot {
    private final int count;

    public DCloudAOLSlot(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
