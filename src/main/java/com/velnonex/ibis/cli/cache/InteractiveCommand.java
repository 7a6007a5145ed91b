/*
 * Wraps a Command so it also acts as a jline ArgumentCompleter: the first word completes to the
 * command's name, the second through the supplied completer, and later words get no suggestions.
 * Every Command method forwards to the wrapped command, so wrapping changes only completion, not
 * what the command does.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;

import jline.console.completer.ArgumentCompleter;
import jline.console.completer.Completer;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class InteractiveCommand extends ArgumentCompleter implements Command {

    /**
     * All Command calls are delegated to this instance; the wrapper keeps no other state.
     */
    private final Command command;

    public InteractiveCommand( Command command,
                               Completer completor ) {
        // Completers are matched to words by position, and jline's ArgumentCompleter reuses the
        // last one for words beyond the array, so the trailing NullCompleter covers the third and
        // every later word.
        super( new Completer[]{
            new StringsCompleter( new String[]{
                command.getName( )
            } ),
            completor,
            new NullCompleter( )
        } );
        this.command = command;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.cli.Command#getName()
     */
    @Override
    public String
        getName( ) {
        return command.getName( );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.cli.Command#getUsage()
     */
    @Override
    public String
        getUsage( ) {
        return command.getUsage( );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.cli.Command#getDescription()
     */
    @Override
    public String
        getDescription( ) {
        return command.getDescription( );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.cli.Command#getOptions()
     */
    @Override
    public Options
        getOptions( ) {
        return command.getOptions( );
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.velnonex.ibis.cli.Command#execute(com.velnonex.ibis.cli.Session,
     * org.apache.commons.cli.CommandLine)
     */
    @Override
    public CommandResult
        execute( Session session,
                 CommandLine line ) {
        return command.execute( session,
                                line );
    }

}
