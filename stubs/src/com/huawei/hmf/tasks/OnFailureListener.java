// Stand-in for Huawei's task failure listener (a vendor SDK that no registry here serves).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
