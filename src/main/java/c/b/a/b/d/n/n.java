package c.b.a.b.d.n;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * File helpers of SampService.
 */
public class n {

    /**
     * The folder exists afterwards: it is made, with its parents, when missing.
     */
    public static boolean a(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The file's lines, or null when it cannot be read.
     */
    public static ArrayList<String> b(File file) {
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            return null;
        }
        return lines;
    }
}
