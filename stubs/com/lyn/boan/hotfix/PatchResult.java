/*
 * Stand-in for the hotfix SDK's patch result, which is not to be had here.
 */
package com.lyn.boan.hotfix;

import java.io.Serializable;

public class PatchResult implements Serializable {
    public boolean isSuccess = false;
    public String rawPatchFilePath;
    public String info;

    @Override
    public String toString() {
        return "PatchResult{isSuccess=" + isSuccess + ", rawPatchFilePath=" + rawPatchFilePath + ", info=" + info + "}";
    }
}
