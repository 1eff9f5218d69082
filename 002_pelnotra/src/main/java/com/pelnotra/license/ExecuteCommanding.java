package com.pelnotra.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs each command in order and collects the standard output of all of them into one list.
 * informSomeone is called once, at the end.
 */
public abstract class ExecuteCommanding implements Runnable {

    private boolean finished = false;

    protected abstract List<String> getCommands();

    protected abstract String getWholeCommand();

    protected abstract void informSomeone(List<String> text);

    @Override
    public void run() {
        try {
            List<String> output = new ArrayList<>();
            for (String command:getCommands()) {
                executeCommand(command, output);
                
            }
            informSomeone(output);
        } catch (IOException e) {
            LicenseManagerUI.logCrit("Error during executing command '" + getWholeCommand() + "'", e);
        }
    }

    private List<String> executeCommand(String command, List<String> output) throws IOException {
        // Runtime.exec splits the string on whitespace and does not use a shell. Only standard
        // output is read.
        Process process = Runtime.getRuntime().exec(command);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
            } 
            
            // Set once the first command's output has been read to the end.
            finished = true;
        } 
        return output;
    }

    public boolean isFinished() {
        return finished;
    }

}
