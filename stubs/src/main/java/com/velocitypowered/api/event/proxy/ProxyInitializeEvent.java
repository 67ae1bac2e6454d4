// Stand-in for the Velocity proxy API: only what the plug-in and the stand-in proxy call.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
