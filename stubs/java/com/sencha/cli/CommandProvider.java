package com.sencha.cli;

/** Stand-in for Sencha Cmd's plug-in type: the launcher finds each one with
 * java.util.ServiceLoader and hands it the root Commands.
 */
public interface CommandProvider {

    void extendCommands(Commands parent);

    String getAntlibResource();
}
