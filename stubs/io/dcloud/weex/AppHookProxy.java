// Stand-in for the uni-app runtime's hook that the host calls at app start.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
