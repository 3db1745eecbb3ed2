/*
 * Common contract for background transfer tasks, exposing stop, liveness, type, file name, node
 * and a status string.
 */
package pp4u;

public abstract class TaskAbstract {
  
  public abstract void stop();
  
  public abstract boolean isAlive();
  
  public abstract String getType();
  
  public abstract String getFilename();
  
  public abstract InfoNode getNode();
  
  public abstract String getStatus();
}
