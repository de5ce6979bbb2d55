package com.sencha.command;

import com.sencha.cli.Commands;

/** Stand-in for Sencha Cmd's base type of a command category. */
public class BaseConfigCommands extends Commands {
}
