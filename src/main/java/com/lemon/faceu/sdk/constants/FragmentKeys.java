package com.lemon.faceu.sdk.constants;

/**
 * Bundle keys of a fragment start parked until its host can run it.
 */
public class FragmentKeys {
    /**
     * The fragment's class name; its arguments go under PENDING_FRAGMENT_ARGS.
     */
    public static final String PENDING_FRAGMENT_CLASS = "pending_fragment_class";
    public static final String PENDING_FRAGMENT_ARGS = "pending_fragment_args";
}
