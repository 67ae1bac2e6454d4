// Stand-in for the Velocity proxy API: only what the plug-in and the stand-in proxy call.
package com.velocitypowered.api.proxy;

public interface ConnectionRequestBuilder {
    void fireAndForget();
}
