/**
 * Prints a greeting with the first argument, or nothing without one.
 */
public class Hello {
public static void main( String[] args ) {
        if ( args.length > 0 ) {
System.out.println( "Hello, " + args[ 0 ] ) ;
  }
        }
}
