/*
 * Stand-in for Fabric's Kit: a crash-reporting part that Fabric.with starts. Nothing is reported.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
