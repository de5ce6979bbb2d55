/*
 * Adds the io and iofs command groups to a parent command, but only when that parent's name is
 * sencha. getAntlibResource returns null, so no Ant library resource is supplied.
 */
package com.sencha.cmd.io;

import com.sencha.cli.CommandProvider;
import com.sencha.cli.Commands;

/** Provides Sencha.io commands when running 'sencha'.
 */
public class IOCommandProvider implements CommandProvider {
    
    @Override
    public void extendCommands(Commands parent) {
        String name = parent.getCommandName(true);
        if ("sencha".equals(name)) {
            parent.addCommand("io", IoCommands.class);
            parent.addCommand("iofs", IoFsCommands.class);
        }
    }
    
    @Override
    public String getAntlibResource() {
        return null;
    }
}
