/*
 * Stand-in for the hotfix SDK's guard settings, which are not to be had here: how many times one
 * patch may be tried.
 */
package com.lyn.boan.hotfix;

public class GuardConfig {
    final int maxTries;

    public GuardConfig(int maxTries) {
        this.maxTries = maxTries;
    }
}
