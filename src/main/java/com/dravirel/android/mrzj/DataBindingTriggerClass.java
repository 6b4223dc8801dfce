package com.dravirel.android.mrzj;

/**
 * Declares no members, and nothing in the shown code refers to it.
 */
public class DataBindingTriggerClass {
}
