package com.sencha.cli;

/** Stand-in for Sencha Cmd's command base type: a command is configured through
 * its setters and run through its execute() method (see Commands.run).
 */
public class Command {
}
