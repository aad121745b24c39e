// Stand-in for a Fabric kit (crash reporting service): the base type Fabric.with accepts.
package io.fabric.sdk.android;

public abstract class Kit {
}
