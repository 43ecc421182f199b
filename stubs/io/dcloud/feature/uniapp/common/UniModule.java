// Stand-in for the uni-app runtime's module base class, which the host app provides.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
}
