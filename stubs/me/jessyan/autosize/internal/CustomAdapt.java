package me.jessyan.autosize.internal;

/** Stand-in for AndroidAutoSize's CustomAdapt: a page's own design size; no screen adaptation reads it here (plain stand-in). */
public interface CustomAdapt {
    boolean isBaseOnWidth();

    float getSizeInDp();
}
