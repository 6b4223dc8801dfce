package com.dravirel.android.mrzj;

/**
 * Declares no members; nothing refers to it.
 */
public class DataBindingTriggerClass {
}
