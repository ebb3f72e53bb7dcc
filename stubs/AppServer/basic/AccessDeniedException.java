// Stand-in for the AppServer framework's AccessDeniedException (the framework can't be had).
package AppServer.basic;

public class AccessDeniedException extends Exception {
}
