package com.fennomex.lib.android.activity;

/**
 * One entry of test-suite.json as filled by Gson: the suite file's name and when it runs.
 */
public class TestSuite {
    private String name;
    private boolean enabled = true;
    private boolean forTraining = false;

    public String getName() {
        return this.name;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isForTraining() {
        return this.forTraining;
    }
}
