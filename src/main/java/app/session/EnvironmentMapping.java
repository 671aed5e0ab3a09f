/*
 * Maps each VerifySdkEnvironment constant's ordinal to a fixed case number: Release is 1, QA is 2
 * and Staging is 3.
 */
package app.session;

import nashid.verify.sdk.model.VerifySdkEnvironment;

public abstract class EnvironmentMapping {
    public static final int[] CASE_NUMBERS;

    static {
        int[] mapping = new int[VerifySdkEnvironment.values().length];
        // Each NoSuchFieldError is swallowed, so a constant that is absent leaves its slot at 0
        // instead of failing class initialization.
        try {
            mapping[VerifySdkEnvironment.Release.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[VerifySdkEnvironment.QA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[VerifySdkEnvironment.Staging.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        CASE_NUMBERS = mapping;
    }
}
