/*
 * Copies bytes from an input stream to an output stream in 1024-byte chunks until read returns -1;
 * any exception silently ends the copy, and neither stream is flushed or closed here.
 */
package com.velralix.velralix_abookn;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            while(true)
            {
              //Read bytes from input stream
            	
              int count=is.read(bytes, 0, buffer_size);
              if(count==-1)
                  break;
              //Write bytes to output stream
              os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){ }
    }
}
