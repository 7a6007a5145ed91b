/*
 * Builds the CACHE command mode: the commands a session may use and one aggregate completer
 * covering all of them. Root sessions get the cache commands, most wrapped in InteractiveCommand
 * so their second word completes cache names (trace completes node names instead); every session
 * gets nodelist. The completer is assembled last from whatever commands were registered, so any
 * new addCommand call has to come before that loop or its command will not complete.
 */
package com.velnonex.ibis.cli.cache;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.DefaultCommandMode;
import com.velnonex.ibis.cli.Session;

import java.util.ArrayList;
import java.util.List;

import jline.console.completer.AggregateCompleter;
import jline.console.completer.Completer;
import jline.console.completer.StringsCompleter;

public class CacheCommandMode extends DefaultCommandMode {

    public static final String NAME = "CACHE";

    // Helps to complete arguments (cache names)
    private CompletorProvider completors;

    public CacheCommandMode( Session session ) {
        super( );
        // Whatever the parent constructor registered is discarded, so only the commands added
        // below are offered in this mode.
        commands.clear( );

        // One provider is shared by all wrapped commands, so they use the same cache-name
        // completer and its fetched name list.
        completors = new CompletorProvider( session );

        if( session.isRoot( ) ) {
            this.addCommand( new InteractiveCommand( new LSCommand( ), completors.getCacheArgumentCompletor( ) ) );
            this.addCommand( new InteractiveCommand( new MUCommand( ), completors.getCacheArgumentCompletor( ) ) );
            this.addCommand( new InteractiveCommand( new RMCommand( ), completors.getCacheArgumentCompletor( ) ) );
            this.addCommand( new InteractiveCommand( new CLEARCommand( ), completors.getCacheArgumentCompletor( ) ) );
            // Added without a wrapper, so only its name is completed and its arguments get no
            // completion.
            this.addCommand( new STARTGCCommand( ) );
            this.addCommand( new InteractiveCommand( new GETCommand( ), completors.getCacheArgumentCompletor( ) ) );
            this.addCommand( new InteractiveCommand( new SHOWCommand( ), completors.getCacheArgumentCompletor( ) ) );
            this.addCommand( new InteractiveCommand( new PUTCommand( ), completors.getCacheArgumentCompletor( ) ) );
            this.addCommand( new InteractiveCommand( new TRACECommand( ), completors.getNodeNameArgumentCompletor( ) ) );
        }

        addCommand( new NODELISTCommand( ) );

        // This local list shadows the field of the same name; wrapped commands act as their own
        // Completer, while plain commands get a StringsCompleter holding just their name.
        List<Completer> completors = new ArrayList<Completer>( commands.size( ) );
        for( Command c : commands.values( ) ) {
            if( c instanceof Completer ) {
                completors.add( (Completer) c );
            } else {
                completors.add( new StringsCompleter( new String[]{
                    c.getName( )
                } ) );
            }
        }
        // Assigns the inherited completer field that the shell uses for this mode.
        completor = new AggregateCompleter( completors );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.cli.CommandMode#getName()
     */
    @Override
    public String
        getName( ) {
        return NAME;
    }

}
