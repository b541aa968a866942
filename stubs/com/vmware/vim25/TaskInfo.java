// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a task's state,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class TaskInfo {
    private TaskInfoState state;
    private LocalizedMethodFault error;

    public TaskInfoState getState() {
        return state;
    }

    public void setState(TaskInfoState state) {
        this.state = state;
    }

    public LocalizedMethodFault getError() {
        return error;
    }

    public void setError(LocalizedMethodFault error) {
        this.error = error;
    }
}
