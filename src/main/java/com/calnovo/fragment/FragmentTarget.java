package com.calnovo.fragment;

/**
 * A fragment class to show and the data handed to it (a Bundle becomes its arguments).
 */
public class FragmentTarget {
    public Class<?> fragmentClass;
    public Object data;
}
