/*
 * Reads a resource as bytes and splits it into lines at each LF byte, so any text after the last
 * LF is dropped. The constructor fills lines and lineCount only when the resource exists;
 * otherwise lines stays null and getLine returns "NULL" for every index. readLines splits another
 * file without changing lineCount.
 */
package unnamed;

import java.io.DataInputStream;

public final class TextResource {

  public TextResource(GameCanvas vRes, String file) {
    lineCount = 0;
    lines = null;
    resources = vRes;
    if(!resources.resourceExists(file))
      return;
    lines = loadLines(file, 1);
  }

  private GameCanvas resources;
  private Class resourceClass = getClass();

  public String lines[]; // Line array
  public int lineCount;  // Line count
  
  private String[] loadLines(String file, int mode) {
    int fileLen;
    // The buffer size comes from getResourceLength. Read failures are ignored, so any bytes that
    // were not read stay zero and are still split.
    byte[] byteBuffer = new byte [fileLen = resources.getResourceLength(file)];
    DataInputStream dstream = new DataInputStream(resourceClass.getResourceAsStream(file));
    try { dstream.readFully(byteBuffer); } catch(Exception e) { }
    try { dstream.close(); } catch(Exception e) { }
    int lc = 0;
    for(int i = 0; i < fileLen; i++) if(byteBuffer[i] == 0x0A) lc++;
    if(mode == 1) lineCount = lc;
    String[] returnLines = new String[lc]; 
    int lp = 0, len = 0;
    for(int i = 0; i < fileLen; i++) {
      if(byteBuffer[i] == 0x0A) {
        // The byte before each LF is left out of the line
        returnLines[len] = new String(byteBuffer, lp, i - lp - 1);
        lp = (i += 1); len++;
      }
    }
    return returnLines;
  }

  public final String getLine(int line) {
    return line < lineCount && line >= 0 ? lines[line] : "NULL";
  }
  
  public final String[] readLines(String file) {
    return loadLines(file, 0);
  }
  
}
