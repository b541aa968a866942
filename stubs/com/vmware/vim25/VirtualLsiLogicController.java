// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): an LSI Logic SCSI controller,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class VirtualLsiLogicController extends VirtualSCSIController {
}
