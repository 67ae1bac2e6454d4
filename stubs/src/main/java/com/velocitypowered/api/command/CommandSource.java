// Stand-in for the Velocity proxy API: only what the plug-in and the stand-in proxy call.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
}
