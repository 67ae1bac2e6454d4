// Stand-in for the Velocity proxy API: only what the plug-in and the stand-in proxy call.
package com.velocitypowered.api.event;

public interface EventHandler<E> {
    void execute(E event);
}
