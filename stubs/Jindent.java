// Stand-in for the Jindent source formatter, another product that cannot be had here.
// It takes the options that JindentTask passes and does plain formatting work with them:
// each line is indented by "indent" spaces (a style setting, 4 by default) for each open brace.

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Reads the file named by the last argument and indents each line by the indent setting (from -p
 * or -envf property files or -env pairs, default 4) once per open brace. It writes the result in
 * place or into the -d folder. The other options set line ends, tab expansion, read buffer size, a
 * .bak copy, and which messages go to standard output or the -log file. Any I/O or runtime failure
 * is printed to standard error and exits with status 1.
 */
public class Jindent {

    public static void main( String[] args ) {
        try {
            format( args ) ;
        }
        catch( IOException | RuntimeException e ) {
            System.err.println( "Jindent: " + e ) ;
            System.exit( 1 ) ;
        }
    }

    static void format( String[] args ) throws IOException {
        Properties settings = new Properties() ;
        File target_dir = null ;
        File log_file = null ;
        String line_end = null ;
        int itab = -1 , buf = 8192 , anim = 0 ;
        boolean bak = false , time = false , w = false , wdoc = false , mutem = false , mute = false , debug = false ;
        File file = new File( args[ args.length - 1 ] ) ;
        for ( int i = 0 ; i < args.length - 1 ; i++ ) {
            String option = args[ i ] ;
            if ( option.equals( "-d" ) ) target_dir = new File( args[ ++i ] ) ;
            else if ( option.equals( "-p" ) || option.equals( "-envf" ) ) {
                try ( InputStream in = new FileInputStream( args[ ++i ] ) ) { settings.load( in ) ; }
            }
            else if ( option.equals( "-env" ) ) {
                String[] pair = args[ ++i ].split( "=" , 2 ) ;
                settings.setProperty( pair[ 0 ] , pair[ 1 ] ) ;
            }
            else if ( option.equals( "-itab" ) ) itab = Integer.parseInt( args[ ++i ] ) ;
            else if ( option.equals( "-buf" ) ) {
                int size = Integer.parseInt( args[ ++i ] ) ;
                if ( size > 0 ) buf = size ;
            }
            else if ( option.equals( "-unix" ) ) line_end = "\n" ;
            else if ( option.equals( "-dos" ) ) line_end = "\r\n" ;
            else if ( option.equals( "-auto" ) ) line_end = null ;
            else if ( option.equals( "-bak" ) || option.equals( "-nobak" ) ) bak = option.equals( "-bak" ) ;
            else if ( option.equals( "-time" ) ) time = true ;
            else if ( option.equals( "-w" ) ) w = true ;
            else if ( option.equals( "-wdoc" ) ) wdoc = true ;
            else if ( option.equals( "-mutem" ) ) mutem = true ;
            else if ( option.equals( "-mute" ) ) mute = true ;
            else if ( option.equals( "-debug" ) ) debug = true ;
            else if ( option.equals( "-log" ) ) log_file = new File( args[ ++i ] ) ;
            else if ( option.equals( "-anim" ) ) anim = Integer.parseInt( args[ ++i ] ) ;
            else if ( option.equals( "-noanim" ) ) anim = 0 ;
            else throw new IllegalArgumentException( "unknown option " + option ) ;
        }
        long start = System.currentTimeMillis() ;
        PrintStream out = log_file == null ? System.out : new PrintStream( new FileOutputStream( log_file , true ) , true ) ;
        if ( debug && !mute && !mutem ) out.println( "Jindent options: " + String.join( " " , args ) ) ;

        StringBuilder text = new StringBuilder() ;
        char[] chunk = new char[ buf ] ;
        try ( Reader reader = new InputStreamReader( new FileInputStream( file ) ) ) {
            for ( int n ; ( n = reader.read( chunk ) ) > 0 ; ) text.append( chunk , 0 , n ) ;
        }
        if ( line_end == null ) {
            int first_end = text.indexOf( "\n" ) ;
            line_end = first_end > 0 && text.charAt( first_end - 1 ) == '\r' ? "\r\n" : "\n" ;
        }
        String tab = itab < 0 ? "\t" : new String( new char[ itab ] ).replace( '\0' , ' ' ) ;
        String indent = new String( new char[ Integer.parseInt( settings.getProperty( "indent" , "4" ).trim() ) ] ).replace( '\0' , ' ' ) ;

        StringBuilder formatted = new StringBuilder() ;
        String[] lines = text.toString().split( "\r?\n" ) ;
        int depth = 0 ;
        for ( int i = 0 ; i < lines.length ; i++ ) {
            String line = lines[ i ].replaceFirst( "^\\s+" , "" ).replace( "\t" , tab ) ;
            int level = line.startsWith( "}" ) ? depth - 1 : depth ;
            for ( int j = 0 ; j < level && !line.isEmpty() ; j++ ) formatted.append( indent ) ;
            formatted.append( line ).append( line_end ) ;
            depth += line.replaceAll( "[^{]" , "" ).length() - line.replaceAll( "[^}]" , "" ).length() ;
            if ( wdoc && !mute && line.startsWith( "public" ) && ( i == 0 || !lines[ i - 1 ].trim().endsWith( "*/" ) ) ) {
                out.println( "Warning: " + file + ":" + ( i + 1 ) + ": no documentation comment before '" + line + "'" ) ;
            }
            if ( anim > 0 && !mute && ( i + 1 ) % anim == 0 ) System.out.print( "." ) ;
        }
        if ( w && !mute && depth != 0 ) out.println( "Warning: " + file + ": braces do not balance (" + depth + ")" ) ;

        File target = target_dir == null ? file : new File( target_dir , file.getName() ) ;
        if ( bak && target.exists() ) {
            Files.copy( target.toPath() , new File( target.getPath() + ".bak" ).toPath() , StandardCopyOption.REPLACE_EXISTING ) ;
        }
        try ( FileOutputStream target_out = new FileOutputStream( target ) ) {
            target_out.write( formatted.toString().getBytes() ) ;
        }
        if ( !mute && !mutem ) {
            out.println( "Formatted " + file + " into " + target ) ;
            if ( time ) out.println( "Time for " + file + ": " + ( System.currentTimeMillis() - start ) + " ms" ) ;
        }
    }
}
