/*
 * Tests an Ant formatting task by running named build targets and checking the files and log they
 * leave behind. Before each test, setUp fills a fresh temporary folder with two well-formed
 * sources and one with an unclosed brace. run loads jobs.xml as a project rooted at that folder,
 * executes one target, and returns the messages of info priority or higher. Each test then
 * compares file texts with fixed expected strings and searches the returned log for messages.
 */
package org.ed.pack.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.DemuxOutputStream;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test runs a target of jobs.xml in real Ant, with the stand-in Jindent
// found on java.class.path, and reads what it wrote and what was logged.
public class JindentTaskTest {

    /**
     * A's field line has no indent and a tab between int and x; A_FORMATTED is the expected result
     * with a four-space indent and the tab kept.
     */
    static final String A = "public class A {\nint\tx ;\n}\n" ;
    static final String A_FORMATTED = "public class A {\n    int\tx ;\n}\n" ;
    /**
     * Expected text for the B written in setUp: one four-space step per open brace, and a closing
     * brace set one step back.
     */
    static final String B_FORMATTED = "class B {\n    void f() {\n    }\n}\n" ;

    /**
     * The rule gives each test a new empty root and deletes it afterwards, so files written by one
     * test never reach another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder() ;
    File dir ;

    @Before
    public void setUp() throws IOException {
        dir = folder.getRoot() ;
        write( "src/A.java" , A ) ;
        write( "src/p/B.java" , "class B {\nvoid f() {\n}\n}\n" ) ;
        // Two opening braces and one closing brace leave this source unbalanced.
        write( "bad/C.java" , "public class C {\nvoid f() {\n}\n" ) ;
    }

    void write( String name , String text ) throws IOException {
        File file = new File( dir , name ) ;
        // Creates folders such as src/p that the name needs; the result is ignored because they
        // may already exist.
        file.getParentFile().mkdirs() ;
        // Encodes with the platform default charset, which read also uses to decode, so the ASCII
        // texts here come back unchanged.
        Files.write( file.toPath() , text.getBytes() ) ;
    }

    String read( String name ) throws IOException {
        return new String( Files.readAllBytes( new File( dir , name ).toPath() ) ) ;
    }

    // runs the target as Ant does: Jindent's output reaches the build's log
    String run( String target ) throws Exception {
        Project project = new Project() ;
        project.init() ;
        // Relative paths in jobs.xml resolve against the temporary folder, not the JVM's working
        // directory.
        project.setBaseDir( dir ) ;
        final StringBuilder log = new StringBuilder() ;
        project.addBuildListener( new DefaultLogger() {
            public void messageLogged( BuildEvent event ) {
                // Lower priority numbers are more urgent, so this keeps error, warning and info
                // messages and drops verbose and debug ones.
                if ( event.getPriority() <= Project.MSG_INFO ) log.append( event.getMessage() ).append( '\n' ) ;
            }
        } ) ;
        ProjectHelper.configureProject( project , new File( getClass().getResource( "/jobs.xml" ).toURI() ) ) ;
        PrintStream out = System.out ;
        // DemuxOutputStream hands whatever is written to System.out to the project log, credited
        // to the task running on the current thread.
        System.setOut( new PrintStream( new DemuxOutputStream( project , false ) , true ) ) ;
        try {
            project.executeTarget( target ) ;
        }
        finally {
            // Restored in finally so a failing target does not leave System.out redirected for
            // later tests.
            System.setOut( out ) ;
        }
        return log.toString() ;
    }

    @Test
    public void formatsInPlace() throws Exception {
        run( "in-place" ) ;
        assertEquals( A_FORMATTED , read( "src/A.java" ) ) ;
        assertEquals( B_FORMATTED , read( "src/p/B.java" ) ) ;
    }

    @Test
    public void formatsIntoTargetDirectoryFlatOrKeepingTree() throws Exception {
        // Resolved against the JVM's working directory rather than the temporary folder; the
        // finally block removes it and its p folder.
        File current_dir_file = new File( "p/B.java" ) ;
        write( "src/a/b/C.java" , "class C {\n}\n" ) ;
        // A plain file named a means blocked/a cannot be created as a folder.
        write( "blocked/a" , "not a folder" ) ;
        try {
            String log = run( "target-dir" ) ;
            assertEquals( B_FORMATTED , read( "flat/B.java" ) ) ;
            // No p subfolder in flat shows that the flat layout drops source subfolders.
            assertFalse( new File( dir , "flat/p" ).exists() ) ;
            assertEquals( B_FORMATTED , read( "tree/p/B.java" ) ) ;
            assertEquals( A_FORMATTED , read( "tree/A.java" ) ) ;
            // Writing into a target folder must leave the source untouched.
            assertEquals( A , read( "src/A.java" ) ) ;
            assertTrue( current_dir_file.exists() ) ;
            // a folder that can't be made skips its file only
            assertTrue( log.contains( "Could not create necessary directory" ) ) ;
            assertEquals( B_FORMATTED , read( "blocked/p/B.java" ) ) ;
        }
        finally {
            current_dir_file.delete() ;
            current_dir_file.getParentFile().delete() ;
        }
    }

    @Test
    public void styleFileThenEnvThenEnvfSetTheIndent() throws Exception {
        // These files set indents of 2 and 5; the three outputs are then expected with 2, 3 and 5
        // spaces before int.
        write( "two.properties" , "indent=2\n" ) ;
        write( "five.properties" , "indent=5\n" ) ;
        run( "style" ) ;
        assertTrue( read( "p/A.java" ).contains( "\n  int" ) ) ;
        assertTrue( read( "env/A.java" ).contains( "\n   int" ) ) ;
        assertTrue( read( "envf/A.java" ).contains( "\n     int" ) ) ;
    }

    @Test
    public void formatItabAndBufShapeTheText() throws Exception {
        String log = run( "text" ) ;
        // CRLF line ends, and the tab in int\tx replaced by two spaces, which matches the -itab 2
        // expected in the log.
        assertEquals( "public class A {\r\n    int  x ;\r\n}\r\n" , read( "out/A.java" ) ) ;
        // The log is the assertion message, so a failure shows the whole log.
        assertTrue( log , log.contains( "-dos -itab 2 -buf 16" ) ) ;
    }

    @Test
    public void bakKeepsTheOldTextOnlyWhenTrue() throws Exception {
        run( "backups" ) ;
        // The .bak keeps the text as written in setUp, while A.java itself is formatted.
        assertEquals( A , read( "src/A.java.bak" ) ) ;
        assertEquals( A_FORMATTED , read( "src/A.java" ) ) ;
        assertFalse( new File( dir , "src/p/B.java.bak" ).exists() ) ;
    }

    @Test
    public void reportingAttributes() throws Exception {
        String log = run( "report" ) ;
        String log_file = read( "logs/j.log" ) ;
        // The options line, the two warnings and the timing line are all expected in the log file.
        for ( String expected : new String[] { "Jindent options: " , "braces do not balance" , "no documentation comment" , "Time for " } ) {
            assertTrue( expected , log_file.contains( expected ) ) ;
        }
        // Dots printed to standard output reach the build log through the redirection in run.
        assertTrue( log , log.contains( "..." ) ) ;

        // mutem keeps warnings but drops the Formatted line; mute drops both; with false flags
        // only the Formatted line remains.
        log = run( "mutem" ) ;
        assertTrue( log.contains( "braces do not balance" ) && !log.contains( "Formatted" ) ) ;
        log = run( "mute" ) ;
        assertFalse( log.contains( "braces do not balance" ) || log.contains( "Formatted" ) ) ;
        log = run( "false-flags" ) ;
        assertTrue( log.contains( "Formatted" ) ) ;
        assertFalse( log.contains( "Warning" ) || log.contains( "Time for" ) ) ;
    }

    @Test
    public void checksStopOnBadTargetOrLogAndDropBadValues() throws Exception {
        String log = run( "checks" ) ;
        assertTrue( log.contains( "is not directory." ) && log.contains( "is not a file." ) ) ;
        for ( String attribute : new String[] { "format" , "itab" , "buf" , "anim" } ) {
            assertTrue( attribute , log.contains( attribute + " attribute should" ) ) ;
        }
        // The options line must begin with -debug -d, so none of the rejected values come before
        // them.
        assertTrue( log , log.contains( "Jindent options: -debug -d " ) ) ;
        assertEquals( A , read( "src/A.java" ) ) ;
        assertEquals( A_FORMATTED , read( "out/A.java" ) ) ;
        assertFalse( log.contains( "went wrong" ) ) ;
        // Counts occurrences: every message ends with a newline, so n matches split the log into n
        // + 1 pieces.
        assertEquals( 1 , log.split( "Formatted " ).length - 1 ) ;
    }

    @Test
    public void failedRunIsLoggedAndTheBuildGoesOn() throws Exception {
        String log = run( "failure" ) ;
        // The failure is logged with exit status 1, a later message shows the build went on, and
        // the source is left unchanged.
        assertTrue( log , log.contains( "The Jindent execution went wrong. Exit status = '1'" ) ) ;
        assertTrue( log.contains( "the build went on" ) ) ;
        assertEquals( A , read( "src/A.java" ) ) ;
    }
}
