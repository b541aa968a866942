// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a host bus
// adapter of a host, written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

/**
 * Empty in this stub; the SDK class holds the adapter's device, model and driver.
 */
public class HostHostBusAdapter {
}
