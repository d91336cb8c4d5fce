package ca.weblite.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A thread that drains a process's output stream, echoing each line to standard output prefixed
 * by its type, so the process never blocks on a full pipe.
 */
public class StreamGobbler extends Thread {
    private InputStream is;
    private String type;

    public StreamGobbler(InputStream is, String type){
        this.is = is;
        this.type = type;
    }

    @Override
    public void run(){
        try {
            // Decodes with the platform default charset.
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String line;
            // Reads until the process closes the stream. An IOException ends the reading and is
            // printed to standard error.
            while ( (line = in.readLine()) != null ){
                // The type prefix tells apart the lines of two gobblers sharing standard output.
                System.out.println(type+"> "+line);
            }
            in.close();
        } catch (IOException ex){
            ex.printStackTrace(System.err);
        }
    }
}
