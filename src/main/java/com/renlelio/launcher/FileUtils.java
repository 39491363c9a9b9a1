/*
 * Two filesystem helpers. ensureDir makes a folder, with its parents, when it is missing.
 * readLines loads a text file line by line and reports any read failure as null instead of
 * throwing.
 */
package com.renlelio.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * File helpers of SampService.
 */
public class FileUtils {

    /**
     * The folder exists afterwards: it is made, with its parents, when missing.
     */
    public static boolean ensureDir(File dir) {
        // Gives false when mkdirs() fails, and also when a plain file already sits at that path.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The file's lines, or null when it cannot be read.
     */
    public static ArrayList<String> readLines(File file) {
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
