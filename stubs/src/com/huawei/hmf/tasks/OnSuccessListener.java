// Stand-in for Huawei's task success listener (a vendor SDK that no registry here serves).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
