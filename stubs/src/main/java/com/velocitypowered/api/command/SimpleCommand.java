// Stand-in for the Velocity proxy API: only what the plug-in and the stand-in proxy call.
package com.velocitypowered.api.command;

public interface SimpleCommand {
    void execute(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
