/*
 * Defines an Ant task that runs the class named Jindent once for each file picked by nested
 * filesets, each run in its own process. Attributes and nested elements only store values, and a
 * null field means the matching option is left off. At execute time, preVerify first checks those
 * values, fills in defaults and creates needed directories. Then one shared command line of
 * options is built, and for each input file a clone of it gets an optional output directory and
 * the file path before being run. Failures of single files are logged and the loop goes on.
 */
package org.ed.pack.ant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.CommandlineJava;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

public class JindentTask extends MatchingTask {

    /**
     * Output directory passed as -d. A null value means no -d is added, unless respect is true, in
     * which case preVerify sets it to the current directory.
     */
    private File target_directory_file = null ;
    /**
     * Stays null until preVerify replaces it with false. The per-file loop in execute calls
     * booleanValue on it, so execute must run preVerify first.
     */
    private Boolean respect_tree = null ;
    private File style_property_file = null ;
    private String format = null ;
    private Integer itab = null ;
    private Integer buf = null ;
    /**
     * Nested env elements, kept in the order they were added, each becoming one -env argument.
     */
    private Collection environment = new ArrayList() ;
    private Boolean mutem = null ;
    private Boolean mute = null ;
    private Boolean bak = null ;
    /**
     * Filesets whose matched files are each passed with -envf, separate from the input files in
     * file_set_vector.
     */
    protected Vector file_set_property_vector = new Vector() ;
    private Boolean w = null ;
    private Boolean wdoc = null ;
    private File log_file = null ;
    private Boolean time = null ;
    private Integer anim = null ;
    private Boolean debug = null ;
    /**
     * Filesets of input files; each matched file triggers one separate run.
     */
    protected Vector file_set_vector = new Vector() ;

    public JindentTask() {}

    public void setD( File target_directory_file ) { this.target_directory_file = target_directory_file ; }
    public void setRespect( Boolean respect_tree ) { this.respect_tree = respect_tree ; }
    public void setP( File style_property_file ) { this.style_property_file = style_property_file ; }
    public void setFormat( String format ) { this.format = format ; }
    public void setItab( Integer itab ) { this.itab = itab ; }
    public void setBuf( Integer buf ) { this.buf = buf ; }
    public void addEnv( Env env ) { environment.add( env ) ; }
    public void setMutem( Boolean mutem ) { this.mutem = mutem ; }
    public void setMute( Boolean mute ) { this.mute = mute ; }
    public void setBak( Boolean bak ) { this.bak = bak ; }
    public void addEnvf( FileSet env_fileset ) { file_set_property_vector.addElement( env_fileset ) ; }
    public void setW( Boolean w ) { this.w = w ; }
    public void setWdoc( Boolean wdoc ) { this.wdoc = wdoc ; }
    public void setLog( File log_file ) { this.log_file = log_file ; }
    public void setTime( Boolean time ) { this.time = time ; }
    public void setAnim( Integer anim ) { this.anim = anim ; }
    public void setDebug( Boolean debug ) { this.debug = debug ; }
    public void addFileset( FileSet file_set ) { file_set_vector.addElement( file_set ) ; }

    /**
     * Returns false only for directory or log-file problems, which stop the task without running
     * anything. Bad format, itab, buf or anim values are only warned about and reset to null, so
     * their options are dropped and the run goes on.
     */
    protected boolean preVerify() {
        if ( target_directory_file != null ) {
            if ( target_directory_file.exists() ) {
                if ( !target_directory_file.isDirectory() ) {
                    log( "Target directory '" + target_directory_file.getAbsolutePath() + "' is not directory." , Project.MSG_ERR ) ;
                    return false ;
                }
            } else {
                // mkdirs also creates missing parents, so a nested path such as out/a/b is made in
                // one call.
                if ( !target_directory_file.mkdirs() ) {
                    log( "Could not create target directory '" + target_directory_file.getAbsolutePath() + "'" , Project.MSG_ERR ) ;
                    return false ;
                }
            }
        }

        if ( respect_tree == null ) {
            respect_tree = new Boolean( false ) ;
        }
        // Keeping the tree needs a base to rebuild it under. Without d, files go under the current
        // working directory, for example a/B.java into ./a.
        if ( respect_tree.booleanValue() && target_directory_file == null ) {
            target_directory_file = new File( "." ) ;
        }

        if ( target_directory_file != null ) {
            log( "Target directory is '" + target_directory_file.getAbsolutePath() + "'" , Project.MSG_INFO ) ;
        }
                    
        if ( format != null ) {
            if ( !format.equals( "unix" ) &&
                 !format.equals( "dos" ) &&
                 !format.equals( "auto" ) ) {
                log( "format attribute should take a value among {unix, dos, auto}. No definition will be taken into account." , Project.MSG_WARN ) ;
                format = null ;
            }
        }
        if ( itab != null ) {
            // Zero passes this check; only negative values are dropped.
            if ( itab.intValue() < 0 ) {
                log( "itab attribute should be positive or null." , Project.MSG_WARN ) ;
                itab = null ;
            }
        }
        if ( buf != null ) {
            if ( buf.intValue() < 0 ) {
                log( "buf attribute should be positive or null." , Project.MSG_WARN ) ;
                buf = null ;
            }
        }
        if ( log_file != null ) {
            if ( log_file.exists() ) {
                if ( !log_file.isFile() ) {
                    log( "log attribute '" + log_file.getAbsolutePath() + "' is not a file." , Project.MSG_ERR ) ;
                    return false ;
                }
            } else {
                // getParent is null for a bare name such as "run.log", which then lands in the
                // working directory and needs no directory creation.
                if ( log_file.getParent() != null &&
                     !log_file.getParentFile().exists() ) {
                    if ( !log_file.getParentFile().mkdirs() ) {
                        log( "Could not create necessary directories for log file '" + log_file.getAbsolutePath() + "'" , Project.MSG_ERR ) ;
                        return false ;
                    }
                }
            }
        }
        if ( anim != null ) {
            // Values 1 and 2 later become "-anim n", while 0 becomes -noanim; anything else is
            // dropped here.
            if ( anim.intValue() != 0 &&
                 anim.intValue() != 1 &&
                 anim.intValue() != 2 ) {
                log( "anim attribute should take a value among {0, 1, 2}. No definition will be taken into account." , Project.MSG_WARN ) ;
                anim = null ;
            }
        }
        return true ;
    }

