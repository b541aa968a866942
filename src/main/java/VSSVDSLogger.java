/*
 * Writes timestamped debug lines to a log file by temporarily pointing System.out and System.err
 * at it. It also acts as a PrintWriter whose every write reopens the file in append mode.
 * openDebug and closeDebug form a pair around code whose console output should land in the file,
 * and printDebug does both steps itself. Each of the three returns 1000 when no file name is set,
 * 1 on failure and 0 on success.
 */
import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VSSVDSLogger extends PrintWriter {
   
   private static class OpenCloseFileWriter extends Writer {
      private String _filename;
      
      OpenCloseFileWriter ( String filename ) {
         _filename = filename;
      }
      /**
       * Opening and closing on every write keeps no handle between writes, so flush and close have
       * nothing to do.
       */
      public void write ( char[] cbuf, int off, int len ) throws IOException {
         // Open file, write it, and close
         FileWriter fw = new FileWriter( _filename, true );
         fw.write( cbuf, off, len );
         fw.close();
      }

      public void close() {}
      public void flush() {}
   }

   private SimpleDateFormat formatter;

   private String logFile = null;
   FileOutputStream fos;
   PrintStream err;

   public VSSVDSLogger (String logFile) {
      // auto Flush is enabled for this PrintWriter
      super(new OpenCloseFileWriter(logFile), true);
      this.logFile = logFile;
      formatter = new SimpleDateFormat("E MMM dd HH:mm:ss.SSS");
   }

   public int printDebug(String message ) {

      if ( logFile == null )
         return 1000;

      try {
         fos = new FileOutputStream(logFile, true);
         err = new PrintStream(fos);
         System.setErr(err);
         System.setOut(err);
         System.out.println( timeStamp()+ " - "+ message);
         
         // The standard streams are replaced with fresh ones on the process's own output and error
         // descriptors, not with whatever they were before the call.
         PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream (
                  FileDescriptor.out), 128), true);
         System.setOut(out);
         PrintStream err = new PrintStream(new BufferedOutputStream(new FileOutputStream (
                  FileDescriptor.err), 128), true);
         System.setErr(err);
         fos.close();

      } catch (Exception e) {
         // The stack trace of the failure is sent to the log file by redirecting the standard
         // streams around it.
         openDebug();
         e.printStackTrace();
         closeDebug();
         return 1;
      }
      return 0;
   }

   public int openDebug() {

      if ( logFile == null )
         return 1000;

      try {
         fos = new FileOutputStream(logFile, true);
         err = new PrintStream(fos);

      } catch (Exception e) {
         e.printStackTrace();
         return 1;
      }
      System.setErr(err);
      System.setOut(err);
      return 0;
   }

   public int closeDebug() {

      if ( logFile == null )
         return 1000;

      PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream (
               FileDescriptor.out), 128), true);
      System.setOut(out);

      PrintStream err = new PrintStream(new BufferedOutputStream(new FileOutputStream (
               FileDescriptor.err), 128), true);
      System.setErr(err);

      try {
         fos.close();
      } catch (Exception e) {
         e.printStackTrace();
         return 1;
      }
      return 0;
   }

   private String timeStamp() {
      Date date = new Date();
      return formatter.format(date);
   }

}
