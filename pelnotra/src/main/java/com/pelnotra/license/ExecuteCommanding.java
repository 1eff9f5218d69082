package com.pelnotra.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs each command in order and collects the standard output of all of them into one list.
 * informSomeone is called once, at the end.
 */
public abstract class ExecuteCommanding implements Runnable {

    private volatile boolean finished = false;

    /**
     * Each command is its program followed by its arguments, one element each.
     */
    protected abstract List<String[]> getCommands();

    protected abstract String getWholeCommand();

    protected abstract void informSomeone(List<String> text);

    @Override
    public void run() {
        try {
            List<String> output = new ArrayList<>();
            for (String[] command:getCommands()) {
                executeCommand(command, output);
                
            }
            informSomeone(output);
        } catch (IOException | InterruptedException e) {
            LicenseManagerUI.logCrit("Error during executing command '" + getWholeCommand() + "'", e);
        } finally {
            // Set once every command has ended, or one could not be run.
            finished = true;
        }
    }

    private List<String> executeCommand(String[] command, List<String> output) throws IOException, InterruptedException {
        // No shell is used. Only standard output is read; the process is awaited and all its
        // streams are closed.
        Process process = Runtime.getRuntime().exec(command);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                InputStream error = process.getErrorStream(); OutputStream input = process.getOutputStream()) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
            } 
            process.waitFor();
        } 
        return output;
    }

    public boolean isFinished() {
        return finished;
    }

}