    public void execute() throws BuildException {
        // Stops quietly when preVerify fails, so the build itself is not failed by this task.
        if ( !preVerify() ) return ;
        
        CommandlineJava cmdline_java = new CommandlineJava() ;
        
        cmdline_java.setClassname( "Jindent" ) ;
        // The child process gets the classpath of the JVM running Ant, so the Jindent class must
        // be reachable there.
        Path classpath_path = cmdline_java.createClasspath( project ) ;
        String classpath = System.getProperty( "java.class.path" ) ;
        log( "current classpath = '" + classpath + "'" , Project.MSG_DEBUG ) ;
        // With a null classpath the error is only logged and the command still runs, just without
        // a classpath.
        if ( classpath == null ) {
            log( "The classpath is null. Problem with Ant. Cannot proceed." , Project.MSG_ERR ) ;
        }
        else {
            classpath_path.setPath( classpath ) ;
        }
        
        if ( style_property_file != null ) {
            cmdline_java.createArgument().setValue( "-p" ) ;
            // Passing the file as a Path gives an absolute, platform-formatted argument.
            Path style_property_path = new Path( project , style_property_file.getAbsolutePath() ) ;
            cmdline_java.createArgument().setPath( style_property_path ) ;
        }

        
        if ( format != null ) {
			cmdline_java.createArgument().setValue( "-"+format ) ;
        }
        
        if ( itab != null ) {
            // setLine splits the option and its value into separate arguments
            cmdline_java.createArgument().setLine( "-itab " + itab.intValue() ) ;
        }
        
        if ( buf != null ) {
            cmdline_java.createArgument().setLine( "-buf "  + buf.intValue() ) ;
        }

        for( Iterator i = environment.iterator() ; i.hasNext() ; ) {
            Env env = ( Env ) i.next() ;
            // setLine splits on spaces, so the quotes around the value keep a value with spaces
            // inside one argument, for example name="a b".
            cmdline_java.createArgument().setLine( "-env " + env.getName() + "=\"" + env.getValue() + "\"" ) ;
        }

        if ( mutem != null ) {
            if ( mutem.booleanValue() ) {
                cmdline_java.createArgument().setValue( "-mutem" ) ;
            }
        }

        if ( mute != null ) {
            if ( mute.booleanValue() ) {
                cmdline_java.createArgument().setValue( "-mute" ) ;
            }
        }

        // bak has three states: unset adds nothing, true adds -bak and false adds -nobak.
        if ( bak != null ) {
            if ( bak.booleanValue() ) {
                cmdline_java.createArgument().setValue( "-bak" ) ;
            }
            else {
                cmdline_java.createArgument().setValue( "-nobak" ) ;
            }
        }

        // Each matched property file adds its own "-envf path" pair, so two matches give four
        // arguments, in the order the scanner returns them.
        for( int j=0 ; j < file_set_property_vector.size() ; j++ ) {
            FileSet env_fileset = ( FileSet ) file_set_property_vector.elementAt( j ) ;
            File env_fileset_dir = env_fileset.getDir( project ) ;
            DirectoryScanner env_fileset_directory_scanner = env_fileset.getDirectoryScanner( project ) ;
            String[] env_fileset_file_list = env_fileset_directory_scanner.getIncludedFiles() ;
            for ( int i=0 ; i < env_fileset_file_list.length ; i++ ) {
                String env_file_name = env_fileset_file_list[ i ] ;
                log( "Jindent property file '" + env_file_name + "' is concerned" , Project.MSG_DEBUG ) ;
                File env_file_file = new File( env_fileset_dir , env_file_name ) ;
                cmdline_java.createArgument().setValue( "-envf" ) ;
                Path env_file_path = new Path( project , env_file_file.getAbsolutePath() ) ;
                cmdline_java.createArgument().setPath( env_file_path ) ;
            }
        }

        // w, wdoc and time add their flag only when true. False and unset both add nothing.
        if ( w != null && w.booleanValue() ) {
            cmdline_java.createArgument().setValue( "-w" ) ;
        }

        if ( wdoc != null && wdoc.booleanValue() ) {
            cmdline_java.createArgument().setValue( "-wdoc" ) ;
        }

        if ( log_file != null ) {
            cmdline_java.createArgument().setValue( "-log" ) ;
            Path log_file_path = new Path( project , log_file.getAbsolutePath() ) ;
            cmdline_java.createArgument().setPath( log_file_path ) ;
        }
        
        if ( time != null && time.booleanValue() ) {
            cmdline_java.createArgument().setValue( "-time" ) ;
        }

        if ( anim != null ) {
            // Because preVerify already limited anim to 0, 1 or 2, this branch only ever emits
            // -anim 1 or -anim 2.
            if ( anim.intValue() != 0 ) {
                cmdline_java.createArgument().setLine( "-anim "  + anim.intValue() ) ;
            }
            else {
                cmdline_java.createArgument().setValue( "-noanim" ) ;
            }
        }
        
        if ( debug != null ) {
            if ( debug.booleanValue() ) {
                cmdline_java.createArgument().setValue( "-debug" ) ;
            }
        }

        // One Execute instance is reused for every file. Its command line is replaced before each
        // run.
        Execute execute = new Execute() ;
        execute.setAntRun( project ) ;

        for( int j=0 ; j < file_set_vector.size() ; j++ ) {
            FileSet file_set = ( FileSet ) file_set_vector.elementAt( j ) ;
            File file_set_dir = file_set.getDir( project ) ;
            log( "Directory fileset to handle = '" + file_set_dir.getAbsolutePath() + "'" , Project.MSG_DEBUG ) ;
            DirectoryScanner directory_scanner = file_set.getDirectoryScanner( project ) ;
            // Names are relative to the fileset directory, such as a/b/C.java. That relative form
            // is what rebuilds the tree under the target.
            String[] file_list = directory_scanner.getIncludedFiles() ;
            for ( int i=0 ; i < file_list.length ; i++ ) {
                String file_name = file_list[ i ] ;
                log( "File '" + file_name + "' is concerned" , Project.MSG_DEBUG ) ;
                File file_file = new File( file_set_dir , file_name ) ;

                // each file gets its own copy of the common command line
                CommandlineJava file_cmdline_java ;
                // Each file needs its own copy of the options. Adding -d and the file path to the
                // shared command line would pile up arguments from earlier files.
                try { file_cmdline_java = ( CommandlineJava ) cmdline_java.clone() ; }
                catch( CloneNotSupportedException cnse ) { throw new BuildException( cnse ) ; }
                if ( target_directory_file != null ) {
                    // Example: with d=out and file a/b/C.java, respect true gives output directory
                    // out/a/b, while respect false gives out, flattening all files into one
                    // directory.
                    File target_file = new File( target_directory_file , file_name ) ;
                    File target_file_dir ;
                    if ( respect_tree.booleanValue() ) {
                        target_file_dir = target_file.getParentFile() ;
                    }
                    else {
                        target_file_dir = target_directory_file ;
                    }
                    // If the directory cannot be created, the file is skipped with an error and
                    // the remaining files are still processed.
                    if ( !target_file_dir.exists() ) {
                        if ( !target_file_dir.mkdirs() ) {
                            log( "Could not create necessary directory for yielded file = '" + target_file.getAbsolutePath() + "'. Skip." , Project.MSG_ERR ) ;
                            continue ;
                        }
                    }

                    file_cmdline_java.createArgument().setValue( "-d" ) ;
                    Path target_directory_path = new Path( project , target_file_dir.getAbsolutePath() ) ;
                    file_cmdline_java.createArgument().setPath( target_directory_path ) ;
                }

                Path file_path = new Path( project , file_file.getAbsolutePath()) ;
                // The input file is always the last argument, after every option.
                file_cmdline_java.createArgument().setPath( file_path ) ;

                execute.setCommandline( file_cmdline_java.getCommandline() ) ;
                try {
                    // execute blocks until the child process ends. A non-zero exit or an
                    // IOException is only logged, so later files still run and the build does not
                    // fail.
                    int exit_value = execute.execute() ;
                    if ( exit_value != 0 ) {
                        log( "The Jindent execution went wrong. Exit status = '" + exit_value + "'" , Project.MSG_ERR ) ;
                    }
                }
                catch( IOException ioe ) {
                    log( "Error while executing Jindent: " + ioe.getMessage() , Project.MSG_ERR ) ;
                }
            }
        }
    }

    /**
     * Nested env element holding one name/value pair. Neither field is checked, so an unset one is
     * written into the -env argument as "null".
     */
    static public class Env {

        private String name = null ;
        private String value = null ;

        public Env() {}

        public String getName() { return name ; }
        public void setName( String name ) { this.name = name ; }
        public String getValue() { return value ; }
        public void setValue( String value ) { this.value = value ; }
    }
    
}
